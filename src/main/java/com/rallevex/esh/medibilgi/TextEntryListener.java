package com.rallevex.esh.medibilgi;

/**
 * Used by text-entry dialogs to send their values back to the calling activity.
 */
public interface TextEntryListener
{
	/**
	 * Receives the editor's text, possibly empty, when OK is pressed.
	 */
	public void onTextEntered(String text);
}
