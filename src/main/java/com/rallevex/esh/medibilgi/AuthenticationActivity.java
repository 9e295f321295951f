/*
 * Shows a password prompt whose title can be set through an intent extra; a match with the stored
 * password unlocks AuthManager's app-wide lock and finishes with the success result, while cancel
 * finishes without setting one.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Asks for the app password; the result is 0x229 when the right one is
 * entered.
 */
public class AuthenticationActivity extends SherlockFragmentActivity {
	public static boolean verifyPassword(Context context, String password) {
		// The stored password defaults to empty, so with none set only an empty entry matches.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("pref_key_password", "").equals(password);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authentication_activity);

		int titleId = getIntent().getIntExtra(
				"com.rallevex.esh.medibilgi.authtitle", 0);
		// An absent or zero extra keeps the layout's default title.
		if (titleId != 0) {
			setTitle(titleId);
		}
	}

	public void onClickOkButton(View view) {
		EditText passwordField = (EditText)findViewById(R.id.auth_password_field);
		if (verifyPassword(this, passwordField.getText().toString())) {
			// Also clears the pause time, so the lock delay counts from the next pause.
			AuthManager.unlock();
			setResult(0x229);
			finish();
		}
		else {
			Toast.makeText(this, R.string.password_incorrect_message,
					Toast.LENGTH_SHORT).show();
			// Selecting the text lets the user type over the wrong entry at once.
			passwordField.selectAll();
		}
	}

	public void onClickCancelButton(View view) {
		// Without setResult the caller receives RESULT_CANCELED.
		finish();
	}
}
