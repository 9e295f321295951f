package com.rallevex.esh.medibilgi;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Full-screen banner with the app's name, shown over the records list on start; a tap closes it.
 */
public class BannerActivity extends SherlockActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if(getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    setContentView(R.layout.banner_activity);
  }

  public void onClickBanner(View view) {
    finish();
  }
}
