/*
 * On every broadcast it receives, whatever the intent carries, this receiver makes its records
 * list fragment reload its records.
 */
package com.rallevex.esh.medibilgi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the records list when a record changes elsewhere.
 */
final class RecordsListReceiver extends BroadcastReceiver {
  final RecordsListFragment fragment;

  RecordsListReceiver(RecordsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    fragment.loadRecords();
  }
}
