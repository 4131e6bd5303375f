// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.camera.middleware.p2p;

import android.content.Context;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.AbsP2pCameraListener;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationDelegateCallBack;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.ProgressCallBack;

// Times are epoch seconds. Callbacks may be null.
public interface IThingSmartCameraP2P {
    /**
     * The peer-to-peer camera calls: connect, live preview, clarity, mute, talk, a day's
     * recordings, playback, snapshots, local recording and playback download, each reporting
     * through its callbacks.
     */
    void connect(String devId, OperationDelegateCallBack cb);
    void disconnect(OperationDelegateCallBack cb);
    void destroyP2P();
    boolean isConnecting();
    void generateCameraView(Object view);
    void registerP2PCameraListener(AbsP2pCameraListener listener);
    void removeOnP2PCameraListener(AbsP2pCameraListener listener);
    void startPreview(int clarity, OperationDelegateCallBack cb);
    void stopPreview(OperationDelegateCallBack cb);
    void setVideoClarity(int clarity, OperationDelegateCallBack cb);
    void setMute(int mute, OperationDelegateCallBack cb);
    void startAudioTalk(OperationDelegateCallBack cb);
    void stopAudioTalk(OperationDelegateCallBack cb);
    void queryRecordTimeSliceByDay(int year, int month, int day, OperationDelegateCallBack cb);
    void startPlayBack(int startTime, int endTime, int position, OperationDelegateCallBack cb, OperationDelegateCallBack finishCb);
    void pausePlayBack(OperationDelegateCallBack cb);
    void resumePlayBack(OperationDelegateCallBack cb);
    void stopPlayBack(OperationDelegateCallBack cb);
    int snapshotSilence(String dir, String fileName);
    void startRecordLocalMp4(String dir, String fileName, Context context, OperationDelegateCallBack cb);
    void stopRecordLocalMp4(OperationDelegateCallBack cb);
    void startPlayBackDownload(int startTime, int endTime, String dir, String fileName, OperationDelegateCallBack startCallBack,
                               ProgressCallBack progressCallBack, OperationDelegateCallBack finishCb);
}
