package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

/**
 * The rows behind an item list: one section's table for one record. An item is a primary item
 * (it starts a new cursor row) or a secondary item (another view of the row before it).
 */
public class SectionDataHelper {

    final Fragment fragment;
    final RecordSection section;
    final long recordId;
    Cursor cursor;

    public SectionDataHelper(Fragment fragment, RecordSection section, long recordId) {
        this.fragment = fragment;
        this.section = section;
        this.recordId = recordId;
    }

    /**
     * The record's rows, ordered by the field kept under "sortField" in the fragment's arguments.
     */
    public Cursor queryItems() {
        final int field = fragment.getArguments().getInt("sortField", -1);
        if (field < 0)
            return ContentQueryHelper.getInstance().queryItems(section, recordId);

        final String column = section.getColumns()[field];
        // Empty values go last; dates are milliseconds kept as text.
        final String order = "(" + column + " IS NULL OR " + column + " = ''), "
                + (section.getFieldType(field) == 8 ? "CAST(" + column + " AS INTEGER)" : column + " COLLATE NOCASE")
                + ", _id";
        return ContentQueryHelper.getInstance().getReadableDatabase().query(section.getKey(), null,
                "record_id = ?", new String[] { String.valueOf(recordId) }, null, null, order);
    }

    ItemViewFactory createViewFactory() {
        return new ItemViewFactory(fragment.getActivity(), section);
    }

    public final void load() {
        close();
        cursor = queryItems();
    }

    public final void close() {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    public int getCount() {
        return cursor.getCount();
    }

    /**
     * Moves the cursor to the row of item i: the row of the last primary item up to i.
     */
    public final Cursor moveToItem(int i) {
        int row = 0;
        for (int k = 1; k <= i; k++) {
            if (isPrimaryItem(k)) row++;
        }
        cursor.moveToPosition(row);
        return cursor;
    }

    /**
     * Updates the cursor's current row, found by its _id.
     */
    public void saveValues(ContentValues v, Cursor c) {
        final long id = c.getLong(c.getColumnIndex("_id"));
        ContentQueryHelper.getInstance().getWritableDatabase().update(section.getKey(), v,
                "_id = ?", new String[] { String.valueOf(id) });
    }

    /**
     * A new row whose first field holds the section's default value, unless it is a date; returns
     * its _id.
     */
    public long addItem() {
        final ContentValues v = new ContentValues();
        v.put("record_id", recordId);
        if (section.getFieldType(0) != 8)
            v.put(section.getColumns()[0], section.getDefaultValue());
        return ContentQueryHelper.getInstance().getWritableDatabase().insert(section.getKey(), null, v);
    }

    public void deleteItem(int i) {
        ContentQueryHelper.getInstance().getWritableDatabase().delete(section.getKey(), "_id = ?",
                new String[] { String.valueOf(getRowId(i)) });
    }

    public boolean isPrimaryItem(int i) {
        return true;
    }

    public boolean isSecondaryItem(int i) {
        return false;
    }

    public long getRowId(int i) {
        return moveToItem(i).getLong(cursor.getColumnIndex("_id"));
    }
}
