/*
 * Static helpers that reach strings and dimensions through the one stored context; setContext must
 * run first, as every getter dereferences it.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Holds the application context, set in MainActivity.onCreate, for code that has no context of its
 * own.
 */
public final class AppResources {
    private static Context context;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    public static Resources getResources() {
        return context.getResources();
    }

    public static String getString(int id) {
        return context.getString(id);
    }

    public static int getDimension(int id) {
        // Casts the float dimension, dropping any fraction, while the pixel-size getters round and
        // give at least one pixel for a nonzero size.
        return (int) getResources().getDimension(id);
    }

    public static int getDimensionPixels(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionOffset(int id) {
        // A pixel offset also drops the fraction, so 2.7 px gives 2.
        return getResources().getDimensionPixelOffset(id);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
