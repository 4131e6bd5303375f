/*
 * Robolectric tests that drive the camera screen through the app's bridge calls. A bridge call
 * opens the screen, and the test takes it from app.screens. The test then clicks its buttons,
 * checks the text and the drawable resources shown, and advances the looper clock with app.run.
 * Last, it awaits the call's result once the screen closes. Each test starts from a freshly
 * started and logged-in App, and teardown clears the screen's static camera state so no connection
 * carries over to the next test.
 */
package com.teldatec.rocapp.plugins;

import static com.teldatec.rocapp.plugins.TuyaBridgePluginTest.DATE;
import static com.teldatec.rocapp.plugins.TuyaBridgePluginTest.DAY;
import static com.teldatec.rocapp.plugins.TuyaBridgePluginTest.login;
import static com.teldatec.rocapp.plugins.TuyaBridgePluginTest.piece;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calverex.smart.camera.camerasdk.bean.ThingVideoFrameInfo;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.google.android.material.slider.Slider;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.plugins.TuyaBridge.TuyaDownload;
import com.teldatec.rocapp.plugins.TuyaBridge.VideoStreamingActivity;
import com.teldatec.rocapp.start.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamingActivityTest {
    /**
     * The App for the current test; its results, screens and call ids are what every assertion
     * reads.
     */
    private App app;

    /**
     * Runs before every test, so each one gets its own App; a test that needs the permission
     * missing revokes it itself, as the record-permission test does.
     */
    @Before
    public void start() throws Exception {
        // Granted, or the screen's permission request would be an intent without a screen to launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = App.start();
        login(app);
    }

    /**
     * VideoStreamingActivity keeps its connection and call in static fields; without clearing
     * them, the next test would start with the previous test's connection, and the getCameraP2P
     * checks would see it.
     */
    @After
    public void stop() throws Exception {
        VideoStreamingActivity.clearCameraConnection();
        VideoStreamingActivity.call = null;
        app.settle();
    }

    @Test
    public void liveViewSwitchesClarityTalksMutesAndRelativeTiltButtonsSendTheirDirection() throws Exception {
        // The returned id is the callback id of the cameraPanTilt listener; it is used below to
        // pick the tilt events out of all results.
        String tilts = app.call("TuyaBridge.addListener", "{\"eventName\":\"cameraPanTilt\"}");
        // Relative movement is requested so that the four tilt buttons send a direction each.
        String live = app.call("TuyaBridge.liveStreamCamera", "{\"deviceId\":\"home|cam-hall\",\"deviceTitle\":\"Hall\",\"movementType\":\"relative\"}");
        app.settle();
        Activity screen = app.screens.get(0).get();
        TextView clarity = screen.findViewById(R.id.clarityTextview);

        // Two clicks must first show SD and then HD again, so the clarity toggle is checked in
        // both directions.
        clarity.performClick();
        assertEquals("SD", clarity.getText().toString());
        clarity.performClick();
        assertEquals("HD", clarity.getText().toString());

        // Talking turns the muted speaker on; the sound button mutes it again.
        click(screen, R.id.audioTransmissionButton);
        assertEquals(R.drawable.mic, image(screen, R.id.audioTransmissionButton));
        assertEquals(R.drawable.volume_up, image(screen, R.id.audioButton));
        click(screen, R.id.audioButton);
        assertEquals(R.drawable.volume_off, image(screen, R.id.audioButton));
        click(screen, R.id.audioTransmissionButton);
        assertEquals(R.drawable.mic_off, image(screen, R.id.audioTransmissionButton));

        // Clicked in a fixed order; the assertion below expects the events in that same order.
        for (int tilt : new int[]{R.id.tiltUpButton, R.id.tiltDownButton, R.id.tiltLeftButton, R.id.tiltRightButton}) {
            click(screen, tilt);
        }
        // Gives work posted by the clicks 100 ms of clock to run before the results are read.
        app.run(Duration.ofMillis(100));
        List<String> directions = new ArrayList<>();
        for (App.Result result : app.results) {
            // Results of other calls, such as the still-open live call, have other ids and are
            // skipped.
            if (result.callbackId.equals(tilts)) directions.add(result.data.getString("direction"));
        }
        assertEquals(List.of("up", "down", "left", "right"), directions);

        // Back must resolve the live call, destroy the screen and drop the connection; compare the
        // playback test, where the connection is still there after back.
        click(screen, R.id.backButton);
        assertTrue(app.await(live, Duration.ofSeconds(5)).success);
        assertTrue(screen.isDestroyed());
        assertNull(VideoStreamingActivity.getCameraP2P());
    }

    @Test
    public void talkWithoutTheRecordPermissionLeavesTheOtherButtonsWorking() throws Exception {
        // Denied before the screen opens, so talking has no permission for the whole test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        app.call("TuyaBridge.liveStreamCamera", "{\"deviceId\":\"home|cam-hall\",\"deviceTitle\":\"Hall\"}");
        app.settle();
        Activity screen = app.screens.get(0).get();

        // The talk click is followed by a clarity click, so the test checks that the failed talk
        // does not block later buttons.
        click(screen, R.id.audioTransmissionButton);
        click(screen, R.id.clarityTextview);

        assertEquals(R.drawable.mic_off, image(screen, R.id.audioTransmissionButton));
        assertEquals("SD", ((TextView) screen.findViewById(R.id.clarityTextview)).getText().toString());
        // Finished directly, then idled so the destroy runs before teardown clears the static
        // state.
        screen.finish();
        app.idle();
    }

    @Test
    public void liveViewOfAnotherCameraThanTheKeptConnectionsConnectsToThatCamera() throws Exception {
        // Going by the test name, this query for another camera leaves a kept connection to that
        // camera; the live call for cam-hall below must still reach its own camera.
        assertTrue(app.await(app.call("TuyaBridge.querySDCardVideos", "{\"deviceId\":\"home|cam-garden\"," + DATE + "}"), Duration.ofSeconds(5)).success);
        String live = app.call("TuyaBridge.liveStreamCamera", "{\"deviceId\":\"home|cam-hall\",\"deviceTitle\":\"Hall\"}");
        app.settle();
        Activity screen = app.screens.get(0).get();

        // Visible live controls show that the live view opened for cam-hall.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.liveStreamingControls).getVisibility());
        click(screen, R.id.backButton);
        assertTrue(app.await(live, Duration.ofSeconds(5)).success);
    }

    @Test
    public void playbackFramesFromTheSdksThreadMoveTheSliderOnTheUiThread() throws Exception {
        openPlayback("");
        Activity screen = app.screens.get(0).get();
        Slider slider = screen.findViewById(R.id.playbackSlider);
        List<Thread> threads = new ArrayList<>();
        slider.addOnChangeListener((s, value, fromUser) -> threads.add(Thread.currentThread()));
        // The private listener the screen registers for frames; reflection lets the test feed it a
        // frame directly.
        Field listener = VideoStreamingActivity.class.getDeclaredField("mAbsP2pCameraListener");
        listener.setAccessible(true);
        AbsP2pCameraListener frames = (AbsP2pCameraListener) listener.get(screen);

        // Runs on a plain thread, as the SDK would. The slider shows seconds from the piece start,
        // which is 21*3600 into DAY, so a frame at DAY + 21*3600 + 40 must set it to 40.
        Thread sdk = new Thread(() -> frames.onReceiveFrameYUVData(0, null, null, null, new ThingVideoFrameInfo(DAY + 21 * 3600 + 40), null));
        sdk.start();
        // join ensures the callback has run; idle then runs whatever it posted to the main looper.
        sdk.join();
        app.idle();

        assertEquals(40, slider.getValue(), 0);
        // Exactly one change, made on the main looper's thread, so the frame's update is handed
        // over rather than applied on the SDK thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
        screen.finish();
        app.idle();
    }

    @Test
    public void playbackPausesResumesSkipsAndSeeksWithTheSliderAndBackResolves() throws Exception {
        String playback = openPlayback("");
        Activity screen = app.screens.get(0).get();
        Slider slider = screen.findViewById(R.id.playbackSlider);
        assertEquals(0, slider.getValue(), 0);
        // A pause icon means playback is running right after opening.
        assertEquals(R.drawable.video_player_pause, image(screen, R.id.stopResumeButton));

        click(screen, R.id.fastForwardButton);
        app.run(Duration.ofMillis(1000));
        // The playback stub sends a frame at once and then one per second. The values 16 and then
        // 2 fit a 15-second skip plus that one second: 0+15+1 and 16-15+1.
        assertEquals(16, slider.getValue(), 0);
        click(screen, R.id.fastRewindButton);
        app.run(Duration.ofMillis(1000));
        assertEquals(2, slider.getValue(), 0);

        click(screen, R.id.stopResumeButton);
        assertEquals(R.drawable.video_player_play, image(screen, R.id.stopResumeButton));
        // A down and up at the slider's centre seek to its midpoint, which is 300 for the
        // 600-second piece.
        touch(slider, MotionEvent.ACTION_DOWN);
        touch(slider, MotionEvent.ACTION_UP);
        assertEquals(300, slider.getValue(), 0);
        // Still 300 after two seconds, because the paused playback sends no frames.
        app.run(Duration.ofMillis(2000));
        assertEquals(300, slider.getValue(), 0);

        click(screen, R.id.stopResumeButton);
        assertEquals(R.drawable.video_player_pause, image(screen, R.id.stopResumeButton));
        app.run(Duration.ofMillis(1000));
        // After resuming, one second of playback adds one frame: 300 becomes 301.
        assertEquals(301, slider.getValue(), 0);

        click(screen, R.id.backButton);
        assertTrue(app.await(playback, Duration.ofSeconds(5)).success);
        // Unlike leaving live view, leaving playback keeps the camera connection.
        assertNotNull(VideoStreamingActivity.getCameraP2P());
    }

    @Test
    public void playbackRecordWritesTheSnapshotAndTheClipIntoTheDownloadFolderAndFinishingResolves() throws Exception {
        // The labels are added as extra fields, so the record button's text can be checked against
        // known strings.
        String playback = openPlayback(",\"recordText\":\"Rec\",\"stopText\":\"Stop\"");
        Activity screen = app.screens.get(0).get();
        TextView record = screen.findViewById(R.id.recordTextview);

        record.performClick();
        assertEquals("Stop", record.getText().toString());
        // Three seconds of recording pass before the second click stops it.
        app.run(Duration.ofMillis(3000));
        record.performClick();
        assertEquals("Rec", record.getText().toString());

        List<String> names = new ArrayList<>();
        for (File file : new File(TuyaDownload.getDownloadDir(screen, "home|cam-hall")).listFiles()) {
            names.add(file.getName());
        }
        // Sorting puts .jpg before .mp4, because both names share the same base and 'j' comes
        // before 'm'.
        names.sort(null);
        assertEquals(2, names.size());
        // The names start with the piece's start time in seconds, DAY + 21*3600, followed by an
        // underscore.
        String base = (DAY + 21 * 3600) + "_";
        assertTrue(names.get(0), names.get(0).startsWith(base) && names.get(0).endsWith(".jpg"));
        // The clip must carry the snapshot's exact name, with only the extension changed.
        assertEquals(names.get(0).replace(".jpg", ".mp4"), names.get(1));

        // Closing the screen with finish rather than back must also resolve the playback call.
        screen.finish();
        assertTrue(app.await(playback, Duration.ofSeconds(5)).success);
        assertTrue(screen.isDestroyed());
    }

    /**
     * Opens playback of cam-hall for a 600-second piece from 21*3600 to 21*3600+600. texts must be
     * empty or begin with a comma, since it is spliced in just before the closing brace.
     */
    private String openPlayback(String texts) throws Exception {
        String playback = app.call("TuyaBridge.sdCardPlayback", "{\"deviceId\":\"home|cam-hall\",\"deviceTitle\":\"Hall\",\"timePieceBean\":"
                + piece(21 * 3600, 21 * 3600 + 600) + texts + "}");
        app.settle();
        return playback;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Returns the drawable resource id the button's image was loaded from, so it can be compared
     * with R.drawable constants.
     */
    private static int image(Activity screen, int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends one touch event at the slider's centre; down and up are sent as two calls, and each
     * event is recycled after dispatch.
     */
    private static void touch(Slider slider, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, slider.getWidth() / 2f, slider.getHeight() / 2f, 0);
        slider.dispatchTouchEvent(event);
        event.recycle();
    }
}
