/*
 * Reads a .mya archive through ArchiveReader, copies each attached file entry into a newly named
 * stored file, then inserts the records, their section rows, test results and file rows into the
 * database. The record list must be read before the file entries, because it is the archive's
 * first entry. Archived ids are never reused: new rows get fresh ids, and storeRecord maps
 * archived section ids and file names onto the new ones. If a step fails, the transaction is
 * rolled back and every file copied so far is deleted.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores the records of a .mya archive as new records. The attached files are copied under new
 * names and all rows are stored in one transaction; on any failure nothing of the archive stays.
 */
final class ArchiveExtractor {
    /**
     * Used to open the archive uri, reach the stored files directory and open the database.
     */
    private final Context context;

    ArchiveExtractor(Context context) {
        this.context = context;
    }

    /**
     * Returns the ids of the new records, in archive order.
     */
    final long[] extract(Uri uri)
            throws ArchiveFormatException, ArchiveReadException, ArchiveRestoreException {
        // Holds the opened stream so the finally block can tell whether there is one to hand to
        // StreamCloser.
        final StreamHolder holder = new StreamHolder();
        // attached file entry name -> the new stored file
        final Map<String, File> files = new HashMap<String, File>();
        // Set only after store returns; while it stays false, the finally block deletes the copied
        // files.
        boolean restored = false;
        try {
            final InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream may return null; turning that into an IOException reports it as a
            // read error.
            if (in == null) throw new IOException("no stream");
            holder.stream = in;

            // readRecords consumes the first entry, so the loop below starts at the attached
            // files.
            final ZipInputStream zip = ArchiveReader.open(in);
            final NSArray records = ArchiveReader.readRecords(zip);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final String name = entry.getName();
                // Entries outside the files/ prefix are skipped.
                if (!name.startsWith(ArchiveReader.FILE_PREFIX)) continue;

                final String ext = FileExtensions.getExtension(name);
                // A random UUID name keeps restored files from colliding with stored ones; the
                // extension is kept, so "files/scan.pdf" becomes a random name ending in .pdf, and
                // when getExtension gives an empty string no dot is added.
                final File target = FileExtensions.getStoredFile(context,
                        UUID.randomUUID().toString() + (ext.length() > 0 ? "." + ext : ""));
                // Recorded before copying, so a partly copied file is also deleted on failure.
                files.put(name, target);
                final OutputStream out = new FileOutputStream(target);
                try {
                    // The copy stops at the end of the current entry, since ZipInputStream reads
                    // return -1 there.
                    ArchiveReader.copy(zip, out);
                }
                finally {
                    out.close();
                }
            }

            // Runs only after every file is copied, because file rows are renamed to the new
            // files.
            final long[] ids = store(records, files);
            restored = true;
            return ids;
        }
        catch (IOException e) {
            // ArchiveFormatException and ArchiveRestoreException pass through unwrapped; only I/O
            // failures become read errors.
            throw new ArchiveReadException(e);
        }
        finally {
            if (holder.stream != null) new StreamCloser(holder).run();
            if (!restored) {
                // Runs on every failure, format and restore errors included, so no copied file
                // outlives a failed restore.
                for (File file : files.values()) file.delete();
            }
        }
    }

    /**
     * Inserts every record in one transaction and returns their new ids in archive order; a
     * failure on any record undoes the earlier ones too.
     */
    private long[] store(NSArray records, Map<String, File> files)
            throws ArchiveFormatException, ArchiveRestoreException {
        final SQLiteDatabase db = ContentQueryHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            final long[] ids = new long[records.count()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = storeRecord(db, ArchiveReader.dictionary(records.objectAtIndex(i)), files);
            }
            // Marked successful only after the last record, so endTransaction commits; an
            // exception skips this line and endTransaction rolls back.
            db.setTransactionSuccessful();
            return ids;
        }
        catch (SQLException e) {
            throw new ArchiveRestoreException(e);
        }
        catch (JSONException e) {
            // An ArchiveFormatException from a malformed node is not caught here and leaves as is,
            // still rolling back in finally.
            throw new ArchiveRestoreException(e);
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one record and everything under it, setting each link column from new ids:
     * record_id, test_id, result_id, and item_id of files rows.
     */
    private long storeRecord(SQLiteDatabase db, NSDictionary record, Map<String, File> files)
            throws ArchiveFormatException, JSONException {
        // The records row goes first, since every other row needs its new id.
        final long recordId = db.insertOrThrow("records", null,
                toValues(ArchiveReader.dictionary(record.objectForKey("Record")), columns(db, "records")));

        // section key -> (archived row id -> new row id), to relink the files
        final Map<String, Map<Long, Long>> rowIds = new HashMap<String, Map<Long, Long>>();
        final NSDictionary sections = ArchiveReader.dictionary(record.objectForKey("Sections"));
        for (RecordSection section : RecordSection.values()) {
            // Tests are stored below from the "Tests" array, not as a section table.
            if (section == RecordSection.TESTS) continue;

            // The section key is both the table name and the key in the archive's "Sections"
            // dictionary.
            final String table = section.getKey();
            final Map<Long, Long> ids = new HashMap<Long, Long>();
            rowIds.put(table, ids);
            // record_id is kept out of the archived values and set to the new record's id.
            final String[] columns = columns(db, table, "record_id");
            for (NSObject node : ArchiveReader.array(sections.objectForKey(table)).getArray()) {
                final NSDictionary row = ArchiveReader.dictionary(node);
                final ContentValues values = toValues(row, columns);
                values.put("record_id", recordId);
                final long id = db.insertOrThrow(table, null, values);
                // Only rows whose archived _id is a number can be relinked; an archived row 7
                // inserted as 42 maps 7 to 42.
                if (row.objectForKey("_id") instanceof NSNumber)
                    ids.put(((NSNumber) row.objectForKey("_id")).longValue(), id);
            }
        }

        final String[] resultColumns = columns(db, "test_results", "record_id", "test_id");
        final String[] valueColumns = columns(db, "test_values", "result_id");
        for (NSObject node : ArchiveReader.array(record.objectForKey("Tests")).getArray()) {
            final NSDictionary test = ArchiveReader.dictionary(node);
            final TestIdentity identity = new TestIdentity(string(test, "Name"), string(test, "Group"),
                    ArchiveReader.array(test.objectForKey("Schema")));
            // Test kinds are shared across records, so an equal existing kind is reused instead of
            // duplicated.
            final long testId = findOrInsertTest(db, identity);

            for (NSObject resultNode : ArchiveReader.array(test.objectForKey("Results")).getArray()) {
                final NSDictionary result = ArchiveReader.dictionary(resultNode);
                final ContentValues values =
                        toValues(ArchiveReader.dictionary(result.objectForKey("Result")), resultColumns);
                values.put("record_id", recordId);
                values.put("test_id", testId);
                // The new result id links each of its values below.
                final long resultId = db.insertOrThrow("test_results", null, values);

                for (NSObject valueNode : ArchiveReader.array(result.objectForKey("Values")).getArray()) {
                    final ContentValues value = toValues(ArchiveReader.dictionary(valueNode), valueColumns);
                    value.put("result_id", resultId);
                    db.insertOrThrow("test_values", null, value);
                }
            }
        }

        final String[] fileColumns = columns(db, "files", "record_id");
        for (NSObject node : ArchiveReader.array(record.objectForKey("Files")).getArray()) {
            final ContentValues values = toValues(ArchiveReader.dictionary(node), fileColumns);
            values.put("record_id", recordId);

            // A files row names its section in "section", whose id map relinks item_id.
            final Map<Long, Long> ids = rowIds.get(values.getAsString("section"));
            final Long itemId = values.getAsLong("item_id");
            // When the section, the item id or its mapping is missing, item_id keeps its archived
            // value.
            if (ids != null && itemId != null && ids.containsKey(itemId))
                values.put("item_id", ids.get(itemId));

            final String filename = values.getAsString("filename");
            // Rows without a filename are inserted with only their links changed.
            if (filename != null) {
                final File file = files.get(ArchiveReader.FILE_PREFIX + filename);
                // a file left out of the archive leaves its row out too
                if (file == null) continue;
                // Points the row at the newly named stored file.
                values.put("filename", file.getName());
            }
            db.insertOrThrow("files", null, values);
        }
        return recordId;
    }

    /**
     * Returns the id of the test kind equal to identity, inserting it when there is none.
     */
    private static long findOrInsertTest(SQLiteDatabase db, TestIdentity identity) throws JSONException {
        // The schema is brought to the form TestIdentity writes, so both sides are compared in the
        // same JSON text.
        final String schema = identity.toJson().toString();
        final Cursor cursor = db.rawQuery("SELECT _id, testSchema FROM tests WHERE testName = ? AND testGroup = ?",
                new String[] { identity.getName(), identity.getGroup() });
        try {
            // Several kinds can share name and group; the first with an equal schema is returned.
            while (cursor.moveToNext()) {
                final TestIdentity existing = new TestIdentity(identity.getName(), identity.getGroup(),
                        new JSONArray(cursor.getString(1)));
                // compared as JSON: TestIdentity.equals takes equal unit arrays for unequal
                if (schema.equals(existing.toJson().toString())) return cursor.getLong(0);
            }
        }
        finally {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        values.put("testName", identity.getName());
        values.put("testGroup", identity.getGroup());
        values.put("testSchema", schema);
        // No equal kind exists, so a new one is inserted with the serialized schema.
        return db.insertOrThrow("tests", null, values);
    }

    /**
     * The table's columns that archived values may fill: all but _id and the given link columns.
     */
    private static String[] columns(SQLiteDatabase db, String table, String... links) {
        // LIMIT 0 returns no rows but still names every column, so the list follows the table's
        // current schema.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        final List<String> columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        cursor.close();
        // _id is dropped so inserts get fresh ids; the link columns are dropped so the caller sets
        // them.
        columns.remove("_id");
        columns.removeAll(Arrays.asList(links));
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * The row's values of the given columns; other keys of the archive are ignored.
     */
    private static ContentValues toValues(NSDictionary row, String[] columns) throws ArchiveFormatException {
        final ContentValues values = new ContentValues();
        for (String column : columns) {
            final NSObject value = row.objectForKey(column);
            // A key missing from the archive leaves the column out, so the insert uses the
            // column's default.
            if (value == null) {
                continue;
            }
            else if (value instanceof NSString) {
                values.put(column, value.toString());
            }
            else if (value instanceof NSNumber) {
                final NSNumber number = (NSNumber) value;
                // Real numbers go in as doubles and others as longs, so 36.6 stays real and 120
                // stays an integer.
                if (number.isReal()) values.put(column, number.doubleValue());
                else values.put(column, number.longValue());
            }
            else if (value instanceof NSData) {
                values.put(column, ((NSData) value).bytes());
            }
            else {
                // Arrays, dictionaries and any other node kind can't fill a column and mark the
                // archive malformed.
                throw new ArchiveFormatException("unexpected value of " + column);
            }
        }
        return values;
    }

    private static String string(NSDictionary dictionary, String key) throws ArchiveFormatException {
        final NSObject value = dictionary.objectForKey(key);
        // A missing key and a non-string value both count as malformed.
        if (!(value instanceof NSString)) throw new ArchiveFormatException(key + " expected");
        return value.toString();
    }
}
