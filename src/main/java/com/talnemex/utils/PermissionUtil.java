/*
 * Checks whether the app holds a runtime permission through a single static helper; the class
 * cannot be instantiated.
 */
package com.talnemex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtil {

    private PermissionUtil() {}

    /**
     * True when the permission is granted to this application, on any API level.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
