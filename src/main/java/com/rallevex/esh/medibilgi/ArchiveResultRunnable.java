/*
 * Runs on the UI thread after extraction: dismisses the progress dialog, then passes the restored
 * record ids (or null) and the message id to the activity.
 */
package com.rallevex.esh.medibilgi;

final class ArchiveResultRunnable implements Runnable
{
	final ArchiveExtractTask task;
	private final ProgressDialogFragment dialog;
	private final long[] recordIds;
	private final int messageId;

	ArchiveResultRunnable(ArchiveExtractTask task, ProgressDialogFragment dialog, long[] ids, int message)
	{
		this.task = task;
		this.dialog = dialog;
		recordIds = ids;
		messageId = message;
	}

	@Override
    public final void run()
    {
    	dialog.dismiss();
		task.activity.showRestoreResult(recordIds, messageId);
    }
}
