/*
 * Writes the entered text to the record's general information under patientTitle and shows it on
 * the name button. It then sends a local broadcast so the records list reloads.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

/**
 * Stores the name entered in the rename dialog as the record's title.
 */
final class RenameListener implements TextEntryListener {
  private final RecordSummaryFragment fragment;
  private final Button nameButton;

  RenameListener(RecordSummaryFragment fragment, Button nameButton) {
    this.fragment = fragment;
    this.nameButton = nameButton;
  }

  @Override
  public void onTextEntered(String text) {
    ContentValues values = new ContentValues();
    values.put("patientTitle", text);
    ContentQueryHelper.getInstance().updateSection(fragment.recordId, RecordSection.GENERAL_INFORMATION, values);
    nameButton.setText(text);

    // The records list shows the new name.
    Intent updateIntent = new Intent(RecordsListFragment.updateRecordsAction);
    // The broadcast carries the sending fragment's class name as an extra, so a receiver can tell
    // where the change came from.
    updateIntent.putExtra(RecordsListFragment.classNameExtra, fragment.getClass().getName());
    LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(updateIntent);
  }
}
