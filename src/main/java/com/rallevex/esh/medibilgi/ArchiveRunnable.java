/*
 * Runs off the UI thread: builds a property-list node for each record id from the record, its
 * section rows, its test results grouped by test kind, and its file rows, while collecting the
 * stored files to attach. Unless this is a first attempt that meets a collected file over
 * LARGE_FILE_SIZE, it writes the list and files into a temporary ZIP. Results reach the UI thread
 * through a main-looper handler, which dismisses the progress dialog and passes the fragment's
 * listener the archive uri or an error message id.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import org.json.JSONArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the .mya archive of the given records into the external cache, off the UI thread (see
 * ArchiveReader for the layout). A first attempt that meets an attached file over the size
 * threshold asks the user instead whether to include such files.
 */
final class ArchiveRunnable implements Runnable {
    /** Attached files larger than this many bytes count as too large to attach. */
    static final long LARGE_FILE_SIZE = 5L * 1024 * 1024;

    /**
     * Used on the UI thread in posted tasks, for its fragment manager and listener.
     */
    final ArchiveFragment fragment;
    private final Context context;
    /**
     * When true, a large attached file stops the run and asks the user instead.
     */
    private final boolean firstAttempt;
    private final long[] ids;
    /**
     * When false, attachments over LARGE_FILE_SIZE are left out together with their file rows.
     */
    private final boolean includeLargeFiles;
    /**
     * Bound to the main looper so posted tasks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ArchiveRunnable(ArchiveFragment fragment, boolean firstAttempt, long[] ids, boolean includeLargeFiles) {
        this.fragment = fragment;
        // Taken in the constructor, so the runnable must be built while the fragment is attached;
        // the application context outlives the activity during the background run.
        this.context = fragment.getActivity().getApplicationContext();
        this.firstAttempt = firstAttempt;
        this.ids = ids;
        this.includeLargeFiles = includeLargeFiles;
    }

    @Override
    public final void run() {
        File archive = null;
        try {
            final SQLiteDatabase db = ContentQueryHelper.getInstance(context).getReadableDatabase();
            // A LinkedHashSet keeps first-seen order and writes a file shared by two rows only
            // once.
            final Set<File> files = new LinkedHashSet<File>();
            final NSArray records = new NSArray(ids.length);
            for (int i = 0; i < ids.length; i++) {
                // Records keep the order of ids, which ArchiveExtractor returns its new ids in.
                records.setValue(i, recordNode(db, ids[i], files));
            }

            // files holds only the attachments recordNode kept, so with includeLargeFiles false
            // none of them is over the threshold here.
            if (firstAttempt) {
                for (File file : files) {
                    // Strictly larger: a file of exactly 5,242,880 bytes passes.
                    if (file.length() > LARGE_FILE_SIZE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                ArchiveFragment.showFileSizeExceededDialog(fragment);
                            }
                        });
                        // Returns without writing an archive; the dialog decides on the next
                        // attempt.
                        return;
                    }
                }
            }

            // createTempFile may return null, which is reported with the same message as a write
            // failure.
            archive = FileExtensions.createTempFile("mya", context);
            if (archive == null) {
                finish(null, R.string.file_uncreatable_message);
                return;
            }
            final NSDictionary root = new NSDictionary();
            // Stored in the root beside "Records"; ArchiveReader reads only "Records".
            root.put("Version", 1);
            root.put("Records", records);
            write(archive, root, files);
            finish(Uri.fromFile(archive), 0);
        }
        catch (Exception e) {
            // A partly written archive is removed before the error is reported.
            if (archive != null) archive.delete();
            finish(null, R.string.file_uncreatable_message);
        }
    }

    private void write(File archive, NSDictionary root, Set<File> files) throws Exception {
        final ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)));
        try {
            // The list goes first because ArchiveReader.readRecords rejects an archive whose first
            // entry has another name.
            zip.putNextEntry(new ZipEntry(ArchiveReader.LIST_ENTRY));
            zip.write(BinaryPropertyListWriter.writeToArray(root));
            zip.closeEntry();

            for (File file : files) {
                // The prefix plus the stored name, which ArchiveExtractor matches against the
                // row's "filename" value.
                zip.putNextEntry(new ZipEntry(ArchiveReader.FILE_PREFIX + file.getName()));
                final InputStream in = new FileInputStream(file);
                try {
                    ArchiveReader.copy(in, zip);
                }
                finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
        finally {
            // Closing the zip writes its central directory and closes the file stream, even after
            // a failure.
            zip.close();
        }
    }

    /**
     * The record's row, its section rows, the test kinds of its results with those results, and
     * its files rows; adds the stored files to attach to files.
     */
    private NSDictionary recordNode(SQLiteDatabase db, long id, Set<File> files) throws Exception {
        // The id as a string is the selection argument for every query below.
        final String[] recordId = { String.valueOf(id) };
        final NSDictionary record = new NSDictionary();

        final List<NSDictionary> recordRows = rows(db, "SELECT * FROM records WHERE _id = ?", recordId, "_id");
        // Caught in run and reported as an archive that couldn't be created.
        if (recordRows.isEmpty()) throw new IllegalArgumentException("no record " + id);
        record.put("Record", recordRows.get(0));

        final NSDictionary sections = new NSDictionary();
        for (RecordSection section : RecordSection.values()) {
            if (section == RecordSection.TESTS) continue;
            sections.put(section.getKey(), array(rows(db,
                    "SELECT * FROM " + section.getKey() + " WHERE record_id = ? ORDER BY _id", recordId, "record_id")));
        }
        record.put("Sections", sections);

        final List<NSDictionary> tests = new ArrayList<NSDictionary>();
        // Only the test kinds this record's results use, each once.
        final Cursor kinds = db.rawQuery("SELECT _id, testName, testGroup, testSchema FROM tests WHERE _id IN "
                + "(SELECT test_id FROM test_results WHERE record_id = ?) ORDER BY _id", recordId);
        try {
            while (kinds.moveToNext()) {
                final TestIdentity identity =
                        new TestIdentity(kinds.getString(1), kinds.getString(2), new JSONArray(kinds.getString(3)));
                final NSDictionary test = new NSDictionary();
                test.put("Name", identity.getName());
                test.put("Group", identity.getGroup());
                test.put("Schema", identity.toSchemaNode());

                final List<NSDictionary> results = new ArrayList<NSDictionary>();
                for (NSDictionary row : rows(db, "SELECT * FROM test_results WHERE record_id = ? AND test_id = ? "
                        + "ORDER BY _id", new String[] { recordId[0], kinds.getString(0) }, "record_id", "test_id")) {
                    final NSDictionary result = new NSDictionary();
                    result.put("Result", row);
                    result.put("Values", array(rows(db, "SELECT * FROM test_values WHERE result_id = ? ORDER BY _id",
                            new String[] { row.objectForKey("_id").toString() }, "_id", "result_id")));
                    results.add(result);
                }
                test.put("Results", array(results));
                tests.add(test);
            }
        }
        finally {
            kinds.close();
        }
        record.put("Tests", array(tests));

        final List<NSDictionary> fileRows = new ArrayList<NSDictionary>();
        for (NSDictionary row : rows(db, "SELECT * FROM files WHERE record_id = ? ORDER BY _id", recordId,
                "_id", "record_id")) {
            if (row.objectForKey("filename") != null) {
                final File file = FileExtensions.getStoredFile(context, row.objectForKey("filename").toString());
                // A missing stored file or, unless includeLargeFiles, one over the threshold drops
                // the whole row, so no row points to an absent entry.
                if (!file.isFile() || (!includeLargeFiles && file.length() > LARGE_FILE_SIZE)) continue;
                files.add(file);
            }
            // Rows with no filename are kept without an attachment.
            fileRows.add(row);
        }
        record.put("Files", array(fileRows));
        return record;
    }

