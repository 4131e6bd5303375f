/*
 * Shows a camera's live stream or plays back one recorded time piece, chosen by whether the
 * launching intent carries a timePieceBean extra. onCreate reads the extras and calls initCamera,
 * which reuses or creates the static peer-to-peer camera object, connects if needed and then
 * starts preview or playback. Only after that start succeeds does initButtons wire the mode's
 * controls on the UI thread and set mIsInit, which the pause and resume handlers wait for. Camera
 * requests report back through callbacks that update state flags and post icon changes. onDestroy
 * tears the stream down and settles the static PluginCall, rejecting it if an error message was
 * recorded before finish.
 */
package com.teldatec.rocapp.plugins.TuyaBridge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;

import com.alibaba.fastjson.JSONObject;
import com.getcapacitor.PluginCall;
import com.google.android.material.slider.Slider;
import com.teldatec.rocapp.R;
import com.teldatec.rocapp.enums.CameraDirection;
import com.teldatec.rocapp.enums.MovementType;
import com.teldatec.rocapp.plugins.DataDog.DataDogPlugin;
import com.calverex.smart.android.camera.sdk.ThingIPCSdk;
import com.calverex.smart.camera.api.ThingCameraConstants;
import com.calverex.smart.camera.camerasdk.bean.ThingVideoFrameInfo;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OnRenderZoomListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.camera.middleware.widget.AbsVideoViewCallback;
import com.calverex.smart.camera.middleware.widget.ThingCameraView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class VideoStreamingActivity extends AppCompatActivity {

    /**
     * Settled once in onDestroy and then nulled: it is rejected with errorMsg and errorCode when a
     * message was set, otherwise resolved.
     */
    public static PluginCall call;
    /**
     * Shared by every instance of this activity and by other code through the static accessors;
     * lastTuyaDevId records which device it belongs to so initCamera can decide whether to reuse
     * it.
     */
    private static IThingSmartCameraP2P cameraP2P;
    private static String lastTuyaDevId;
    private final String LogTag = "VideoStreamingActivity";
    /**
     * Added to or subtracted from the slider value, which counts in the same units as the time
     * piece start and end times.
     */
    private final int skipSecondsValue = 15;
    private String mDeviceId;
    private String mRecordText;
    private String mStopText;
    private String mDownloadDir;
    private ThingCameraView mVideoView;
    private ImageButton mAudioTransmissionButton;
    private ImageButton mStopResumeButton;
    private TextView mRecordTextview;
    private TextView mClarityTextview;
    private Slider mPlaybackSlider;
    private List<View> mPlaybackToolbarControls;
    private ImageButton mTiltUpButton;
    private ImageButton mTiltDownButton;
    private ImageButton mTiltLeftButton;
    private ImageButton mTiltRightButton;
    private ImageButton mAudioButton;
    private TuyaBridgePlugin mTuyaBridgePlugin;
    private boolean mIsAudioRecordPermitted;
    /**
     * Set true as the last step of initButtons; onPause and onResume do nothing with the camera
     * until then.
     */
    private boolean mIsInit;
    /**
     * Lets only one clarity, mute, talk or recording request run at a time. It is set before the
     * request and cleared in both its success and failure callbacks, so a click that arrives
     * meanwhile is ignored.
     */
    private boolean mButtonIsDoing;
    /**
     * Filled just before a failure path calls finish(); onDestroy uses it to reject the plugin
     * call.
     */
    private String errorMsg;
    private String errorCode;
    /**
     * True when no time piece was parsed, which selects live view; false selects playback of that
     * piece.
     */
    private boolean mLive;
    private boolean mIsPlaybackPlaying;
    private boolean mIsTalking;
    private boolean mIsAudioActive;
    private boolean mIsRecording;
    /**
     * Starts true, so the first preview and any resumed preview request HD until a clarity change
     * reports otherwise.
     */
    private boolean mIsHD = true;
    /**
     * Length of the time piece, end minus start; the slider runs from 0 to this value.
     */
    private int mDuration;
    private TimePieceBean mTimePieceBean;
    private AbsP2pCameraListener mAbsP2pCameraListener;
    private View mLiveStreamingControls;
    private View mLiveStreamingToolbarControls;
    private View mPlaybackControls;
    private View mToolbarControls;
    private ImageButton mFitToScreenButton;
    private boolean mIsFitToScreen;
    /**
     * -1 means no pending seek. goToTimestamp stores a target here while playback is paused, and
     * resumePlayback applies it and resets it.
     */
    private int newTimestamp = -1;
    private MovementType mMovementType;

    /**
     * Builds the screen from intent extras. A missing record, stop or back text falls back to a
     * default, and a missing title leaves the layout's text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_streaming);

        // A recreated instance finishes at once after inflating the layout, so no controls are
        // looked up and no camera is opened for it.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // region get controls
        mVideoView = findViewById(R.id.camera_video_view);
        mAudioTransmissionButton = findViewById(R.id.audioTransmissionButton);
        mClarityTextview = findViewById(R.id.clarityTextview);
        mTiltUpButton = findViewById(R.id.tiltUpButton);
        mTiltDownButton = findViewById(R.id.tiltDownButton);
        mTiltLeftButton = findViewById(R.id.tiltLeftButton);
        mTiltRightButton = findViewById(R.id.tiltRightButton);
        mLiveStreamingControls = findViewById(R.id.liveStreamingControls);
        mLiveStreamingToolbarControls = findViewById(R.id.liveStreamingToolbarControls);
        mPlaybackControls = findViewById(R.id.playbackControls);
        mStopResumeButton = findViewById(R.id.stopResumeButton);
        mPlaybackSlider = findViewById(R.id.playbackSlider);
        mRecordTextview = findViewById(R.id.recordTextview);
        mAudioButton = findViewById(R.id.audioButton);
        mToolbarControls = findViewById(R.id.toolbarControls);
        mFitToScreenButton = findViewById(R.id.fitToScreenButton);
        TextView cameraTitle = findViewById(R.id.cameraTitle);
        TextView backButton = findViewById(R.id.backButton);
        ImageButton fastForwardButton = findViewById(R.id.fastForwardButton);
        ImageButton fastRewindButton = findViewById(R.id.fastRewindButton);
        // endregion

        // initialize lists and Tuya Bridge plugin instance
        mPlaybackToolbarControls = new ArrayList<>();
        // These three controls belong to playback mode only; initButtons makes them visible there.
        mPlaybackToolbarControls.add(mRecordTextview);
        mPlaybackToolbarControls.add(fastForwardButton);
        mPlaybackToolbarControls.add(fastRewindButton);
        // Used by the tilt buttons, which report directions to this plugin instead of moving the
        // camera here.
        mTuyaBridgePlugin = TuyaBridgePlugin.getInstance();

        // read intent extras
        Intent intent = getIntent();

        mDeviceId = intent.getStringExtra("tuyaDeviceId");
        mRecordText = intent.getStringExtra("recordText");
        mStopText = intent.getStringExtra("stopText");
        mDownloadDir = intent.getStringExtra("downloadDir");
        String timePieceBeanString = intent.getStringExtra("timePieceBean");
        String deviceTitle = intent.getStringExtra("tuyaDeviceTitle");
        String backButtonText = intent.getStringExtra("backText");

        // Null when the extra is absent; the tilt buttons are shown only when this equals
        // MovementType.relative.
        mMovementType = (MovementType) intent.getSerializableExtra("movementType");

        mRecordText = mRecordText == null ? "RECORD" : mRecordText;
        mStopText = mStopText == null ? "STOP" : mStopText;

        // set title and backButtonText
        if (deviceTitle != null) {
            cameraTitle.setText(deviceTitle);
        }

        backButtonText = backButtonText == null ? "BACK" : backButtonText;
        backButton.setText(backButtonText);

        // event for back button
        backButton.setOnClickListener(v -> onBackPressed());

        // default text to "record"
        mRecordTextview.setText(mRecordText);

        // fast skip events
        fastForwardButton.setOnClickListener(v -> fastForward(skipSecondsValue));
        // Rewind uses the same method with a negative offset, so clamping to the slider range
        // covers both directions.
        fastRewindButton.setOnClickListener(v -> fastForward(-skipSecondsValue));

        if (timePieceBeanString != null) {
            // The piece is parsed from JSON; an absent extra leaves mTimePieceBean null, which the
            // next line turns into live mode.
            mTimePieceBean = JSONObject.parseObject(timePieceBeanString, TimePieceBean.class);
        }

        mLive = mTimePieceBean == null;

        initCamera();
    }

    /**
     * The record-audio permission is checked on every start, and a missing grant triggers a
     * request; request code 666 must match the check in onRequestPermissionsResult.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mIsAudioRecordPermitted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        if (!mIsAudioRecordPermitted) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 666);
        }
    }

    /**
     * Clears lastTuyaDevId and cameraP2P at once; the old instance is destroyed only when
     * disconnect reports back, on success or failure alike, so a new instance stored meanwhile
     * is left alone.
     */
    public static void clearCameraConnection() {
        lastTuyaDevId = null;

        if (cameraP2P != null) {
            IThingSmartCameraP2P closing = cameraP2P;
            cameraP2P = null;

            closing.disconnect(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    closing.destroyP2P();
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    closing.destroyP2P();
                }
            });
        }
    }

    /**
     * Makes sure cameraP2P belongs to mDeviceId, then starts the stream. It first closes a stored
     * instance for another device, creates one if none is left, and connects it unless it already
     * reports isConnecting. Any failure records an error and finishes the activity.
     */
    private void initCamera() {
        // Example: lastTuyaDevId is "A" and the intent asks for "B", so the stored instance is
        // closed and a new one is created below; for "A" it is reused.
        if (cameraP2P != null && !mDeviceId.equals(lastTuyaDevId)) {
            clearCameraConnection();
        }

        // instantiate camera
        if (cameraP2P == null) {
            try {
                // The ID is recorded only after creation succeeds. On an exception the diagnostics
                // go to DataDogPlugin when it exists, and cameraP2P stays null, so the branch
                // below finishes with CameraInitError.
                cameraP2P = ThingIPCSdk.getCameraInstance().createCameraP2P(mDeviceId);
                lastTuyaDevId = mDeviceId;

            } catch (Exception e) {

                var dataDog = DataDogPlugin.getInstance();
                if (dataDog != null) {
                    dataDog.emitLog("error", e.getMessage(), e.toString());
                    dataDog.emitLog("error", "lastTuyaDevId", lastTuyaDevId);
                    dataDog.emitLog("error", "mDeviceId", mDeviceId);
                    dataDog.emitLog("error", "mLive", String.valueOf(mLive));
                    dataDog.emitLog("error", "cameraP2P", String.valueOf(cameraP2P));
                }
            }
        }

        if (cameraP2P != null) {
            // create video view
            mVideoView.setViewCallback(new AbsVideoViewCallback() {
                @Override
                public void onCreated(Object view) {
                    super.onCreated(view);
                    if (cameraP2P != null) {
                        cameraP2P.generateCameraView(view);
                    }
                }
            });

            mVideoView.createVideoView(mDeviceId);

            // An instance that reports isConnecting starts streaming without a new connect call;
            // otherwise the device is woken if possible and connected first, and the stream starts
            // in the success callback.
            if (cameraP2P.isConnecting()) {
                if (mLive) {
                    startPreview();

                } else {
                    startPlayback();
                }

            } else {
                TuyaBridgePlugin.wakeCameraIfPossible(mDeviceId);

                cameraP2P.connect(mDeviceId, new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {

                        if (mLive) {
                            startPreview();

                        } else {
                            startPlayback();
                        }
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        // A connection failure ends the activity; onDestroy then rejects the
                        // plugin call with this message and the SDK error code.
                        errorMsg = "failed to create a P2P connection";
                        errorCode = String.valueOf(errCode);
                        finish();
                    }
                });
            }

        } else {
            errorMsg = "Camera instance could not be created";
            errorCode = TuyaRocErrorCode.CameraInitError.getValue();
            finish();
        }
    }

    /**
     * Maps the boolean flag to the SDK's clarity enum, whose value() is what the preview and
     * clarity calls take.
     */
    private ThingCameraConstants.VideoClarityMode getClarityMode(boolean isHD) {
        return isHD ? ThingCameraConstants.VideoClarityMode.THING_CLARITY_HD : ThingCameraConstants.VideoClarityMode.THING_CLARITY_SD;
    }

    /**
     * Controls are wired only after the preview starts, so the user cannot issue live commands on
     * a stream that never began.
     */
    private void startPreview() {
        cameraP2P.startPreview(getClarityMode(mIsHD).value(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                initButtons();
                Log.d(LogTag, "success");
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                errorMsg = "failed to startPreview";
                errorCode = String.valueOf(errCode);
                finish();
            }
        });
    }

    private void startPlayback() {
        // Example: start 1000 and end 1600 give a duration of 600, so the slider spans 0 to 600.
        mDuration = mTimePieceBean.getEndTime() - mTimePieceBean.getStartTime();

        // Playback starts at the piece's first moment. The first callback covers the start, and
        // the second covers the end of playback, where only a failure ends the activity.
        cameraP2P.startPlayBack(mTimePieceBean.getStartTime(), mTimePieceBean.getEndTime(), mTimePieceBean.getStartTime(), new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                setIsPlayBackPlaying(true);
                initButtons();
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                errorMsg = "failed to start Playback";
                errorCode = String.valueOf(errCode);
                finish();
            }
        }, new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {

            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {
                errorMsg = "failed to finish Playback";
                errorCode = String.valueOf(errCode);
                finish();
            }
        });
    }

    /**
     * Runs on the UI thread because it is called from SDK callbacks. It shows and wires either the
     * live or the playback controls, then the shared mute, fit-to-screen and toolbar controls.
     */
    private void initButtons() {
        runOnUiThread(() -> {
            if (mLive) {
                mLiveStreamingControls.setVisibility(View.VISIBLE);
                mLiveStreamingToolbarControls.setVisibility(View.VISIBLE);

                mClarityTextview.setOnClickListener(v -> {
                    if (!mButtonIsDoing) {
                        mButtonIsDoing = true;

                        // Asks for the opposite clarity, and the label follows what the camera
                        // reports back. Example: in HD it requests SD; if data parses to the SD
                        // value, setClarityMode(false) shows "SD".
                        cameraP2P.setVideoClarity(getClarityMode(!mIsHD).value(), new OperationDelegateCallBack() {
                            @Override
                            public void onSuccess(int sessionId, int requestId, String data) {
                                setClarityMode(Integer.parseInt(data) == ThingCameraConstants.VideoClarityMode.THING_CLARITY_HD.value());
                                mButtonIsDoing = false;
                            }

                            @Override
                            public void onFailure(int sessionId, int requestId, int errCode) {
                                mButtonIsDoing = false;
                            }
                        });
                    }
                });

                mAudioTransmissionButton.setOnClickListener(v -> {
                    if (!mIsTalking) {
                        startAudioTalk();

                    } else {
                        stopAudioTalk();
                    }
                });

                // Each tilt button only notifies the plugin's listeners of a direction; the
                // buttons stay hidden for other movement types.
                if (mMovementType == MovementType.relative) {
                    mTiltUpButton.setOnClickListener(v -> {
                        mTuyaBridgePlugin.notifyCameraTiltListener(CameraDirection.up);
                    });
                    mTiltDownButton.setOnClickListener(v -> {
                        mTuyaBridgePlugin.notifyCameraTiltListener(CameraDirection.down);
                    });
                    mTiltLeftButton.setOnClickListener(v -> {
                        mTuyaBridgePlugin.notifyCameraTiltListener(CameraDirection.left);
                    });
                    mTiltRightButton.setOnClickListener(v -> {
                        mTuyaBridgePlugin.notifyCameraTiltListener(CameraDirection.right);
                    });
                    mTiltUpButton.setVisibility(View.VISIBLE);
                    mTiltDownButton.setVisibility(View.VISIBLE);
                    mTiltLeftButton.setVisibility(View.VISIBLE);
                    mTiltRightButton.setVisibility(View.VISIBLE);
                }
            } else {
                mPlaybackControls.setVisibility(View.VISIBLE);
                mPlaybackToolbarControls.forEach(v -> v.setVisibility(View.VISIBLE));

                mStopResumeButton.setOnClickListener(v -> {
                    if (mIsPlaybackPlaying) {
                        pausePlayback();

                    } else {
                        resumePlayback();
                    }
                });

                mPlaybackSlider.setValueFrom(0);
                // Slider values are offsets from the piece start, so a value of v corresponds to
                // timestamp start + v.
                mPlaybackSlider.setValueTo(mDuration);

                // initialize listener
                mAbsP2pCameraListener = new AbsP2pCameraListener() {
                    @Override
                    public void onReceiveFrameYUVData(int sessionId, ByteBuffer y, ByteBuffer u, ByteBuffer v, ThingVideoFrameInfo videoFrameInfo, Object camera) {
                        super.onReceiveFrameYUVData(sessionId, y, u, v, videoFrameInfo, camera);
                        long playbackProgress = videoFrameInfo.getTimeStamp() - mTimePieceBean.getStartTime();

                        runOnUiThread(() -> setPlaybackSliderValue(playbackProgress));
                    }
                };
                cameraP2P.registerP2PCameraListener(mAbsP2pCameraListener);

                // Dragging pauses playback and releasing seeks. Example: releasing at 300 in a
                // piece starting at 1000 seeks to 1300, or stores it if playback is paused.
                mPlaybackSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                    @Override
                    public void onStartTrackingTouch(@NonNull Slider slider) {

                        // Called with a null callback, so mIsPlaybackPlaying keeps its value and
                        // goToTimestamp still sees the state from before the drag.
                        cameraP2P.pausePlayBack(null);
                    }

                    @Override
                    public void onStopTrackingTouch(@NonNull Slider slider) {
                        int newTimestamp = Math.round(slider.getValue()) + mTimePieceBean.getStartTime();
                        goToTimestamp(newTimestamp);
                    }
                });

                mRecordTextview.setOnClickListener(v -> {
                    if (!mIsRecording) {

                        startRecording();

                    } else {

                        stopRecording();
                    }
                });
            }

            // Toggles the speaker; setMute keeps the flag and icon in line with what the camera
            // reports.
            mAudioButton.setOnClickListener(v -> setMute(!mIsAudioActive));

            // region fit to screen feature
            mFitToScreenButton.setOnClickListener(v -> {
                // The assignment flips mIsFitToScreen and then tests the new value: true scales
                // the video to fill the view, false returns it to a scale factor of 1.
                if (mIsFitToScreen = !mIsFitToScreen) {
                    mVideoView.setMonitorFullScale();

                } else {
                    mVideoView.setExactScaleFactor(1);
                }

                // Registered on each click; a pinch zoom then updates the flag, with any factor
                // other than 1 counting as fitted, so the next click toggles from the real state.
                mVideoView.setZoomListener(new OnRenderZoomListener() {
                    @Override
                    public void onZoomFree(float scale, float scaleFactor) {
                        mIsFitToScreen = scaleFactor != 1;
                    }
                });
            });
            // endregion

            mToolbarControls.setVisibility(View.VISIBLE);

            // Marks the controls as ready for the lifecycle handlers.
            mIsInit = true;
        });
    }

    /**
     * While playing, it restarts playback at the timestamp with no callbacks, so the playing flag
     * is unchanged. While paused, it only stores the target for resumePlayback.
     */
    private void goToTimestamp(int timestamp) {

        if (this.mIsPlaybackPlaying) {
            // if playback is playing, then go directly to the desired timestamp
            cameraP2P.startPlayBack(mTimePieceBean.getStartTime(), mTimePieceBean.getEndTime(), timestamp, null, null);

        } else {
            // store the new timestamp value for later
            this.newTimestamp = timestamp;
        }
    }

    /**
     * Example: the slider is at 590 in a 0 to 600 range and the offset is +15, so 605 is clamped
     * to 600 and, with the piece starting at 1000, the seek target is 1600. Rewinding from 10
     * clamps -5 to 0. The pause uses no callback, so a piece that was playing is restarted at the
     * target by goToTimestamp.
     */
    private void fastForward(int skipValue) {
        int newValue = (int) MathUtils.clamp(Math.round((mPlaybackSlider.getValue() + skipValue)), mPlaybackSlider.getValueFrom(), mPlaybackSlider.getValueTo());
        cameraP2P.pausePlayBack(null);
        setPlaybackSliderValue(newValue);

        // compute the new timestamp according to the slider value
        int newTimestamp = newValue + mTimePieceBean.getStartTime();

        goToTimestamp(newTimestamp);
    }

    /**
     * Clamping keeps frames or skips outside the piece from being handed to the slider as an
     * out-of-range value.
     */
    private void setPlaybackSliderValue(float value) {
        value = MathUtils.clamp(value, mPlaybackSlider.getValueFrom(), mPlaybackSlider.getValueTo());
        mPlaybackSlider.setValue(value);
    }

    /**
     * This setter and the ones below store the flag at once and post the matching UI change, since
     * they are called from SDK callbacks.
     */
    private void setClarityMode(boolean isHD) {
        mIsHD = isHD;
        runOnUiThread(() -> {
            mClarityTextview.setText(isHD ? "HD" : "SD");
        });
    }

    private void setIsPlayBackPlaying(boolean isPlaying) {
        mIsPlaybackPlaying = isPlaying;
        runOnUiThread(() -> {
            mStopResumeButton.setImageResource(isPlaying ? R.drawable.video_player_pause : R.drawable.video_player_play);
        });
    }

    private void setIsTalking(boolean isTalking) {
        mIsTalking = isTalking;
        runOnUiThread(() -> mAudioTransmissionButton.setImageResource(isTalking ? R.drawable.mic : R.drawable.mic_off));
    }

    private void setIsAudioActive(boolean isAudioActive) {
        mIsAudioActive = isAudioActive;
        runOnUiThread(() -> mAudioButton.setImageResource(isAudioActive ? R.drawable.volume_up : R.drawable.volume_off));
    }

    private void setIsRecording(boolean isRecording) {
        mIsRecording = isRecording;
        runOnUiThread(() -> mRecordTextview.setText(isRecording ? mStopText : mRecordText));
    }

    /**
     * true means sound on and sends 0; any other value sends 1. The icon follows the returned
     * data, where 0 means sound on. Example: setMute(true) sends 0, and a reply of "0" shows the
     * volume-up icon.
     */
    private void setMute(boolean isActive) {

        if (!mButtonIsDoing) {
            mButtonIsDoing = true;

            cameraP2P.setMute(isActive ? 0 : 1, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {

                    setIsAudioActive(Integer.parseInt(data) == 0);

                    mButtonIsDoing = false;
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mButtonIsDoing = false;
                }
            });
        }
    }

    /**
     * The playing flag changes only when the camera confirms the pause; on failure the button
     * keeps showing pause.
     */
    private void pausePlayback() {
        cameraP2P.pausePlayBack(new OperationDelegateCallBack() {
            @Override
            public void onSuccess(int sessionId, int requestId, String data) {
                setIsPlayBackPlaying(false);
            }

            @Override
            public void onFailure(int sessionId, int requestId, int errCode) {

            }
        });
    }

    /**
     * Resumes from a pending seek by restarting playback at that timestamp, or resumes in place
     * and marks the piece playing only on success.
     */
    private void resumePlayback() {

        // check if new timestamp is available from a skip click event
        if (newTimestamp >= 0) {
            // since we know that playback is paused while calling this method
            // we can assume that we want to change it to playing
            setIsPlayBackPlaying(true);

            // we use this new timestamp to resume the playback
            cameraP2P.startPlayBack(mTimePieceBean.getStartTime(), mTimePieceBean.getEndTime(), newTimestamp, null, null);

            // reset the variable value
            newTimestamp = -1;

        } else {
            cameraP2P.resumePlayBack(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    setIsPlayBackPlaying(true);
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {

                }
            });
        }
    }

    /**
     * Starts two-way talk, and once the camera confirms it, turns the speaker on when it is muted.
     */
    private void startAudioTalk() {

        // Without the record permission no request starts, so the guard is not taken.
        if (!mButtonIsDoing && mIsAudioRecordPermitted) {
            mButtonIsDoing = true;

            if (mIsAudioRecordPermitted) {

                cameraP2P.startAudioTalk(new OperationDelegateCallBack() {
                    @Override
                    public void onSuccess(int sessionId, int requestId, String data) {
                        setIsTalking(true);

                        // This must be cleared before setMute below, or setMute would see the
                        // guard set and skip the request.
                        mButtonIsDoing = false;

                        if (!mIsAudioActive) {
                            // activate audio for the speaker
                            setMute(true);
                        }
                    }

                    @Override
                    public void onFailure(int sessionId, int requestId, int errCode) {
                        mButtonIsDoing = false;
                    }
                });
            }
        }
    }

    private void stopAudioTalk() {

        if (!mButtonIsDoing) {
            mButtonIsDoing = true;

            cameraP2P.stopAudioTalk(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    setIsTalking(false);

                    mButtonIsDoing = false;
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    mButtonIsDoing = false;
                }
            });
        }
    }

    /**
     * Records in playback mode only, where the record control is shown. A silent snapshot and an
     * mp4 share a base name of the piece start, an underscore and the current epoch second.
     * Example: start 1000 and second 5000 give 1000_5000.jpg and 1000_5000.mp4 in mDownloadDir.
     */
    private void startRecording() {

        if (!mButtonIsDoing) {
            mButtonIsDoing = true;

            String baseTimestamp = mTimePieceBean.getStartTime() + "_" + new Date().toInstant().getEpochSecond();

            cameraP2P.snapshotSilence(mDownloadDir + "/", baseTimestamp + ".jpg");

            cameraP2P.startRecordLocalMp4(mDownloadDir, baseTimestamp + ".mp4", this, new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    setIsRecording(true);
                    mButtonIsDoing = false;
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    // The recording flag stays false, so the label still offers to record.
                    Toast.makeText(VideoStreamingActivity.this, "Error starting recording: " + errCode, Toast.LENGTH_LONG).show();
                    mButtonIsDoing = false;
                }
            });
        }
    }

    /**
     * Both success and failure reset the label to record, so the user can start a new recording
     * after a failed save.
     */
    private void stopRecording() {

        if (!mButtonIsDoing) {
            mButtonIsDoing = true;

            cameraP2P.stopRecordLocalMp4(new OperationDelegateCallBack() {
                @Override
                public void onSuccess(int sessionId, int requestId, String data) {
                    setIsRecording(false);

                    Toast.makeText(VideoStreamingActivity.this, "Recording saved", Toast.LENGTH_LONG).show();
                    mButtonIsDoing = false;
                }

                @Override
                public void onFailure(int sessionId, int requestId, int errCode) {
                    setIsRecording(false);

                    Toast.makeText(VideoStreamingActivity.this, "Error saving recording", Toast.LENGTH_LONG).show();
                    mButtonIsDoing = false;
                }
            });
        }
    }

    /**
     * In live mode it stops the preview and releases the shared connection. In playback mode it
     * only stops playback, which leaves the instance and lastTuyaDevId stored for initCamera to
     * reuse.
     */
    private void clearP2PCamera() {
        if (cameraP2P != null) {
            if (mAbsP2pCameraListener != null) {
                cameraP2P.removeOnP2PCameraListener(mAbsP2pCameraListener);
            }

            if (mLive) {
                cameraP2P.stopPreview(null);

                // release the connection if camera is live
                clearCameraConnection();

            } else {
                cameraP2P.stopPlayBack(null);
            }
        }
    }

    /**
     * The permission flag is updated only for request code 666; an empty result array counts as
     * granted because allMatch is true on an empty stream.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 666) {
            mIsAudioRecordPermitted = Arrays.stream(grantResults).allMatch(i -> i == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The video view is paused whether or not the camera part below runs.
        mVideoView.onPause();

        // Live view stops the preview fully, ending any talk first, and onResume restarts it.
        // Playback is only paused, without a callback, so mIsPlaybackPlaying keeps the user's
        // play state for onResume. The frame listener is removed in both cases and registered
        // again in onResume.
        if (cameraP2P != null && mIsInit) {
            if (mLive) {
                if (mIsTalking) {

                    stopAudioTalk();
                }

                cameraP2P.stopPreview(null);

            } else if (mIsPlaybackPlaying) {
                cameraP2P.pausePlayBack(null);
            }

            if (mAbsP2pCameraListener != null) {
                cameraP2P.removeOnP2PCameraListener(mAbsP2pCameraListener);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video view is resumed before the camera is bound to it again.
        mVideoView.onResume();

        // Registers the listener again and rebinds the view because onPause removed the listener.
        // Playback that was playing goes through resumePlayback, so a stored seek is applied here;
        // playback the user paused stays paused.
        if (cameraP2P != null && mIsInit) {
            if (mAbsP2pCameraListener != null) {
                cameraP2P.registerP2PCameraListener(mAbsP2pCameraListener);
            }

            cameraP2P.generateCameraView(mVideoView.createdView());

            if (mLive) {
                cameraP2P.startPreview(getClarityMode(mIsHD).value(), null);

            } else if (mIsPlaybackPlaying) {
                resumePlayback();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the camera first and then settles the pending plugin call, so a rejection carries
     * any error set by the failure paths above.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearP2PCamera();

        // Resolve or reject plugin call on close
        if (call != null) {
            if (errorMsg != null && !errorMsg.isEmpty()) {
                call.reject(errorMsg, errorCode);

            } else {
                call.resolve();
            }

            // Cleared so a later instance cannot settle the same call again.
            call = null;
        }
    }

    /**
     * Returns the shared instance, which is null after clearCameraConnection or a failed creation.
     */
    public static IThingSmartCameraP2P getCameraP2P() {
        return cameraP2P;
    }

    public static String getLastTuyaDevId() {
        return lastTuyaDevId;
    }

    /**
     * Lets other code hand over an existing instance. initCamera reuses it when the device ID
     * matches. A different instance stored before is closed.
     */
    public static void setCameraConnection(String deviceID, IThingSmartCameraP2P cameraP2P) {
        // The instances are compared by identity. Passing the instance already stored keeps it
        // open, while passing null closes the current one and stores null with the given ID.
        if (VideoStreamingActivity.cameraP2P != cameraP2P) {
            clearCameraConnection();
        }
        lastTuyaDevId = deviceID;
        VideoStreamingActivity.cameraP2P = cameraP2P;
    }
}
