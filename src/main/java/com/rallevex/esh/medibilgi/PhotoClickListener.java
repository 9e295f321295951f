/*
 * Opens the summary fragment's photo options on a click, passing the photo button given at
 * construction rather than the clicked view.
 */
package com.rallevex.esh.medibilgi;

import android.view.View;
import android.widget.ImageButton;

final class PhotoClickListener implements View.OnClickListener {
  private final RecordSummaryFragment fragment;
  private final ImageButton photoButton;

  PhotoClickListener(RecordSummaryFragment fragment, ImageButton photoButton) {
    this.fragment = fragment;
    this.photoButton = photoButton;
  }

  @Override
  public void onClick(View view) {
    fragment.showPhotoOptions(photoButton);
  }
}
