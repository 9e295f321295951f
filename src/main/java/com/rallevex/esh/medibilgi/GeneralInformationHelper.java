/*
 * Supplies the general-information section's rows, views and saving for one record to the shared
 * section helper. saveValues takes the lifeSupport and livingWill entries out of the incoming
 * values and writes them as one section update keyed by the cursor's record_id. Whatever is left
 * goes to the base save. Each cursor row counts as two list items: the primary at index 0 and the
 * secondary at index 1.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

public final class GeneralInformationHelper extends SectionDataHelper {

	public GeneralInformationHelper(Fragment owner, RecordSection section, long recordId) {
		super(owner, section, recordId);
	}
	
	@Override
	public final Cursor queryItems() {
		return ContentQueryHelper.getInstance().queryGeneralInformation(recordId);
	}

	@Override
	final ItemViewFactory createViewFactory() {
		return new GeneralInformationViewFactory(fragment.getActivity());
	}
	
	@Override
	public final void saveValues(ContentValues v, Cursor c) {
		
		ContentValues cv = new ContentValues();
		
		if(v.containsKey("lifeSupport")) {
			cv.put("lifeSupport", v.getAsString("lifeSupport"));
			v.remove("lifeSupport");
		}
		if(v.containsKey("livingWill")) {
			cv.put("livingWill", v.getAsString("livingWill"));
			v.remove("livingWill");
		}
		
		// The section update runs only when at least one of the two keys was present; values
		// holding only other keys go straight to the base save.
		if(cv.size() > 0) {
			long id = c.getLong(c.getColumnIndex("record_id"));
			ContentQueryHelper.getInstance().updateSection(id, RecordSection.GENERAL_INFORMATION, cv);
		}
		
		// Remaining values are saved the default way.
		if(v.size() > 0) super.saveValues(v, c);
	}

	@Override
	public final int getCount() { return cursor.getCount() * 2; }
	@Override
	public final boolean isSecondaryItem(int i) { return  i == 1; }
	@Override
	public final boolean isPrimaryItem(int i) { return  i == 0; }
	/**
	 * The index is not read; the id comes from whichever row the cursor is currently on.
	 */
	@Override
	public final long getRowId(int i) { return cursor.getLong(cursor.getColumnIndex("_id")); }
}
