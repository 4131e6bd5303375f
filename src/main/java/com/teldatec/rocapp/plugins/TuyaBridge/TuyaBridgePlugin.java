/*
 * Exposes the home SDK (ThingHomeSdk) and its camera SDK to a Capacitor web layer. Each
 * @PluginMethod reads its arguments from a PluginCall and most first pass through loginIfRequired,
 * which makes sure an SDK session and the account's first home exist. They then start Wi-Fi or
 * Bluetooth pairing, a Bluetooth scan, camera streaming, or SD-card queries and downloads, and
 * settle the call from SDK callbacks. Credentials, the current user and home, and the running
 * activators live in instance fields so later calls and stopDevicePairing can reach them. Camera
 * P2P connections are shared with VideoStreamingActivity through its static accessors, so SD-card
 * queries and downloads for one device reuse a single connection until closeP2PConnection clears
 * it.
 */
package com.teldatec.rocapp.plugins.TuyaBridge;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.teldatec.rocapp.enums.CameraDirection;
import com.teldatec.rocapp.enums.MovementType;
import com.teldatec.rocapp.plugins.DataDog.DataDogPlugin;
import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.LeScanSetting;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.ble.api.ScanType;
import com.calverex.smart.android.camera.sdk.ThingIPCSdk;
import com.calverex.smart.android.camera.sdk.api.ICameraConfigInfo;
import com.calverex.smart.android.camera.sdk.api.IThingIPCCore;
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorbell;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.ProgressCallBack;
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.home.sdk.ThingHomeSdk;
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
import com.calverex.smart.sdk.enums.ActivatorModelEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The plugin is registered under the name "TuyaBridge", which getInstance looks up again by that
 * string, so the two must stay equal. The permission aliases group the Android location, Wi-Fi
 * state, camera and Bluetooth permissions so they can be requested by alias.
 */
@CapacitorPlugin(
    name = "TuyaBridge",
    permissions = {
            @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }),
            @Permission(alias = "wifi", strings = { Manifest.permission.ACCESS_WIFI_STATE }),
            @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
            @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN })
    }
)
public class TuyaBridgePlugin extends Plugin {

    // Static so that the static getInstance can find the running plugin from code that holds no
    // reference to it. It is set in load, so it stays null until the plugin has loaded.
    private static Bridge staticBridge;
    // Set once in load. Used as the Context for every activator builder and to start
    // VideoStreamingActivity.
    private Activity m_activity;
    // The first home of the logged-in account, set by loginIfRequired and cleared by logout. Its
    // id becomes the home id of Bluetooth pairing requests, so connectDeviceBluetooth depends on a
    // completed login.
    private HomeBean m_home;
    // The Wi-Fi activator of a running EZ or AP pairing. It is cleared when that pairing reports
    // success or error, and by stopDevicePairing, so a non-null value means a pairing may still be
    // running.
    private IThingActivator m_activator;
    // The activator of a running QR-mode camera pairing, kept apart from m_activator because it
    // has a different type. It follows the same clearing rules.
    private IThingCameraDevActivator m_cameraDevActivator;
    // The three credential fields are written by login and cleared by logout. loginIfRequired
    // reads them whenever it must start a fresh session, so methods other than login depend on
    // login having stored them.
    private String m_CountryCode;
    private String m_Username;
    private String m_Password;
    // Cached user. While it is non-null and the SDK session matches, loginIfRequired succeeds at
    // once without querying homes again.
    private User m_user;
    // Uuid of the Bluetooth device being paired. It is kept because stopping a multi-mode
    // activation needs the uuid and not an activator object.
    private String m_pairingBluetoothUuid;
    // Set by startBluetoothScan and cleared only by stopBluetoothScan. It decides only whether
    // stopBluetoothScan calls stopLeScan.
    private boolean isScanning = false;

