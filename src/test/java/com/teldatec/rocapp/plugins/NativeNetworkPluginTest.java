/*
 * Checks the network plugin's SSID calls through the App harness, against Robolectric's shadow
 * WifiManager. start sets a completed connection to Home and a list of scan results. Each test
 * grants or withholds fine location permission. getAvailableSSIDs is answered either by a
 * scan-results broadcast or, when no scan starts, from the results already held.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import com.teldatec.rocapp.start.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeNetworkPluginTest {
    private App app;
    private WifiManager wifi;

    @Before
    public void start() {
        app = App.start();
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // COMPLETED is the supplicant state under which getCurrentSSID answers.
        shadowOf(wifi).setConnectionInfo(connection("Home", SupplicantState.COMPLETED));
        // Home twice plus an empty SSID must come back as Home, Office: empty names are dropped,
        // duplicates removed and first-seen order kept.
        shadowOf(wifi).setScanResults(List.of(scan("Home"), scan(""), scan("Office"), scan("Home")));
    }

    @Test
    public void getCurrentSSIDGivesTheConnectedSsidWithoutQuotes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals("{\"ssid\":\"Home\"}", answer("getCurrentSSID").data.toString());
    }

    @Test
    public void getCurrentSSIDRejectsWithoutLocationPermissionOrACompletedConnection() throws Exception {
        // Without the permission the call rejects before the connection is looked at.
        assertEquals("no Permission for getting ScanResults", answer("getCurrentSSID").data.getString("message"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission but a SCANNING state, the call rejects for the state.
        shadowOf(wifi).setConnectionInfo(connection("Home", SupplicantState.SCANNING));
        assertEquals("wifi in wrong supplicantState", answer("getCurrentSSID").data.getString("message"));
    }

    @Test
    public void getAvailableSSIDsAnswersEveryWaitingCallOnceTheScanResultsArrive() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A scan that starts makes the calls wait for the broadcast.
        shadowOf(wifi).setStartScanSucceeds(true);
        String first = app.call("NativeNetwork.getAvailableSSIDs", "{}");
        String second = app.call("NativeNetwork.getAvailableSSIDs", "{}");
        // run yields no answers in 300 ms, so both calls are still waiting.
        assertEquals(0, app.run(Duration.ofMillis(300)).size());

        // EXTRA_RESULTS_UPDATED true marks fresh results; this single broadcast answers both
        // pending calls.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));

        assertEquals("{\"ssids\":[\"Home\",\"Office\"]}", app.await(first, Duration.ofSeconds(5)).data.toString());
        assertEquals("{\"ssids\":[\"Home\",\"Office\"]}", app.await(second, Duration.ofSeconds(5)).data.toString());
    }

    @Test
    public void getAvailableSSIDsAnswersAtOnceFromTheCachedResultsWhenNoScanStarts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // When the scan cannot start, the call answers at once from the held results.
        shadowOf(wifi).setStartScanSucceeds(false);

        assertEquals("{\"ssids\":[\"Home\",\"Office\"]}", answer("getAvailableSSIDs").data.toString());
    }

    private App.Result answer(String method) throws Exception {
        return app.await(app.call("NativeNetwork." + method, "{}"), Duration.ofSeconds(5));
    }

    private static WifiInfo connection(String ssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        return info;
    }

    private static ScanResult scan(String ssid) {
        // Fixed BSSID, empty capabilities, −50 dBm and 2412 MHz; setWifiSsid also sets the SSID in
        // its WifiSsid byte form.
        ScanResult result = ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412);
        result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        return result;
    }
}
