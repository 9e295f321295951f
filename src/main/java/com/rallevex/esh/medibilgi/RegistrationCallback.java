package com.rallevex.esh.medibilgi;

/**
 * Clears the "registration needs update" flag once the server took the
 * registration; on failure it stays set so the registration is sent again.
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
