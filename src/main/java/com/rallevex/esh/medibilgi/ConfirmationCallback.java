package com.rallevex.esh.medibilgi;

/**
 * Answer of a confirmation dialog: onConfirm for its positive button, onCancel otherwise.
 */
public interface ConfirmationCallback {
    void onConfirm();

    void onCancel();
}
