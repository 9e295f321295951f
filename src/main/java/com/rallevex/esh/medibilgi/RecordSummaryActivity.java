/*
 * Shows the record summary layout. Archive completion is forwarded to the RecordSummaryFragment
 * found by its layout id, so that fragment must be in record_summary_activity.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;
import android.os.Bundle;

public class RecordSummaryActivity extends BaseActivity implements ArchiveHost {

  public static String updateItemsAction = "com.rallevex.esh.medibilgi.action.updateitems";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.record_summary_activity);
  }

  @Override
  public final void onArchiveFinished(Uri archiveUri, int errorMessageId) {
    RecordSummaryFragment frag =
        (RecordSummaryFragment) getSupportFragmentManager().findFragmentById(
            R.id.record_summary_fragment);
    frag.onArchiveFinished(archiveUri, errorMessageId);
  }

  @Override
  public final boolean shouldRequirePassword() {
    return false;
  }
}
