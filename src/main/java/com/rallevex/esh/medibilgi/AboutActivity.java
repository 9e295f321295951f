/*
 * Shows the app's version, read from the package manager, on the about screen, and closes the
 * screen when the action bar's up button is pressed.
 */
package com.rallevex.esh.medibilgi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

/**
 * The app's name and version. It holds no record data, so it asks for no password.
 */
public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    String version;
    try {
      // versionName of the app's own package; flag 0 asks for no extra package details.
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch(PackageManager.NameNotFoundException ex) {
      // Falls back to a question mark so the version line is still filled in.
      version = "?";
    }
    ((TextView)findViewById(R.id.about_version_text)).setText(getString(R.string.about_version, version));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    if(item.getItemId() == android.R.id.home) {
      // Up just finishes, returning to whichever screen started this one.
      finish();
    }
    else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public final boolean shouldRequirePassword() {
    return false;
  }
}
