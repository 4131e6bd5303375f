/*
 * Reports Wi-Fi network names to the web app; every lookup needs the fine location permission.
 * getCurrentSSID reads the current connection info directly. getAvailableSSIDs asks WifiManager
 * for a scan: if one starts, the call waits in a shared queue until the scan-results broadcast
 * arrives, and that broadcast answers every queued call with one list of names without repeats. If
 * no scan can start, the call and any waiting ones are answered at once from the last cached
 * results. The receiver registered in load stays registered until handleOnDestroy.
 */
package com.teldatec.rocapp.plugins.NativeNetwork;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "NativeNetwork", permissions = @Permission(
  alias = "location",
  strings = {
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION
  }
))
public class NativeNetworkPlugin extends Plugin {
    private AppCompatActivity m_activity;
    private WifiManager m_wifiManager;
    // getAvailableSSIDs calls waiting for the next scan result broadcast. They are all answered
    // together and then removed, under the plugin's lock, as the plugin and main threads share them.
    private List<PluginCall> m_pluginCalls;
    // Kept so handleOnDestroy can unregister the same receiver that load registered.
    private BroadcastReceiver m_scanReceiver;

    @Override
    public void load() {
        super.load();
        m_activity = getActivity();
        m_wifiManager = (WifiManager)m_activity.getSystemService(Context.WIFI_SERVICE);
        m_pluginCalls = new ArrayList<>();
        registerScanReceiver();
    }

    // Answers every queued call with the same object and then empties the queue; an empty queue
    // makes this do nothing.
    private synchronized void resolveAllCalls(JSObject obj) {
        if (m_pluginCalls != null) {
            for (PluginCall call : m_pluginCalls) {
                call.resolve(obj);
            }
            m_pluginCalls.clear();
        }
    }

    private synchronized void rejectAllCalls(String str) {
        if (m_pluginCalls != null) {
            for (PluginCall call : m_pluginCalls) {
                call.reject(str);
            }
            m_pluginCalls.clear();
        }
    }

    private void registerScanReceiver() {
        BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without fresh results leaves the queued calls waiting for a later
                // one.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    try {
                        // Permission is checked again, because it may have been revoked since the
                        // calls were queued.
                        if (!checkPermission()) {
                            rejectAllCalls("no Permission for getting ScanResults");
                            return;
                        }
                        List<ScanResult> scanResults = m_wifiManager.getScanResults();
                        JSArray ssids = scanResultsToJSArray(scanResults);
 
                        JSObject obj = new JSObject();
                        obj.put("ssids", ssids);
                        resolveAllCalls(obj);
                    } catch (Exception e) {
                        // Any failure while reading results rejects all waiting calls with the
                        // exception's message.
                        rejectAllCalls(e.getMessage());
                        return;
                    }
                } 
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // From API 33 the export flag must be given; the system's scan broadcast still reaches a
        // receiver that is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_activity.registerReceiver(scanReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_activity.registerReceiver(scanReceiver, intentFilter);
        }
        m_scanReceiver = scanReceiver;
    }

    @Override
    protected void handleOnDestroy() {
        m_activity.unregisterReceiver(m_scanReceiver);
    }

    private boolean checkPermission() {
        // Only ACCESS_FINE_LOCATION is checked, so being granted coarse location alone counts as
        // having no permission.
        int permissionCheckFine = ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION);

        return permissionCheckFine == PackageManager.PERMISSION_GRANTED;
    }

    // Strips one pair of surrounding quotes, so "\"Home\"" becomes Home, and maps
    // WifiManager.UNKNOWN_SSID to null; a name without quotes passes through unchanged.
    private String unwrapSSID(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        return ssid;
    }

    private JSArray scanResultsToJSArray(List<ScanResult> scanResults) {
        List<String> ssidArray = new ArrayList<String>();
        JSArray arr = new JSArray();
 
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // From API 33 the name comes from WifiSsid.toString(), before that from the SSID
                // field; either way it goes through unwrapSSID.
                String ssid = unwrapSSID(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? scanResult.getWifiSsid().toString() : scanResult.SSID);
                // Unknown, empty and repeated names are skipped, so two access points sharing one
                // name give a single entry, in the order first seen.
                if (ssid == null || ssid.isEmpty() || ssidArray.contains(ssid)) continue;
                ssidArray.add(ssid);
                arr.put(ssid);
            }
        }
        return arr;
    }

    @PluginMethod
    public void getCurrentSSID(final PluginCall call) {
        try {
            if (!checkPermission()) {
                call.reject("no Permission for getting ScanResults");
                return;
            }
            String ssid;
            WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
            // Only a completed supplicant state counts as connected; during association or
            // authentication the call is rejected.
            if (wifiInfo == null || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
                call.reject("wifi in wrong supplicantState");
                return;
            }
            ssid = unwrapSSID(wifiInfo.getSSID());
            if (ssid == null || ssid.isEmpty()) {
                call.reject("ssid is unknown or null");
                return;
            }
            JSObject obj = new JSObject();   
            obj.put("ssid", ssid);
            call.resolve(obj);
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
    }

    @PluginMethod
    public synchronized void getAvailableSSIDs(final PluginCall call) {
        try {
            if (!checkPermission()) {
                call.reject("no Permission for getting ScanResults");
                return;
            }
            // When startScan returns false, the system did not start a scan, and the results of
            // the previous scan are used instead.
            if (!m_wifiManager.startScan()) {
                List<ScanResult> scanResults = m_wifiManager.getScanResults();
                JSArray ssids = scanResultsToJSArray(scanResults);
 
                JSObject obj = new JSObject();   
                obj.put("ssids", ssids);   
                // no scan is running, so answer this call together with any still waiting ones
                m_pluginCalls.add(call);
                resolveAllCalls(obj);
            } else {
                // A started scan answers this call later, from the broadcast receiver.
                m_pluginCalls.add(call);
            }
        } catch (Exception e) {
            // An exception here rejects only this call; calls already waiting stay queued.
            call.reject(e.getMessage());
            return;
        }
    }
}
