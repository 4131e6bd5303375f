/*
 * Drives the bridge plugin through the App harness, mostly with a logged-in test account. The
 * tests cover login and logout, EZ, AP, QR and Bluetooth pairing with their step events, and
 * Bluetooth scanning. They also cover SD-card listing, download-support flags and downloads for
 * camera devices. Device ids have the form home|device, and time pieces are epoch seconds within
 * the day set by DATE. Listener events are read back from app.results by callback id, and error
 * codes from the data of rejected answers.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.getcapacitor.JSObject;
import com.teldatec.rocapp.plugins.TuyaBridge.TuyaDownload;
import com.teldatec.rocapp.plugins.TuyaBridge.VideoStreamingActivity;
import com.teldatec.rocapp.start.App;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuyaBridgePluginTest {
    /**
     * Network fields shared by the pairing calls; the password is longer than the 7 characters
     * that pairing rejects.
     */
    static final String WIFI = "\"ssid\":\"home-wifi\",\"password\":\"secret-pass\",\"token\":\"tok-1\"";
    static final String DATE = "\"year\":2024,\"month\":5,\"day\":17";
    /**
     * Midnight UTC of the DATE day in epoch seconds, epoch day × 86400; piece adds seconds of the
     * day to it.
     */
    static final long DAY = LocalDate.of(2024, 5, 17).toEpochDay() * 86400;
    private App app;

    @Before
    public void start() throws Exception {
        app = App.start();
    }

    @After
    public void stop() throws Exception {
        // The camera connection and call are static on VideoStreamingActivity and outlive a test,
        // so they are reset; settle then lets pending work finish.
        VideoStreamingActivity.clearCameraConnection();
        VideoStreamingActivity.call = null;
        app.settle();
    }

    @Test
    public void loginResolvesAndLogoutEndsTheSessionAndForgetsTheCredentials() throws Exception {
        assertTrue(tuya("login", "{\"countryCode\":\"49\",\"username\":\"ada\",\"password\":\"pw\"}").success);
        // The SDK user now carries the login's username.
        assertEquals("ada", ThingHomeSdk.getUserInstance().getUser().getUsername());

        assertTrue(tuya("logout", "{}").success);
        // After logout a camera call rejects with 1001, the same code as missing credentials, so
        // the session is gone.
        assertEquals("1001", code(tuya("isSupportPlaybackDownload", "{\"deviceId\":\"home|cam-hall\"}")));
    }

    @Test
    public void loginWithAnEmptyPasswordRejectsWithTheSdkCodeAndTellsDataDog() throws Exception {
        // A listener for message events on the log plugin is registered before the failing login,
        // so the log event lands in app.results.
        String log = app.call("DataDog.addListener", "{\"eventName\":\"message\"}");
        app.settle();

        App.Result login = tuya("login", "{\"username\":\"ada\",\"password\":\"\"}");

        // The SDK's code 1001 and its message reach the answer unchanged.
        assertEquals("1001 uid or password is empty", code(login) + " " + login.data.getString("message"));
        JSObject event = events(log).get(0);
        // The log event has level error, the SDK message as message and the code as stack.
        assertEquals("error uid or password is empty 1001", event.getString("level") + " "
                + event.getString("message") + " " + event.getString("stack"));
    }

    @Test
    public void loginOfAnAccountWithoutAHomeRejectsRoc0001EachTime() throws Exception {
        String eve = "{\"countryCode\":\"49\",\"username\":\"eve\",\"password\":\"pw\"}";

        // An account without a home rejects with roc0001, and a second try rejects the same way.
        assertEquals("roc0001", code(tuya("login", eve)));
        assertEquals("roc0001", code(tuya("login", eve)));
    }

    @Test
    public void ezAndApPairingSendStepProgressAndResolveAndQrPairingResolves() throws Exception {
        login(app);
        String steps = app.call("TuyaBridge.addListener", "{\"eventName\":\"ON_STEP_PROGRESS\"}");
        app.settle();

        assertTrue(tuya("connectDeviceInEzModeAsync", "{" + WIFI + "}").success);
        assertTrue(tuya("connectDeviceInApModeAsync", "{" + WIFI + "}").success);
        assertTrue(tuya("connectDeviceInQRModeAsync", "{" + WIFI + "}").success);

        List<String> progress = new ArrayList<>();
        for (JSObject step : events(steps)) {
            // The part of data before the first dash names the mode, thing_ez for EZ and thing_ap
            // for AP.
            progress.add(step.getString("step") + " " + step.getString("data").split("-")[0]);
        }
        // Only four steps: EZ and AP each report device_find then device_bind_success, and QR
        // pairing reports none.
        assertEquals(List.of("device_find thing_ez", "device_bind_success thing_ez",
                "device_find thing_ap", "device_bind_success thing_ap"), progress);
    }

    @Test
    public void pairingRejectsAShortNetworkPasswordAndMissingParameters() throws Exception {
        login(app);

        // A 7-character network password rejects with the SDK code 1004.
        App.Result shortPassword = tuya("connectDeviceInEzModeAsync", "{\"ssid\":\"home-wifi\",\"password\":\"1234567\",\"token\":\"tok-1\"}");
        assertEquals("1004", code(shortPassword));
        // A missing ssid, password or token, or a Bluetooth call without bleScannedDevice, rejects
        // with roc0008.
        assertEquals("roc0008", code(tuya("connectDeviceInEzModeAsync", "{\"password\":\"secret-pass\",\"token\":\"tok-1\"}")));
        assertEquals("roc0008", code(tuya("connectDeviceInApModeAsync", "{\"ssid\":\"home-wifi\",\"token\":\"tok-1\"}")));
        assertEquals("roc0008", code(tuya("connectDeviceInQRModeAsync", "{\"ssid\":\"home-wifi\",\"password\":\"secret-pass\"}")));
        assertEquals("roc0008", code(tuya("connectDeviceBluetooth", "{" + WIFI + "}")));
    }

    @Test
    public void stopDevicePairingStopsARunningPairing() throws Exception {
        login(app);
        // Posted back to back: the stop runs on the plugins' thread before the pairing's first step.
        String pairing = app.call("TuyaBridge.connectDeviceInApModeAsync", "{" + WIFI + "}");
        String stop = app.call("TuyaBridge.stopDevicePairing", "{}");

        // stop resolves, and the pairing gets no answer within 800 ms.
        assertTrue(app.await(stop, Duration.ofSeconds(5)).success);
        assertNull(app.await(pairing, Duration.ofMillis(800)));
    }

    @Test
    public void bluetoothScanReportsEachDeviceInRangeOneOfWhichPairsAndStopEndsTheScan() throws Exception {
        login(app);
        String found = app.call("TuyaBridge.addListener", "{\"eventName\":\"DID_DISCOVER_DEVICE\"}");
        String scan = app.call("TuyaBridge.startBluetoothScan", "{}");
        // settle lets the listener register and the scan start; run then lets 1100 ms of scanning
        // pass.
        app.settle();
        app.run(Duration.ofMillis(1100));

        // Duration.ZERO: the scan's answer must already be there.
        assertTrue(app.await(scan, Duration.ZERO).success);
        List<JSObject> devices = events(found);
        // Two devices in range, reported in this order; the first is not yet bound.
        assertEquals(2, devices.size());
        assertEquals("6c1f2a9e0b3d4e51", devices.get(0).getString("devUUID"));
        assertEquals("a83b77c2f9104d6e", devices.get(1).getString("devUUID"));
        assertFalse(devices.get(0).getBool("isBind"));

        // The scanned device's event JSON is passed back as bleScannedDevice, together with the
        // network fields.
        assertTrue(tuya("connectDeviceBluetooth", "{\"bleScannedDevice\":" + devices.get(0) + "," + WIFI + "}").success);

        app.call("TuyaBridge.startBluetoothScan", "{}");
        app.settle();
        app.run(Duration.ofMillis(600));
        // Event 2 is the first of the second scan: the device just paired, now reported as bound.
        assertTrue(events(found).get(2).getBool("isBind"));
        assertTrue(tuya("stopBluetoothScan", "{}").success);
        // After stopBluetoothScan, another second brings no more events, so the count stays at 3.
        app.run(Duration.ofMillis(1000));
        assertEquals(3, events(found).size());
    }

    @Test
    public void querySDCardVideosGivesThatUtcDaysRecordingsOfAWokenLowPowerCamera() throws Exception {
        login(app);

        App.Result videos = tuya("querySDCardVideos", "{\"deviceId\":\"home|cam-garden\"," + DATE + "}");

        // Three pieces, each from seconds of the day added to DAY; for example, 8 × 3600 = 28800
        // to 28800 + 300 is a five-minute clip.
        assertEquals(new JSObject().put("timePieces", new JSONArray()
                .put(piece(8 * 3600, 8 * 3600 + 300))
                .put(piece(12 * 3600 + 1800, 12 * 3600 + 1890))
                .put(piece(19 * 3600 + 2710, 19 * 3600 + 2820))).toString(), videos.data.toString());
    }

    @Test
    public void queryAndDownloadForAnotherCameraThanTheKeptConnectionsUseThatCamera() throws Exception {
        login(app);
        assertTrue(tuya("querySDCardVideos", "{\"deviceId\":\"home|cam-garden\"," + DATE + "}").success);
        // Kept so its state can be checked after a query for another camera.
        IThingSmartCameraP2P garden = VideoStreamingActivity.getCameraP2P();

        App.Result hall = tuya("querySDCardVideos", "{\"deviceId\":\"home|cam-hall\"," + DATE + "}");

        // The hall camera's own single piece, 21 × 3600 to 600 seconds later, shows that the query
        // used that camera.
        assertEquals(new JSObject().put("timePieces", new JSONArray().put(piece(21 * 3600, 21 * 3600 + 600))).toString(), hall.data.toString());
        // The garden connection is no longer connecting after the switch.
        assertFalse(garden.isConnecting());
        // A garden download still succeeds after the switch to the hall camera.
        assertTrue(tuya("downloadSDCardVideo", "{\"deviceId\":\"home|cam-garden\",\"timePieceBean\":" + piece(12 * 3600 + 1800, 12 * 3600 + 1810) + "}").success);
    }

    @Test
    public void isSupportPlaybackDownloadGivesEachCamerasFlag() throws Exception {
        login(app);
        List<String> flags = new ArrayList<>();
        for (String camera : List.of("cam-garden", "cam-door", "cam-hall")) {
            flags.add(camera + " " + tuya("isSupportPlaybackDownload", "{\"deviceId\":\"home|" + camera + "\"}").data.getBool("result"));
        }
        assertEquals(List.of("cam-garden true", "cam-door false", "cam-hall true"), flags);
    }

    @Test
    public void downloadSDCardVideoWritesTheClipIntoTheDevicesFolderOrRejectsRoc0009WithoutDownload() throws Exception {
        login(app);
        // Start of the clip in epoch seconds: DAY + 12 × 3600 + 1800 = DAY + 45000.
        long start = DAY + 12 * 3600 + 1800;
        // The clock in seconds before the download, the lower bound for the second part of the
        // file name.
        long before = System.currentTimeMillis() / 1000;

        assertTrue(tuya("downloadSDCardVideo", "{\"deviceId\":\"home|cam-garden\",\"timePieceBean\":" + piece(12 * 3600 + 1800, 12 * 3600 + 1810) + "}").success);

        File[] files = new File(TuyaDownload.getDownloadDir(RuntimeEnvironment.getApplication(), "home|cam-garden")).listFiles();
        assertEquals(1, files.length);
        // Splitting on underscore and dot: the name is start_second.mp4, with second taken when
        // the file is written.
        String[] name = files[0].getName().split("[_.]");
        assertEquals(start + " mp4", name[0] + " " + name[2]);
        long second = Long.parseLong(name[1]);
        assertTrue(second >= before && second <= System.currentTimeMillis() / 1000);
        // The 10-second piece, 45000 to 45010, gives a file of 10 lines.
        assertEquals(10, Files.readAllLines(files[0].toPath()).size());

        // cam-door's flag is false, so its download rejects with roc0009.
        assertEquals("roc0009", code(tuya("downloadSDCardVideo", "{\"deviceId\":\"home|cam-door\",\"timePieceBean\":" + piece(7 * 3600 + 900, 7 * 3600 + 960) + "}")));
    }

    @Test
    public void cameraCallsRejectADeviceThatIsNoCameraAndAMissingDeviceId() throws Exception {
        login(app);
        // Fields any of the five calls may need; each call either adds a deviceId or leaves it
        // out.
        String rest = "\"deviceTitle\":\"Plug\",\"timePieceBean\":" + piece(21 * 3600, 21 * 3600 + 60) + "," + DATE + "}";
        for (String method : new String[]{"liveStreamCamera", "sdCardPlayback", "querySDCardVideos", "isSupportPlaybackDownload", "downloadSDCardVideo"}) {
            // The Bluetooth device found by the scan is not a camera, so it rejects with roc0006;
            // the method name labels any failure.
            assertEquals(method, "roc0006", code(tuya(method, "{\"deviceId\":\"home|6c1f2a9e0b3d4e51\"," + rest)));
            assertEquals(method, "roc0008", code(tuya(method, "{" + rest)));
        }
        // No rejected call opened a screen.
        assertTrue(app.screens.isEmpty());
    }

    @Test
    public void closeP2PConnectionDisconnectsSoALaterQueryConnectsAnew() throws Exception {
        login(app);
        String query = "{\"deviceId\":\"home|cam-garden\"," + DATE + "}";
        assertTrue(tuya("querySDCardVideos", query).success);
        IThingSmartCameraP2P first = VideoStreamingActivity.getCameraP2P();

        assertTrue(tuya("closeP2PConnection", "{}").success);
        // Closing ends the kept connection.
        assertFalse(first.isConnecting());

        assertTrue(tuya("querySDCardVideos", query).success);
        // A later query makes a new connection object, which is connecting.
        assertNotSame(first, VideoStreamingActivity.getCameraP2P());
        assertTrue(VideoStreamingActivity.getCameraP2P().isConnecting());
    }

    static void login(App app) throws Exception {
        App.Result login = app.await(app.call("TuyaBridge.login", "{\"countryCode\":\"49\",\"username\":\"ada\",\"password\":\"pw\"}"), Duration.ofSeconds(5));
        // The failure message shows the whole answer.
        assertTrue(String.valueOf(login), login.success);
    }

    /** A time piece of the test day, from and to the given seconds of the day. */
    static JSObject piece(long from, long to) {
        // For example, piece(8 * 3600, …) starts at DAY + 28800.
        return new JSObject().put("startTime", DAY + from).put("endTime", DAY + to);
    }

    private App.Result tuya(String method, String options) throws Exception {
        return app.await(app.call("TuyaBridge." + method, options), Duration.ofSeconds(5));
    }

    private List<JSObject> events(String listener) {
        List<JSObject> events = new ArrayList<>();
        // app.results holds call answers and listener events in arrival order; only those with the
        // listener's callback id are kept.
        for (App.Result result : app.results) {
            if (result.callbackId.equals(listener)) events.add(result.data);
        }
        return events;
    }

    private static String code(App.Result result) {
        // Null on success, so a code check also fails when a call unexpectedly succeeds.
        return result.success ? null : result.data.getString("code");
    }
}
