/*
 * Decides which devices still need a connect-status report, batches their ids and sends them
 * through DeviceBusiness on a repeating timer, and separately reconciles a device's cached
 * cloud-online flag with incoming events. startReportOnlineStatus gates each id on isNeedReport
 * and records it in mConnectStatusList so it is not accepted again. It then adds the id to
 * reportDevLists and starts the timer; each tick posts reportConnectStatus, which sends a snapshot
 * and stops the timer once nothing is left. Both features read a JSON control config that is
 * loaded by reflection and reloaded lazily while it is empty.
 */
package com.calverex.sdk.device.analysis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.device.DeviceBusiness;
import com.calverex.sdk.device.DeviceCacheManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.MainThreadPoster;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.interior.device.bean.DeviceRespBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports device connect status to the cloud in batches on a timer, once per device per app session.
 */
public enum ConnectStatusManager {
    /**
     * The single instance; its constructor calls loadConfig when the enum is first initialized.
     */
    INSTANCE;

    private static final String TAG = "ConnectStatusManager";

    /**
     * JSON text of the control config; while it is null or empty, reporting is disabled and
     * updateDevCloudOnline writes the online flag directly.
     */
    private String sdkControlConfig = null;

    /**
     * Ids already accepted for reporting; isNeedReport uses it to drop repeats, and only
     * clearConnectCacheStatus or removeDevConnectCacheStatus take ids out.
     */
    private List<String> mConnectStatusList = new ArrayList<>();

    private final long LOOP_DURATION = 2000;

    private Timer mReportTimer;
    private boolean isReporting = false;
    /**
     * Ids waiting to be sent; it is added to by startReportOnlineStatus and pruned from the
     * network success callback.
     */
    private List<String> reportDevLists = new CopyOnWriteArrayList<>();
    private DeviceBusiness mDeviceBusiness;

    ConnectStatusManager(){
        loadConfig();
    }

    /**
     * Whether connect reporting is enabled in the SDK control config.
     */
    private boolean enableConnectReport(){
        // A missing config, invalid JSON, an absent key or any failure while reading the value all
        // give false, so reporting is off unless the config explicitly enables it.
        String sdkConfig = INSTANCE.getSdkControlConfig();
        if (TextUtils.isEmpty(sdkConfig)){
            return false;
        }
        try {
            JSONObject json = JSONObject.parseObject(sdkConfig);
            if (json != null && json.containsKey("enable_connect_report")){
                return json.getBoolean("enable_connect_report");
            }
        }catch (Throwable e){

        }
        return false;
    }

    private void loadConfig() {
        try {
            // The config class is looked up by name and called reflectively; if anything fails the
            // exception is only logged and sdkControlConfig keeps its previous value.
            Class clazz = Class.forName("com.calverex.smart.android.tangram.api.ThingConfig");
            Object config = clazz.getMethod("path", String.class).invoke(null, "sdk:control");
            String value = (String) clazz.getMethod("valueString",String.class,String.class).invoke(config,"dp_buried","");
            L.i(TAG,"loadConfig value :" + value);
            sdkControlConfig = value;
        }catch (Exception e){
            L.e(TAG,"loadConfig error :" + e);
        }
        L.i(TAG,"create default config");
    }

