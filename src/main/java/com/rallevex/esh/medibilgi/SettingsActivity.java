/*
 * Settings screen built from the preferences XML, plus one privacy checkbox per record section
 * that is created at runtime. The lock delay summary shows the chosen entry and is kept current by
 * LockDelayChangeListener. On start the screen closes itself if a password is required, and it
 * reports resume and pause to AuthManager.
 */
package com.rallevex.esh.medibilgi;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		addPreferencesFromResource(R.xml.preferences);

		// The generated section checkboxes are added to this category.
		PreferenceCategory container = (PreferenceCategory)findPreference("pref_key_private_content");
		
		findPreference("pref_key_all_private").setOnPreferenceChangeListener(new AllPrivateChangeListener(this));

		/*
		 * One privacy checkbox per section; general information and
		 * emergency contacts are private by default.
		 */
		for(RecordSection section : RecordSection.values()) {
			// Each key is built from the section's own key so that every section gets its own
			// checkbox.
			String sectionKey = "pref_key_privacy_" + section.getKey();

			CheckBoxPreference preference = new CheckBoxPreference(this);
			preference.setKey(sectionKey);
			preference.setTitle(section.getTitle());
			// The default only applies when no value has been stored yet; only these two sections
			// start as private.
			preference
					.setDefaultValue(section == RecordSection.GENERAL_INFORMATION
							|| section == RecordSection.EMERGENCY_CONTACTS);
			container.addPreference(preference);
		}

		ListPreference lockPreference = (ListPreference)findPreference("pref_lock_delay_seconds");
		// The summary starts from the current entry label; a null entry clears it.
		setLockDelaySummary(lockPreference, (String)lockPreference.getEntry());
		
		lockPreference.setOnPreferenceChangeListener(new LockDelayChangeListener(this, lockPreference));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Close the activity as if the system back button were pressed.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static and package-visible so that the change listener can refresh the summary with the
	 * newly picked label.
	 */
	static void setLockDelaySummary(ListPreference lockPreference,
			String entryName) {
		lockPreference.setSummary(entryName != null ? AppResources
				.getContext().getString(
						R.string.require_password_after_time, entryName)
				: null);
	}

	@Override
	public void onStart() {
		super.onStart();

		/* Leave if authentication is required. */
		if (AuthManager.isAuthRequired(this)) {
			// finish does not return early, so markResumed below still runs.
			finish();
		}

		AuthManager.markResumed();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Paired with markResumed in onStart.
		AuthManager.markPaused();
	}
}
