package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dialog preference whose OK button calls onDialogClosed() and leaves the
 * dialog open: the subclass dismisses it once the entry is accepted.
 */
public abstract class BaseDialogPreference extends DialogPreference implements
		View.OnClickListener {

	public BaseDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void onDialogClosed();

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		onDialogClosed();
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		updateSummary();
	}

	/** Subclasses set their summary, then call this to update dependents. */
	public void updateSummary() {
		notifyDependencyChange(shouldDisableDependents());
	}
}
