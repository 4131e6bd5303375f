// Stand-in for LibVLC's instance for running on a JVM/Robolectric, where its native libraries
// cannot load. It keeps the options; the player takes its caching delays from them.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    /** A released instance creates no more players. */
    public void release() {
        released = true;
    }
}