    private static NSArray array(List<NSDictionary> items) {
        return new NSArray(items.toArray(new NSDictionary[items.size()]));
    }

    /**
     * The query's rows as dictionaries of their non-null values, leaving out the given columns.
     */
    private static List<NSDictionary> rows(SQLiteDatabase db, String sql, String[] args, String... skipped) {
        final List<String> skip = Arrays.asList(skipped);
        final List<NSDictionary> rows = new ArrayList<NSDictionary>();
        final Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                final NSDictionary row = new NSDictionary();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final String column = cursor.getColumnName(i);
                    if (skip.contains(column)) continue;
                    // Each type keeps its storage class, so an integer 120 is restored as an
                    // integer and a real as a double.
                    switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(column, new NSNumber(cursor.getLong(i)));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(column, new NSNumber(cursor.getDouble(i)));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row.put(column, new NSString(cursor.getString(i)));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row.put(column, new NSData(cursor.getBlob(i)));
                        break;
                    // SQL NULL columns are omitted, and ArchiveExtractor.toValues then skips them.
                    default:
                        // null values are left out
                    }
                }
                rows.add(row);
            }
        }
        finally {
            cursor.close();
        }
        return rows;
    }

    private void dismissProgress() {
        final DialogFragment progress = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("ArchivingProgressDialogFragment");
        // The dialog may already be gone, in which case nothing is dismissed.
        if (progress != null) progress.dismiss();
    }

    /**
     * On the UI thread: dismisses the progress dialog and tells the host.
     */
    private void finish(final Uri uri, final int errorMessageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // errorMessageId is 0 on success and uri is null on failure.
                fragment.listener.onArchiveFinished(uri, errorMessageId);
            }
        });
    }
}
