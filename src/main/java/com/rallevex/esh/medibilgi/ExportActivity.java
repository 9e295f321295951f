/*
 * Shows one record as a single styled text: the record's title as a large bold heading, then for
 * each RecordSection a smaller bold heading followed by that section's rendered summary. The text
 * is built once in onCreate and kept in fields, and the share action sends the same title and text
 * to a chooser.
 */
package com.rallevex.esh.medibilgi;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The whole summary of one record (extra intent_record_id): its name, then every section under
 * its title as SummaryRenderer gives it. Share sends it as HTML.
 */
public class ExportActivity extends BaseActivity {
  private String recordTitle;
  private Spanned summary;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.export_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Without the extra the id is 0, and it is passed on to the query as it is.
    long recordId = getIntent().getLongExtra("com.rallevex.esh.medibilgi.intent_record_id", 0);
    Cursor record = ContentQueryHelper.getInstance().queryRecord(recordId);
    recordTitle = record.getString(record.getColumnIndex("patientTitle"));
    // Only the title is read from this cursor; SummaryRenderer fetches each section's content from
    // the id.
    record.close();

    SpannableStringBuilder builder = new SpannableStringBuilder();
    appendHeading(builder, recordTitle, 1.5f);
    for(RecordSection section : RecordSection.values()) {
      // Two newlines leave a blank line before each section heading, and the single newline after
      // the heading starts the content on its own line.
      builder.append("\n\n");
      appendHeading(builder, section.getTitle(), 1.2f);
      builder.append('\n');
      builder.append(SummaryRenderer.renderHtml(recordId, section));
    }
    summary = builder;

    ((TextView)findViewById(R.id.export_text)).setText(summary);
  }

  /**
   * Adds bold text scaled by size at the end of the builder; start is taken before appending so
   * the spans cover exactly the new text, and the exclusive flags keep text appended later from
   * taking them on.
   */
  private static void appendHeading(SpannableStringBuilder builder, String text, float size) {
    int start = builder.length();
    builder.append(text);
    builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new RelativeSizeSpan(size), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, R.id.menu_item_share, 0, R.string.share)
        .setIcon(R.drawable.ic_share)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    if(item.getItemId() == R.id.menu_item_share) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/html");
      intent.putExtra(Intent.EXTRA_SUBJECT, recordTitle);
      // The Spanned summary goes in as a CharSequence extra, with the record title as subject.
      intent.putExtra(Intent.EXTRA_TEXT, summary);
      startActivity(Intent.createChooser(intent, AppResources.getString(R.string.share)));
    }
    else if(item.getItemId() == android.R.id.home) {
      // Up simply closes this screen.
      finish();
    }
    else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }
}
