/*
 * Lists the record summary rows and the detail line under each name. Item counts come from the
 * database in the constructor and again on every notifyDataSetChanged, so the numbers shown are
 * those of the last refresh. getView indexes RecordSection.values() by position, so sectionNames
 * has to follow the enum order.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per RecordSection, in enum order; a row's id is its section's index. Item sections show
 * how many items the record holds, general information its summary line, the last row (About)
 * only its name.
 */
public class RecordSummaryAdapter extends BaseAdapter {
  private final Context context;
  private final String[] sectionNames;
  private final long recordId;
  private final long[] itemCounts;

  public RecordSummaryAdapter(Context context, String[] sectionNames, long recordId) {
    this.context = context;
    this.sectionNames = sectionNames;
    this.recordId = recordId;
    // There is one slot per row. Slots of sections without items stay 0 and are never shown.
    itemCounts = new long[sectionNames.length];
    countItems();
  }

  private void countItems() {
    SQLiteDatabase db = ContentQueryHelper.getInstance().getReadableDatabase();
    String[] args = new String[] { String.valueOf(recordId) };
    RecordSection[] sections = RecordSection.values();
    for(int i = 0; i < itemCounts.length; i++) {
      if(hasItems(sections[i])) {
        // test results live in their own table, the test kinds are shared by all records
        String table = sections[i] == RecordSection.TESTS ? "test_results" : sections[i].getKey();
        // Counts the rows of this record in the section's table. For example, three rows with this
        // record_id give 3, which getView shows through the plural string.
        itemCounts[i] = DatabaseUtils.queryNumEntries(db, table, "record_id = ?", args);
      }
    }
  }

  private static boolean hasItems(RecordSection section) {
    return section != RecordSection.GENERAL_INFORMATION && section != RecordSection.ADVANCE_DIRECTIVES;
  }

  @Override
  public void notifyDataSetChanged() {
    // The counts are refreshed before the views are told to redraw, so getView sees the new
    // numbers.
    countItems();
    super.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return sectionNames.length;
  }

  @Override
  public Object getItem(int position) {
    return sectionNames[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if(row == null) {
      // Rows are recycled, so both texts and the visibility are set on every call; otherwise a
      // reused row would keep a stale detail.
      row = LayoutInflater.from(context).inflate(R.layout.record_summary_row, parent, false);
    }

    ((TextView)row.findViewById(R.id.record_summary_row_name)).setText(sectionNames[position]);

    RecordSection section = RecordSection.values()[position];
    String detail;
    if(section == RecordSection.GENERAL_INFORMATION) {
      detail = section.getSummary();
    }
    else if(hasItems(section)) {
      int count = (int)itemCounts[position];
      detail = context.getResources().getQuantityString(R.plurals.record_section_item_count, count, count);
    }
    else {
      detail = null;
    }
    TextView detailText = (TextView)row.findViewById(R.id.record_summary_row_detail);
    detailText.setText(detail);
    // GONE rather than empty text, so rows without a detail take no space for it.
    detailText.setVisibility(detail == null ? View.GONE : View.VISIBLE);

    return row;
  }
}
