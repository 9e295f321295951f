/*
 * Implemented by the host activity. It receives the sent file's URI, or null with a message
 * resource id.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

public interface SendCallback {
    void onSent(Uri uri, int resId);
}