    private void reportConnectStatus() {
        // An empty list ends the cycle by cancelling the timer and resetting isReporting, so the
        // next startReportOnlineStatus builds a new Timer.
        if (reportDevLists.isEmpty()) {
            isReporting = false;
            if (mReportTimer != null) {
                mReportTimer.cancel();
            }
            return;
        }

        L.i(TAG,"connectStatusReport,start report " + "reportDevLists size= " + reportDevLists.size());
        if (mDeviceBusiness == null) {
            mDeviceBusiness = new DeviceBusiness();
        }

        // Snapshot of the ids in this request. On success only these are removed, so ids added
        // while the request is in flight wait for the next tick. On failure none are removed, and
        // the next tick two seconds later sends them again.
        final List<String> finalDevIds = new ArrayList<>(reportDevLists);
        String devIdsJson = JSONArray.toJSONString(finalDevIds);
        mDeviceBusiness.reportConnectStatus(devIdsJson, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.e(TAG,"connectStatusReport onFailure,devIds = " + devIdsJson + " code = " + businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                reportDevLists.removeAll(finalDevIds);
                L.i(TAG,"connectStatusReport onSuccess,devIds = " + devIdsJson + " unreported size: " + reportDevLists.size());
            }
        });

    }

    /**
     * Returns early when the cache is empty, leaving the timer and DeviceBusiness untouched.
     * reportDevLists is not cleared here, so unsent ids wait until a later startReportOnlineStatus
     * restarts the timer.
     */
    public void clearConnectCacheStatus(){
        if (mConnectStatusList == null || mConnectStatusList.isEmpty()){
            return;
        }

        L.i(TAG,"clearStatus " + mConnectStatusList.size());
        mConnectStatusList.clear();

        if (mDeviceBusiness != null){
            mDeviceBusiness = null;
        }

        if (mReportTimer != null){
            mReportTimer.cancel();
            mReportTimer = null;
            isReporting = false;
        }
    }

    public String getSdkControlConfig() {
        // Each call made while the config is null or empty retries the reflective load.
        if (TextUtils.isEmpty(sdkControlConfig)) {
            loadConfig();
        }
        return sdkControlConfig;
    }

    /**
     * Reporting must be enabled in the config; after that a device needs a report only if its id
     * is not yet recorded, and an empty record means every device does.
     */
    public boolean isNeedReport(String devId){
        if (!enableConnectReport()){
            return false;
        }
        if(mConnectStatusList == null){
            mConnectStatusList = new ArrayList<>();
        }

        if (mConnectStatusList.isEmpty()){
            return true;
        }

        return !mConnectStatusList.contains(devId);
    }

    /**
     * Removes a device from the reported-status cache.
     */
    public void removeDevConnectCacheStatus(String devId){
        // Once its id is taken out here, the device passes isNeedReport again and can be reported
        // a second time.
        if (mConnectStatusList == null || mConnectStatusList.isEmpty() || TextUtils.isEmpty(devId)){
            return;
        }

        if (!mConnectStatusList.contains(devId)){
            return;
        }
        L.i(TAG,"removeDevConnectCacheStatus " + devId);
        mConnectStatusList.remove(devId);
    }

    public void startReportOnlineStatus(String devId, int from){
        if (!isNeedReport(devId)){
            L.i(TAG, "connectStatusReport " + "It has already been reported during the app declaration period and will not be reported again. " + devId);
            return;
        }

        // The id is queued and recorded before the timer starts, so the first send comes no sooner
        // than LOOP_DURATION after the first call.
        reportDevLists.add(devId);
        L.i(TAG,"connectStatusReport" + ",devId = " + devId + ",from = " + from);
        recordStatus(devId);
        startTimer();
    }

    public void updateDevCloudOnline(String devId, boolean cloudOnline, long eventTime) {
        DeviceRespBean cacheDevRespBean = DeviceCacheManager.getInstance().getDevRespBean(devId);
        if (cacheDevRespBean == null) {
            L.w(TAG, "[updateDevCloudOnline] cacheDevRespBean is empty, devId: " + devId);
            return;
        }
        // Without a config, the incoming flag replaces the cached one, just as it does below when
        // enable_online_overwrite is off.
        String sdkConfig = INSTANCE.getSdkControlConfig();
        if (TextUtils.isEmpty(sdkConfig)) {
            L.i(TAG, "[updateDevCloudOnline] sdkControlConfig is empty, directly updates the cache online status.");
            cacheDevRespBean.setCloudOnline(cloudOnline);
            return;
        }
        JSONObject json = JSONObject.parseObject(sdkConfig);
        // With enable_online_overwrite on, a change is applied only if the event is newer than the
        // stored update time. For example, with a cached online flag and stored time 1000, an
        // offline event at 900 is ignored, while one at 1200 sets offline and stores 1200. An
        // event that agrees with the cached flag only stores its time, even if that time is older.
        if (json != null && json.containsKey("enable_online_overwrite") && json.getBoolean("enable_online_overwrite")) {
            DeviceBizPropBean deviceBizPropBean = cacheDevRespBean.getDeviceBizPropBean();
            if (deviceBizPropBean == null) {
                L.w(TAG, "[updateDevCloudOnline] DeviceBizPropBean is empty, directly updates the cache online status.");
                cacheDevRespBean.setCloudOnline(cloudOnline);
                return;
            }
            long lastUpDateTime = deviceBizPropBean.getCloudConnectLastUpdateTime();
            try {
                boolean isOnline = cacheDevRespBean.isCloudOnline();
                if (isOnline == cloudOnline) {
                    L.w(TAG, "[updateDevCloudOnline] no need update " + devId);
                    deviceBizPropBean.setCloudConnectLastUpdateTime(eventTime);
                } else {
                    if (lastUpDateTime < eventTime) {
                        L.i(TAG, "[updateDevCloudOnline]" + devId + " fix cloudOnline: " + isOnline + " ==> " + cloudOnline);
                        cacheDevRespBean.setCloudOnline(cloudOnline);
                        deviceBizPropBean.setCloudConnectLastUpdateTime(eventTime);
                    } else {
                        L.w(TAG, "[updateDevCloudOnline] no need fix " + devId);
                    }
                }
            } catch (Throwable throwable) {
                L.w(TAG, "[updateDevCloudOnline] updateDeviceOnlineTime error: " + throwable.getMessage());
            }
            return;
        }
        L.i(TAG, "[updateDevCloudOnline] enable_online_overwrite is false, directly updates the cache online status.");
        cacheDevRespBean.setCloudOnline(cloudOnline);
    }




    public void recordStatus(String devId){

        if(mConnectStatusList == null){
            mConnectStatusList = new ArrayList<>();
        }

        mConnectStatusList.add(devId);
    }


    private void startTimer(){

        // isReporting keeps a single Timer active; it is reset when reportConnectStatus finds
        // nothing to send or when clearConnectCacheStatus cancels the timer.
        if (isReporting){
            return;
        }
        isReporting = true;

         mReportTimer = new Timer();
         // The task first fires after 2000 ms and then every 2000 ms, and it only posts
         // reportConnectStatus through MainThreadPoster instead of running it on the Timer's own
         // thread.
         mReportTimer.schedule(new TimerTask() {
             @Override
             public void run() {
                 MainThreadPoster.INSTANCE.post(new Runnable() {
                     @Override
                     public void run() {
                         reportConnectStatus();
                     }
                 });

             }
         },LOOP_DURATION,LOOP_DURATION);

    }

}
