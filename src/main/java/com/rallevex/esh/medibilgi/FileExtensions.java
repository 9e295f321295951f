package com.rallevex.esh.medibilgi;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class FileExtensions {
    /**
     * The text after the last dot of the file name, or an empty string.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * A new empty file in the external cache, or null when there is none.
     */
    public static File createTempFile(String ext, Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) return null;
        try {
            return File.createTempFile("medibilgi", "." + ext, dir);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Where an attached file of the given name is kept.
     */
    public static File getStoredFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "stored");
        dir.mkdirs();
        return new File(dir, name);
    }
}
