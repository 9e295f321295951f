package com.rallevex.esh.medibilgi;

import com.actionbarsherlock.view.MenuItem;

/**
 * The help screen's "recommend" menu item: shares the app by e-mail.
 */
public class RecommendClickListener implements
		MenuItem.OnMenuItemClickListener {
	private final HelpActivity activity;

	public RecommendClickListener(HelpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		activity.shareApp();
		return true;
	}
}
