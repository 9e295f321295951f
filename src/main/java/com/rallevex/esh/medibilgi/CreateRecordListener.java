/*
 * Connects a confirmation dialog to a RecordsListFragment: the positive answer calls its
 * createRecord(), and any other answer is ignored.
 */
package com.rallevex.esh.medibilgi;

/**
 * Confirming the new-record question creates the record.
 */
final class CreateRecordListener implements ConfirmationCallback {
  final RecordsListFragment fragment;

  CreateRecordListener(RecordsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConfirm() {
    fragment.createRecord();
  }

  @Override
  public void onCancel() { }
}
