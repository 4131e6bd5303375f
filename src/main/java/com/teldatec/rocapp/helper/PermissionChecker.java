package com.teldatec.rocapp.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

/**
 * Lists every permission that the app's manifest requests, each with whether it is granted.
 */
public class PermissionChecker {
    public JSObject getPermissions(Context context) {
        JSObject permissions = new JSObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    permissions.put(permission, context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        return permissions;
    }
}
