/*
 * Builds an HTML summary of one record's section, or of one test kind's results, and converts it
 * to a Spanned. Rows come from ContentQueryHelper cursors. Each row becomes a block of label and
 * value lines through appendLine, and appendBlock wraps each non-empty block in a paragraph. Tests
 * are rendered kind by kind through appendTest, and other sections column by column with their
 * labels, with getValue formatting dates.
 */
package com.rallevex.esh.medibilgi;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A section's items as simple HTML: a paragraph an item, a "label: value" line a non-empty field.
 */
public final class SummaryRenderer {

    public static Spanned renderHtml(long recordId, RecordSection section) {
        final StringBuilder html = new StringBuilder();
        final ContentQueryHelper db = ContentQueryHelper.getInstance();
        // Tests have no fixed columns because each kind row carries its own schema, so every kind
        // is rendered separately under its name.
        if (section == RecordSection.TESTS) {
            final Cursor kinds = db.queryTests(recordId);
            while (kinds.moveToNext()) {
                try {
                    // Column 0 is the kind's id and column 3 its schema as JSON text; columns 1
                    // and 2 go to the constructor as given.
                    final TestIdentity identity = new TestIdentity(kinds.getString(1), kinds.getString(2),
                            new JSONArray(kinds.getString(3)));
                    identity.setId(kinds.getLong(0));
                    appendTest(html, recordId, identity, true);
                }
                catch (JSONException e) {
                    // a kind without a readable schema has nothing to show
                }
            }
            kinds.close();
            return Html.fromHtml(html.toString());
        }

        // General information has its own query, while the other sections share queryItems.
        final Cursor c = section == RecordSection.GENERAL_INFORMATION
                ? db.queryGeneralInformation(recordId) : db.queryItems(section, recordId);
        final String[] labels = section.getLabels();
        final String[] columns = section.getColumns();
        // Rewinds before the first row so the moveToNext loop starts at row 0.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            final StringBuilder block = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                appendLine(block, labels[i], getValue(c, columns[i], section.getFieldType(i) == 8));
                // The BMI line is placed right after weight and is computed from this row's height
                // and weight text.
                if (section == RecordSection.GENERAL_INFORMATION && columns[i].equals("weight"))
                    appendLine(block, AppResources.getString(R.string.items_bmi), BmiCalculator.calculateBmi(
                            getValue(c, "height", false), getValue(c, "weight", false)));
            }
            appendBlock(html, block);
        }
        c.close();
        return Html.fromHtml(html.toString());
    }

    /**
     * The results of one test kind, oldest first.
     */
    public static Spanned renderTest(long recordId, TestIdentity identity) {
        final StringBuilder html = new StringBuilder();
        appendTest(html, recordId, identity, false);
        return Html.fromHtml(html.toString());
    }

    private static void appendTest(StringBuilder html, long recordId, TestIdentity identity, boolean heading) {
        final Cursor c = ContentQueryHelper.getInstance().queryTestResults(recordId, identity.getId(), true);
        // The heading is left out for a kind with no results, so a kind without results adds
        // nothing to the section summary.
        if (heading && c.getCount() > 0)
            html.append("<h3>").append(TextUtils.htmlEncode(identity.getName())).append("</h3>");
        while (c.moveToNext()) {
            final StringBuilder block = new StringBuilder();
            appendLine(block, AppResources.getString(R.string.items_date), getValue(c, "testDate", true));
            for (int i = 0; i < identity.getFieldCount(); i++)
                appendLine(block, getFieldLabel(identity, i), getValue(c, ColumnNames.getValueColumn(i), false));
            appendBlock(html, block);
        }
        c.close();
    }

    /**
     * A test field's name with its first unit, e.g. "Glucose (mg/dL)".
     */
    static String getFieldLabel(TestIdentity identity, int i) {
        final String[] units = identity.getUnits(i);
        return units == null || units.length == 0 ? identity.getFieldName(i)
                : identity.getFieldName(i) + " (" + units[0] + ")";
    }

    /**
     * A column's text; a date (milliseconds) formatted in the style kept beside it.
     */
    private static String getValue(Cursor c, String column, boolean date) {
        final int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) return null;
        if (!date) return c.getString(index);
        // The style sits in a sibling column named after the date column plus Elements, e.g.
        // testDate and testDateElements; when that column is missing or null, the style passed is
        // null.
        final int style = c.getColumnIndex(column + "Elements");
        try {
            return new FormattedDate(Long.valueOf(c.getString(index)),
                    style < 0 || c.isNull(style) ? null : Integer.valueOf(c.getInt(style))).format();
        }
        catch (NumberFormatException e) {
            // Text that is not a whole number of milliseconds is shown as stored.
            return c.getString(index);
        }
    }

    private static void appendLine(StringBuilder block, String label, String value) {
        // Null or empty values add no line, so an unset field never shows a bare label.
        if (value == null || value.length() == 0) return;
        if (block.length() > 0) block.append("<br>");
        // Both parts are HTML-encoded, and then the value's newlines become line breaks.
        block.append("<b>").append(TextUtils.htmlEncode(label)).append(":</b> ")
             .append(TextUtils.htmlEncode(value).replace("\n", "<br>"));
    }

    private static void appendBlock(StringBuilder html, StringBuilder block) {
        if (block.length() > 0)
            html.append("<p>").append(block).append("</p>");
    }
}
