/*
 * When the "all private" preference changes, sets each record section's privacy checkbox to the
 * same value, found by key.
 */
package com.rallevex.esh.medibilgi;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

/**
 * Sets the privacy checkbox of every section to the "all private" value.
 */
public class AllPrivateChangeListener implements
		Preference.OnPreferenceChangeListener {
	private final SettingsActivity activity;

	public AllPrivateChangeListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean allPrivate = ((Boolean)newValue).booleanValue();
		for(RecordSection section : RecordSection.values()) {
			CheckBoxPreference sectionPreference = (CheckBoxPreference)activity
					.findPreference("pref_key_privacy_" + section.getKey());
			sectionPreference.setChecked(allPrivate);
		}
		// Returning true lets the "all private" preference store its new value too.
		return true;
	}
}
