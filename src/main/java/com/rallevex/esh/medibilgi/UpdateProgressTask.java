/*
 * Applies one progress report from SendFileTask to the sending dialog on the UI thread, turning
 * the 0-to-1 fraction into a whole percent. For example, 0.4096 becomes 40.96 and is truncated to
 * 40. If the sending dialog is not shown, the update is dropped.
 */
package com.rallevex.esh.medibilgi;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

final class UpdateProgressTask implements Runnable {
    final SendFragment owner;
    private final double progress;

    UpdateProgressTask(SendFragment owner, double progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        Fragment sendingFragment = owner.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");
        if (sendingFragment != null) {
            ProgressDialog dialog = ((ProgressDialog) ((ProgressDialogFragment) sendingFragment).getDialog());
            dialog.setProgress((int)(progress * 100));
        }
    }
}
