/*
 * Drives the LibVlc plugin's stream screen end to end. Each test starts a new App, makes stream
 * calls, and reads the launched screen's views after App.run or settle has moved the main looper
 * and real time on. The tests cover option checks, title and navigation bar sizing, the
 * file-caching delay before the controls show, asking for a URL through setStreamUrl, closing,
 * open errors, the countdown and its continue button, tilt events and the seek controls. Playable
 * files are empty temp files whose length sets their play time, and any screens still open are
 * finished after each test.
 */
package com.teldatec.rocapp.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.start.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibVlcPluginTest {
    /**
     * Tests that stream this live URL wait 600 ms before they expect the video layout to be shown.
     */
    private static final String LIVE = "rtsp://127.0.0.1:8554/cam";
    /**
     * The smallest title and size options that stream accepts, as the reject test shows. It has no
     * braces because it is spliced inside other JSON objects.
     */
    private static final String SIZES = "\"deviceTitle\":\"Door\",\"titleFontSize\":18,\"navBarSize\":44";
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private App app;

    @Before
    public void start() {
        // A new App per test, so calls, callback ids and screens all start empty.
        app = App.start();
    }

    @After
    public void closeScreens() {
        // finish only marks a screen; the idle after the loop is what destroys it, through
        // App.idle.
        for (ActivityController<? extends Activity> screen : app.screens) {
            if (!screen.get().isDestroyed()) screen.get().finish();
        }
        app.idle();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void streamOpensTheScreenWithTitleBackTextAndNavBarHeightAndPlays() throws Exception {
        // navBarSize is fractional here to check rounding, and backText holds a non-ASCII
        // character to check that it comes through as is.
        String stream = app.call("LibVlc.stream", "{\"url\":\"" + LIVE + "\",\"deviceTitle\":\"Front door\",\"titleFontSize\":20,"
                + "\"navBarSize\":44.5,\"backText\":\"Zurück\"}");
        // settle lets the plugins' thread handle the call, so the screen has been launched and
        // laid out before it is read.
        app.settle();
        Activity screen = app.screens.get(0).get();
        TextView title = screen.findViewById(R.id.cameraTitle);

        assertEquals("Front door", title.getText().toString());
        // At xxhdpi with the default font scale, 20 sp is 60 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, screen.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        assertEquals("Zurück", ((TextView) screen.findViewById(R.id.backButton)).getText().toString());
        // xxhdpi has density 3, so 44.5 dp is 133.5 px, which Math.round makes 134.
        assertEquals(Math.round(44.5 * 3), screen.findViewById(R.id.navBar).getLayoutParams().height);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBarVLC).getVisibility());

        app.run(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vlc_video_layout).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBarVLC).getVisibility());
        // Duration.ZERO looks once without waiting. The stream call gets no answer while the
        // stream plays; it resolves on close, as the close test shows.
        assertNull(app.await(stream, Duration.ZERO));
    }

    @Test
    public void streamRejectsAnEmptyTitleAndMissingOrNonPositiveSizesAndDuration() throws Exception {
        // Each bad option rejects with its own message, and an empty title counts as missing.
        assertEquals("deviceTitle is null or empty", message(answer("stream", "{\"deviceTitle\":\"\",\"titleFontSize\":18,\"navBarSize\":44}")));
        assertEquals("titleFontSize is not valid", message(answer("stream", "{\"deviceTitle\":\"Door\",\"navBarSize\":44}")));
        assertEquals("titleFontSize is not valid", message(answer("stream", "{\"deviceTitle\":\"Door\",\"titleFontSize\":0,\"navBarSize\":44}")));
        assertEquals("navBarSize is not valid", message(answer("stream", "{\"deviceTitle\":\"Door\",\"titleFontSize\":18}")));
        assertEquals("navBarSize is not valid", message(answer("stream", "{\"deviceTitle\":\"Door\",\"titleFontSize\":18,\"navBarSize\":-1}")));
        // With valid sizes, a streamDuration of 0 still rejects, so a given duration must be
        // positive.
        assertEquals("streamDuration is not valid", message(answer("stream", "{" + SIZES + ",\"streamDuration\":0}")));
        // None of the rejected calls opened a screen.
        assertTrue(app.screens.isEmpty());
    }

    @Test
    public void fileCachingOptionSetsTheDelayBeforeThePlaybackControlsShow() throws Exception {
        // A seekable 10 s clip whose --file-caching=300 option sets a 300 ms delay before the
        // controls appear.
        app.call("LibVlc.stream", "{\"url\":\"" + file(10) + "\",\"options\":[\"--file-caching=300\"]," + SIZES + "}");
        app.settle();
        View controls = app.screens.get(0).get().findViewById(R.id.playbackControls);

        // Launching the screen and laying it out move the clock on by some 30 ms.
        app.run(Duration.ofMillis(200));
        // About 230 ms in, which is before the 300 ms delay ends.
        assertEquals(View.GONE, controls.getVisibility());
        app.run(Duration.ofMillis(200));
        // About 430 ms in, which is past the delay.
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void streamWithoutAUrlAsksForOneAndSetStreamUrlPlaysIt() throws Exception {
        // The listener is settled before stream so that it is already registered when the event is
        // sent.
        String listener = app.call("LibVlc.addListener", "{\"eventName\":\"setStreamUrl\"}");
        app.settle();
        app.call("LibVlc.stream", "{" + SIZES + "}");
        app.settle();
        // A stream without url sends exactly one setStreamUrl event and still opens the screen,
        // which then plays the URL set next.
        assertEquals(1, events(listener).size());

        assertTrue(answer("setStreamUrl", "{\"url\":\"" + LIVE + "\"}").success);
        app.run(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, app.screens.get(0).get().findViewById(R.id.vlc_video_layout).getVisibility());
        // An empty url rejects with its own message.
        assertEquals("url is not set", message(answer("setStreamUrl", "{\"url\":\"\"}")));
    }

    @Test
    public void closeFinishesTheScreenAndResolvesTheStreamCall() throws Exception {
        // run rather than settle, so the stream has played for 600 ms before close.
        String stream = app.call("LibVlc.stream", "{\"url\":\"" + LIVE + "\"," + SIZES + "}");
        app.run(Duration.ofMillis(600));

        assertTrue(answer("close", "{}").success);
        // The open stream call is answered only now, as a resolve.
        assertTrue(app.await(stream, Duration.ofSeconds(5)).success);
        // finish alone would leave the screen finishing; App.idle destroyed it during the await.
        assertTrue(app.screens.get(0).get().isDestroyed());
    }

    @Test
    public void aUrlThatCannotBeOpenedRejectsTheStream() throws Exception {
        // A file that does not exist and a scheme with no handler both reject the stream with the
        // same message.
        String missing = app.call("LibVlc.stream", "{\"url\":\"file://" + temp.getRoot() + "/none.mp4\"," + SIZES + "}");
        assertEquals("LibVlc Error", message(app.await(missing, Duration.ofSeconds(5))));
        String unknown = app.call("LibVlc.stream", "{\"url\":\"nocam://cam\"," + SIZES + "}");
        assertEquals("LibVlc Error", message(app.await(unknown, Duration.ofSeconds(5))));
        // Index 1 is the second call's screen: each stream call opened a screen, and the failed
        // one was torn down.
        assertTrue(app.screens.get(1).get().isDestroyed());
    }

    @Test
    public void countdownCountsDownThenContinueAsksForANewUrl() throws Exception {
        String listener = app.call("LibVlc.addListener", "{\"eventName\":\"setStreamUrl\"}");
        app.settle();
        // streamDuration is in seconds, so 2 gives two countdown steps; {count} in either text is
        // replaced by the number.
        app.call("LibVlc.stream", "{\"url\":\"" + LIVE + "\"," + SIZES + ",\"useCountdown\":true,\"streamDuration\":2,"
                + "\"countdownTextOne\":\"{count} second left\",\"countdownTextOther\":\"{count} seconds left\"}");
        app.settle();
        Activity screen = app.screens.get(0).get();
        TextView countdown = screen.findViewById(R.id.streamTimeoutText);
        // Recording starts before the countdown runs, so every text shown is kept, in order.
        List<String> texts = texts(countdown);

        // 3.5 s covers the 2 s countdown with time to spare for launch and the start of playback.
        app.run(Duration.ofMillis(3500));
        // Only the counts 2 and 1 are shown: 1 takes countdownTextOne and 2 takes
        // countdownTextOther, and no text appears for 0.
        assertEquals(List.of("2 seconds left", "1 second left"), texts);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        View continueButton = screen.findViewById(R.id.continueStream);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        // Timing out does not ask for a new URL on its own.
        assertTrue(events(listener).isEmpty());

        continueButton.performClick();
        app.settle();
        // The continue button is what sends setStreamUrl, and it sends it once.
        assertEquals(1, events(listener).size());
    }

    @Test
    public void pausingLeavingAndReturningKeepsOneCountdownWhoseTimeoutHidesThePlaybackControls() throws Exception {
        // The same countdown options as above, on a 10 s seekable file whose controls show after
        // 100 ms.
        app.call("LibVlc.stream", "{\"url\":\"" + file(10) + "\",\"options\":[\"--file-caching=100\"]," + SIZES + ",\"useCountdown\":true,"
                + "\"streamDuration\":2,\"countdownTextOne\":\"{count} second left\",\"countdownTextOther\":\"{count} seconds left\"}");
        app.settle();
        ActivityController<? extends Activity> controller = app.screens.get(0);
        Activity screen = controller.get();
        List<String> texts = texts(screen.findViewById(R.id.streamTimeoutText));
        app.run(Duration.ofMillis(300));

        // Playback is paused with the button first; then the screen is paused and stopped and, 200
        // ms later, restarted and resumed.
        screen.findViewById(R.id.stopResumeButton).performClick();
        controller.pause().stop();
        app.run(Duration.ofMillis(200));
        controller.restart().resume();
        app.run(Duration.ofMillis(2500));
        // Still exactly two texts: leaving and returning neither restarted the countdown nor
        // started a second one.
        assertEquals(List.of("2 seconds left", "1 second left"), texts);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.continueStream).getVisibility());
        // The timeout shows continue and hides the playback controls, even though playback had
        // been paused by hand.
        assertEquals(View.GONE, screen.findViewById(R.id.playbackControls).getVisibility());
    }

    @Test
    public void relativeMovementTiltButtonsSendTheirDirections() throws Exception {
        String listener = app.call("LibVlc.addListener", "{\"eventName\":\"cameraPanTilt\"}");
        app.settle();
        // relative is the MovementType that shows the tilt buttons.
        app.call("LibVlc.stream", "{\"url\":\"" + LIVE + "\"," + SIZES + ",\"movementType\":\"relative\"}");
        app.run(Duration.ofMillis(600));
        Activity screen = app.screens.get(0).get();

        List<String> directions = new ArrayList<>();
        // Each button is checked visible before it is clicked, in the order up, down, left, right.
        for (int id : new int[] {R.id.tiltUpButton, R.id.tiltDownButton, R.id.tiltLeftButton, R.id.tiltRightButton}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
            screen.findViewById(id).performClick();
        }
        app.settle();
        for (App.Result event : events(listener)) directions.add(event.data.getString("direction"));
        // Events arrive in click order, each carrying the CameraDirection name.
        assertEquals(List.of("up", "down", "left", "right"), directions);
    }

    @Test
    public void seekableMediaPausesResumesSkipsSeeksAndRestartsAtTheEnd() throws Exception {
        app.call("LibVlc.stream", "{\"url\":\"" + file(10) + "\",\"options\":[\"--file-caching=100\"]," + SIZES + "}");
        // 150 ms passes the 100 ms caching delay, so the controls can be used.
        app.run(Duration.ofMillis(150));
        Activity screen = app.screens.get(0).get();
        ImageButton button = screen.findViewById(R.id.stopResumeButton);
        Slider slider = screen.findViewById(R.id.playbackSlider);

        // Pausing swaps the icon to play. The slider's value is the played part of the clip, from
        // 0 to 1.
        button.performClick();
        assertEquals(R.drawable.video_player_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.fastForwardButton).performClick();
        app.run(Duration.ofMillis(500));
        assertEquals(0.5f, slider.getValue(), 0.001f);
        screen.findViewById(R.id.fastRewindButton).performClick();
        screen.findViewById(R.id.fastRewindButton).performClick();
        // Two rewinds bring the slider back to the start, 0.
        assertEquals(0f, slider.getValue(), 0.001f);

        button.performClick();
        assertEquals(R.drawable.video_player_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        app.run(Duration.ofMillis(1000));
        // One second of the 10 s clip has played since resuming: 1 / 10 = 0.1.
        assertEquals(0.1f, slider.getValue(), 0.001f);

        // A press and release at 0.9 of the track seeks to 9 s.
        touch(slider, MotionEvent.ACTION_DOWN, 0.9f);
        touch(slider, MotionEvent.ACTION_UP, 0.9f);
        app.run(Duration.ofMillis(1500));
        // 9 s plus 1.5 s of play passes the 10 s end, so the slider stops at exactly 1 and the
        // button shows play again.
        assertEquals(1f, slider.getValue(), 0f);
        assertEquals(R.drawable.video_player_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // Pressing play at the end starts again from 0 and shows pause.
        assertEquals(0f, slider.getValue(), 0f);
        assertEquals(R.drawable.video_player_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        app.run(Duration.ofMillis(700));
        assertEquals(0.05f, slider.getValue(), 0.001f);
    }

    /** A file:// URL of a file that the stand-in plays for the given seconds. */
    private String file(int seconds) throws Exception {
        // TemporaryFolder.newFile throws when the file already exists, so each test may call file
        // only once.
        File file = temp.newFile("clip.mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Play time comes from the length at 125,000 bytes per second, so file(10) is
            // 1,250,000 bytes.
            out.setLength(seconds * 125_000L);
        }
        return "file://" + file.getAbsolutePath();
    }

    private static List<String> texts(TextView view) {
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // afterTextChanged fires once per change, so a text that is set twice is recorded
            // twice.
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static void touch(Slider slider, int action, float fraction) {
        // x lies on the track between the paddings. With 20 px padding on each side and a width of
        // 1040, 0.9 gives 20 + 0.9 × 1000 = 920.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // The touch is at mid height, with the same down time and event time.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, slider.getHeight() / 2f, 0));
    }

    private List<App.Result> events(String listener) {
        List<App.Result> events = new ArrayList<>();
        // Results are kept in arrival order, so events come back in the order they were sent.
        for (App.Result result : app.results) if (result.callbackId.equals(listener)) events.add(result);
        return events;
    }

    private App.Result answer(String method, String options) throws Exception {
        return app.await(app.call("LibVlc." + method, options), Duration.ofSeconds(5));
    }

    private static String message(App.Result result) {
        // Returns null for a resolve, so comparing it with an expected message fails.
        return result.success ? null : result.data.getString("message");
    }
}
