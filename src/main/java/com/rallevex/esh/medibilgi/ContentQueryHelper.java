/*
 * One SQLite helper serves the whole app. onCreate builds a records table, one item table per
 * record section except tests (with columns taken from the section's column list), and tables for
 * test kinds, test results, per-field test values and attached files. Callers must go through
 * getInstance(Context) first, because the no-argument getInstance() only returns the instance made
 * last and is null before that. Rows of the other tables point back to a record through record_id,
 * and deleteRecord removes all of them in one transaction.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one database: records, a table per item section, test kinds and results, and attached
 * files. Record cursors come back already on their row.
 */
public final class ContentQueryHelper extends SQLiteOpenHelper {
    /**
     * Shared by both getInstance methods, and replaced when a different application context asks
     * for it.
     */
    private static ContentQueryHelper instance;
    private final Context context;

    private ContentQueryHelper(Context context) {
        // SQLiteOpenHelper calls onUpgrade only when this version number rises; onUpgrade does
        // nothing, so an existing database keeps the schema that onCreate first built.
        super(context, "medibilgi.db", null, 1);
        this.context = context;
    }

    /**
     * The instance is keyed on the application context, so any Activity passed in yields the same
     * helper and no Activity is held.
     */
    public static synchronized ContentQueryHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new ContentQueryHelper(applicationContext);
        }
        return instance;
    }

    public static ContentQueryHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, patientTitle TEXT,"
                + " patientPhoto BLOB, lifeSupport TEXT, livingWill TEXT)");
        // Tests are skipped here because their data lives in the tests, test_results and
        // test_values tables created below.
        for (RecordSection section : RecordSection.values()) {
            if (section == RecordSection.TESTS) continue;
            StringBuilder sql = new StringBuilder("CREATE TABLE " + section.getKey()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER");
            String[] columns = section.getColumns();
            for (int i = 0; i < columns.length; i++) {
                // lifeSupport and livingWill are kept on the record itself.
                if (section == RecordSection.GENERAL_INFORMATION
                        && (columns[i].equals("lifeSupport") || columns[i].equals("livingWill"))) continue;
                sql.append(", ").append(columns[i]).append(" TEXT");
                // A field of type 8 gets a companion INTEGER column named after it, so a column x
                // becomes x TEXT plus xElements INTEGER, like the testDate and testDateElements
                // pair in test_results.
                if (section.getFieldType(i) == 8) sql.append(", ").append(columns[i]).append("Elements INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        db.execSQL("CREATE TABLE tests (_id INTEGER PRIMARY KEY AUTOINCREMENT, testName TEXT,"
                + " testGroup TEXT, testSchema TEXT)");
        db.execSQL("CREATE TABLE test_results (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " record_id INTEGER, test_id INTEGER, testDate INTEGER, testDateElements INTEGER)");
        db.execSQL("CREATE TABLE test_values (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " result_id INTEGER, field INTEGER, value TEXT)");
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER,"
                + " section TEXT, item_id INTEGER, filename TEXT, thumbnail BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }

    public long insertRecord(String title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("patientTitle", title);
        long id = db.insert("records", null, values);
        values.clear();
        // Each new record gets an empty general-information row at once, so the join in
        // queryGeneralInformation finds a row for it.
        values.put("record_id", id);
        db.insert(RecordSection.GENERAL_INFORMATION.getKey(), null, values);
        return id;
    }

    public Cursor queryRecords() {
        return getReadableDatabase().rawQuery("SELECT _id, patientTitle, patientPhoto, lifeSupport,"
                + " livingWill FROM records ORDER BY _id", null);
    }

    public Cursor queryRecord(long id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, patientTitle, patientPhoto,"
                + " lifeSupport, livingWill FROM records WHERE _id = ?", new String[] { String.valueOf(id) });
        // The cursor is moved to its row before it is returned; when no record has the id, the
        // cursor is empty and callers must check getCount before reading.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Deletes the record's rows in every table; the stored files themselves stay.
     */
    public void deleteRecord(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = { String.valueOf(id) };
        // endTransaction rolls back unless setTransactionSuccessful was reached, so a failure
        // partway through leaves the record with all of its rows.
        db.beginTransaction();
        try {
            for (RecordSection section : RecordSection.values()) {
                if (section != RecordSection.TESTS) db.delete(section.getKey(), "record_id = ?", args);
            }
            // Values are deleted before their results because they are found through the results'
            // record_id; deleting test_results first would leave them unreachable.
            db.delete("test_values", "result_id IN (SELECT _id FROM test_results WHERE record_id = ?)", args);
            db.delete("test_results", "record_id = ?", args);
            db.delete("files", "record_id = ?", args);
            db.delete("records", "_id = ?", args);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * General information updates the record row itself; other sections update their rows of the
     * record.
     */
    public int updateSection(long recordId, RecordSection section, ContentValues values) {
        String[] args = { String.valueOf(recordId) };
        if (section == RecordSection.GENERAL_INFORMATION) {
            return getWritableDatabase().update("records", values, "_id = ?", args);
        }
        return getWritableDatabase().update(section.getKey(), values, "record_id = ?", args);
    }

    public Cursor queryGeneralInformation(long recordId) {
        // Adds lifeSupport and livingWill from the record row, because onCreate leaves those two
        // columns out of the section table.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT g.*, r.lifeSupport, r.livingWill FROM "
                + RecordSection.GENERAL_INFORMATION.getKey() + " g JOIN records r ON r._id = g.record_id"
                + " WHERE g.record_id = ?", new String[] { String.valueOf(recordId) });
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns one section's rows for a record in insertion order; SELECT * yields whatever columns
     * onCreate gave that section's table.
     */
    public Cursor queryItems(RecordSection section, long recordId) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + section.getKey()
                + " WHERE record_id = ? ORDER BY _id", new String[] { String.valueOf(recordId) });
    }

    /**
     * The distinct non-empty values of a column, for choice lists.
     */
    public Cursor queryColumn(String table, String column) {
        // Table and column names go into the SQL text itself, since SQLite binds only values, so
        // callers pass known table and column names.
        return getReadableDatabase().rawQuery("SELECT DISTINCT " + column + " FROM " + table
                + " WHERE " + column + " IS NOT NULL AND " + column + " != '' ORDER BY " + column, null);
    }

    /**
     * The test kinds, by group and name.
     */
    public Cursor queryTests(long recordId) {
        // recordId is not used, because test kinds are shared by all records.
        return getReadableDatabase().rawQuery("SELECT _id, testName, testGroup, testSchema FROM tests"
                + " ORDER BY testGroup, testName", null);
    }

    /**
     * The record's results of one test kind by date, with field i's value in the column
     * ColumnNames.getValueColumn(i).
     */
    public Cursor queryTestResults(long recordId, long testId, boolean ascending) {
        SQLiteDatabase db = getReadableDatabase();
        int fieldCount = 0;
        Cursor kind = db.rawQuery("SELECT testSchema FROM tests WHERE _id = ?",
                new String[] { String.valueOf(testId) });
        // A missing test kind, or a schema that is not a JSON array, leaves fieldCount at 0, and
        // the cursor then has only the five fixed columns.
        if (kind.moveToFirst()) {
            try {
                fieldCount = new JSONArray(kind.getString(0)).length();
            }
            catch (JSONException e) {
                fieldCount = 0;
            }
        }
        kind.close();

        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT r._id, r.record_id, r.test_id, r.testDate, r.testDateElements");
        // One correlated subquery per schema field turns test_values rows into columns; a schema
        // of 2 fields gives value0 and value1, bound to field 0 and field 1.
        for (int i = 0; i < fieldCount; i++) {
            sql.append(", (SELECT value FROM test_values v WHERE v.result_id = r._id AND v.field = ?) AS ")
                    .append(ColumnNames.getValueColumn(i));
            args.add(String.valueOf(i));
        }
        sql.append(" FROM test_results r WHERE r.record_id = ? AND r.test_id = ? ORDER BY r.testDate ")
                .append(ascending ? "ASC" : "DESC").append(", r._id");
        // Placeholders are filled in text order, so the field indexes come first and recordId and
        // testId last.
        args.add(String.valueOf(recordId));
        args.add(String.valueOf(testId));
        return db.rawQuery(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * queryTestResults takes the length of schemaJson, parsed as a JSON array, as the number of
     * value columns.
     */
    public long insertTest(String name, String group, String schemaJson) {
        ContentValues values = new ContentValues();
        values.put("testName", name);
        values.put("testGroup", group);
        values.put("testSchema", schemaJson);
        return getWritableDatabase().insert("tests", null, values);
    }

    /**
     * The attached files of an item, or of the whole record when itemId is null.
     */
    public Cursor queryFiles(Long itemId, long recordId) {
        // Without an item, every file of the record comes back across all sections. With an item,
        // files of same-numbered items in other sections match too, because item ids are per
        // table.
        if (itemId == null) {
            return getReadableDatabase().rawQuery("SELECT * FROM files WHERE record_id = ?",
                    new String[] { String.valueOf(recordId) });
        }
        return getReadableDatabase().rawQuery("SELECT * FROM files WHERE item_id = ? AND record_id = ?",
                new String[] { String.valueOf(itemId), String.valueOf(recordId) });
    }
}
