/*
 * Robolectric tests, using native graphics, for the test-definition editor, the tests summary
 * list, preset choosing, JSON preset reading and the graph screen. setUp inserts a fresh record
 * that the intents and result rows refer to. Activities built by Robolectric don't pass results to
 * each other, so each test hands the editor's result intent to the summary with receiveResult.
 * Helpers find list fragments by container id and dialog fragments by tag, idling the main looper
 * first so posted work has run. The graph test writes result rows straight into the database and
 * then checks point loading, point descriptions, the tap detail and the shared image file.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestsGraphTest {
    private static final String RECORD = "com.rallevex.esh.medibilgi.intent_record_id";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Application app;
    private long recordId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppResources.setContext(app);
        ToastUtils.context = app;
        // Every intent and every inserted result row in these tests refers to this record.
        recordId = ContentQueryHelper.getInstance(app).insertRecord("Test Record");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickMenu(Activity activity, int id) {
        // Robolectric runs the menu item as if it were selected, then the looper is idled so its
        // effects have happened.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private static ListView list(FragmentActivity activity, int fragmentId) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(fragmentId)).getListView();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idles first, because a dialog fragment's show is committed through a posted transaction
        // and the tag lookup would otherwise find nothing.
        idle();
        return (AlertDialog) ((BaseDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Taps the editor's field row at a list position and fills the field dialog. */
    private static void editField(TestEditorActivity editor, int position, String name,
            String low, String high, String units) {
        ListView fields = list(editor, R.id.test_editor_fragment);
        // Clicks the editor fragment's row at the given position, passing that row's id, which
        // opens the field dialog.
        fields.performItemClick(null, position, fields.getItemIdAtPosition(position));
        AlertDialog d = dialog(editor, "TestFieldDialogFragment");
        type(d, R.id.test_field_name_text, name);
        type(d, R.id.test_field_low_text, low);
        type(d, R.id.test_field_high_text, high);
        type(d, R.id.test_field_units_text, units);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void choosePreset(TestEditorActivity editor, String name) {
        editor.findViewById(R.id.choose_preset_button).performClick();
        AlertDialog d = dialog(editor, "TestPresetsFragment");
        // Chooses the preset by its displayed name. indexOf gives -1 when the name is not among
        // the dialog's items.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(name));
        idle();
    }

    @Test
    public void testsDefinedInEditorAndFromPresetAreListedByGroup() {
        TestsSummaryActivity summary = Robolectric.buildActivity(TestsSummaryActivity.class,
                new Intent(app, TestsSummaryActivity.class).putExtra(RECORD, recordId)).setup().get();

        // A test with two fields and a range, typed in
        summary.findViewById(R.id.add_new_test_button).performClick();
        Intent editorIntent = shadowOf(summary).getNextStartedActivity();
        TestEditorActivity editor = Robolectric.buildActivity(TestEditorActivity.class,
                editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_test_name_text)).setText("Lipids");
        ((EditText) editor.findViewById(R.id.edit_test_group_text)).setText("Blood Tests");
        // LDL is typed with its range reversed (100 before 50) and with two units in one
        // comma-separated string. HDL gets only a low value and no units.
        editField(editor, 1, "LDL", "100", "50", "mg/dL, mmol/L");
        editField(editor, 2, "HDL", "40", "", "");
        clickMenu(editor, R.id.menu_item_done);
        assertTrue(editor.isFinishing());
        // The editor's own result intent is handed to the summary by hand.
        shadowOf(summary).receiveResult(editorIntent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());

        // After saving, the summary starts a new activity whose intent carries the saved
        // TestIdentity.
        TestIdentity lipids = shadowOf(summary).getNextStartedActivity()
                .getParcelableExtra("testIdentity");
        assertEquals("Lipids", lipids.getName());
        assertEquals(2, lipids.getFieldCount());
        assertEquals("HDL", lipids.getFieldName(1));
        // The reversed range is stored ascending
        assertEquals(50.0, lipids.getRangeLow(0), 0);
        assertEquals(100.0, lipids.getRangeHigh(0), 0);
        // An empty high field stays null rather than becoming zero.
        assertEquals(null, lipids.getRangeHigh(1));
        // The units string is split at the comma and the pieces are trimmed.
        assertArrayEquals(new String[] {"mg/dL", "mmol/L"}, lipids.getUnits(0));
        assertTrue(lipids.getId() > 0);

        // A preset, kept as it comes
        summary.findViewById(R.id.add_new_test_button).performClick();
        editorIntent = shadowOf(summary).getNextStartedActivity();
        editor = Robolectric.buildActivity(TestEditorActivity.class, editorIntent).setup().get();
        choosePreset(editor, "Height");
        assertEquals("Height", ((EditText) editor.findViewById(R.id.edit_test_name_text))
                .getText().toString());
        clickMenu(editor, R.id.menu_item_done);
        shadowOf(summary).receiveResult(editorIntent, Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        // Consumes the activity the summary started for the preset, so the queue holds only later
        // starts.
        shadowOf(summary).getNextStartedActivity();

        // The update broadcast reloads the list: a header before each group
        LocalBroadcastManager.getInstance(summary).sendBroadcast(
                new Intent(TestsSummaryFragment.updateAction));
        idle();
        ListView tests = list(summary, R.id.tests_summary_fragment);
        ListAdapter adapter = ((ListFragment) summary.getSupportFragmentManager()
                .findFragmentById(R.id.tests_summary_fragment)).getListAdapter();
        // Four entries, in this order: the Blood Tests header, Lipids, the Vital Signs header and
        // Height. Headers are disabled, so they can't be tapped.
        assertEquals(4, adapter.getCount());
        assertFalse(adapter.isEnabled(0));
        assertEquals("Blood Tests", ((TextView) adapter.getView(0, null, tests)).getText().toString());
        assertEquals("Vital Signs", ((TextView) adapter.getView(2, null, tests)).getText().toString());

        // Tapping the preset's row (after the list header and two rows) opens its results
        tests.performItemClick(null, 4, tests.getItemIdAtPosition(4));
        Intent results = shadowOf(summary).getNextStartedActivity();
        assertEquals(ItemsActivity.class.getName(), results.getComponent().getClassName());
        TestIdentity height = results.getParcelableExtra("testIdentity");
        // named with the string GraphActivity compares with
        assertEquals(AppResources.getString(R.string.height), height.getFieldName(0));
        assertEquals(recordId, results.getLongExtra(RECORD, 0));
    }

    @Test
    public void editorRecreatedKeepsOneBlankRowAndUnreadablePresetsGiveNull() {
        ActivityController<TestEditorActivity> controller = Robolectric.buildActivity(
                TestEditorActivity.class).setup();
        // Destroys and rebuilds the activity from its saved state. The fragment must still hold
        // two fields and not add another blank row.
        controller.recreate();
        TestEditorFragment editor = (TestEditorFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.test_editor_fragment);
        assertEquals(2, editor.identity.getFieldCount()); // the default field and one blank row

        // A stream whose every read throws. The reader reports the failure as a null array instead
        // of passing the exception on.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        };
        assertNull(new JsonArrayStreamReader(failing).getParsedArray());
    }

    /**
     * Adds one test_results row with testDateElements set to 1, then one test_values row for each
     * value, using its index as the field number. Empty strings are stored as they are.
     */
    private void insertResult(SQLiteDatabase db, long testId, long date, String... values) {
        ContentValues result = new ContentValues();
        result.put("record_id", recordId);
        result.put("test_id", testId);
        result.put("testDate", date);
        result.put("testDateElements", 1);
        long resultId = db.insert("test_results", null, result);
        for (int i = 0; i < values.length; i++) {
            ContentValues value = new ContentValues();
            value.put("result_id", resultId);
            value.put("field", i);
            value.put("value", values[i]);
            db.insert("test_values", null, value);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void graphShowsParsableValuesDetailsAndSharesJpeg() throws Exception {
        // Systolic has a 90–120 range, and Diastolic has no range.
        String schema = "[{\"FieldName\":\"Systolic\",\"RangeLow\":90,\"RangeHigh\":120},"
                + "{\"FieldName\":\"Diastolic\"}]";
        ContentQueryHelper helper = ContentQueryHelper.getInstance();
        long testId = helper.insertTest("Blood Pressure", "Vital Signs", schema);
        long day1 = 1700000000000L;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Rows are inserted out of date order: day1 + 2 days, then day1, then day1 + 1 day with an
        // empty Systolic value.
        insertResult(db, testId, day1 + 2 * DAY, "130.5", "85");
        insertResult(db, testId, day1, "120", "80");
        insertResult(db, testId, day1 + DAY, "", "82");
        TestIdentity identity = new TestIdentity("Blood Pressure", "Vital Signs", new JSONArray(schema));
        identity.setId(testId);

        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class,
                new Intent(app, GraphActivity.class).putExtra(RECORD, recordId)
                        .putExtra("testIdentity", identity)).setup().get();

        // each series its own colour; the legend text at its dimension at any density
        Set<Integer> colors = new HashSet<Integer>();
        // The first eight series colours must all differ.
        for (int i = 0; i < 8; i++) colors.add(graph.getSeriesColor(i));
        assertEquals(8, colors.size());
        GraphLegendView legend = (GraphLegendView) graph.findViewById(R.id.graph_legend_view);
        // Under xhdpi, the legend's child 1 must have the text size from the dimension resource,
        // within half a pixel.
        assertEquals(graph.getResources().getDimension(R.dimen.graph_legend_text_size),
                ((TextView) legend.getChildAt(1)).getTextSize(), 0.5f);

        // Systolic loses the empty value and keeps 2 points, ordered by date: day1 at 120 and day1
        // + 2 days at 130.5. Diastolic keeps all 3. seconds is the date in milliseconds divided by
        // 1000.
        GraphPoint[][] points = graph.loadPoints();
        assertEquals(2, points[0].length);
        assertEquals(day1 / 1000, points[0][0].seconds);
        assertEquals(120f, points[0][0].value, 0);
        assertEquals(130.5f, points[0][1].value, 0);
        assertEquals(3, points[1].length);
        // Arguments (1, 0) pick the second Systolic point. The description is its formatted date,
        // a newline, then the field name and value.
        String expected = new FormattedDate(day1 + 2 * DAY, 1).format() + "\nSystolic: 130.5";
        assertEquals(expected, graph.describePoint(1, 0));

        // A tap on the point shows its details
        GraphView view = (GraphView) graph.findViewById(R.id.graph_view);
        assertTrue(view.getWidth() > 0);
        // The view is drawn once into an offscreen bitmap of its own size. The touch below is then
        // aimed with toScreenX and toScreenY at the second Systolic point.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888)));
        float x = view.toScreenX(points[0][1].seconds);
        float y = view.toScreenY(points[0][1].value);
        long now = SystemClock.uptimeMillis();
        // Down and up 3 pixels to the right of the point, 50 ms apart, count as a tap close enough
        // to select it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 3, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 3, y, 0));
        assertNotNull(view.detailView);
        assertEquals(expected, view.detailView.getDetailText());

        // Sharing writes graphImage.jpg to the external cache directory. The file is checked for a
        // size over 100 bytes and for its first two bytes, and then a chooser intent must be
        // started.
        clickMenu(graph, R.id.menu_item_share);
        File image = new File(graph.getExternalCacheDir(), "graphImage.jpg");
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(image);
        in.read(head);
        in.close();
        assertTrue(image.length() > 100);
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        Intent chooser = shadowOf(graph).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
