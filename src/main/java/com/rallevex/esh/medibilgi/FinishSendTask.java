/*
 * Ends a send on the UI thread and is posted by SendFragment.notifySent. It dismisses the search
 * or sending dialog if either is still shown and removes the fragment. Only then does it pass the
 * URI, or null with a message id, to the activity callback.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class FinishSendTask implements Runnable {
    final SendFragment owner;
    private final Uri uri;
    private final int resId;

    FinishSendTask(SendFragment owner, Uri uri, int resId) {
        this.owner = owner;
        this.uri = uri;
        this.resId = resId;
    }

    @Override
    public void run() {
        Fragment progressFragment = owner.getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");
        if (progressFragment != null) {
            ((DialogFragment)progressFragment).dismiss();
        }

        Fragment sendingFragment = owner.getFragmentManager().findFragmentByTag("SENDING_DIALOG_FRAGMENT");
        if (sendingFragment != null) {
            ((DialogFragment)sendingFragment).dismiss();
        }

        owner.getFragmentManager().beginTransaction().remove(owner).commit();
        owner.listener.onSent(uri, resId);
    }
}
