/*
 * Clear-button handler for ChoiceDialogFragment: tells the stored choice listener to clear, and
 * does nothing when that listener is null.
 */
package com.rallevex.esh.medibilgi;

import android.content.DialogInterface;

final class ClearButtonListener implements DialogInterface.OnClickListener
{
	final ChoiceDialogFragment dialog;
	private final DialogChoiceListener listener;

	ClearButtonListener(ChoiceDialogFragment dialog, DialogChoiceListener listener)
	{
		this.dialog = dialog;
		this.listener = listener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final DialogChoiceListener l = listener;
		if (l != null) {
		    l.onClear();
		}
	}
}
