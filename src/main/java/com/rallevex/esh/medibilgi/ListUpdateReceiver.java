package com.rallevex.esh.medibilgi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a record's changed name or photo in the summary header.
 */
final class ListUpdateReceiver extends BroadcastReceiver {
  private final RecordSummaryFragment fragment;

  ListUpdateReceiver(RecordSummaryFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    fragment.refreshHeader();
  }
}
