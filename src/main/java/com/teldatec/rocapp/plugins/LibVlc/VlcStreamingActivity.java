/*
 * Plays a video stream full screen with LibVLC, with seek controls for seekable media, optional
 * camera tilt buttons and an optional countdown that ends the session. onCreate reads layout
 * settings and options from the launching intent and builds the LibVLC instance. Each onStart
 * creates a MediaPlayer through loadStream and each onStop tears it down through
 * destroyMediaPlayer, while a broadcast receiver lets the plugin push a new URL or close the
 * activity. Player events drive the slider, the spinner, the controls and the shared isPlaying,
 * endReached and pauseResumeState flags. On destroy, the static PluginCall is resolved, or
 * rejected if the player reported an error.
 */
package com.teldatec.rocapp.plugins.LibVlc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import com.getcapacitor.PluginCall;
import com.google.android.material.slider.Slider;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.enums.CameraDirection;
import com.teldatec.rocapp.enums.MovementType;
import com.teldatec.rocapp.plugins.DataDog.DataDogPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class VlcStreamingActivity extends AppCompatActivity {
    /**
     * Intent actions the receiver accepts; for either one, the receiver reads the "url" extra into
     * mUrl.
     */
    public final static String BROADCAST_RECEIVER_SET_STREAM_URL_KEY = "VlcStreamingActivity_set_stream_url";
    public final static String BROADCAST_RECEIVER_CLOSE_KEY = "VlcStreamingActivity_close";

    private final static String VLC_LOG_TAG = "VLC";
    private final int skipSecondsValue = 5;
    /**
     * Play state shown by the button: true shows the pause icon. Unlike isPlaying it survives a
     * player reload, so a stream the user paused is paused again after its first full buffering,
     * and a slider drag resumes playback only while this is true.
     */
    private boolean pauseResumeState = true;

    /**
     * Settled in onDestroy and then set to null, so a later destroy does not settle it again.
     */
    public static PluginCall mCall;

    private String mUrl;
    /**
     * True between onStart and onStop; loadStream does nothing while false, so a URL that arrives
     * in the background is only stored and played at the next onStart.
     */
    private boolean isForeground;
    private boolean isPlaying;
    /**
     * Set by the EndReached event and cleared by each loadStream; while set, onStart skips
     * reloading, so a finished video stays finished until the user restarts it.
     */
    private boolean endReached;
    /**
     * Lets only the first 100 percent buffering event of each load reveal the video and controls;
     * later rebuffering does not repeat that work.
     */
    private boolean firstBuffering;
    private boolean useCountdown;
    /**
     * Countdown length in seconds, rounded from the intent extra.
     */
    private Integer mStreamDuration;
    private String mStreamRemainingTextOne;
    private String mStreamRemainingTextOther;
    /**
     * Non-null while a countdown runs; set back to null when it expires, so the next load after
     * Continue starts a new one.
     */
    private Timer myTimer;
    private MovementType movementType;
    /**
     * When non-null at destroy time, mCall is rejected with this message instead of resolved.
     */
    private String errorMsg;

    // VLC attributes
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    private LibVlcPlugin mLibVlcPlugin;
    private BroadcastReceiver m_broadcastReceiver;

    private LinearLayout mPlaybackControls;
    private Slider mPlaybackSlider;
    private ImageButton mStopResumeButton;
    private VLCVideoLayout mVideoLayout;
    private ProgressBar mSpinner;
    private TextView mCameraTimeoutTextView;
    private TextView mContinueStreamingButton;
    private LinearLayout mToolbarControls;
    private ImageButton mTiltUpButton;
    private ImageButton mTiltDownButton;
    private ImageButton mTiltLeftButton;
    private ImageButton mTiltRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_streaming);

        // A restored instance closes itself at once, before the receiver is registered, which is
        // why unregisterBroadcastReceiver checks for null.
        if(savedInstanceState != null) {
            finish();
            return;
        }

        RelativeLayout navBar = findViewById(R.id.navBar);
        TextView backButton = findViewById(R.id.backButton);
        TextView cameraTitle = findViewById(R.id.cameraTitle);
        ImageButton fastRewindButton = findViewById(R.id.fastRewindButton);
        ImageButton fastForwardButton = findViewById(R.id.fastForwardButton);

        mVideoLayout = findViewById(R.id.vlc_video_layout);
        mCameraTimeoutTextView = findViewById(R.id.streamTimeoutText);
        mContinueStreamingButton = findViewById(R.id.continueStream);
        mPlaybackControls = findViewById(R.id.playbackControls);
        mPlaybackSlider = findViewById(R.id.playbackSlider);
        mStopResumeButton = findViewById(R.id.stopResumeButton);
        mSpinner = findViewById(R.id.progressBarVLC);
        mTiltUpButton = findViewById(R.id.tiltUpButton);
        mTiltDownButton = findViewById(R.id.tiltDownButton);
        mTiltLeftButton = findViewById(R.id.tiltLeftButton);
        mTiltRightButton = findViewById(R.id.tiltRightButton);
        mToolbarControls = findViewById(R.id.toolbarControls);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        registerBroadcastReceiver();
        mLibVlcPlugin = LibVlcPlugin.getInstance();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String backText = intent.getStringExtra("backText");
        // These three extras arrive as strings, and Double.parseDouble throws on a missing or
        // non-numeric value; streamDuration is rounded, so "30.6" becomes 31 seconds.
        double titleFontSize = Double.parseDouble(intent.getStringExtra("titleFontSize"));
        double navBarSize = Double.parseDouble(intent.getStringExtra("navBarSize"));
        Integer streamDuration = (int)Math.round(Double.parseDouble(intent.getStringExtra("streamDuration")));
        String countdownTextOne = intent.getStringExtra("countdownTextOne");
        String countdownTextOther = intent.getStringExtra("countdownTextOther");
        String continueStreamingText = intent.getStringExtra("continueStreamingText");
        String deviceTitle = intent.getStringExtra("deviceTitle");
        String[] options = intent.getStringArrayExtra("options");
        useCountdown = intent.getBooleanExtra("useCountdown", false);
        this.movementType = (MovementType) intent.getSerializableExtra("movementType");

        List<String> optionList = new ArrayList<>();
        if(options != null) {
            optionList = new ArrayList<>(Arrays.asList(options));
        }

        if(deviceTitle != null) {
            cameraTitle.setText(deviceTitle);
        }
        cameraTitle.setTextSize((float)titleFontSize);

        if(backText != null) {
            backButton.setText(backText);
        }
        // The text for other counts is stored only when the text for one is given.
        if (countdownTextOne != null) {
          mStreamRemainingTextOne = countdownTextOne;
          mStreamRemainingTextOther = countdownTextOther;
        }
        if (continueStreamingText != null) {
          mContinueStreamingButton.setText(continueStreamingText);
        }

        mStreamDuration = streamDuration;

        // navBarSize is in density-independent units: 56 at a density of 2.75 gives round(154.0) =
        // 154 pixels.
        float logicalDensity = this.getApplicationContext().getResources().getDisplayMetrics().density;
        int navBarHeight = (int) Math.round(navBarSize * logicalDensity);
        navBar.getLayoutParams().height = navBarHeight;

        backButton.setOnClickListener(v -> {
            this.onBackPressed();
        });

        mContinueStreamingButton.setOnClickListener(v -> {
          this.onContinuePressed();
        });

        // The tilt buttons get listeners only for relative movement; in other modes they have none
        // and makeTiltPanButtonsVisible leaves them untouched.
        if(this.movementType == MovementType.relative) {
            mTiltUpButton.setOnClickListener(v ->
            {
                mLibVlcPlugin.notifyCameraTiltListener(CameraDirection.up);
            });

            mTiltDownButton.setOnClickListener(v ->
            {
                mLibVlcPlugin.notifyCameraTiltListener(CameraDirection.down);
            });

            mTiltLeftButton.setOnClickListener(v ->
            {
                mLibVlcPlugin.notifyCameraTiltListener(CameraDirection.left);
            });

            mTiltRightButton.setOnClickListener(v ->
            {
                mLibVlcPlugin.notifyCameraTiltListener(CameraDirection.right);
            });
        }

        // Dragging pauses a playing player; on release the slider value, a fraction from 0 to 1,
        // becomes the play position, and playback resumes only if the button is in its playing
        // state.
        mPlaybackSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                if(mMediaPlayer != null) {
                    mMediaPlayer.setPosition(slider.getValue());
                    if (pauseResumeState)
                        mMediaPlayer.play();
                }
            }
        });

        // Toggles playback; isPlaying and the icon flip after either branch. If the user drags the
        // slider back after the end, endReached is still set and the stream restarts from that
        // dragged position.
        mStopResumeButton.setOnClickListener(v -> {
            if (isPlaying) {
                mMediaPlayer.pause();
            } else {
                // A slider exactly at 1 means the end position, set by setEndReached or by a drag
                // to the far right, so Resume restarts from 0.
                boolean newStart = mPlaybackSlider.getValue() == 1;
                if (endReached || newStart) {
                    // This means the video has ended and must be restarted
                    restartStream(newStart ? 0 : mPlaybackSlider.getValue());
                } else {
                    mMediaPlayer.play();
                }
            }
            isPlaying = !isPlaying;
            setStartResumeButtonImage(isPlaying);
        });

        // Both skip buttons share fastForward; the negative step rewinds by five seconds.
        fastRewindButton.setOnClickListener(v -> fastForward(-skipSecondsValue));
        fastForwardButton.setOnClickListener(v -> fastForward(skipSecondsValue));

        // Fixed options are appended after the caller's own ones and take effect only through the
        // LibVLC constructor below.
        optionList.add("--network-caching=500");
        optionList.add("--sout-rtp-caching=500");
        optionList.add("--rtp-timeout=10000");
        optionList.add("--rtsp-tcp");
        optionList.add("--rtsp-caching=0");
        optionList.add("--live-caching=0");

        mLibVLC = new LibVLC(this, optionList);
        // Without a URL the plugin is asked for one; playback then starts when the set-URL
        // broadcast arrives, or at onStart if it comes earlier.
        if (url == null || url.isEmpty()) {
            requestNewUrl();
        } else {
            mUrl = url;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;

        if (!endReached) {
            loadStream();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;

        // mUrl is kept, so the next onStart reloads the same stream, and the Opening event seeks
        // to the slider's last position.
        destroyMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops further countdown ticks after destruction.
        if(myTimer != null) {
            myTimer.cancel();
        }

        // Player and LibVLC are stopped and released off the UI thread; failures are logged
        // through DataDogPlugin when an instance exists, and printed.
        Thread thread = new Thread(() ->
        {
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.detachViews();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                if (mLibVLC != null) {
                    mLibVLC.release();
                    mLibVLC = null;
                }
            } catch (Exception ex) {
                DataDogPlugin dataDog = DataDogPlugin.getInstance();
                if(dataDog != null)
                    dataDog.emitLog("error", ex.getMessage(), ex.toString());
              ex.printStackTrace();
            }
        });
        thread.start();

        unregisterBroadcastReceiver();

        // Cleared after settling so the call is answered only once.
        if(mCall != null) {
            if(errorMsg == null)
                mCall.resolve();
            else
                mCall.reject(errorMsg);
            mCall = null;
        }
    }

    private void registerBroadcastReceiver() {
        m_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // mUrl is overwritten before the action is checked, so a close broadcast without a
                // url extra also sets it to null.
                mUrl = intent.getStringExtra("url");
                String action = intent.getAction();
                if(action == null)
                    return;
                switch (action) {
                    case BROADCAST_RECEIVER_SET_STREAM_URL_KEY:
                        loadStream();
                        break;
                    case BROADCAST_RECEIVER_CLOSE_KEY:
                        finish();
                        break;
                    default:
                        Log.d(VLC_LOG_TAG, "unknown action: "+action);
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_RECEIVER_SET_STREAM_URL_KEY);
        intentFilter.addAction(BROADCAST_RECEIVER_CLOSE_KEY);
        // Android 13 or higher requires an explicit export flag; below it, ContextCompat keeps the
        // receiver private behind the app's own signature permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(m_broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            ContextCompat.registerReceiver(this, m_broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBroadcastReceiver() {
        if(m_broadcastReceiver != null) {
            unregisterReceiver(m_broadcastReceiver);
            m_broadcastReceiver = null;
        }
    }

    /**
     * Runs after a countdown timeout: it restores the keep-screen-on flag cleared at expiry, swaps
     * the button for the spinner and asks for a fresh URL, because the expiry set mUrl to null.
     */
    private void onContinuePressed() {
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      mContinueStreamingButton.setVisibility(View.INVISIBLE);
      mSpinner.setVisibility(View.VISIBLE);

      requestNewUrl();
    }

    /**
     * Only notifies the plugin; the new URL comes back through the set-URL broadcast, which calls
     * loadStream.
     */
    private void requestNewUrl() {
        if(mLibVlcPlugin == null) {
            Log.w(VLC_LOG_TAG, "no LibVlcPlugin instance found");
            return;
        }

        mLibVlcPlugin.notifySetStreamUrlListener();
    }

    private void setStartResumeButtonImage(boolean isPlaying) {
        // Only a real change swaps the icon; the image change is posted with runOnUiThread, so it
        // runs on the UI thread whatever thread calls this method.
        if (pauseResumeState != isPlaying) {
            pauseResumeState = isPlaying;
            runOnUiThread(() -> mStopResumeButton.setImageResource(pauseResumeState ? R.drawable.video_player_pause : R.drawable.video_player_play));
        }
    }

    private void restartStream(float position) {
        // The slider is set first because the new player's Opening event seeks to the slider
        // value.
        mPlaybackSlider.setValue(position);
        destroyMediaPlayer();
        loadStream();
        setStartResumeButtonImage(true);
    }

    private void makeTiltPanButtonsVisible(boolean visible) {
        if(this.movementType == MovementType.relative) {
            mTiltUpButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            mTiltDownButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            mTiltLeftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            mTiltRightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setEndReached() {
        endReached = true;
        isPlaying = false;
        setStartResumeButtonImage(false);
        // Parking the slider at 1 makes the next Resume press restart from the beginning.
        mPlaybackSlider.setValue(1);
    }

    private void fastForward(int step) {
        if(mMediaPlayer != null) {
            long mediaPlayerLength = mMediaPlayer.getLength();
            // Moves by step seconds, clamped to the media length in milliseconds. With length
            // 60000 and time 58000, a step of 5 gives 63000, clamped to 60000, and the slider goes
            // to 1.0; at time 3000 a step of -5 gives -2000, clamped to 0.
            long newValue = MathUtils.clamp(mMediaPlayer.getTime() + (step * 1000L), 0L, mediaPlayerLength);
            mMediaPlayer.setTime(newValue);

            mPlaybackSlider.setValue((float) newValue / (float) mediaPlayerLength);
        }
    }

    private void loadStream() {
        // Needs the foreground and a non-empty URL; otherwise nothing happens, and the stored URL
        // waits for onStart or a broadcast.
        if (isForeground && mUrl != null && !mUrl.isEmpty()) {
            firstBuffering = true;
            endReached = false;

            mSpinner.setVisibility(View.VISIBLE);

            // Each load creates a new player on the shared LibVLC instance.
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(event -> {
                switch (event.type) {
                    case MediaPlayer.Event.PositionChanged: {
                        // The player's position is the same 0 to 1 fraction the slider uses.
                        mPlaybackSlider.setValue(mMediaPlayer.getPosition());
                        break;
                    }
                    case MediaPlayer.Event.EndReached:
                        setEndReached();
                        break;
                    case MediaPlayer.Event.Opening: {
                        // Start from the current slider position
                        mMediaPlayer.setPosition(mPlaybackSlider.getValue());
                        break;
                    }
                    case MediaPlayer.Event.Buffering:
                        // The first full buffer of a load hides the spinner and shows the video
                        // and the tilt buttons.
                        if (firstBuffering && event.getBuffering() == 100) {
                            firstBuffering = false;
                            mSpinner.setVisibility(View.INVISIBLE);
                            mVideoLayout.setVisibility(View.VISIBLE);
                            makeTiltPanButtonsVisible(true);
                            if (useCountdown) {
                                mCameraTimeoutTextView.setVisibility(View.VISIBLE);
                                // The countdown starts only when none is running. A reload
                                // after onStop/onStart, paused or not, keeps the running timer,
                                // while Continue after a timeout starts a new one.
                                if (myTimer == null) {
                                    startCountdown();
                                }
                            }
                            isPlaying = true;

                            // Seek controls appear only for seekable media with a known length;
                            // otherwise they stay hidden.
                            if (mMediaPlayer.isSeekable() && mMediaPlayer.getLength() > 0) {
                                mPlaybackControls.setVisibility(View.VISIBLE);
                                mToolbarControls.setVisibility(View.VISIBLE);
                                // A stream the user had paused is paused again here, once it has
                                // rendered.
                                if (!pauseResumeState) {
                                    mMediaPlayer.pause();
                                    isPlaying = false;
                                }
                            }
                        }
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        // The message makes onDestroy reject the plugin call.
                        errorMsg = "LibVlc Error";
                        finish();
                        break;
                }
            });

            mMediaPlayer.attachViews(mVideoLayout, null, false, false);
            Media m = new Media(mLibVLC, Uri.parse(mUrl));
            // Hardware decoding is enabled without being forced.
            m.setHWDecoderEnabled(true, false);
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();
        }
    }

    private void startCountdown() {
      myTimer = new Timer();
      // Ticks once a second, starting at once. With a duration of 3 the text shows 3, 2, then the
      // text for one with 1, and the next tick, about three seconds in, ends the stream; a
      // duration of 0 ends it on the first tick.
      myTimer.scheduleAtFixedRate(new TimerTask() {

        // The count lives in the task, so each new countdown starts again from the full duration.
        Integer timerCounter = mStreamDuration;
        @Override
        public void run() {
          if (timerCounter == 0) {
            myTimer.cancel();

            // The player is torn down on the UI thread, where its events use it.
            runOnUiThread(() -> {
              myTimer = null;
              isPlaying = false;
              // With mUrl null, onStart and loadStream do nothing until Continue obtains a new
              // URL.
              mUrl = null;
              destroyMediaPlayer();
              getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              mVideoLayout.setVisibility(View.INVISIBLE);
              mPlaybackControls.setVisibility(View.GONE);
              makeTiltPanButtonsVisible(false);
              mCameraTimeoutTextView.setVisibility(View.INVISIBLE);
              mSpinner.setVisibility(View.INVISIBLE);
              mContinueStreamingButton.setVisibility(View.VISIBLE);
            });
          } else {
            // {count} in the chosen text is replaced by the remaining seconds.
            String countdownText = (timerCounter == 1 ? mStreamRemainingTextOne : mStreamRemainingTextOther).replace("{count}", timerCounter.toString());
            runOnUiThread(() -> mCameraTimeoutTextView.setText(countdownText));
            timerCounter -= 1;
          }
        }
      }, 0, 1000);
    }

    private void destroyMediaPlayer() {
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            MediaPlayer mediaPlayerInstance = mMediaPlayer;
            // The field is cleared before pausing and detaching, so later callers see no player;
            // only the release runs later, on its own thread.
            mMediaPlayer = null;
            mediaPlayerInstance.pause();
            mediaPlayerInstance.detachViews();

            // Release on a background thread
            new Thread(() -> {
              try {
                mediaPlayerInstance.release();
              } catch (Exception ex) {
                DataDogPlugin dataDog = DataDogPlugin.getInstance();
                if(dataDog != null)
                    dataDog.emitLog("error", ex.getMessage(), ex.toString());
                ex.printStackTrace();
              }
            }).start();
        }
    }
}
