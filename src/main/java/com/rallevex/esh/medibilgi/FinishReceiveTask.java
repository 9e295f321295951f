/*
 * Ends a receive on the UI thread and is posted by ReceiveFragment.notifyReceived. It dismisses
 * the waiting or receiving dialog if either is still shown and removes the fragment. Only then
 * does it hand the URI and message id to the activity callback. Success passes the URI with 0;
 * failure and cancel pass a null URI with a message id.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

final class FinishReceiveTask implements Runnable {
    final ReceiveFragment owner;
    private final Uri uri;
    private final int resId;

    FinishReceiveTask(ReceiveFragment owner, Uri uri, int resId) {
        this.owner = owner;
        this.uri = uri;
        this.resId = resId;
    }

    @Override
    public void run() {
        Fragment progressFragment = owner.getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
        if (progressFragment != null) {
            ((DialogFragment)progressFragment).dismiss();
        }

        Fragment receivingFragment = owner.getFragmentManager().findFragmentByTag("RECEIVING_DIALOG_FRAGMENT");
        if (receivingFragment != null) {
            ((DialogFragment)receivingFragment).dismiss();
        }

        owner.getFragmentManager().beginTransaction().remove(owner).commit();
        owner.listener.onReceived(uri, resId);
    }
}
