/*
 * Callback for a send prompt restored without its device. Both confirm and cancel end the send
 * through notifySent with the canceled message.
 */
package com.rallevex.esh.medibilgi;

final class TransferCancelListener implements ConfirmationCallback {
    final SendFragment owner;

    TransferCancelListener(SendFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        owner.notifySent(null, R.string.transfer_canceled);
    }

    @Override
    public void onConfirm() {
        owner.notifySent(null, R.string.transfer_canceled);
    }
}
