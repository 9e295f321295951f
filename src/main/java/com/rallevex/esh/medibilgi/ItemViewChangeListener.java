/*
 * Callbacks ItemView sends for one row's text edits, loss of focus, editor clicks and options
 * button clicks.
 */
package com.rallevex.esh.medibilgi;

import android.widget.TextView;

public interface ItemViewChangeListener
{
	public void onTextChanged(int row, TextView view, ItemView container);

	public void onFocusLost(int row, TextView view, ItemView container);

	public void onEditorClicked(int row, TextView view, ItemView container);

	public void onMenuRequested(int row, ItemView view);
}
