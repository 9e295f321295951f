package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Placeholder preference menu item. Its intent is launched with the clear top
 * flag, so that wrapper activities get top down navigation in a preference
 * headers framework.
 */
public class WrapperPreference extends Preference implements
		Preference.OnPreferenceClickListener {

	public WrapperPreference(Context context) {
		super(context);
		// Returning false from onPreferenceClick lets the default handling launch the preference's
		// intent.
		super.setOnPreferenceClickListener(this);
	}

	public WrapperPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreferenceClickListener(this);
	}

	public WrapperPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		Intent intent = this.getIntent();
		if (intent != null) {
			// Flags are set once the preference is attached and its intent is available. setFlags
			// replaces any flags already on the intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
