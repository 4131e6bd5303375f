// Stand-in for LibVLC's media for running on a JVM/Robolectric. It only carries its URI; the
// player works out from it whether and how the media plays.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** There is no decoder on a JVM, so this changes nothing. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** The player keeps the URI it was given, so releasing the media does not affect it. */
    public void release() {
    }
}
