/*
 * Connects a confirmation dialog to a RecordSummaryFragment: confirming calls its deleteRecord(),
 * and cancelling leaves everything as it was.
 */
package com.rallevex.esh.medibilgi;

final class DeleteConfirmListener implements ConfirmationCallback {
  private final RecordSummaryFragment fragment;

  DeleteConfirmListener(RecordSummaryFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConfirm() {
    fragment.deleteRecord();
  }

  @Override
  public void onCancel() {
    // the record stays
  }
}
