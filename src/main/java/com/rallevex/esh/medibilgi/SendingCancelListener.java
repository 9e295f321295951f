/*
 * Cancel handler of the sending dialog. It only calls cancel on the shared Transfer and leaves
 * reporting to SendFileTask, which checks the canceled flag per block.
 */
package com.rallevex.esh.medibilgi;

final class SendingCancelListener implements Cancellable {
    final SendFragment owner;
    private final Transfer transfer;

    SendingCancelListener(SendFragment owner, Transfer transfer) {
        this.owner = owner;
        this.transfer = transfer;
    }

    @Override
    public void onCancel() {
        transfer.cancel();
    }
}
