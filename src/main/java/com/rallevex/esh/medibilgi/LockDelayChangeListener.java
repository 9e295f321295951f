/*
 * Turns the newly chosen list value back into its display entry and writes that into the
 * preference's summary, then lets the change stand.
 */
package com.rallevex.esh.medibilgi;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Shows the newly chosen lock delay in the preference's summary.
 */
public class LockDelayChangeListener implements
		Preference.OnPreferenceChangeListener {
	private final ListPreference lockPreference;

	public LockDelayChangeListener(SettingsActivity activity,
			ListPreference lockPreference) {
		this.lockPreference = lockPreference;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value is the stored entry value, not its label; its index in the entry values
		// picks the matching label from getEntries.
		int index = lockPreference.findIndexOfValue((String)newValue);
		SettingsActivity.setLockDelaySummary(lockPreference,
				lockPreference.getEntries()[index].toString());
		// Returning true lets the preference save the new value.
		return true;
	}
}
