/*
 * Forwards a click on the view it is attached to into the records list fragment's request for
 * settings authentication.
 */
package com.rallevex.esh.medibilgi;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
  final RecordsListFragment fragment;

  SettingsClickListener(RecordsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.requireAuthForSettings();
  }
}
