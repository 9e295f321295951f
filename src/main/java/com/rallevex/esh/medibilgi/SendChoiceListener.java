/*
 * Handles the answer to the prompt asking whether to send to a found device. Declining dismisses
 * the prompt and removes the SendFragment without calling the activity callback. Confirming
 * creates a Transfer observed by the fragment and shows the sending dialog wired to cancel that
 * Transfer. It then starts SendFileTask on a new thread for the chosen device.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

import java.io.File;

import javax.jmdns.ServiceInfo;

final class SendChoiceListener implements ConfirmationCallback {
    final SendFragment owner;
    private final FileSizeDialogFragment dialog;
    private final ServiceInfo device;

    SendChoiceListener(SendFragment owner, FileSizeDialogFragment dialog, ServiceInfo device) {
        this.owner = owner;
        this.dialog = dialog;
        this.device = device;
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
        owner.getFragmentManager().beginTransaction().remove(owner).commit();
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();

        Transfer transfer = new Transfer();
        transfer.observer = owner;
        Uri uri = owner.getArguments().getParcelable("uri");
        File file = new File(uri.getPath());
        SendingDialogFragment sendingDialog = SendingDialogFragment.newInstance();
        sendingDialog.listener = new SendingCancelListener(owner, transfer);
        sendingDialog.show(owner.getFragmentManager(), "SENDING_DIALOG_FRAGMENT");
        // don't do the transfer in the UI thread
        new Thread(new SendFileTask(owner, transfer, file, device, uri)).start();
    }
}
