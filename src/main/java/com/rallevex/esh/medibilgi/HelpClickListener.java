/*
 * Passes a view click to the records list fragment's openHelp.
 */
package com.rallevex.esh.medibilgi;

import android.view.View;

final class HelpClickListener implements View.OnClickListener {
  final RecordsListFragment fragment;

  HelpClickListener(RecordsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.openHelp();
  }
}
