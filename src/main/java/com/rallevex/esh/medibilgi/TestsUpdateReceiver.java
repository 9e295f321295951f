/*
 * Reloads the tests summary fragment on a broadcast whose action is
 * TestsSummaryFragment.updateAction, as sent when a test results list pauses; other actions are
 * ignored.
 */
package com.rallevex.esh.medibilgi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the tests summary when the tests change.
 */
public class TestsUpdateReceiver extends BroadcastReceiver {

	private final TestsSummaryFragment fragment;

	public TestsUpdateReceiver(TestsSummaryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (TestsSummaryFragment.updateAction.equals(intent.getAction()))
			fragment.reloadTests();
	}
}
