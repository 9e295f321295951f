package com.rallevex.esh.medibilgi;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputOkListener implements DialogInterface.OnClickListener
{

	private final EditText input;
	final TextInputDialogFragment dialog;

	TextInputOkListener(TextInputDialogFragment dialog, EditText input)
	{
		this.dialog = dialog;
		this.input = input;
	}

	/**
	 * Passes the current text to the fragment's listener. Nothing happens if no listener was set.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		if (this.dialog.listener != null) this.dialog.listener.onTextEntered(input.getText().toString());
	}

}
