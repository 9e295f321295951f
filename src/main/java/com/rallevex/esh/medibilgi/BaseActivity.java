package com.rallevex.esh.medibilgi;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: asks for the password on resume when the app is
 * locked and the screen wants it, and closes the screen when it is refused.
 */
public class BaseActivity extends SherlockFragmentActivity {
	private static final int AUTHENTICATION_REQUEST = 0x228;

	public boolean shouldRequirePassword() {
		return true;
	}

	public void closeActivity() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean required = AuthManager.isAuthRequired(this);
		AuthManager.markResumed();

		// A refusal has closed the screen before it resumes again.
		if (required && shouldRequirePassword() && !isFinishing()) {
			startActivityForResult(new Intent(this,
					AuthenticationActivity.class), AUTHENTICATION_REQUEST);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		AuthManager.markPaused();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == AUTHENTICATION_REQUEST) {
			if (resultCode != 0x229) {
				closeActivity();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
