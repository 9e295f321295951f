package com.rallevex.esh.medibilgi;

/**
 * Clears the "registration needs update" flag once the server took the
 * registration; on failure the flag stays set.
 */
public class RegistrationCallback {
	private final RegisterPreference preference;

	public RegistrationCallback(RegisterPreference preference) {
		this.preference = preference;
	}

	public void onRegistrationFinished(boolean succeeded) {
		if (succeeded) {
			preference.getEditor()
					.putBoolean("pref_key_registration_needs_update", false)
					.commit();
		}
	}
}
