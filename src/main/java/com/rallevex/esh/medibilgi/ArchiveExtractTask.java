/*
 * Background job that extracts an archive from a Uri through ArchiveExtractor and hands the
 * outcome to the UI thread in an ArchiveResultRunnable. That runnable dismisses the progress
 * dialog and reports to the activity. Each of the three archive exceptions maps to its own message
 * string; on success ids holds the extracted result and messageId stays 0.
 */
package com.rallevex.esh.medibilgi;

import android.net.Uri;

final class ArchiveExtractTask implements Runnable
{
	final MainActivity activity;
	private final Uri uri;
    private final ProgressDialogFragment progressDialog;
    final ArchiveExtractor extractor;

    ArchiveExtractTask(MainActivity activity, Uri uri, ProgressDialogFragment progressDialog)
    {
	    this.activity = activity;
    	this.uri = uri;
    	this.progressDialog = progressDialog;
    	extractor = new ArchiveExtractor(activity);
    }

    @Override
    public final void run()
    {
    	long[] ids = null;
    	// Zero means no error message; only one of the caught archive exceptions replaces it.
    	int messageId = 0;
        try {
            ids = extractor.extract(uri);
        }
        catch (ArchiveFormatException e) {
            messageId = R.string.archive_incorrect_format;
        }
        catch (ArchiveReadException e) {
            messageId = R.string.cannot_read_archive;
        }
        catch (ArchiveRestoreException e) {
            messageId = R.string.archive_restore_failed_message;
        }
        finally {
            // In finally so the progress dialog is dismissed even when an unlisted exception
            // escapes; then ids is null and messageId 0.
            activity.runOnUiThread(new ArchiveResultRunnable(this, progressDialog, ids, messageId));
        }
    }
}
