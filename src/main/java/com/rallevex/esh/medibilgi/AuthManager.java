package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Screens that ask for the password depending on their privacy, and the
 * app-wide lock: locked from the start of the process until the password is
 * entered, and again once the app has been left longer than the lock delay.
 */
public abstract class AuthManager extends BaseActivity {
	private static boolean unlocked;

	/* When the last screen was left, 0 while one is shown. */
	private static long pausedAt;

	public boolean requiresPrivacy() {
		return true;
	}

	@Override
	public final boolean shouldRequirePassword() {
		return requiresPrivacy();
	}

	public static boolean isAuthRequired(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (preferences.getString("pref_key_password", "").length() == 0) {
			return false;
		}

		if (unlocked && pausedAt != 0) {
			long delaySeconds = Long.parseLong(preferences.getString(
					"pref_lock_delay_seconds",
					context.getString(R.string.lock_delay_default)));
			if ((SystemClock.elapsedRealtime() - pausedAt) / 1000 > delaySeconds) {
				unlocked = false;
			}
		}
		return !unlocked;
	}

	public static void markResumed() {
		pausedAt = 0;
	}

	public static void markPaused() {
		pausedAt = SystemClock.elapsedRealtime();
	}

	static void unlock() {
		unlocked = true;
		pausedAt = 0;
	}
}
