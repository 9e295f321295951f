/*
 * Sending side of the transfer, hosted as a fragment whose activity must implement SendCallback.
 * startTransfer shows a cancelable search dialog and starts DiscoverTask, which subscribes this
 * fragment to JmDNS events. When a service appears, the search dialog is replaced by a prompt to
 * send to it, and SendChoiceListener takes over. SendFileTask later reports progress and the
 * result back here, and every UI change from JmDNS or worker threads is posted with runOnUiThread.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public final class SendFragment extends BaseTransferFragment implements ServiceListener, Cancellable, TransferObserver {
    public SendCallback listener;

    public static SendFragment newInstance(Uri uri) {
        SendFragment fragment = new SendFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof SendCallback)) {
            // Fails at attach so listener is set before FinishSendTask calls it.
            throw new IllegalArgumentException();
        }
        listener = (SendCallback)activity;
    }

    @Override
    protected void startTransfer() {
        ProgressDialogFragment dialog = ProgressDialogFragment.create(AppResources.getString(R.string.looking_for_connection),
                AppResources.getString(R.string.go_to_receive_on_other_device), true);
        dialog.listener = this;
        dialog.show(getFragmentManager(), "LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");

        // look for the receiving device in the background
        new Thread(new DiscoverTask(this)).start();
    }

    @Override
    public void onDestroy() {
        if (hasService()) {
            // Unsubscribes from the type DiscoverTask subscribed to, so this literal has to equal
            // getServiceType().
            getService().removeServiceListener("_MyMedical._tcp.local.", this);
        }
        super.onDestroy();
    }

    @Override
    public void serviceAdded(final ServiceEvent event) {
        // Looked up here on the calling thread, so the posted UI task only uses the result.
        final ServiceInfo device = getService().getServiceInfo(event.getType(), event.getName());

        // jmdns calls from its own thread; the dialogs change on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment progressFragment = getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");
                if (progressFragment != null) {
                    ((DialogFragment) progressFragment).dismiss();
                }

                // The tag check stops a second found service from stacking another prompt while
                // one is shown.
                if (getFragmentManager().findFragmentByTag("SEND_TO_DEVICE_DIALOG_FRAGMENT") == null) {
                    FileSizeDialogFragment promptDialog = FileSizeDialogFragment.create(R.string.device_found,
                            AppResources.getContext().getString(R.string.prompt_send_to_message, event.getName()));
                    promptDialog.setCallback(new SendChoiceListener(SendFragment.this, promptDialog, device));
                    promptDialog.show(getFragmentManager(), "SEND_TO_DEVICE_DIALOG_FRAGMENT");
                }
            }
        });
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A vanished service ends the flow by removing the fragment without calling the
                // activity callback.
                getFragmentManager().beginTransaction().remove(SendFragment.this).commit();
            }
        });
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        // unneeded
    }

    final void notifySent(Uri uri, int resId) {
        runOnUiThread(new FinishSendTask(this, uri, resId));
    }

    @Override
    public void onProgress(final double progress) {
        // Called from SendFileTask's thread once per block; each call posts one UI update.
        runOnUiThread(new UpdateProgressTask(this, progress));
    }

    @Override
    public void onConnected() {
        // unneeded
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Fragment progressFragment = getFragmentManager().findFragmentByTag("LOOKING_FOR_DEVICES_PROGRESS_FRAGMENT");
        if (progressFragment != null) {
            ((ProgressDialogFragment)progressFragment).listener = this;
        }

        // A recreated prompt has no SendChoiceListener or device to send to, so its callback is
        // replaced by one that ends the send as canceled.
        Fragment promptFragment = getFragmentManager().findFragmentByTag("SEND_TO_DEVICE_DIALOG_FRAGMENT");
        if (promptFragment != null) {
            ((FileSizeDialogFragment)promptFragment).setCallback(new TransferCancelListener(this));
        }
    }

    @Override
    public void onCancel() {
        // Reached from the search dialog, before any Transfer exists, so the send simply ends as
        // canceled.
        notifySent(null, R.string.transfer_canceled);
    }
}
