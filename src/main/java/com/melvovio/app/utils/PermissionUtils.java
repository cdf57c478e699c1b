/*
 * Checks and requests the write-storage permission, which is needed only below Android 10 (Q).
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The storage permission that opening a document needs before Android 10. */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean needsPermission(Activity activity) {
        // From Android 10 on this is false without checking, so no request is made there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        // The answer comes back to the activity's onRequestPermissionsResult with the same request
        // code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
