/*
 * Asks the package manager whether the device has any camera at all, front or back.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CameraChecker {
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
