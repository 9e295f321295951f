/*
 * On any broadcast it receives, tells the summary fragment's RecordSummaryAdapter that its data
 * changed so the rows redraw; the intent's action is not checked.
 */
package com.rallevex.esh.medibilgi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the summary rows after a section's items changed.
 */
final class SummaryUpdateReceiver extends BroadcastReceiver {
  private final RecordSummaryFragment fragment;

  SummaryUpdateReceiver(RecordSummaryFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    ((RecordSummaryAdapter)fragment.getListAdapter()).notifyDataSetChanged();
  }
}
