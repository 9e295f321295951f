package com.rallevex.esh.medibilgi;

/**
 * Told when the user cancels a progress dialog.
 */
public interface Cancellable {
    void onCancel();
}
