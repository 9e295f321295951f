/*
 * Opens the summary fragment's rename dialog on a click, passing the name button given at
 * construction rather than the clicked view.
 */
package com.rallevex.esh.medibilgi;

import android.view.View;
import android.widget.Button;

final class NameClickListener implements View.OnClickListener {
  private final RecordSummaryFragment fragment;
  private final Button nameButton;

  NameClickListener(RecordSummaryFragment fragment, Button nameButton) {
    this.fragment = fragment;
    this.nameButton = nameButton;
  }

  @Override
  public void onClick(View view) {
    fragment.showRenameDialog(nameButton);
  }
}
