/*
 * Selects all of the input's text when the dialog appears, if the fragment's selectAll flag is
 * set, including a flag restored from saved state.
 */
package com.rallevex.esh.medibilgi;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputShowListener implements DialogInterface.OnShowListener
{

	private final EditText input;
	final TextInputDialogFragment dialog;

	TextInputShowListener(TextInputDialogFragment dialog, EditText input)
	{
		this.dialog = dialog;
		this.input = input;
	}

	public final void onShow(DialogInterface instance)
	{
		if (dialog.selectAll) input.selectAll();
	}

}
