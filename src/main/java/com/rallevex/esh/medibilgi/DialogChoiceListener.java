/*
 * Receives a ChoiceDialogFragment's outcome: the chosen item string, or a request to clear.
 */
package com.rallevex.esh.medibilgi;

public interface DialogChoiceListener
{
    void onClear();
	void onItemSelected(String item);
}
