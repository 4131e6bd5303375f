package com.teldatec.rocapp.plugins.TuyaBridge;

import android.content.Context;

import java.io.File;

/**
 * Where a camera's downloads and recordings go: files/downloads/<devId> in the app's files dir.
 */
public class TuyaDownload {

    // Characters other than letters, digits, '_' and '-' (such as the '|' of a combined device id)
    // become '_', so "a|b" gives the folder "a_b". The folder is made if missing.
    public static String getDownloadDir(Context context, String devId) {
        File dir = new File(new File(context.getFilesDir(), "downloads"), String.valueOf(devId).replaceAll("[^A-Za-z0-9_-]", "_"));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