    @Override
    public void load() {
        super.load();
        m_activity = getActivity();
        // The bridge is published before the SDK setup below, so getInstance can already find this
        // plugin once load has run.
        staticBridge = bridge;
        Application application = m_activity.getApplication();
        // The SDK is initialised with the Application context here, before any plugin method runs,
        // because every method below calls ThingHomeSdk statics.
        ThingHomeSdk.init(application);
        ThingHomeSdk.setDebugMode(false);

        // The guard keeps Fresco from being initialised a second time when it is already set up in
        // this process.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(application);
        }
    }

    protected void handleOnDestroy() {
        // The SDK is shut down before the Capacitor base class does its own teardown.
        ThingHomeSdk.onDestroy();
        super.handleOnDestroy();
    }

    // Gets a ready session along one of three paths and always calls back exactly once. Path one:
    // the SDK session is logged in and its user matches the stored username (or none is stored),
    // and a user is cached, so it succeeds at once. Path two: the same match but nothing is
    // cached, so it adopts the session user and loads the first home. Path three: otherwise it
    // logs in with the stored credentials and then loads the first home. For example, after login
    // as "a" with an SDK session for "a" it reuses the session, and with a session for "b" it logs
    // in again.
    public void loginIfRequired(ILoginCallback callback) {
        IThingUser user = ThingHomeSdk.getUserInstance();

        User currentUser = user.getUser();
        boolean isLoggedIn = user.isLogin();
        // A null session user only matches when no username is stored, because
        // m_Username.equals(null) is false.
        if(isLoggedIn && (m_Username == null || m_Username.equals(currentUser == null ? null : currentUser.getUsername()))) {
            // This fast path skips the home query, so m_home keeps whatever an earlier successful
            // call set.
            if(m_user != null) {
                callback.onSuccess(m_user);
                return;
            }

            // The user is cached before the home list arrives, and the empty-home branch below
            // drops it again.
            m_user = currentUser;
            ThingHomeSdk.getHomeManagerInstance().queryHomeList(new IThingGetHomeListCallback() {
                @Override
                public void onSuccess(List<HomeBean> list) {
                    // Only the first home of the account is used. Its id is later written into
                    // Bluetooth pairing requests as the home id. An account without a home fails,
                    // and m_user is dropped so the next call does not return it at once.
                    if (list.isEmpty()) {
                        m_user = null;
                        callback.onError(TuyaRocErrorCode.LoginError.getValue(), "Tuya Account has no home");
                        return;
                    }
                    m_home = list.get(0);
                    // The detail result is not read. Success is only reported after the home
                    // detail has loaded, so a failure there fails the login.
                    ThingHomeSdk.newHomeInstance(m_home.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
                        @Override
                        public void onSuccess(HomeBean bean) {
                            callback.onSuccess(m_user);
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            callback.onError(errorCode, errorMsg);
                        }
                    });
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    callback.onError(errorCode, errorMsg);
                }
            });

            return;
        }

        // A fresh login with the country code, username and password that login stored. The SDK
        // decides how null values are treated when login never ran.
        user.loginWithUid(m_CountryCode, m_Username, m_Password, new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                // Cached before the home query, so a failed home query does not undo it except in
                // the empty-list case.
                m_user = user;
                ThingHomeSdk.getHomeManagerInstance().queryHomeList(new IThingGetHomeListCallback() {
                    @Override
                    public void onSuccess(List<HomeBean> list) {
                        // This applies the same no-home rule as the session path above.
                        if (list.isEmpty()) {
                            m_user = null;
                            callback.onError(TuyaRocErrorCode.LoginError.getValue(), "Tuya Account has no home");
                            return;
                        }
                        m_home = list.get(0);
                        ThingHomeSdk.newHomeInstance(m_home.getHomeId()).getHomeDetail(new IThingHomeResultCallback() {
                            @Override
                            public void onSuccess(HomeBean bean) {
                                // The callback receives the user returned by the login, not the
                                // cached field.
                                callback.onSuccess(user);
                            }

                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                callback.onError(errorCode, errorMsg);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        callback.onError(errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(String code, String error) {
                callback.onError(code, error);
            }
        });
    }

    /**
     * Login a User to Tuya with A registered tuya Account.
     */
    @PluginMethod
    public void login(final PluginCall call) {
        // The credentials are stored on the instance before logging in, so every later
        // loginIfRequired call can log in again with them.
        m_CountryCode = call.getString("countryCode");
        m_Username = call.getString("username");
        m_Password = call.getString("password");

        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                call.resolve();
            }

            @Override
            public void onError(String code, String error) {
                // The failure is sent to DataDogPlugin only when that plugin has an instance. The
                // call is rejected either way.
                DataDogPlugin dataDogPlugin = DataDogPlugin.getInstance();

                if(dataDogPlugin != null) {
                    dataDogPlugin.emitLog("error", error, code);
                }

                // Capacitor's reject takes the message first and the code second, so the SDK's
                // order is swapped here and throughout.
                call.reject(error, code);
            }
        });
    }

    /**
     * Logout the current Tuya User
     */
    @PluginMethod
    public void logout(final PluginCall call) {
        // The credentials, the user and the home are cleared before the SDK logout, so the next
        // loginIfRequired cannot reuse them.
        m_CountryCode = null;
        m_Username = null;
        m_Password = null;
        m_user = null;
        m_home = null;

        // The SDK logout runs only when a session exists. Otherwise the call resolves at once,
        // because the local state is already cleared.
        if(ThingHomeSdk.getUserInstance().isLogin()) {
            ThingHomeSdk.getUserInstance().logout(new ILogoutCallback() {
                @Override
                public void onSuccess() {
                    call.resolve();
                }

                @Override
                public void onError(String code, String error) {
                    call.reject(error, code);
                }
            });
        } else {
            call.resolve();
        }
    }

    /**
     * Connect a Device to Wifi using A Easy Mode
     */
    @PluginMethod
    public void connectDeviceInEzModeAsync(final PluginCall call) {
        // Unlike the AP and QR methods, the arguments are read before the login. Missing keys
        // default to empty strings, so the checks below reject them. The timeout defaults to 100
        // and goes to setTimeOut as given.
        final String ssid = call.getString("ssid", "");
        final String password = call.getString("password", "");
        final String token = call.getString("token", "");
        final Integer timeout = call.getInt("timeout", 100);

        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                // The arguments are checked only after the login succeeds, so a login failure is
                // reported before any bad parameter.
                if(ssid == null || ssid.isEmpty()) {
                    call.reject("SSID is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(password == null || password.isEmpty()) {
                    call.reject("Password is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(token == null || token.isEmpty()) {
                    call.reject("token is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(timeout == null) {
                    call.reject("timeout is null", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // EZ mode is chosen through THING_EZ. The listener settles the call on success or
                // error and only reports progress in between.
                ActivatorBuilder builder = new ActivatorBuilder().setContext(m_activity)
                        .setSsid(ssid).setPassword(password).setActivatorModel(ActivatorModelEnum.THING_EZ).setToken(token).setTimeOut(timeout)
                        .setListener(new IThingSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                // The activator is cleared before settling the call, so a later
                                // stopDevicePairing does not stop a pairing that has already
                                // finished.
                                m_activator = null;
                                call.reject(errorMsg, errorCode);
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                m_activator = null;
                                call.resolve();
                            }

                            @Override
                            public void onStep(String step, Object data) {
                                // Each step goes to JS as an ON_STEP_PROGRESS event with the SDK's
                                // step name and data, while the call itself stays pending.
                                JSObject progress = new JSObject();

                                progress.put("step", step);
                                progress.put("data", data);
                                notifyListeners("ON_STEP_PROGRESS", progress);
                            }
                        });

                // EZ pairing uses newMultiActivator, while AP pairing below uses newActivator. The
                // instance is stored so stopDevicePairing can stop it.
                m_activator = ThingHomeSdk.getActivatorInstance().newMultiActivator(builder);
                m_activator.start();
            }

            @Override
            public void onError(String code, String error) {
                // The SDK error text is appended straight after the fixed message with no
                // separator.
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }


    /**
     * Connect a Device to Wifi using A Access Point Mode
     */
    @PluginMethod
    public void connectDeviceInApModeAsync(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                // The same defaults and checks as EZ mode, but read inside the login callback.
                String ssid = call.getString("ssid", "");
                String password = call.getString("password", "");
                String token = call.getString("token", "");
                Integer timeout = call.getInt("timeout", 100);

                if(ssid == null || ssid.isEmpty()) {
                    call.reject("SSID is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(password == null || password.isEmpty()) {
                    call.reject("Password is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(token == null || token.isEmpty()) {
                    call.reject("token is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(timeout == null) {
                    call.reject("timeout is null", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // AP mode differs from EZ mode only in THING_AP and in the activator factory used
                // below.
                ActivatorBuilder builder = new ActivatorBuilder().setContext(m_activity)
                        .setSsid(ssid).setPassword(password).setActivatorModel(ActivatorModelEnum.THING_AP).setToken(token).setTimeOut(timeout)
                        .setListener(new IThingSmartActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                m_activator = null;
                                call.reject(errorMsg, errorCode);
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                m_activator = null;
                                call.resolve();
                            }

                            @Override
                            public void onStep(String step, Object data) {
                                JSObject progress = new JSObject();

                                progress.put("step", step);
                                progress.put("data", data);
                                notifyListeners("ON_STEP_PROGRESS", progress);
                            }
                        });

                // The activator is stored before start so that stopDevicePairing can reach it
                // while the pairing runs.
                m_activator = ThingHomeSdk.getActivatorInstance().newActivator(builder);
                m_activator.start();

            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Connect a Device to Wifi using A QR Mode
     */
    @PluginMethod
    public void connectDeviceInQRModeAsync(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String ssid = call.getString("ssid", "");
                String password = call.getString("password", "");
                String token = call.getString("token", "");
                Integer timeout = call.getInt("timeout", 100);

                if(ssid == null || ssid.isEmpty()) {
                    call.reject("SSID is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(password == null || password.isEmpty()) {
                    call.reject("Password is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(token == null || token.isEmpty()) {
                    call.reject("token is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(timeout == null) {
                    call.reject("timeout is null", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // The camera builder takes no activator model. The QR-mode distinction comes from
                // creating a camera device activator from it.
                ThingCameraActivatorBuilder builder = new ThingCameraActivatorBuilder()
                        .setContext(m_activity)
                        .setSsid(ssid)
                        .setPassword(password)
                        .setToken(token)
                        .setTimeOut(timeout)
                        .setListener(new IThingSmartCameraActivatorListener() {
                            @Override
                            public void onError(String errorCode, String errorMsg) {
                                m_cameraDevActivator = null;
                                call.reject(errorMsg, errorCode);
                            }

                            @Override
                            public void onActiveSuccess(DeviceBean devResp) {
                                m_cameraDevActivator = null;
                                call.resolve();
                            }

                            @Override
                            public void onQRCodeSuccess(String qrCode) {

                            }
                        });
                // Stored in its own field, which stopDevicePairing stops and destroys separately
                // from m_activator.
                m_cameraDevActivator = ThingHomeSdk.getActivatorInstance().newCameraDevActivator(builder);
                m_cameraDevActivator.start();
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Start Bluetooth Scan
     */
    @PluginMethod
    public void startBluetoothScan(final PluginCall call) {
        // The scan runs for 60000 ms, which is 60 seconds, and looks for SINGLE devices. Unlike
        // the pairing methods, it needs no login.
        LeScanSetting setting = new LeScanSetting.Builder()
                .setTimeout(60000)
                .addScanType(ScanType.SINGLE)
                .build();

        isScanning = true;
        // Each discovered device is converted and emitted as a DID_DISCOVER_DEVICE event. The call
        // resolves right after the scan starts, not when devices are found.
        ThingHomeSdk.getBleOperator().startLeScan(setting, new BleScanResponse() {
            @Override
            public void onResult(ScanDeviceBean scanDeviceBean) {
                notifyListeners("DID_DISCOVER_DEVICE", TuyaObjectConverter.scanDeviceBeanToJSObject(scanDeviceBean));
            }
        });

        call.resolve();
    }

    /**
     * Stops the Bluetooth scanning
     */
    @PluginMethod
    public void stopBluetoothScan(final PluginCall call) {
        // stopLeScan is called only for a scan this plugin started. The call resolves in both
        // branches.
        if(isScanning) {
            isScanning = false;
            ThingHomeSdk.getBleOperator().stopLeScan();
            call.resolve();
        } else {
            call.resolve();
        }
    }

    /**
     * Start the pairing of A Bluetooth + WLAN capable device.
     * Scan for Bluetooth Devices first, and Check if the found device matches the device you want to pair.
     */
    @PluginMethod
    public void connectDeviceBluetooth(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String ssid = call.getString("ssid", "");
                String password = call.getString("password", "");
                String token = call.getString("token", "");
                // This timeout is given in seconds, with a default of 200, and is turned into
                // milliseconds further down.
                Integer timeout = call.getInt("timeout", 200);
                // Expected to be an object as emitted in a DID_DISCOVER_DEVICE event, which is
                // turned back into a ScanDeviceBean here. A missing object leaves the bean null.
                JSObject scanDeviceBeanObj = call.getObject("bleScannedDevice", null);
                ScanDeviceBean scanDeviceBean = null;

                if (scanDeviceBeanObj != null) {
                    scanDeviceBean = TuyaObjectConverter.jsObjectToScanDeviceBean(scanDeviceBeanObj);
                }

                if(ssid == null || ssid.isEmpty()) {
                    call.reject("SSID is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(password == null || password.isEmpty()) {
                    call.reject("Password is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(token == null || token.isEmpty()) {
                    call.reject("token is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(timeout == null) {
                    call.reject("timeout is null", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // Checked after the string arguments, so a missing SSID is reported before a
                // missing device.
                if(scanDeviceBean == null) {
                    call.reject("bleScannedDevice is null", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // The timeout is converted from seconds to milliseconds for the activator bean,
                // for example 200 becomes 200000.
                timeout = timeout * 1000;
                // The bean is built from the scan result and its identifying fields are then set
                // explicitly, together with the network settings and the token.
                MultiModeActivatorBean multiModeActivatorBean = new MultiModeActivatorBean(scanDeviceBean);

                multiModeActivatorBean.deviceType = scanDeviceBean.getDeviceType();
                multiModeActivatorBean.uuid = scanDeviceBean.getUuid();
                multiModeActivatorBean.address = scanDeviceBean.getAddress();
                multiModeActivatorBean.mac = scanDeviceBean.getMac();
                multiModeActivatorBean.ssid = ssid;
                multiModeActivatorBean.pwd = password;
                multiModeActivatorBean.token = token;
                // Uses the home loaded by loginIfRequired.
                multiModeActivatorBean.homeId = m_home.getHomeId();
                multiModeActivatorBean.timeout = timeout;

                // The uuid is recorded before the activation starts, so stopDevicePairing can
                // cancel it while it runs. Both outcomes clear it again.
                m_pairingBluetoothUuid = multiModeActivatorBean.uuid;
                ThingHomeSdk.getActivator().newMultiModeActivator().startActivator(multiModeActivatorBean, new IMultiModeActivatorListener() {
                    @Override
                    public void onSuccess(DeviceBean deviceBean) {
                        m_pairingBluetoothUuid = null;
                        call.resolve();
                    }

                    @Override
                    public void onFailure(int code, String msg, Object handle) {
                        m_pairingBluetoothUuid = null;
                        // The SDK gives an int code, which is passed to reject as a string.
                        call.reject(msg, Integer.toString(code));
                    }
                });

            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Stops the pairing mode
     */
    @PluginMethod
    public void stopDevicePairing(final PluginCall call) {
        // Stops whichever of the three pairing kinds is active and clears its state. The call
        // resolves even when nothing was running.
        if(m_activator != null) {
            m_activator.stop();
            m_activator.onDestroy();
            m_activator = null;
        }

        if(m_cameraDevActivator != null) {
            m_cameraDevActivator.stop();
            m_cameraDevActivator.onDestroy();
            m_cameraDevActivator = null;
        }

        if (m_pairingBluetoothUuid != null) {
            // The activation is stopped by uuid on a newly obtained multi-mode activator rather
            // than on the one that started it.
            ThingHomeSdk.getActivator().newMultiModeActivator().stopActivator(m_pairingBluetoothUuid);
            m_pairingBluetoothUuid = null;
        }

        call.resolve();
    }

    /**
     * Live stream your camera.
     */
    @PluginMethod
    public void liveStreamCamera(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String devId = call.getString("deviceId", "");
                String deviceTitle = call.getString("deviceTitle", "");
                // The labels default to "BACK" and to MovementType.none, so only deviceId and
                // deviceTitle are required.
                String backText = call.getString("backText", "BACK");
                MovementType movementType = MovementType.none;

                try {
                    // A movementType name that matches no enum constant throws
                    // IllegalArgumentException, which is ignored, so none is kept.
                    movementType = MovementType.valueOf(call.getString("movementType", MovementType.none.name()));
                } catch (IllegalArgumentException ignored) {

                }

                if (devId == null || devId.isEmpty()) {
                    call.reject("deviceId is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if (deviceTitle == null || deviceTitle.isEmpty()) {
                    call.reject("deviceTitle is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();

                if (cameraInstance == null) {
                    call.reject("cameraInstance is null", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                // The SDK device id is the last pipe-separated part of the app's id. The IPC check
                // runs on that part.
                String tuyaDevId = getTuyaDevIdFromDevId(devId);
                if (!cameraInstance.isIPCDevice(tuyaDevId)) {
                    call.reject("device is not a IPCDevice!", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                    return;
                }

                Intent mainIntent = new Intent(m_activity, VideoStreamingActivity.class);
                mainIntent.putExtra("tuyaDeviceId", tuyaDevId);
                mainIntent.putExtra("tuyaDeviceTitle", deviceTitle);
                mainIntent.putExtra("backText", backText);
                // The enum is passed as a Serializable extra.
                mainIntent.putExtra("movementType", movementType);
                // The call is handed to VideoStreamingActivity through its static field before the
                // activity starts. This method never resolves it.
                VideoStreamingActivity.call = call;
                m_activity.startActivity(mainIntent);
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Queries all Videos from the SDCard Memory for a given day.
     * A video is determined by a start time and an end time.
     */
    @PluginMethod
    public void querySDCardVideos(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String deviceId = call.getString("deviceId", "");
                // No defaults are given, so a missing year, month or day stays null and is
                // rejected below.
                Integer year = call.getInt("year", null);
                Integer month = call.getInt("month", null);
                Integer day = call.getInt("day", null);

                if(deviceId == null || deviceId.isEmpty() || year == null || month == null || day == null) {
                    call.reject("one or more parameters are not present!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                String tuyaDevId = getTuyaDevIdFromDevId(deviceId);

                // A P2P connection left open by VideoStreamingActivity for this device is reused as
                // is. In that case the camera-instance and IPC checks below are not run.
                IThingSmartCameraP2P cameraP2P = VideoStreamingActivity.getCameraP2P();
                if(cameraP2P != null && tuyaDevId.equals(VideoStreamingActivity.getLastTuyaDevId())){
                    returnCapacitorTimePieceBeans(call, tuyaDevId, cameraP2P, year, month, day);
                } else {
                    // This path creates and connects a new P2P connection, which
                    // returnCapacitorTimePieceBeans then stores.
                    IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();

                    if (cameraInstance == null) {
                        call.reject("cameraInstance is null", TuyaRocErrorCode.CameraInitError.getValue());
                        return;
                    }

                    if(!cameraInstance.isIPCDevice(tuyaDevId)) {
                        DataDogPlugin dataDogPlugin = DataDogPlugin.getInstance();

                        if(dataDogPlugin != null) {
                            dataDogPlugin.emitLog("error", "device is not a IPCDevice! Native", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                        }

                        call.reject("device is not a IPCDevice!", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                        return;
                    }

                    // createCameraP2P may return null, which is rejected as a camera init error.
                    IThingSmartCameraP2P newCameraP2P = cameraInstance.createCameraP2P(tuyaDevId);

                    if (newCameraP2P == null) {
                        call.reject("could not make CameraP2P", TuyaRocErrorCode.CameraInitError.getValue());
                        return;
                    }

                    // Low-power cameras are woken before the connect attempt, since the connection
                    // is opened right after.
                    wakeCameraIfPossible(tuyaDevId);

                    newCameraP2P.connect(tuyaDevId, new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {
                            // The day query runs only after the connection is open, and on the new
                            // connection.
                            returnCapacitorTimePieceBeans(call, tuyaDevId, newCameraP2P, year, month, day);
                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {
                            call.reject("could not create p2p connection", Integer.toString(errCode));
                        }
                    });
                }
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    // Queries the recorded time slices of one day on the given connection, parses the result text
    // into a RecordInfoBean and resolves with its items converted to JS objects under
    // "timePieces". On failure it rejects with the SDK's numeric code as a string. In both cases
    // the connection is then stored for the device.
    private void returnCapacitorTimePieceBeans(final PluginCall call, final String tuyaDevId,
                                              IThingSmartCameraP2P cameraP2P,
                                              int year, int month, int day) {
        cameraP2P.queryRecordTimeSliceByDay(year, month, day, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String result) {
                RecordInfoBean recordInfoBean = JSONObject.parseObject(result, RecordInfoBean.class);
                List<TimePieceBean> timePieceBeanList = new ArrayList<>();
                // A day without recordings can come back with null items. It then resolves with an
                // empty "timePieces" array instead of failing.
                if(recordInfoBean.getItems() != null) {
                    timePieceBeanList = recordInfoBean.getItems();
                }

                List<JSObject> capacitorBeans = timePieceBeanList.stream().map(TuyaObjectConverter::timePieceBeanToJSObject).collect(Collectors.toList());
                // Once the query succeeds, the connection is handed to VideoStreamingActivity.
                // Later queries and downloads for this device then reuse it until
                // closeP2PConnection clears it.
                VideoStreamingActivity.setCameraConnection(tuyaDevId, cameraP2P);
                JSObject responseObj = new JSObject();
                responseObj.put("timePieces", new JSArray(capacitorBeans));
                call.resolve(responseObj);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                // Handed over on failure too, so closeP2PConnection can close the connection.
                VideoStreamingActivity.setCameraConnection(tuyaDevId, cameraP2P);
                call.reject("Error while queryRecordTimeSliceByDay", Integer.toString(errCode));
            }
        });
    }

    /**
     * Closes the currently opened P2P connection for a camera
     */
    @PluginMethod
    public void closeP2PConnection(PluginCall call) {
        // Only the connection stored in VideoStreamingActivity is cleared. The call resolves at
        // once.
        VideoStreamingActivity.clearCameraConnection();
        call.resolve();
    }

    /**
     * Displays a Video from the SDCard Memory of the camera.
     * We recommend displaying a list of videos of the camera and playing the videos using the start-time and end-time of a timePiece as identification.
     */
    @PluginMethod
    public void sdCardPlayback(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String devId = call.getString("deviceId", "");
                String deviceTitle = call.getString("deviceTitle", "");

                // The bean is converted before the checks. A missing or unparseable object gives
                // null, which is rejected below.
                TimePieceBean timePieceBean = TuyaObjectConverter.jsObjectToTimePieceBean(call.getObject("timePieceBean"));
                // The button labels default to "BACK", "RECORD" and "STOP".
                String backText = call.getString("backText", "BACK");
                String recordText = call.getString("recordText", "RECORD");
                String stopText = call.getString("stopText", "STOP");

                if (devId == null || devId.isEmpty()) {
                    call.reject("deviceId is null or empty!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if (deviceTitle == null || deviceTitle.isEmpty()) {
                    call.reject("deviceTitle is null or empty", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if (timePieceBean == null) {
                    call.reject("timePieceBean is null or could not be parsed!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();

                if (cameraInstance == null) {
                    call.reject("cameraInstance is null", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                String tuyaDevId = getTuyaDevIdFromDevId(devId);
                if (!cameraInstance.isIPCDevice(tuyaDevId)) {
                    call.reject("device is not a IPCDevice!", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                    return;
                }

                Intent mainIntent = new Intent(m_activity, VideoStreamingActivity.class);
                mainIntent.putExtra("tuyaDeviceId", tuyaDevId);
                mainIntent.putExtra("tuyaDeviceTitle", deviceTitle);
                // The time piece is passed as a JSON string so it fits into an Intent extra.
                mainIntent.putExtra("timePieceBean", JSONObject.toJSONString(timePieceBean));
                // The download directory is derived from the full app device id, not from the SDK
                // id used for the IPC check.
                mainIntent.putExtra("downloadDir", TuyaDownload.getDownloadDir(m_activity, devId));
                mainIntent.putExtra("backText", backText);
                mainIntent.putExtra("recordText", recordText);
                mainIntent.putExtra("stopText", stopText);
                // As with live streaming, the call is handed to VideoStreamingActivity and is not
                // settled here.
                VideoStreamingActivity.call = call;
                m_activity.startActivity(mainIntent);
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Checks if the given device supports downloading SDCard videos
     */
    @PluginMethod
    public void isSupportPlaybackDownload(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String devId = call.getString("deviceId", "");

                if (devId == null || devId.isEmpty()) {
                    call.reject("DeviceId is not present!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                // The SDK id, taken from after the last pipe, is used for the IPC check and for
                // the config lookup.
                String tuyaDevId = getTuyaDevIdFromDevId(devId);

                IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();

                // 根据DeviceID来获取Camera的配置信息
                if (cameraInstance == null) {
                    call.reject("cameraInstance is null", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                if (!cameraInstance.isIPCDevice(tuyaDevId)) {
                    call.reject("device is not a IPCDevice!", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                    return;
                }

                // A missing camera config is rejected with the camera init error code.
                ICameraConfigInfo cameraConfigInfo = cameraInstance.getCameraConfig(tuyaDevId);
                if (cameraConfigInfo == null) {
                    call.reject("could not get Camera Config!", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                JSObject returnObj = new JSObject();
                // Resolves with {"result": true|false} straight from the camera config.
                returnObj.put("result", cameraConfigInfo.isSupportPlaybackDownload());
                call.resolve(returnObj);
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    /**
     * Download Specific video from the SD-Card Memory.
     * The method will stream the video from the camera to the download directory of the device.
     * Returns as soon the file is completely downloaded
     */
    @PluginMethod
    public void downloadSDCardVideo(final PluginCall call) {
        loginIfRequired(new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                String devId = call.getString("deviceId", "");
                TimePieceBean timePieceBean = TuyaObjectConverter.jsObjectToTimePieceBean(call.getObject("timePieceBean"));

                if (devId == null || devId.isEmpty()) {
                    call.reject("DeviceId is not present!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                if(timePieceBean == null) {
                    call.reject("timePieceBean is null or could not be parsed!", TuyaRocErrorCode.ParameterNullOrEmpty.getValue());
                    return;
                }

                String tuyaDevId = getTuyaDevIdFromDevId(devId);

                IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();

                // 根据DeviceID来获取Camera的配置信息
                if (cameraInstance == null) {
                    call.reject("cameraInstance is null", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                if (!cameraInstance.isIPCDevice(tuyaDevId)) {
                    call.reject("device is not a IPCDevice!", TuyaRocErrorCode.DeviceIsNotIpc.getValue());
                    return;
                }

                ICameraConfigInfo cameraConfigInfo = cameraInstance.getCameraConfig(tuyaDevId);
                if (cameraConfigInfo == null) {
                    call.reject("could not get Camera Config!", TuyaRocErrorCode.CameraInitError.getValue());
                    return;
                }

                // An unsupported camera is rejected before any P2P connection is opened.
                if (!cameraConfigInfo.isSupportPlaybackDownload()) {
                    call.reject("Download of Playback is not supported", TuyaRocErrorCode.PlaybackDownloadNotSupported.getValue());
                    return;
                }

                IThingSmartCameraP2P cameraP2P = VideoStreamingActivity.getCameraP2P();
                // A stored connection is reused only when it belongs to this device. A connection
                // for another device is not reused, and a new one is created instead.
                if(cameraP2P != null && tuyaDevId.equals(VideoStreamingActivity.getLastTuyaDevId())){
                    returnCapacitorDownloadPlayback(call, timePieceBean, devId, cameraP2P);
                } else {
                    // A new P2P connection is created only when no stored one exists for this
                    // device. On success it is stored, as a queried one is, and used for the download.
                    IThingSmartCameraP2P newCameraP2P = cameraInstance.createCameraP2P(tuyaDevId);

                    if (newCameraP2P == null) {
                        call.reject("could not make CameraP2P", TuyaRocErrorCode.CameraInitError.getValue());
                        return;
                    }

                    wakeCameraIfPossible(tuyaDevId);

                    newCameraP2P.connect(tuyaDevId, new OperationDelegateCallBack() {
                        @Override
                        public void onSuccess(int sessionId, int requestId, String data) {
                            // The new connection is stored before the download starts, so
                            // closeP2PConnection can close it even while it is still downloading.
                            VideoStreamingActivity.setCameraConnection(tuyaDevId, newCameraP2P);
                            returnCapacitorDownloadPlayback(call, timePieceBean, devId, newCameraP2P);
                        }

                        @Override
                        public void onFailure(int sessionId, int requestId, int errCode) {
                            // A failed connect is rejected and the connection is not stored.
                            call.reject("could not create p2p connection", Integer.toString(errCode));
                        }
                    });
                }
            }

            @Override
            public void onError(String code, String error) {
                call.reject("Tuya Account could not be logged in!" + error, code);
            }
        });
    }

    // Downloads the span from startTime to endTime of the time piece into the device's download
    // directory. The file name is startTime_nowEpochSeconds.mp4, so a start time of 3600
    // downloaded at epoch second 5000 gives "3600_5000.mp4". The call is settled only by the
    // finish callback.
    private void returnCapacitorDownloadPlayback(final PluginCall call, TimePieceBean timePieceBean, String devId, IThingSmartCameraP2P newCameraP2P) {
        String filePath = TuyaDownload.getDownloadDir(m_activity, devId);
        String fileName = timePieceBean.getStartTime() + "_" + new Date().toInstant().getEpochSecond() + ".mp4";

        // Three callbacks follow: one for the download start, one for each percent of progress,
        // and one for completion. Only the last one settles the call.
        newCameraP2P.startPlayBackDownload(timePieceBean.getStartTime(), timePieceBean.getEndTime(), filePath, fileName, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // Kommt, wenns los geht
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {

            }
        }, new ProgressCallBack() {
            @Override
            public void onProgress(int sessionId, int requestId, int percent, Object extra) {
                // kommt bei jedem Prozent Update
            }
        }, new OperationDelegateCallBack() {
            // Kommt wenns Fertig ist.

            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                // Resolves with no payload once the file is complete. The path is not returned.
                call.resolve();
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errorCode) {
                call.reject("Error while Downloading", String.valueOf(errorCode));
            }
        });

    }


    // Sends the direction's enum constant name to JS as a cameraPanTilt event. It is public so
    // code holding the instance from getInstance can report pan and tilt.
    public void notifyCameraTiltListener(CameraDirection direction) {
        JSObject data = new JSObject();
        data.put("direction", direction.name());
        notifyListeners("cameraPanTilt", data);
    }

    // Keeps only the part after the last pipe, for example "home|cam1" gives "cam1". An id without
    // a pipe is returned whole, and null gives an empty string.
    private String getTuyaDevIdFromDevId(String devId) {
        String actualDeviceId = "";
        if (devId != null) {
            String[] splittedDeviceId = devId.split("\\|");
            actualDeviceId = splittedDeviceId[splittedDeviceId.length - 1];
        }

        return actualDeviceId;
    }

    // Sends a wireless wake only to devices the camera SDK reports as low-power, and only when
    // both SDK instances exist. Other devices are left alone.
    public static void wakeCameraIfPossible(String mDevId) {
        IThingIPCCore cameraInstance = ThingIPCSdk.getCameraInstance();
        if (cameraInstance != null && cameraInstance.isLowPowerDevice(mDevId)) {
            IThingIPCDoorbell doorbell = ThingIPCSdk.getDoorbell();
            if (doorbell != null) {
                doorbell.wirelessWake(mDevId);
            }
        }
    }

    // Returns the live plugin, or null when the plugin has not loaded, the web view is gone, or no
    // plugin is registered under "TuyaBridge".
    public static TuyaBridgePlugin getInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        }

        PluginHandle pluginHandle = staticBridge.getPlugin("TuyaBridge");
        if (pluginHandle == null) {
            return null;
        }

        return (TuyaBridgePlugin) pluginHandle.getInstance();
    }
}
