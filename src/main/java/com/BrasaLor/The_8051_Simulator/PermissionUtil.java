/*
 * Wraps the runtime permission check and the runtime permission request for a list of permission
 * names.
 */
package com.BrasaLor.The_8051_Simulator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {

        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Below API 23 this returns true without checking. From API 23 on it returns false at the
        // first permission not granted, and an empty array yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission: permissions) {
                int hasPermission = context.checkSelfPermission(permission);
                if(hasPermission != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }
}
