// Stand-in for the background geolocation SDK, which cannot run on a JVM (README). It records no
// locations, so sync() has nothing to send.
package com.transistorsoft.locationmanager.adapter;

import android.content.Context;

public class BackgroundGeolocation {
    private BackgroundGeolocation() {
    }

    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation();
    }

    public void sync() {
    }
}
