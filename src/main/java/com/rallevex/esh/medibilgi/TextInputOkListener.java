/*
 * Sends the EditText's text to the fragment's listener when OK is pressed. The listener is read at
 * click time, and nothing is sent when none is set.
 */
package com.rallevex.esh.medibilgi;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextInputOkListener implements DialogInterface.OnClickListener
{

	private final EditText input;
	final TextInputDialogFragment fragment;

	TextInputOkListener(TextInputDialogFragment fragment, EditText input)
	{
		this.fragment = fragment;
		this.input = input;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		if (fragment.listener != null) fragment.listener.onTextEntered(input.getText().toString());
	}

}
