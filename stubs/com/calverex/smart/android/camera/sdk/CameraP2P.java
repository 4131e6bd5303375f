// Stand-in for the smart-home SDK, for running on a JVM/Robolectric: a P2P session with one camera of
// the world. Answers come synchronously, but a disconnect's, frames and download progress come on the main looper.
package com.calverex.smart.android.camera.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.camera.camerasdk.bean.ThingVideoFrameInfo;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.ProgressCallBack;
import com.calverex.smart.camera.middleware.p2p.IThingSmartCameraP2P;
import com.calverex.smart.home.sdk.World;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class CameraP2P implements IThingSmartCameraP2P {
    static final int NOT_CONNECTED = -1, WRONG_DEVICE = -2, ASLEEP = -3, NO_DOWNLOAD = -4, BAD_ARGUMENT = -5, WRONG_STATE = -6, WRITE_FAILED = -7;
    private static int sessions;
    private final World.Camera cam;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbsP2pCameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::tick;
    private volatile boolean connected;
    private boolean previewing, playing;
    private int session = -1, request;
    // Playback: the time of the next frame (-1 without playback) and the end.
    private int at = -1, end;
    private OperationDelegateCallBack finish;
    private File recording;

    CameraP2P(World.Camera cam) { this.cam = cam; }

    private void ok(OperationDelegateCallBack cb, Object data) {
        if (cb != null) cb.onSuccess(session, ++request, data == null ? null : data.toString());
    }

    private void fail(OperationDelegateCallBack cb, int code) {
        if (cb != null) cb.onFailure(session, ++request, code);
    }

    // Whether connected and the condition holds; else fails with the first code that applies.
    private boolean check(OperationDelegateCallBack cb, boolean condition, int code) {
        if (!connected || !condition) fail(cb, connected ? code : NOT_CONNECTED);
        return connected && condition;
    }

    private boolean ready(OperationDelegateCallBack cb) { return check(cb, true, 0); }

    @Override
    public void connect(String devId, OperationDelegateCallBack cb) {
        if (!cam.devId.equals(devId) || cam.lowPower && !cam.awake) {
            fail(cb, cam.devId.equals(devId) ? ASLEEP : WRONG_DEVICE);
        } else {
            if (!connected) session = ++sessions;
            connected = true;
            ok(cb, null);
        }
    }

    // A low-power camera falls asleep again.
    @Override
    public void disconnect(OperationDelegateCallBack cb) {
        destroyP2P();
        cam.awake = false;
        handler.post(() -> ok(cb, null));
    }

    @Override
    public void destroyP2P() {
        handler.removeCallbacksAndMessages(null);
        connected = previewing = playing = false;
        at = -1;
        finish = null;
        recording = null;
    }

    @Override
    public boolean isConnecting() { return connected; }

    // The stand-in draws no pictures.
    @Override
    public void generateCameraView(Object view) { }

    @Override
    public void registerP2PCameraListener(AbsP2pCameraListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    @Override
    public void removeOnP2PCameraListener(AbsP2pCameraListener l) { listeners.remove(l); }

    @Override
    public void startPreview(int clarity, OperationDelegateCallBack cb) {
        if (ready(cb)) {
            // Here a preview only sets this flag and sends no frames; in the SDK a running preview
            // delivers frames to the registered listeners, while in this stub only playback does.
            previewing = true;
            ok(cb, clarity);
        }
    }

    @Override
    public void stopPreview(OperationDelegateCallBack cb) {
        if (ready(cb)) {
            previewing = false;
            ok(cb, null);
        }
    }

    @Override
    public void setVideoClarity(int clarity, OperationDelegateCallBack cb) {
        if (ready(cb)) ok(cb, clarity);
    }

    // Answers "1" muted or "0" not.
    @Override
    public void setMute(int mute, OperationDelegateCallBack cb) {
        if (ready(cb)) ok(cb, mute == 0 ? 0 : 1);
    }

    @Override
    public void startAudioTalk(OperationDelegateCallBack cb) {
        if (check(cb, previewing, WRONG_STATE)) ok(cb, null);
    }

    @Override
    public void stopAudioTalk(OperationDelegateCallBack cb) { if (ready(cb)) ok(cb, null); }

    // Answers {"count":n,"items":[{"startTime":s,"endTime":e}...]} for that UTC day.
    @Override
    public void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack cb) {
        long dayStart = -1;
        try {
            dayStart = LocalDate.of(year, month, day).toEpochDay() * 86400L;
        } catch (RuntimeException ignored) {
        }
        if (!check(cb, dayStart >= 0, BAD_ARGUMENT)) return;
        JSONArray items = new JSONArray();
        for (int[] r : cam.recordings) {
            items.add(new JSONObject().fluentPut("startTime", (int) (dayStart + r[0])).fluentPut("endTime", (int) (dayStart + r[1])));
        }
        ok(cb, new JSONObject().fluentPut("count", items.size()).fluentPut("items", items).toJSONString());
    }

    // Plays start..end (inside one recording) from position: a frame per second of stream time, the
    // first at once, the last at end, then the finish callback.
    @Override
    public void startPlayBack(int start, int end, int position, OperationDelegateCallBack cb, OperationDelegateCallBack finishCb) {
        if (!check(cb, cam.recorded(start, end), BAD_ARGUMENT)) return;
        this.end = end;
        at = Math.max(start, Math.min(end, position));
        finish = finishCb;
        playing = true;
        ok(cb, null);
        schedule(0);
    }

    private void schedule(long delay) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delay);
    }

    private void tick() {
        int time = at;
        ThingVideoFrameInfo info = new ThingVideoFrameInfo(time);
        for (AbsP2pCameraListener l : listeners) {
            // Every plane is an empty buffer, where the SDK hands over the decoded picture; only
            // the frame's time stamp carries information here.
            l.onReceiveFrameYUVData(session, ByteBuffer.allocate(0), ByteBuffer.allocate(0), ByteBuffer.allocate(0), info, this);
        }
        if (!playing || at != time) return;
        if (time < end) {
            at = time + 1;
            schedule(1000);
        } else {
            OperationDelegateCallBack cb = finish;
            stopPlayBack(null);
            ok(cb, null);
        }
    }

    @Override
    public void pausePlayBack(OperationDelegateCallBack cb) {
        if (check(cb, at >= 0, WRONG_STATE)) {
            playing = false;
            handler.removeCallbacks(tick);
            ok(cb, null);
        }
    }

    @Override
    public void resumePlayBack(OperationDelegateCallBack cb) {
        if (!check(cb, at >= 0, WRONG_STATE)) return;
        if (!playing) schedule(0);
        playing = true;
        ok(cb, null);
    }

    @Override
    public void stopPlayBack(OperationDelegateCallBack cb) {
        if (!ready(cb)) return;
        handler.removeCallbacks(tick);
        playing = false;
        at = -1;
        finish = null;
        ok(cb, null);
    }

    // The stream time: the playback position, or now when live.
    private long position() { return at >= 0 ? at : System.currentTimeMillis() / 1000; }

    private static boolean write(File file, String text, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Returns 0 or a failure code.
    @Override
    public int snapshotSilence(String dir, String fileName) {
        if (!connected) return NOT_CONNECTED;
        // The snapshot is a line of text naming the device and the stream time, where the SDK
        // saves a picture of the current frame.
        return write(new File(dir, fileName), "snapshot " + cam.devId + " at " + position() + "\n", false) ? 0 : WRITE_FAILED;
    }

    // Needs a preview or a playback; the file names the stream times recorded.
    @Override
    public void startRecordLocalMp4(String dir, String fileName, Context context, OperationDelegateCallBack cb) {
        File file = new File(dir, fileName);
        if (!check(cb, recording == null && (previewing || at >= 0), WRONG_STATE)) return;
        // The recording is a text file with start and end stream times, not an MP4 video as the
        // SDK writes.
        if (!check(cb, write(file, "record " + cam.devId + " from " + position() + "\n", false), WRITE_FAILED)) return;
        recording = file;
        ok(cb, file.getPath());
    }

    @Override
    public void stopRecordLocalMp4(OperationDelegateCallBack cb) {
        File file = recording;
        if (!check(cb, file != null, WRONG_STATE)) return;
        recording = null;
        if (check(cb, write(file, "to " + position() + "\n", true), WRITE_FAILED)) ok(cb, file.getPath());
    }

    // Reports 10, 20 .. 100 percent every 100 ms, then writes the clip (a line per second) and finishes.
    // Every failure goes to the finish callback.
    @Override
    public void startPlayBackDownload(int start, int end, String dir, String fileName, OperationDelegateCallBack startCb,
                                      ProgressCallBack progressCb, OperationDelegateCallBack finishCb) {
        if (!check(finishCb, cam.playbackDownload, NO_DOWNLOAD) || !check(finishCb, cam.recorded(start, end), BAD_ARGUMENT)) return;
        ok(startCb, null);
        for (int p = 10; p <= 100; p += 10) {
            int percent = p;
            handler.postDelayed(() -> {
                if (progressCb != null) progressCb.onProgress(session, ++request, percent, null);
                if (percent < 100) return;
                StringBuilder clip = new StringBuilder();
                // The downloaded clip is text, one line per second of the range, where the SDK
                // stores the recorded video.
                for (int t = start; t < end; t++) clip.append(cam.devId).append(' ').append(t).append('\n');
                File file = new File(dir, fileName);
                if (check(finishCb, write(file, clip.toString(), false), WRITE_FAILED)) ok(finishCb, file.getPath());
            }, p * 10L);
        }
    }
}
