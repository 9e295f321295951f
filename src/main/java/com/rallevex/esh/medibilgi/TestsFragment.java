/*
 * Shows one test kind's results for a record as an item list, using ResultsHelper for the rows and
 * ResultsFactory for the fields. Results live in test_results, one row per date, and each field's
 * value sits in a test_values row keyed by result_id and field index. ResultsHelper writes both
 * tables, and ResultsFactory maps field 0 to the date and the other fields to value columns. When
 * the list pauses it broadcasts TestsSummaryFragment.updateAction so the summary reloads, and the
 * graph option opens GraphActivity for the same kind.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.format.DateUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The results of the test kind in the "testIdentity" argument: a date and one value a field.
 */
public class TestsFragment extends ItemListFragment {

    final TestIdentity getIdentity() {
        final Bundle args = getArguments();
        // Sets the class loader so the bundle can unmarshal the TestIdentity parcelable.
        args.setClassLoader(TestIdentity.class.getClassLoader());
        return args.getParcelable("testIdentity");
    }

    @Override
    public ItemListAdapter createAdapter() {
        return new ItemListAdapter(this, new ResultsHelper(this, getIdentity(), getRecordId()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setTitle(getIdentity().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // TestsUpdateReceiver reloads the tests summary on this action, so changes made here show
        // once the list pauses.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(TestsSummaryFragment.updateAction));
    }

    @Override
    public void addOptionsMenuItems(Menu menu) {
        super.addOptionsMenuItems(menu);
        menu.add(Menu.CATEGORY_CONTAINER, R.id.items_menu_graph, 0, R.string.items_graph);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.items_menu_graph)
            return super.onOptionsItemSelected(item);
        final Intent intent = new Intent(getActivity(), GraphActivity.class);
        // GraphActivity gets the record id and the same identity as this list.
        intent.putExtra("com.rallevex.esh.medibilgi.intent_record_id", getRecordId());
        intent.putExtra("testIdentity", getIdentity());
        startActivity(intent);
        return true;
    }

    @Override
    public Spanned getSummaryHtml() {
        return SummaryRenderer.renderTest(getRecordId(), getIdentity());
    }

    /**
     * Rows of test_results, newest first, with their test_values as value0..valueN-1.
     */
    static final class ResultsHelper extends SectionDataHelper {
        final TestIdentity identity;

        ResultsHelper(Fragment fragment, TestIdentity identity, long recordId) {
            super(fragment, RecordSection.TESTS, recordId);
            this.identity = identity;
        }

        @Override
        public Cursor queryItems() {
            return ContentQueryHelper.getInstance().queryTestResults(recordId, identity.getId(), false);
        }

        @Override
        ItemViewFactory createViewFactory() {
            return new ResultsFactory(fragment.getActivity(), identity);
        }

        @Override
        public void saveValues(ContentValues v, Cursor c) {
            final long id = c.getLong(c.getColumnIndex("_id"));
            final SQLiteDatabase db = ContentQueryHelper.getInstance().getWritableDatabase();
            for (int i = 0; i < identity.getFieldCount(); i++) {
                final String column = ColumnNames.getValueColumn(i);
                // Fields absent from v were not edited and are left alone.
                if (!v.containsKey(column)) continue;
                final ContentValues value = new ContentValues();
                value.put("value", v.getAsString(column));
                // Each value column is removed so that the rest of v holds only test_results
                // columns.
                v.remove(column);
                // Updates the existing test_values row first; when no row matched, inserts one
                // with its result and field keys.
                if (db.update("test_values", value, "result_id = ? AND field = ?",
                        new String[] { String.valueOf(id), String.valueOf(i) }) == 0) {
                    value.put("result_id", id);
                    value.put("field", i);
                    db.insert("test_values", null, value);
                }
            }
            // What is left is the date and its style.
            if (v.size() > 0)
                db.update("test_results", v, "_id = ?", new String[] { String.valueOf(id) });
        }

        /**
         * A result dated now, to the day unless the last date style used shows the time.
         */
        @Override
        public long addItem() {
            // The style is stored with the result in testDateElements so that getValue formats the
            // date the same way.
            final int style = FormattedDate.readRecentDateElements(fragment.getActivity());
            long date = FormattedDate.toLocalMillis(System.currentTimeMillis());
            // Drops the time of day, e.g. 90,000,000 ms becomes 86,400,000 ms, the start of its
            // day.
            if (style != 2) date -= date % DateUtils.DAY_IN_MILLIS;
            final ContentValues v = new ContentValues();
            v.put("record_id", recordId);
            v.put("test_id", identity.getId());
            v.put("testDate", date);
            v.put("testDateElements", style);
            return ContentQueryHelper.getInstance().getWritableDatabase().insert("test_results", null, v);
        }

        @Override
        public void deleteItem(int i) {
            // The id is read once, before the deletes, because getRowId moves the shared cursor to
            // the item.
            final String[] idArgs = { String.valueOf(getRowId(i)) };
            final SQLiteDatabase db = ContentQueryHelper.getInstance().getWritableDatabase();
            // The result's values are deleted first and then the result row, so no test_values row
            // keeps a deleted result_id.
            db.delete("test_values", "result_id = ?", idArgs);
            db.delete("test_results", "_id = ?", idArgs);
        }
    }

    /**
     * Field 0 is the date, field i the identity's field i - 1.
     */
    static final class ResultsFactory extends ItemViewFactory {
        final TestIdentity identity;

        ResultsFactory(Context context, TestIdentity identity) {
            super(context, RecordSection.TESTS);
            this.identity = identity;
        }

        @Override
        int getFieldCount() {
            // One more than the kind's field count, to make room for the date in field 0; e.g. two
            // fields give three.
            return identity.getFieldCount() + 1;
        }

        @Override
        String getLabel(int field) {
            return field == 0 ? context.getString(R.string.items_date)
                    : SummaryRenderer.getFieldLabel(identity, field - 1);
        }

        @Override
        String getColumn(int field) {
            return field == 0 ? "testDate" : ColumnNames.getValueColumn(field - 1);
        }

        @Override
        int getFieldType(int field) {
            // Type 8 matches the date handling in SummaryRenderer and SectionDataHelper; every
            // value field gets type 1.
            return field == 0 ? 8 : 1;
        }

        @Override
        int getInputType(int field) {
            return ChoiceProvider.toInputType(getFieldType(field));
        }

        @Override
        boolean hasChoices(int field) {
            return false;
        }

        @Override
        boolean isTypeable(int field) {
            // The date field, 0, is not typed in; every value field is.
            return field > 0;
        }
    }
}
