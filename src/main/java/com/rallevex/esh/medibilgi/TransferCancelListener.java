package com.rallevex.esh.medibilgi;

final class TransferCancelListener implements ConfirmationCallback {
    final SendFragment owner;

    TransferCancelListener(SendFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDecline() {
        owner.notifySent(null, R.string.transfer_canceled);
    }

    @Override
    public void onAccept() {
        owner.notifySent(null, R.string.transfer_canceled);
    }
}
