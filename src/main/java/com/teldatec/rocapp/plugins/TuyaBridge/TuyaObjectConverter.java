/*
 * Translates between the JavaScript objects passed through Capacitor and the device SDK's bean
 * classes. Scan results and time pieces convert both ways, while homes convert only toward
 * JavaScript, as lists of ids. The JS-to-bean methods return null for null input and fill unset
 * fields with defaults; the home and time-piece methods that build JS objects expect a non-null
 * bean.
 */
package com.teldatec.rocapp.plugins.TuyaBridge;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean;
import com.calverex.smart.home.sdk.bean.HomeBean;

import java.util.stream.Collectors;

public class TuyaObjectConverter {

    public static ScanDeviceBean jsObjectToScanDeviceBean(JSObject jsObject) {
        if (jsObject == null) {
            return null;
        }

        ScanDeviceBean result = new ScanDeviceBean();
        // The JS field devUUID maps to the bean's uuid; absent strings stay null.
        result.setUuid(jsObject.getString("devUUID", null));
        result.setProductId(jsObject.getString("productId", null));
        // A missing or non-boolean isBind becomes false rather than null.
        result.setIsbind(Boolean.TRUE.equals(jsObject.getBoolean("isBind", null)));
        Integer deviceType = jsObject.getInteger("deviceType", null);
        // A missing deviceType becomes 0, so the setter is never handed null.
        result.setDeviceType(deviceType == null ? 0 : deviceType);
        result.setAddress(jsObject.getString("address", null));
        result.setMac(jsObject.getString("mac", null));

        return result;
    }

    public static JSObject scanDeviceBeanToJSObject(ScanDeviceBean scanDeviceBean) {
        if (scanDeviceBean == null) {
            return null;
        }

        JSObject result = new JSObject();
        // Field names mirror jsObjectToScanDeviceBean, so these six fields survive a round trip.
        result.put("devUUID", scanDeviceBean.getUuid());
        result.put("productId", scanDeviceBean.getProductId());
        result.put("isBind", scanDeviceBean.getIsbind());
        result.put("deviceType", scanDeviceBean.getDeviceType());
        result.put("address", scanDeviceBean.getAddress());
        result.put("mac", scanDeviceBean.getMac());

        return result;
    }

    /**
     * Only ids are sent for rooms, groups and devices. All three lists must be non-null, since
     * each is streamed directly.
     */
    public static JSObject homeBeanToJSObject(HomeBean homeBean) {
        var rooms = homeBean.getRooms();
        var groups = homeBean.getGroupList();
        var devices = homeBean.getDeviceList();

        var result = new JSObject();
        result.put("homeId", homeBean.getHomeId());
        result.put("name", homeBean.getName());
        result.put("roomIds", new JSArray(rooms.stream().map(room -> room.getRoomId()).collect(Collectors.toList())));
        result.put("groupIds", new JSArray(groups.stream().map(group -> group.getId()).collect(Collectors.toList())));
        result.put("deviceIds", new JSArray(devices.stream().map(device -> device.getDevId()).collect(Collectors.toList())));

        return result;
    }

    public static JSObject timePieceBeanToJSObject(TimePieceBean timePieceBean) {

        JSObject result = new JSObject();
        result.put("startTime", timePieceBean.getStartTime());
        result.put("endTime", timePieceBean.getEndTime());

        return result;
    }


    public static TimePieceBean jsObjectToTimePieceBean(JSObject jsObject) {
        if (jsObject == null) {
            return null;
        }
        TimePieceBean result = new TimePieceBean();
        // getInteger yields null for missing fields, and those leave the bean's own default values
        // in place.
        var startTime = jsObject.getInteger("startTime");
        var endTime = jsObject.getInteger("endTime");
        if(startTime!=null){
            result.setStartTime(startTime);
        }
        if(endTime!=null){
            result.setEndTime(endTime);
        }

        return result;
    }


}
