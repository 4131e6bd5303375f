// Stand-in for LibVLC's player for running on a JVM/Robolectric, where its native libraries
// cannot load. It decodes nothing: the media URI decides whether the media opens and whether it
// is live, a file's size decides its length, and the events arrive on the main looper through
// postDelayed, so tests drive them by advancing the clock.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaPlayer {
    /** A file is taken to play at this rate (bit/s), so 125,000 bytes last 1 s. */
    static final long NOMINAL_BIT_RATE = 1_000_000;
    /** Stream time between PositionChanged events (ms). */
    static final long TICK_MS = 250;
    /** Opening-to-Buffering delay (ms) when the options set no caching for the media. */
    static final long DEFAULT_CACHING_MS = 1000;
    private static final List<String> LIVE_SCHEMES = Arrays.asList("rtsp", "rtp", "udp", "http", "https");

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int PositionChanged = 0x10c;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LibVLC libVLC;
    private EventListener listener;
    private Uri uri;
    private volatile boolean released;
    private volatile boolean playing;
    private boolean opened;
    private boolean ready;
    private boolean seekable;
    private long length;
    private long time;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing)
                return;
            time += TICK_MS;
            boolean end = seekable && time >= length;
            if (end) {
                time = length;
                playing = false;
                opened = false;
            } else {
                handler.postDelayed(this, TICK_MS);
            }
            send(Event.PositionChanged, 0);
            if (end)
                send(Event.EndReached, 0);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC.released)
            throw new IllegalStateException("LibVLC is released");
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** No video output on a JVM. The real 2nd parameter is util.DisplayManager; callers pass null. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(Media media) {
        stop();
        uri = media.uri;
    }

    /** Opens the media (again after its end), or resumes it after pause. */
    public void play() {
        if (released || uri == null || playing)
            return;
        playing = true;
        if (!opened)
            open();
        else if (ready)
            handler.postDelayed(tick, TICK_MS);
    }

    private void open() {
        opened = true;
        ready = false;
        time = 0;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        File file = "file".equals(scheme) && uri.getPath() != null ? new File(uri.getPath()) : null;
        seekable = file != null && file.isFile() && file.canRead() && file.length() > 0;
        boolean opens = seekable || LIVE_SCHEMES.contains(scheme);
        length = seekable ? file.length() * 8 * 1000 / NOMINAL_BIT_RATE : 0;
        handler.post(() -> send(Event.Opening, 0));
        handler.postDelayed(() -> {
            if (!opens) {
                playing = false;
                opened = false;
                send(Event.EncounteredError, 0);
                return;
            }
            ready = true;
            if (playing)
                handler.postDelayed(tick, TICK_MS);
            send(Event.Buffering, 100f);
        }, caching(file != null ? "file-caching" : "network-caching"));
    }

    /** The last "--name=ms" option wins, as on VLC's command line. */
    private long caching(String name) {
        long ms = DEFAULT_CACHING_MS;
        for (String option : libVLC.options) {
            if (option.startsWith("--" + name + "=")) {
                try {
                    ms = Math.max(0, Long.parseLong(option.substring(name.length() + 3)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ms;
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void stop() {
        playing = false;
        opened = false;
        ready = false;
        time = 0;
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        released = true;
        stop();
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return seekable;
    }

    public long getLength() {
        return length;
    }

    public long getTime() {
        return time;
    }

    /** Returns the new time, or -1 when the media cannot seek. */
    public long setTime(long time) {
        if (!seekable)
            return -1;
        this.time = Math.max(0, Math.min(time, length));
        return this.time;
    }

    public float getPosition() {
        return length > 0 ? (float) time / length : 0;
    }

    public void setPosition(float position) {
        if (seekable)
            time = (long) (Math.max(0, Math.min(position, 1)) * length);
    }

    private void send(int type, float buffering) {
        if (!released && listener != null)
            listener.onEvent(new Event(type, buffering));
    }
}
