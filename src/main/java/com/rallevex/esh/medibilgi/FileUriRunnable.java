/*
 * When run, wraps a file as a file Uri and offers it to the activity as an archive to restore.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

import java.io.File;

final class FileUriRunnable implements Runnable
{
	final MainActivity activity;
	private final File file;

	FileUriRunnable(MainActivity activity, File file)
	{
	    this.activity = activity;
		this.file = file;
	}

	@Override
	public final void run()
	{
		activity.offerArchiveRestore(Uri.fromFile(file));
	}
}
