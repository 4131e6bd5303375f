// Stand-in for the smart-home SDK, for running on a JVM/Robolectric: sign-in, homes, pairing and BLE
// scanning over the world of /smart-world.json. Its state lives in memory from one init to the next.
package com.calverex.smart.home.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.LeScanSetting;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.builder.ActivatorBuilder;
import com.calverex.smart.home.sdk.builder.ThingCameraActivatorBuilder;
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingCameraDevActivator;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.api.IThingSmartCameraActivatorListener;
import com.calverex.smart.sdk.api.IThingUser;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one signed-in user and each user's single home in static maps, which init clears. Login
 * creates a home holding every world camera. Each activator runs a Pairing thread that either adds
 * a device to a home or reports one error code to whichever listeners are set.
 */
public class ThingHomeSdk {
    // Error codes (strings in onError, ints in onFailure); the message of code c is MESSAGES[c - 1001].
    static final int NOT_LOGGED_IN = 1002, NO_HOME = 1003, SHORT_PASSWORD = 1004, TIMEOUT = 1005, NOT_IN_RANGE = 1006;
    private static final String[] MESSAGES = {"uid or password is empty", "not logged in", "no such home",
            "network password is shorter than 8 characters", "pairing timed out", "device is not in range"};
    static final long STEP_MS = 100;
    private static final Map<Long, HomeBean> homes = new ConcurrentHashMap<>();
    private static final Map<String, Pairing> blePairings = new ConcurrentHashMap<>();
    private static final BleOperator BLE = new BleOperator();
    private static volatile User user;

    private static final IThingUser USER = new IThingUser() {
        @Override
        public void loginWithUid(String countryCode, String uid, String passwd, ILoginCallback callback) {
            if (uid == null || uid.isEmpty() || passwd == null || passwd.isEmpty()) {
                callback.onError("1001", MESSAGES[0]);
                return;
            }
            // Accounts listed without a home get none, so queryHomeList gives an empty list and
            // Wi-Fi or camera pairings fail with NOT_LOGGED_IN. computeIfAbsent keeps an existing
            // home's devices on a second login.
            if (!World.get().withoutHome.contains(uid)) homes.computeIfAbsent(homeId(uid), id -> {
                HomeBean home = new HomeBean(id, uid + "'s home");
                World.get().cameras.keySet().forEach(devId -> home.getDeviceList().add(new DeviceBean(devId)));
                return home;
            });
            callback.onSuccess(user = new User(uid));
        }

        @Override
        public boolean isLogin() { return user != null; }

        @Override
        public User getUser() { return user; }

        @Override
        public void logout(ILogoutCallback callback) {
            if (user == null) {
                callback.onError("1002", MESSAGES[1]);
            } else {
                user = null;
                callback.onSuccess();
            }
        }
    };

    // Starts afresh: the world is read again, no one is logged in and there are no homes.
    public static void init(Application application) {
        BLE.stopLeScan();
        World.reset();
        user = null;
        homes.clear();
    }

    public static void setDebugMode(boolean debug) { }
    public static void onDestroy() { BLE.stopLeScan(); }
    public static IThingUser getUserInstance() { return USER; }
    public static Home getHomeManagerInstance() { return new Home(0); }
    public static Home newHomeInstance(long homeId) { return new Home(homeId); }
    public static Activator getActivatorInstance() { return new Activator(); }
    public static BleOperator getBleOperator() { return BLE; }
    public static Activator getActivator() { return new Activator(); }

    // A user's one home: its id comes from the (stable) String hash of the username.
    static long homeId(String username) { return (username.hashCode() & 0x7fffffffL) + 1; }

    static HomeBean currentHome() {
        User u = user;
        return u == null ? null : homes.get(homeId(u.getUsername()));
    }

    // The home manager (queryHomeList: the user's home, none for an account without one) and one home (getHomeDetail).
    public static class Home {
        private final long homeId;

        Home(long homeId) { this.homeId = homeId; }

        public void queryHomeList(IThingGetHomeListCallback callback) {
            HomeBean home = currentHome();
            if (user == null) callback.onError("1002", MESSAGES[1]);
            else callback.onSuccess(home == null ? Collections.emptyList() : Collections.singletonList(home));
        }

        public void getHomeDetail(IThingHomeResultCallback callback) {
            HomeBean home = homes.get(homeId);
            if (home == null) callback.onError("1003", MESSAGES[2]);
            else callback.onSuccess(home);
        }
    }

    // The Wi-Fi and camera activators, and the multi-mode activator whose BLE pairings are kept by uuid.
    public static class Activator {
        public IThingActivator newMultiActivator(ActivatorBuilder builder) { return newActivator(builder); }

