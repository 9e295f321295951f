/*
 * Builds an ACTION_SEND intent from whichever of subject, text and stream are given, and opens it
 * through a system chooser titled with the share string.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.URLConnection;

public final class ShareHelper
{
	/**
	 * Builds an ACTION_SEND intent and leaves out each null argument. Without a stream the MIME
	 * type is plain text.
	 */
	static Intent buildShareIntent(CharSequence subject, CharSequence extraText, Uri stream)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		if (subject != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (extraText != null) shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
		if (stream != null)
		{
			shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
			String type = URLConnection.guessContentTypeFromName(stream.getPath());
			if (type == null) type = "*/*";
			shareIntent.setType(type);
		}
		else shareIntent.setType("text/plain");
		return shareIntent;
	}

	public static void share(Activity parent, CharSequence subject, CharSequence extraText, Uri stream)
	{
		Intent shareIntent = buildShareIntent(subject, extraText, stream);
		String label = AppResources.getString(R.string.share);
		parent.startActivity(Intent.createChooser(shareIntent, label));
	}
}
