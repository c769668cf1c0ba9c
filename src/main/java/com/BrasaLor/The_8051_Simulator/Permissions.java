/*
 * Lists the permissions that Startup needs before it opens the main screen, and checks that every
 * one is granted.
 */
package com.BrasaLor.The_8051_Simulator;

import android.Manifest;
import android.content.Context;

public class Permissions {
    public static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    public static boolean hasRequiredPermissions(Context context) {
        return PermissionUtil.hasPermissions(context, requiredPermissions);
    }

}