        public IThingActivator newActivator(ActivatorBuilder b) {
            // The devId is the model name, a dash and the hex hash of ssid and token, so repeating
            // a pairing on the same network gives the same device; timeOut seconds become
            // milliseconds.
            Pairing p = new Pairing(b.model.name().toLowerCase() + "-" + Integer.toHexString(Objects.hash(b.ssid, b.token)), b.password, b.timeOut * 1000);
            p.wifi = b.listener;
            return p;
        }

        public IThingCameraDevActivator newCameraDevActivator(ThingCameraActivatorBuilder b) {
            Pairing p = new Pairing("qr-" + Integer.toHexString(Objects.hash(b.ssid, b.token)), b.password, b.timeOut * 1000);
            p.camera = b.listener;
            return p;
        }

        public Activator newMultiModeActivator() { return this; }

        public void startActivator(MultiModeActivatorBean bean, IMultiModeActivatorListener listener) {
            Pairing p = new Pairing("ble-" + bean.uuid, bean.pwd, bean.timeout);
            p.uuid = String.valueOf(bean.uuid);
            p.homeId = bean.homeId;
            p.multi = listener;
            stopActivator(p.uuid);
            blePairings.put(p.uuid, p);
            p.start();
        }

        public void stopActivator(String uuid) {
            Pairing p = blePairings.remove(String.valueOf(uuid));
            if (p != null) p.stop();
        }
    }

    // Reports the n-th device in range at n * 500 ms on the main looper, until stopLeScan or the timeout.
    public static class BleOperator {
        private Handler handler;

        public synchronized void startLeScan(LeScanSetting setting, BleScanResponse response) {
            stopLeScan();
            handler = new Handler(Looper.getMainLooper());
            long delay = 0;
            for (JSONObject device : World.get().ble) {
                String uuid = device.getString("uuid");
                handler.postDelayed(() -> response.onResult(World.scan(uuid)), delay += 500);
            }
            handler.postDelayed(this::stopLeScan, setting.getTimeout());
        }

        public synchronized void stopLeScan() {
            if (handler != null) handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    // A pairing on its own thread: two steps of STEP_MS, then the device joins the home. No callback after stop.
    static class Pairing implements Runnable, IThingActivator, IThingCameraDevActivator {
        final String devId, password;
        final long timeoutMs;
        String uuid;
        long homeId;
        IThingSmartActivatorListener wifi;
        IThingSmartCameraActivatorListener camera;
        IMultiModeActivatorListener multi;
        private boolean done;

        Pairing(String devId, String password, long timeoutMs) {
            this.devId = devId;
            this.password = password;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public void start() { new Thread(this, "pairing " + devId).start(); }

        @Override
        public synchronized void stop() { done = true; }

        @Override
        public void onDestroy() { stop(); }

        @Override
        public void run() {
            HomeBean home = multi != null ? homes.get(homeId) : currentHome();
            // The checks run in this order, and the first failing one gives the code: home, a
            // password of at least 8 characters, the BLE device in range (multi only), then a
            // timeout under 2 * STEP_MS.
            int code = home == null ? (multi != null ? NO_HOME : NOT_LOGGED_IN)
                    : password == null || password.length() < 8 ? SHORT_PASSWORD
                    : multi != null && World.scan(uuid) == null ? NOT_IN_RANGE
                    : timeoutMs < 2 * STEP_MS ? TIMEOUT : 0;
            // A timeout waits the whole timeout before reporting, and other errors report at once;
            // success waits one step before device_find and another before finishing.
            sleep(code == TIMEOUT ? timeoutMs : code == 0 ? STEP_MS : 0);
            if (code == 0) {
                synchronized (this) {
                    if (!done && wifi != null) wifi.onStep("device_find", devId);
                }
                sleep(STEP_MS);
            }
            finish(code, home);
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private synchronized void finish(int code, HomeBean home) {
            if (done) return;
            done = true;
            if (uuid != null) blePairings.remove(uuid, this);
            if (code != 0) {
                String message = MESSAGES[code - 1001];
                if (wifi != null) wifi.onError(String.valueOf(code), message);
                if (camera != null) camera.onError(String.valueOf(code), message);
                if (multi != null) multi.onFailure(code, message, null);
                return;
            }
            DeviceBean device = new DeviceBean(devId);
            if (home.getDeviceList().stream().noneMatch(d -> d.getDevId().equals(devId))) home.getDeviceList().add(device);
            if (camera != null) camera.onActiveSuccess(device);
            if (multi != null) {
                World.get().bound.add(uuid);
                multi.onSuccess(device);
            }
            if (wifi != null) {
                wifi.onStep("device_bind_success", devId);
                wifi.onActiveSuccess(device);
            }
        }
    }
}
