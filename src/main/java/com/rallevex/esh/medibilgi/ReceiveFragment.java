/*
 * Receiving side of a device-to-device transfer, hosted as a fragment whose activity must
 * implement ReceiveCallback. startTransfer shows a cancelable waiting dialog and then starts two
 * threads. One advertises the service; the other listens for the sender and writes the incoming
 * file to the path of the URI given to newInstance. Worker threads report back through onConnected
 * and notifyReceived, which post UI tasks, and the JmDNS instance is closed when the fragment is
 * destroyed.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;

public final class ReceiveFragment extends BaseTransferFragment implements Cancellable, TransferObserver {
    public ReceiveCallback listener;
    /**
     * Set by ReceiveFileTask once it starts and null before that; onCancel uses this to decide how
     * to stop.
     */
    Transfer transfer;

    public static ReceiveFragment newInstance(Uri uri) {
        ReceiveFragment fragment = new ReceiveFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ReceiveCallback)) {
            // Fails at attach so listener is set before FinishReceiveTask calls it.
            throw new IllegalArgumentException();
        }
        listener = (ReceiveCallback)activity;
    }

    @Override
    protected void startTransfer() {
        ProgressDialogFragment dialog = ProgressDialogFragment.create(AppResources.getString(R.string.waiting_for_connection),
                AppResources.getString(R.string.go_to_send_on_other_device), true);
        dialog.listener = this;
        dialog.show(getFragmentManager(), "WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");

        // do the actual data transfer in the background
        new Thread(new AdvertiseTask(this)).start();
        Uri uri = getArguments().getParcelable("uri");
        // Only the URI's path is used, so the URI must refer to a file path.
        File file = new File(uri.getPath());
        new Thread(new ReceiveFileTask(this, file, uri)).start();
    }

    final void notifyReceived(Uri uri, int resId) {
        runOnUiThread(new FinishReceiveTask(this, uri, resId));
    }

    @Override
    public void onDestroy() {
        if (hasService()) {
            getService().close();
        }
        super.onDestroy();
    }

    @Override
    public void onProgress(double progress) {
        // unneeded
    }

    @Override
    public void onConnected() {
        runOnUiThread(new ShowReceivingDialogTask(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dialogs recreated by the FragmentManager are new objects whose listener field is unset,
        // so it is pointed back at this fragment.
        Fragment progressFragment = getFragmentManager().findFragmentByTag("WAITING_FOR_CONNECTION_PROGRESS_FRAGMENT");
        if (progressFragment != null) {
            ((ProgressDialogFragment)progressFragment).listener = this;
        }

        Fragment receivingFragment = getFragmentManager().findFragmentByTag("RECEIVING_DIALOG_FRAGMENT");
        if (receivingFragment != null) {
            ((ProgressDialogFragment)receivingFragment).listener = this;
        }
    }

    @Override
    public void onCancel() {
        // With a running transfer, cancel lets ReceiveFileTask report the outcome; before that,
        // the fragment ends itself directly as canceled.
        if (transfer != null) {
            transfer.cancel();
        }
        else {
            notifyReceived(null, R.string.transfer_canceled);
        }
    }
}
