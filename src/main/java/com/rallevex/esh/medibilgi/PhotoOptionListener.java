package com.rallevex.esh.medibilgi;

/**
 * Carries out the chosen photo option; any choice other than delete or take picks a photo.
 */
final class PhotoOptionListener implements DialogChoiceListener {
  private final RecordSummaryFragment fragment;
  private final String deleteText;
  private final String takeText;

  PhotoOptionListener(RecordSummaryFragment fragment, String deleteText, String takeText) {
    this.fragment = fragment;
    this.deleteText = deleteText;
    this.takeText = takeText;
  }

  @Override
  public void onClear() {
    // the photo options dialog has no Clear button
  }

  @Override
  public void onItemSelected(String item) {
    if(item.equals(deleteText)) {
      fragment.deletePhoto();
    }
    else if(item.equals(takeText)) {
      fragment.takePhoto();
    }
    else {
      fragment.pickPhoto();
    }
  }
}
