/*
 * Single-method callback that passes a Uri and an int to its implementer.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

public interface ReceiveCallback {
    void onReceived(Uri uri, int resId);
}
