/*
 * Picks the activity orientation: tablets, as detected by DeviceProperties.isTablet, follow the
 * sensor, and every other device is locked to portrait.
 */
package com.teldatec.rocapp.helper;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import com.google.android.gms.common.util.DeviceProperties;

public class ScreenOrientationHelper {
    public static Integer getScreenOrientation(Resources resources) {
        if (DeviceProperties.isTablet(resources))
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
