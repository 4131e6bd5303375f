// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.home.sdk.bean;

import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device list is copy-on-write because pairing threads add to it while it is read.
 */
public class HomeBean {
    private final long homeId;
    private final String name;
    private final List<RoomBean> rooms = new ArrayList<>();
    private final List<GroupBean> groupList = new ArrayList<>();
    private final List<DeviceBean> deviceList = new CopyOnWriteArrayList<>();

    public HomeBean(long homeId, String name) {
        this.homeId = homeId;
        this.name = name;
    }

    public long getHomeId() { return homeId; }
    public String getName() { return name; }
    public List<RoomBean> getRooms() { return rooms; }
    public List<GroupBean> getGroupList() { return groupList; }
    public List<DeviceBean> getDeviceList() { return deviceList; }
}
