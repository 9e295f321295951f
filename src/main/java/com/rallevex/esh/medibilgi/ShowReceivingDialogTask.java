/*
 * Runs on the UI thread once the sender connects and is posted by ReceiveFragment.onConnected. It
 * swaps the waiting dialog for a cancelable receiving dialog whose listener is the fragment.
 * Cancelling there reaches ReceiveFragment.onCancel and the running Transfer.
 */
package com.rallevex.esh.medibilgi;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class ShowReceivingDialogTask implements Runnable {
    final ReceiveFragment owner;

    ShowReceivingDialogTask(ReceiveFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Fragment progressFragment = owner.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
        if (progressFragment != null) {
            ((DialogFragment)progressFragment).dismiss();
        }
        ProgressDialogFragment dialog = ProgressDialogFragment.create(AppResources.getString(R.string.receiving),
                AppResources.getString(R.string.one_moment_please), true);
        dialog.listener = owner;
        dialog.show(owner.getFragmentManager(), "RECEIVING_DIALOG_FRAGMENT");
    }
}
