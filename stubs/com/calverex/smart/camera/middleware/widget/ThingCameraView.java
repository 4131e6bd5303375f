// Stand-in for the smart-home SDK, for running on a JVM/Robolectric: a frame for the inner video view.
package com.calverex.smart.camera.middleware.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.calverex.smart.camera.camerasdk.thingplayer.callback.OnRenderZoomListener;

/**
 * Holds one plain black View instead of video: createVideoView replaces the child and passes it to
 * the callback, pause and resume toggle its visibility, and scaling resizes it and tells the zoom
 * listener.
 */
public class ThingCameraView extends FrameLayout {
    private AbsVideoViewCallback callback;
    private OnRenderZoomListener zoomListener;
    private View video;

    public ThingCameraView(Context context) { super(context); }

    public ThingCameraView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setViewCallback(AbsVideoViewCallback callback) { this.callback = callback; }

    public void setZoomListener(OnRenderZoomListener listener) { zoomListener = listener; }

    public void createVideoView(String devId) {
        removeAllViews();
        video = new View(getContext());
        video.setBackgroundColor(Color.BLACK);
        video.setContentDescription(devId);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (callback != null) callback.onCreated(video);
    }

    public View createdView() { return video; }

    public void onPause() { if (video != null) video.setVisibility(INVISIBLE); }

    public void onResume() { if (video != null) video.setVisibility(VISIBLE); }

    /** Scales a 16:9 picture so that it fills the view. */
    public void setMonitorFullScale() {
        float ratio = getHeight() == 0 ? 1 : getWidth() * 9f / (getHeight() * 16f);
        setExactScaleFactor(ratio == 0 ? 1 : Math.max(ratio, 1 / ratio));
    }

    public void setExactScaleFactor(float factor) {
        if (video == null) return;
        video.setScaleX(factor);
        video.setScaleY(factor);
        if (zoomListener != null) zoomListener.onZoomFree(factor, factor);
    }
}
