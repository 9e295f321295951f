/*
 * On confirmation, deletes the data of each queried record whose id is not among the given ids. It
 * then broadcasts updateRecordsAction with this class's name so the records list refreshes.
 * Cancelling does nothing.
 */
package com.rallevex.esh.medibilgi;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

final class RecordsPruneCallback implements ConfirmationCallback
{
	final MainActivity activity;
	private final long[] recordIds;

	RecordsPruneCallback(MainActivity activity, long[] ids)
	{
	    this.activity = activity;
		recordIds = ids;
	}

    @Override
	public final void onCancel() { }
	
	@Override
	public final void onConfirm()
	{
		// Boxed into a list so matched ids can be removed one by one as records are found.
		final List<Long> ids = new ArrayList<Long>(recordIds.length);
	    for (long id : recordIds) {
	        ids.add(id);
		}
    
	    final Cursor cursor = ContentQueryHelper.getInstance()
                                                .queryRecords();
    
	    final int idColumn = cursor.getColumnIndex("_id");
	    while (cursor.moveToNext()) {
	    	final long recordId = cursor.getLong(idColumn);
	        // recordId is a long, which cannot narrow to int, so remove(Object) is chosen rather than
	        // remove(int index).
	        if (!ids.remove(recordId)) {
	        	// remove both tests and consumes membership: with ids 1 and 3 and records 1, 2 and
	        	// 3, only record 2 is deleted.
	        	RecordSummaryFragment.deleteRecordData(activity, recordId);
	        }
        }
        
        cursor.close();
    
	    // Update records list
	    LocalBroadcastManager.getInstance(activity)
	    	.sendBroadcast(new Intent(RecordsListFragment.updateRecordsAction)
                                         .putExtra(RecordsListFragment.classNameExtra, this.getClass().getName()));
	}
}
