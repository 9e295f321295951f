/*
 * Confirmation callback that, when confirmed, starts a restore on the activity from the held
 * archive Uri; cancelling does nothing.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

final class ActivityUriCallback implements ConfirmationCallback
{
	final MainActivity activity;
	private final Uri uri;

    ActivityUriCallback(MainActivity activity, Uri uri)
	{
	    this.activity = activity;
		this.uri = uri;
	}

    @Override
	public final void onCancel() { }

	@Override
	public final void onConfirm()
	{
		activity.startRestore(uri);
	}	
}
