package com.rallevex.esh.medibilgi;

import android.net.Uri;

/**
 * Told on the UI thread when an ArchiveFragment is done: the archive's uri, or null and the id of
 * an error message.
 */
public interface ArchiveHost {
    void onArchiveFinished(Uri archiveUri, int errorMessageId);
}
