// Stand-in for the smart-home SDK, for running on a JVM/Robolectric: the world it answers from, read
// from the class path resource /smart-world.json. Days are UTC days.
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.camera.sdk.api.ICameraConfigInfo;

import java.io.InputStream;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class World {
    private static World world;
    // The cameras by devId in file order, the BLE devices in range, the accounts that have no home, and the
    // uuids of those paired since.
    public final Map<String, Camera> cameras = new LinkedHashMap<>();
    public final List<JSONObject> ble = new ArrayList<>();
    public final List<String> withoutHome = new ArrayList<>();
    public final Set<String> bound = ConcurrentHashMap.newKeySet();

    public static synchronized World get() {
        if (world == null) {
            try (InputStream in = World.class.getResourceAsStream("/smart-world.json")) {
                world = new World(JSON.parseObject(new String(in.readAllBytes(), "UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read /smart-world.json", e);
            }
        }
        return world;
    }

    static synchronized void reset() { world = null; }

    private World(JSONObject json) {
        for (Object o : json.getJSONArray("cameras")) {
            Camera camera = new Camera((JSONObject) o);
            cameras.put(camera.devId, camera);
        }
        json.getJSONArray("ble").forEach(o -> ble.add((JSONObject) o));
        json.getJSONArray("accountsWithoutHome").forEach(o -> withoutHome.add((String) o));
    }

    public static Camera camera(String devId) { return devId == null ? null : get().cameras.get(devId); }

    // The device with that uuid as a scan reports it, or null when it is not in range.
    public static ScanDeviceBean scan(String uuid) {
        for (JSONObject o : get().ble) {
            if (o.getString("uuid").equals(uuid)) {
                ScanDeviceBean bean = o.toJavaObject(ScanDeviceBean.class);
                bean.setIsbind(get().bound.contains(uuid));
                return bean;
            }
        }
        return null;
    }

    public static class Camera implements ICameraConfigInfo {
        public final String devId;
        public final boolean lowPower, playbackDownload;
        // Each day's recordings as {start, end} seconds of the day.
        public final List<int[]> recordings = new ArrayList<>();
        // Set by a wireless wake, cleared by a disconnect.
        public volatile boolean awake;

        Camera(JSONObject o) {
            devId = o.getString("devId");
            lowPower = o.getBooleanValue("lowPower");
            playbackDownload = o.getBooleanValue("playbackDownload");
            for (Object r : o.getJSONArray("recordings")) {
                String[] t = ((String) r).split("-");
                recordings.add(new int[]{LocalTime.parse(t[0]).toSecondOfDay(), LocalTime.parse(t[1]).toSecondOfDay()});
            }
        }

        @Override
        public boolean isSupportPlaybackDownload() { return playbackDownload; }

        // Whether start..end (epoch seconds, start before end) lies inside one recording.
        public boolean recorded(long start, long end) {
            long day = Math.floorDiv(start, 86400L) * 86400L;
            return start < end && recordings.stream().anyMatch(r -> start >= day + r[0] && end <= day + r[1]);
        }
    }
}
