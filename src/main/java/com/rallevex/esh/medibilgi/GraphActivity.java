/*
 * Shows the test results of one record as a graph. onCreate reads the record id and test identity
 * from the launching intent or from saved state and fills the legend. GraphView then pulls
 * everything else through the GraphDataSource callbacks. loadPoints queries the results once,
 * keeps the cursor open and caches one point array per field, together with a map from each point
 * back to its cursor row so describePoint can reread that row later. The share action renders the
 * screen to a JPEG in the external cache and offers it through a chooser that also holds an in-app
 * save entry, whose result arrives in onActivityResult.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GraphActivity extends AuthManager implements GraphDataSource {
    /**
     * JPEG written by the share action; stays null when the device reports no external cache
     * directory.
     */
    private File imageFile;

    private long recordId;
    private TestIdentity identity;
    /**
     * Left open after loadPoints so describePoint can reposition it; replaced on each reload and
     * closed in onDestroy.
     */
    private Cursor cursor;
    /**
     * One array per identity field, indexed [field][point]; null until the first loadPoints call,
     * after which it acts as a cache.
     */
    private GraphPoint[][] points;
    /**
     * Maps [field][point index] to the cursor row that point came from; each inner array has one
     * slot per row, but only the first points[field].length slots are filled.
     */
    private int[][] pointRecordIndexes;

    private GraphView graphView;
    private GraphLegendView legendView;

    /**
     * Short-circuits, so the section preference is read only when the base class already requires
     * privacy.
     */
    @Override
    public final boolean requiresPrivacy() {
        // Also depends on the privacy setting of the tests section
        return super.requiresPrivacy() && ItemsActivity.isSectionPrivate(
                this, RecordSection.TESTS);
    }

    @Override
    public final void closeActivity() {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate and customize layout
        setContentView(R.layout.graph_activity);
        graphView = (GraphView)findViewById(R.id.graph_view);
        graphView.setProvider(this);
        legendView = (GraphLegendView)findViewById(R.id.graph_legend_view);

        // Get parameters
        if(savedInstanceState == null) {
            recordId = getIntent().getLongExtra(
                    "com.rallevex.esh.medibilgi.intent_record_id", 0);
            identity = getIntent().getParcelableExtra(
                    "testIdentity");
        }
        else {
            recordId = savedInstanceState.getLong(
                    "recordID");
            identity = savedInstanceState.getParcelable(
                    "identity");
        }

        // Get image file path
        final File dir = getExternalCacheDir();
        if(dir != null) {
            imageFile = new File(dir, "graphImage.jpg");
        }

        // Needs identity and legendView, so it must come after both are set above.
        loadLegend();

        getSupportActionBar().setTitle(identity.getName());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("recordID", recordId);
        outState.putParcelable("identity",
                identity);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.graph_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        if(item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        else if(item.getItemId() == R.id.menu_item_fit_graph) {
            graphView.fitGraph();
            handled = true;
        }
        else if(item.getItemId() == R.id.menu_item_share) {
            try {
                // Save bitmap to file
                final ViewGroup group = (ViewGroup)findViewById(
                        android.R.id.content);
                // The first child of the content frame is the inflated activity layout, so the
                // bitmap captures the graph and legend at their current on-screen size.
                final View contentView = group.getChildAt(0);
                final Bitmap image = Bitmap.createBitmap(contentView.getWidth(),
                        contentView.getHeight(), Bitmap.Config.ARGB_8888);
                contentView.draw(new Canvas(image));

                if(image == null){
                    throw new FileNotFoundException();
                }

                // Throwing FileNotFoundException, an IOException, routes a missing cache directory
                // to the same error toast as a failed write.
                if(imageFile == null) {
                    throw new FileNotFoundException();
                }

                // Removes any image left from an earlier share; the result is ignored because the
                // stream below creates the file anyway.
                imageFile.delete();
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(
                            imageFile));
                    // A false return from compress is turned into an IOException so it also
                    // reaches the toast.
                    if(!image.compress(Bitmap.CompressFormat.JPEG, 85,
                            os)) {
                        throw new IOException();
                    }
                }
                finally {
                    if(os != null) {
                        try {
                            os.close();
                        }
                        catch(final IOException ex) {
                            // Do nothing
                        }
                    }
                }

                // Share file
                final CharSequence filename =
                        identity.getName() + ".jpg";
                final Intent intent = ShareHelper.buildShareIntent(
                        filename, null, Uri.fromFile(imageFile));
                final Intent chooser = Intent.createChooser(intent,
                        AppResources.getString(R.string.share));

                // Puts a Save entry ahead of the share targets; it opens the file chooser in save
                // mode with the test name plus .jpg as the suggested filename.
                final Intent saveIntent = new Intent(this,
                        FileChooserActivity.class);
                final Intent saveLabeledIntent = new LabeledIntent(saveIntent,
                        getPackageName(), R.string.save,
                        R.drawable.ic_save_file);
                saveLabeledIntent.putExtra(FileChooserActivity.SAVE_DIALOG, true);
                saveLabeledIntent.putExtra(FileChooserActivity.DEFAULT_FILENAME,
                        filename.toString());
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { saveLabeledIntent });

                // Request code 95 is the value onActivityResult checks for the save result.
                startActivityForResult(chooser, 95);
            }
            catch(final IOException ex) {
                // Whoa, something is wrong with storage
                ToastUtils.show(
                        R.string.file_uncreatable_message);
            }
            handled = true;
        }
        else {
            // Call parent handler
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // Call superclass
        super.onDestroy();

        // Close cursor
        closeCursor();
    }

    /**
     * Tolerates a null or already closed cursor, so it works both before the first query and again
     * in onDestroy.
     */
    private void closeCursor() {
        if(cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Entry i gets hueColor(i), the same color getSeriesColor gives series i, so legend and lines
     * match.
     */
    private void loadLegend() {
        final int fieldCount = identity.getFieldCount();

        for(int i = 0; i < fieldCount; ++i) {
            final String name = identity.getFieldName(i);
            final int color = hueColor(i);
            legendView.addEntry(name, color);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Handle save file result
        if(requestCode == 95 &&
                resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            final List<File> selectedFiles = (List<File>)data
                    .getSerializableExtra(FileChooserActivity.RESULTS);
            final File selectedFile = selectedFiles.get(0);
            // Moves the cached image to the first chosen file; when the rename fails a toast is
            // shown and the image stays in the cache.
            if(!imageFile.renameTo(selectedFile)) {
                ToastUtils.show(R.string.cannot_save_file_message);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final GraphPoint[][] loadPoints() {
        // Only the first call queries and builds the arrays; later calls return the cached arrays
        // untouched.
        if(points == null) {
            // Parse data
            closeCursor();
            cursor = ContentQueryHelper.getInstance().queryTestResults(recordId,
                    identity.getId(), true);
            final int dateCol = cursor.getColumnIndex("testDate");
            final int fieldCount =
                    identity.getFieldCount();
            final int count = cursor.getCount();
            points = new GraphPoint[fieldCount][];
            pointRecordIndexes = new int[fieldCount][];
            final int[] columns = new int[fieldCount];
            for(int i = 0; i < fieldCount; ++i) {
                columns[i] = cursor.getColumnIndex(ColumnNames.getValueColumn(i));
            }
            // Walks all rows once per field and skips rows whose value does not parse: for values
            // "5", "", "7" the field gets two points, mapped to rows 0 and 2.
            for(int i = 0; i < fieldCount; ++i) {
                final List<GraphPoint> pointList = new ArrayList<GraphPoint>();
                pointRecordIndexes[i] = new int[count];
                int j = 0, k = 0;
                // Rewinds to before the first row so moveToNext starts at row 0 for every field.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    final Float value = BmiCalculator.parseFloat(
                            cursor.getString(columns[i]));
                    if(value != null) {
                        // Dates are stored in milliseconds, the graph uses
                        // seconds
                        final long date = cursor.getLong(dateCol);
                        pointList.add(new GraphPoint(date / 1000, value));
                        // j counts every row and k only the kept points, so slot k holds the row
                        // of the k-th point.
                        pointRecordIndexes[i][k] = j;
                        ++k;
                    }
                    ++j;
                }
                points[i] = pointList.toArray(new GraphPoint[0]);
            }
        }

        return points;
    }

    @Override
    public final double getGridStep(final int axis, final double span) {
        // Axis 0 is time in seconds and always steps by 86400, one day. Other axes use the power
        // of ten nearest on a log scale: span 40 gives log10 1.60, rounded to 2, a step of 100;
        // span 25 gives 1.40, rounded to 1, a step of 10.
        final double step;

        // Handle time grid steps specially
        if(axis == 0) {
            // One day
            step = 24 * 3600;
        }
        else {
            // Round value to the closest order of magnitude
            step = Math.pow(10, Math.round(Math.log10(span)));
        }

        return step;
    }

    @Override
    public final String formatAxisLabel(final double value, final int axis,
            final double span) {
        String text = null;

        if(axis == 0) {
            // Time axis
            final DateFormat format;
            // Spans over three days (259200 seconds) show dates only.
            if(span > 3600 * 24 * 3) {
                // If span is too long use date only
                format = DateFormat.getDateInstance(DateFormat.SHORT);
            }
            else {
                // Use concise date time format
                format = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT);
                // When the short date-time pattern contains a space, its first whitespace becomes
                // a line break, putting the date above the time.
                if(format instanceof SimpleDateFormat) {
                    final SimpleDateFormat simpleFormat =
                            (SimpleDateFormat)format;
                    String pattern = simpleFormat.toLocalizedPattern();
                    if(pattern.indexOf(' ') != -1) {
                        pattern = pattern.replaceFirst("\\s", "\n");
                        simpleFormat.applyLocalizedPattern(pattern);
                    }
                }
            }
            // Values are seconds, so they are multiplied by 1000 for Date and formatted in UTC
            // rather than the device zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            text = format.format(new Date((long)(value * 1000)));
        }
        else {
            // Determine number of digits
            final int digitCount = (int)Math.log10(span);
            final int decimalCount = digitCount <= 2 ? 2 - digitCount : 0;

            // Special handling for height and weight, with feet and inches
            // for the US locale
            if(identity.getFieldCount() == 1) {
                final String name = identity.getFieldName(0);
                if(name.equals(AppResources.getString(R.string.height))) {
                    // Positive heights under a US default locale are read as feet: 5.5 splits into
                    // 5 feet and 0.5 × 12 = 6 inches, shown as 5' followed by the inches to one
                    // decimal and a double quote.
                    if((float)value > 0 &&
                            "USA".equals(
                            Locale.getDefault().getISO3Country())) {
                        final float feetValue = (float)value;
                        final float inchValue = (feetValue -
                                (float)Math.floor(feetValue)) *
                                12.0f;
                        text = String.format(Locale.getDefault(), "%d'%s\"",
                                (int)feetValue,
                                BmiCalculator.formatNumber(inchValue, 1));
                    }
                    else {
                        text = BmiCalculator.formatNumber(
                                (float)value, 1);
                    }
                }
                else if(name.equals(AppResources.getString(R.string.weight))) {
                    text = BmiCalculator.formatNumber(
                            (float)value, 1);
                }
            }
            // Every case not handled above uses the span-based decimal count.
            if(text == null) {
                text = BmiCalculator.formatNumber(
                        (float)value, decimalCount);
            }
        }
        return text;
    }

    @Override
    public final double getRangeLineValue(final int lineIndex,
            final int seriesIndex) {
        // Line index 1 is the high bound and any other index the low bound; a missing bound
        // becomes Double.MAX_VALUE or its negative.
        double value;
        if(lineIndex == 1) {
            final Double highValue = identity.getRangeHigh(
                    seriesIndex);
            value = highValue == null ? Double.MAX_VALUE : highValue;
        }
        else {
            final Double lowValue = identity.getRangeLow(
                    seriesIndex);
            value = lowValue == null ? -Double.MAX_VALUE : lowValue;
        }

        return value;
    }

    @Override
    public final String getRangeLineLabel(final int lineIndex,
            final int seriesIndex) {
        // Null when the series lacks that bound; the bound is printed with String.valueOf, not the
        // axis formatting.
        String label = null;
        if(lineIndex == 1) {
            final Double highValue = identity.getRangeHigh(
                    seriesIndex);
            if(highValue != null) {
                label = identity.getFieldName(seriesIndex) + " High: " +
                        String.valueOf(highValue);
            }
        }
        else {
            final Double lowValue = identity.getRangeLow(
                    seriesIndex);
            if(lowValue != null) {
                label = identity.getFieldName(seriesIndex) + " Low: " +
                        String.valueOf(lowValue);
            }
        }
        return label;
    }

    @Override
    public final int getSeriesColor(final int seriesIndex) {
        // Generate graph line colors
        return hueColor(seriesIndex);
    }

    @Override
    public final String describePoint(final int pointIndex,
            final int seriesIndex) {
        // Relies on the row map and the open cursor left by loadPoints, so loadPoints must have
        // run and the cursor must not have been closed since.
        final int recordIndex = pointRecordIndexes[seriesIndex][pointIndex];

        // Move cursor to the corresponding test record
        cursor.moveToPosition(recordIndex);

        // Get details
        final int valueColumnIndex = cursor.getColumnIndex(
                ColumnNames.getValueColumn(seriesIndex));
        // Shows the stored string rather than the parsed float; testDate goes to FormattedDate in
        // milliseconds, and a null testDateElements column is passed as null.
        final String value = cursor.getString(valueColumnIndex);
        final Long date = cursor.getLong(cursor.getColumnIndex(
                "testDate"));
        final int dateElementColumnIndex = cursor.getColumnIndex(
                "testDateElements");
        final Integer dateElements = cursor.isNull(dateElementColumnIndex) ?
                null : cursor.getInt(dateElementColumnIndex);
        final String dateString = new FormattedDate(date, dateElements).format();
        return dateString + "\n" + identity.getFieldName(
                seriesIndex) + ": " + value;
    }

    private static int hueColor(final int index) {
        // Find distinct hue as ordered in bit reversal sequence
        float hueF;
        {
            // Reverses the low 31 bits of the index and divides by Integer.MIN_VALUE, giving hue
            // offsets 0, -0.5, -0.25 and -0.75 for indexes 0 to 3, so each new color splits the
            // widest remaining gap on the hue circle.
            int hue = 0;
            int hueIn = index;
            for(int bit = 0; bit < Integer.SIZE - 1; ++bit) {
                hue <<= 1;
                hue |= hueIn & 1;
                hueIn >>= 1;
            }
            hueF = hue / (float)Integer.MIN_VALUE;
        }

        // Start at an arbitrary color with the hue value
        final float[] hsb = {0.6f + hueF, 0.75f, 0.9f};
        // Wraps the offset from 0.6 into [0, 1) before scaling to degrees: index 0 gives 216,
        // index 1 gives 36, index 2 gives 126, and index 3 wraps -0.15 to 0.85, giving 306.
        hsb[0] -= (float)Math.floor(hsb[0]);
        hsb[0] *= 360;

        return Color.HSVToColor(hsb);
    }
}
