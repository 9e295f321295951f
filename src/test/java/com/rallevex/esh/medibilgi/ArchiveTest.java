/*
 * Robolectric tests drive MainActivity through intents. One action archives every record and
 * shares a .mya file through a chooser. A view intent on such a file asks whether to restore it,
 * and the large-file prompt decides whether oversized attachments go into the archive. Helpers
 * write records, documents, stored files and test results straight into the database. Restored
 * copies are then compared with their sources by flattening one joined row into a string. The
 * await helpers poll the main looper against a 20 second deadline, because the dialogs and the
 * chooser may not exist after a single idle pass.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Archive, share and restore through MainActivity's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Intent action prefix; the tests append "ARCHIVE" to ask MainActivity for an archive.
     */
    static final String ACTION = "com.rallevex.esh.medibilgi.intent.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled through database() when each test instance is built, so the application context is
     * registered before any activity or query uses the helper.
     */
    private final ContentQueryHelper db = database();

    /** The app's database, set up before MainActivity starts. */
    static ContentQueryHelper database() {
        AppResources.setContext(RuntimeEnvironment.getApplication());
        return ContentQueryHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * One polling step: run the main looper's pending tasks, fail once the deadline has passed,
     * then sleep 20 ms so other threads can progress before the next check.
     */
    static void tick(long end) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", System.currentTimeMillis() < end);
        Thread.sleep(20);
    }

    /**
     * Polls until a fragment with the tag is attached, or fails after 20 s through tick; the
     * caller must know the fragment is a DialogFragment.
     */
    static DialogFragment await(FragmentActivity activity, String tag) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000;
                activity.getSupportFragmentManager().findFragmentByTag(tag) == null; ) tick(end);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, so the caller sees its effects
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shared intent of the next chooser the activity starts. */
    private static Intent awaitShare(Activity activity) throws InterruptedException {
        // getNextStartedActivity removes each intent it returns, so started activities that are
        // not choosers are dropped and polling continues without waiting; only a null result ticks
        // toward the 20 s deadline.
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) tick(end);
            else if (Intent.ACTION_CHOOSER.equals(started.getAction()))
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
    }

    /**
     * Writes the text as UTF-8 into the app's stored-file location and links it to a documents
     * item; returns the new files row id.
     */
    private long attach(long record, long item, String name, String text) throws Exception {
        Files.write(FileExtensions.getStoredFile(context, name).toPath(), text.getBytes("UTF-8"));
        ContentValues v = new ContentValues();
        v.put("record_id", record);
        v.put("section", "documents");
        v.put("item_id", item);
        v.put("filename", name);
        return db.getWritableDatabase().insert("files", null, v);
    }

    /** A record with a document item, its attached file and a result of the given test kind. */
    private long addRecord(String name, long testId) throws Exception {
        SQLiteDatabase sql = db.getWritableDatabase();
        long id = db.insertRecord(name);
        ContentValues v = new ContentValues();
        v.put("record_id", id);
        v.put("title", name + " scan");
        // The document date is stored as a string of epoch milliseconds, while the result's
        // testDate below is a long.
        v.put("date", "1300000000000");
        long item = sql.insert("documents", null, v);
        attach(id, item, name + ".txt", "scan of " + name);
        v = new ContentValues();
        v.put("record_id", id);
        v.put("test_id", testId);
        v.put("testDate", 1300000000000L);
        // The insert's return value, the new test_results row id, becomes the link for the value
        // row built next in the same ContentValues.
        v.put("result_id", sql.insert("test_results", null, v));
        // Dropping the result columns turns v into a test_values row holding only result_id, field
        // 0 and the value text.
        v.remove("record_id");
        v.remove("test_id");
        v.remove("testDate");
        v.put("field", 0);
        v.put("value", name + " 95");
        sql.insert("test_values", null, v);
        return id;
    }

    /**
     * Joins the record to its document, file, test kind, result and value, and appends each column
     * followed by '|'. Column 3 is the filename, and it is replaced by the file's contents. A
     * restored copy stored under another name still gives the same string, and comparing it checks
     * the file data rather than the name.
     */
    private String dump(long id) throws Exception {
        StringBuilder s = new StringBuilder();
        Cursor c = db.getReadableDatabase().rawQuery("SELECT patientTitle, d.title, d.date, f.filename, t.testName,"
                + " t.testGroup, r.testDate, v.field, v.value FROM records JOIN documents d ON d.record_id = records._id"
                + " JOIN files f ON f.item_id = d._id JOIN test_results r ON r.record_id = records._id"
                + " JOIN tests t ON t._id = r.test_id JOIN test_values v ON v.result_id = r._id WHERE records._id = ?",
                new String[] { String.valueOf(id) });
        // addRecord creates exactly one document, file, result and value per record, so the join
        // yields one row; more would mean duplicated children.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        for (int i = 0; i < c.getColumnCount(); i++) {
            s.append(i == 3 ? new String(Files.readAllBytes(FileExtensions.getStoredFile(context,
                    c.getString(i)).toPath()), "UTF-8") : c.getString(i)).append('|');
        }
        c.close();
        return s.toString();
    }

    /**
     * Record ids in the order queryRecords returns them; the restore test relies on that order
     * placing restored copies after the originals.
     */
    private List<Long> recordIds() {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.queryRecords();
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    /**
     * Depth-first search returning the first CheckBox found under the view, or null when there is
     * none.
     */
    private static CheckBox checkBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox box = checkBox(((ViewGroup) view).getChildAt(i));
            if (box != null) return box;
        }
        return null;
    }

    @Test
    public void archiveSharesMyaThatRestoresEqualRecordsAndReplaces() throws Exception {
        // One test kind with a single field; both records' results point to it, so an equal kind
        // can be matched on restore.
        long test = db.insertTest("Glucose", "Blood",
                "[{\"FieldName\":\"Level\",\"RangeLow\":70,\"RangeHigh\":110,\"Units\":[\"mg/dL\"]}]");
        long ann = addRecord("Ann", test);
        long bob = addRecord("Bob", test);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(ACTION + "ARCHIVE")).setup();
        MainActivity activity = controller.get();

        Uri archive = awaitShare(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(archive.getPath().endsWith(".mya"));

        // Delivers the archive as a view intent to the already running activity, as opening the
        // shared file would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, archive));
        DialogFragment prompt = await(activity, "RestoreArchiveFragment");
        // The confirmation message reports how many records the archive holds: the two added
        // above.
        assertTrue(prompt.getArguments().getString("message").contains("2 records"));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        DialogFragment replace = await(activity, "RestoreSucceededDialogFragment");

        List<Long> ids = recordIds();
        // Restoring adds copies rather than overwriting: 2 originals plus 2 restored gives 4, with
        // the copies at positions 2 and 3.
        assertEquals(4, ids.size());
        assertEquals(dump(ann), dump(ids.get(2)));
        assertEquals(dump(bob), dump(ids.get(3)));
        Cursor files = db.queryFiles(null, ids.get(2));
        files.moveToFirst();
        // The restored attachment is stored under a new name, yet dump shows the same contents.
        assertNotEquals("Ann.txt", files.getString(files.getColumnIndex("filename")));
        files.close();
        Cursor kinds = db.queryTests(0);
        assertEquals(1, kinds.getCount()); // the equal kind is reused
        kinds.close();

        // Ticking the success dialog's check box and confirming deletes the records that existed
        // before the restore, leaving only the two copies.
        checkBox(replace.getDialog().getWindow().getDecorView()).performClick();
        click(replace, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ids.subList(2, 4), recordIds());
    }

    @Test
    public void textFileNamedMyaIsAnEmptyArchive() throws Exception {
        File file = new File(context.getExternalCacheDir(), "notes.mya");
        FileOutputStream out = new FileOutputStream(file);
        out.write("just some text".getBytes("UTF-8"));
        out.close();
        // This record must survive the failed restore, which the final count of 1 checks.
        db.insertRecord("Ann");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        DialogFragment error = await(activity, "RestoreArchiveFragment");
        assertEquals(context.getString(R.string.archive_empty), error.getArguments().getString("message"));
        assertEquals(1, recordIds().size());
    }

    @Test
    public void omittingLargeFilesLeavesThemOut() throws Exception {
        long id = db.insertRecord("Ann");
        attach(id, 0, "small.txt", "small");
        // Starts empty and is then grown to one byte over ArchiveRunnable.LARGE_FILE_SIZE, just
        // enough to cross the limit without writing real data.
        attach(id, 0, "large.bin", "");
        RandomAccessFile large = new RandomAccessFile(FileExtensions.getStoredFile(context, "large.bin"), "rw");
        large.setLength(ArchiveRunnable.LARGE_FILE_SIZE + 1);
        large.close();

        MainActivity activity =
                Robolectric.buildActivity(MainActivity.class, new Intent(ACTION + "ARCHIVE")).setup().get();
        // The negative answer builds the archive without files over the limit instead of
        // cancelling it.
        click(await(activity, "FileSizeExceededDialogFragment"), DialogInterface.BUTTON_NEGATIVE);
        Uri archive = awaitShare(activity).getParcelableExtra(Intent.EXTRA_STREAM);

        ZipFile zip = new ZipFile(archive.getPath());
        List<String> names = new ArrayList<String>();
        for (java.util.zip.ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
        zip.close();
        // The small file plus one other entry; large.bin is left out.
        assertEquals(2, names.size());
        assertTrue(names.contains(ArchiveReader.FILE_PREFIX + "small.txt"));
    }
}
