/*
 * Dialog fragment that edits one string in an AlertDialog. newInstance stores the title, the
 * optional text and the input type in the arguments; onCreateDialog builds the EditText and the
 * dialog, and attaches TextInputOkListener to report the text on OK and TextInputShowListener to
 * select all of it on show. onActivityCreated then focuses the input and asks for the soft
 * keyboard. Only selectAll is written to the saved state; listener is a plain field that the OK
 * listener reads at click time.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;

public final class TextInputDialogFragment extends BaseDialogFragment
{

	public static TextInputDialogFragment newInstance(String title, String text, int inputType)
	{
		TextInputDialogFragment frag = new TextInputDialogFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		if (text != null) b.putString("text", text);
		b.putInt("inputType", inputType);
		frag.setArguments(b);
		return frag;
	}

	private EditText input;
	boolean selectAll;
	TextEntryListener listener;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores the select-all flag so a recreated dialog behaves like the original one.
		if (savedInstanceState != null) selectAll = savedInstanceState.getBoolean("selectsAll");
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("selectsAll", selectAll);
	}

	/**
	 * Signifies that the EditText in this dialog should have all its contents selected when it becomes visible.
	 */
	public final void setSelectAll()
	{
		this.selectAll = true;
	}

	public final void setTextListener(TextEntryListener l)
	{
		this.listener = l;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Relies on onCreateDialog having already assigned input.
		input.requestFocus();
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		input = new EditText(getActivity());
		EditText text = input;
		String textValue = getArguments().getString("text");
		// Missing text in the arguments becomes an empty field.
		text.setText(textValue == null ? "" : textValue);
		text.setGravity(Gravity.TOP);
		text.setInputType(getArguments().getInt("inputType"));
		// Any type carrying the multi-line flag, such as toInputType(2), gets a fixed line count
		// from resources; other types keep the EditText default.
		if ((text.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0)
		{
			text.setLines(AppResources.getResources().getInteger(R.integer.multiline_input_line_count));
		}
		AlertDialog dialog =
				(new AlertDialog.Builder(getActivity())).setTitle(getArguments().getString("title"))
						.setView(text).setPositiveButton(R.string.ok, new TextInputOkListener(this, text))
						.setNegativeButton(R.string.cancel, null).create();
		dialog.setOnShowListener(new TextInputShowListener(this, text));
		return setupDialog(dialog);
	}

}
