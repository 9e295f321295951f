/*
 * Shows short toasts from a resource id or a text through the static context, which needs setting
 * before any show call.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    public static Context context;

    public static void show(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
