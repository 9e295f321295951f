package com.rallevex.esh.medibilgi;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

/**
 * Activity for the tests summary.
 */
public class TestsSummaryActivity extends AuthManager {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tests_summary_activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public final boolean requiresPrivacy() {
		// Same rule as the editor: the base check plus the tests section being private.
		boolean baseRequiresPrivacy = super.requiresPrivacy();
		if (baseRequiresPrivacy) {
			return ItemsActivity
					.isSectionPrivate(this, RecordSection.TESTS);
		}
		return baseRequiresPrivacy;
	}

	@Override
	public final void closeActivity() {
		// Without access, the summary closes.
		finish();
	}
}
