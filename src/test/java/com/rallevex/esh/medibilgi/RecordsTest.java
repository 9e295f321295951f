/*
 * Tests a record's summary screen, reached by tapping its row in MainActivity's records list. They
 * cover section rows and item counts, renaming, choosing and deleting a photo, deleting a record
 * with its stored files, and the export screen. Each test makes two records and repeats its checks
 * on both, so data leaking from one record to the other would show. A single MainActivity is
 * started lazily and reused, so changes made in a summary can be checked in the records list too.
 * Photo picking is answered by a small content provider that returns one fixed file path for any
 * query.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
  /** Gallery stand-in: answers the MediaStore DATA query with the picked file's path. */
  public static final class PickedImages extends ContentProvider {
    /**
     * Set by the test before the provider answers; every query returns this path.
     */
    static String path;
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the URI, projection and filters, and always returns one row with the DATA column.
     */
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
      cursor.addRow(new Object[] { path });
      return cursor;
    }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Created on the first openRecord and kept for the rest of the test.
   */
  private MainActivity main;

  private long newRecord(String title) {
    AppResources.setContext(app); // as MainActivity.onCreate does
    return ContentQueryHelper.getInstance(app).insertRecord(title);
  }

  /**
   * Arguments alternate column name and value; an odd count overruns the array on the last name.
   */
  private void addRow(String table, long recordId, String... columnsAndValues) {
    ContentValues values = new ContentValues();
    values.put("record_id", recordId);
    for(int i = 0; i < columnsAndValues.length; i += 2) {
      values.put(columnsAndValues[i], columnsAndValues[i + 1]);
    }
    ContentQueryHelper.getInstance().getWritableDatabase().insert(table, null, values);
  }

  /** Starts the app and taps the record's row in the records list. */
  private RecordSummaryActivity openRecord(long recordId) {
    if(main == null) {
      main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    // Clears earlier started intents so the next one read is the summary started by the row click.
    shadowOf(main).clearNextStartedActivities();
    ListView list = (ListView)main.findViewById(android.R.id.list);
    int position = positionOf(list, recordId);
    list.performItemClick(list.getAdapter().getView(position, null, list), position, recordId);
    // The intent MainActivity started is used to build and start the summary screen.
    return Robolectric.buildActivity(RecordSummaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  private static int positionOf(ListView list, long id) {
    for(int i = 0; i < list.getCount(); i++) {
      if(list.getItemIdAtPosition(i) == id) {
        return i;
      }
    }
    // Fails the test when the record is missing from the list.
    throw new AssertionError("no row for record " + id);
  }

  private static String rowText(ListView list, int position, int textId) {
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView)row.findViewById(textId)).getText().toString();
  }

  private static Cursor record(long id) {
    return ContentQueryHelper.getInstance().queryRecord(id);
  }

  private static String title(long id) {
    Cursor cursor = record(id);
    String title = cursor.getString(cursor.getColumnIndex("patientTitle"));
    cursor.close();
    return title;
  }

  private static boolean hasPhoto(long id) {
    Cursor cursor = record(id);
    // A photo counts as present whenever the column is not NULL.
    boolean photo = !cursor.isNull(cursor.getColumnIndex("patientPhoto"));
    cursor.close();
    return photo;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search for the first view of the given type, or null if none exists.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if(type.isInstance(view)) {
      return type.cast(view);
    }
    if(view instanceof ViewGroup) {
      for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        T found = find(((ViewGroup)view).getChildAt(i), type);
        if(found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static AlertDialog latestDialog() {
    // Idles first so a dialog shown by posted work exists before it is fetched.
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void summaryListsTheSectionsWithAboutLast() {
    long first = newRecord("Ayse"), second = newRecord("Mehmet");
    // Only the first record gets a physician, so the two counts start at 1 and 0.
    addRow("physicians", first, "name", "Dr. Kaya");
    RecordSection[] sections = RecordSection.values();
    for(long id : new long[] { first, second }) {
      RecordSummaryActivity activity = openRecord(id);
      assertEquals(title(id), ((Button)activity.findViewById(R.id.record_name_text)).getText().toString());

      ListView list = (ListView)activity.findViewById(android.R.id.list);
      // Row 0 is the header; section i sits at row i + 1 with item id i.
      assertEquals(sections.length + 1, list.getCount()); // the header, then one row a section
      for(int i = 0; i < sections.length; i++) {
        // The last section's row is titled About instead of its own title.
        String name = i == sections.length - 1 ? app.getString(R.string.about) : sections[i].getTitle();
        assertEquals(name, rowText(list, i + 1, R.id.record_summary_row_name));
        assertEquals(i, list.getItemIdAtPosition(i + 1));
      }

      // item counts, redrawn when a section changes
      int row = RecordSection.PHYSICIANS.ordinal() + 1;
      assertEquals(id == first ? "1 item" : "0 items", rowText(list, row, R.id.record_summary_row_detail));
      addRow("physicians", id, "name", "Dr. Demir");
      // The broadcast makes the summary recount, so the first record goes from 1 to 2 items and
      // the second from 0 to 1.
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(RecordSummaryActivity.updateItemsAction));
      idle();
      assertEquals(id == first ? "2 items" : "1 item", rowText(list, row, R.id.record_summary_row_detail));

      // Clicking the last row, position sections.length with id sections.length - 1, opens the
      // about screen.
      list.performItemClick(null, sections.length, sections.length - 1);
      assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void renameReachesTheDatabaseAndTheRecordsList() {
    long first = newRecord("Old One"), second = newRecord("Old Two");
    for(long id : new long[] { first, second }) {
      RecordSummaryActivity activity = openRecord(id);
      Button name = (Button)activity.findViewById(R.id.record_name_text);
      name.performClick();
      AlertDialog dialog = latestDialog();
      // The rename dialog's first EditText takes the new name.
      find(dialog.getWindow().getDecorView(), EditText.class).setText("Renamed " + id);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();

      assertEquals("Renamed " + id, title(id));
      assertEquals("Renamed " + id, name.getText().toString());
      ListView records = (ListView)main.findViewById(android.R.id.list);
      // The reused main list shows the new name too, found by the record's id.
      assertEquals("Renamed " + id, rowText(records, positionOf(records, id), R.id.record_row_name_text));
    }
  }

  /**
   * Picks the photo option by its visible text, failing if the dialog does not offer it.
   */
  private static void choosePhotoOption(ImageButton photoButton, String option) {
    photoButton.performClick();
    ShadowAlertDialog dialog = shadowOf(latestDialog());
    int index = Arrays.asList(dialog.getItems()).indexOf(option);
    assertTrue(option, index >= 0);
    dialog.clickOnItem(index);
    idle();
  }

  @Test
  public void pickedPhotoIsStoredAndDeleteClearsIt() throws Exception {
    File image = new File(app.getCacheDir(), "picked.jpg");
    FileOutputStream out = new FileOutputStream(image);
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    PickedImages.path = image.getPath();
    // Registers the provider under the authority used by the content URIs below.
    Robolectric.setupContentProvider(PickedImages.class, "picked.images");

    long first = newRecord("A"), second = newRecord("B");
    RecordSummaryActivity[] summaries = new RecordSummaryActivity[2];
    for(int i = 0; i < 2; i++) {
      long id = i == 0 ? first : second;
      summaries[i] = openRecord(id);
      ImageButton photoButton = (ImageButton)summaries[i].findViewById(R.id.record_image);
      choosePhotoOption(photoButton, app.getString(R.string.choose_photo));
      Intent pick = shadowOf(summaries[i]).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
      shadowOf(summaries[i]).receiveResult(pick, Activity.RESULT_OK,
          new Intent().setData(Uri.parse("content://picked.images/" + id)));
      idle();
      assertTrue(hasPhoto(id));
      // The photo button's background level is 1 with a photo and 0 without one.
      assertEquals(1, photoButton.getBackground().getLevel());
    }

    // an image from a provider that gives no file keeps the photo
    choosePhotoOption((ImageButton)summaries[1].findViewById(R.id.record_image), app.getString(R.string.choose_photo));
    // No provider is registered for this authority, and the earlier photo must remain.
    shadowOf(summaries[1]).receiveResult(shadowOf(summaries[1]).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(Uri.parse("content://no.such.provider/1")));
    idle();
    assertTrue(hasPhoto(second));

    ImageButton firstButton = (ImageButton)summaries[0].findViewById(R.id.record_image);
    choosePhotoOption(firstButton, app.getString(R.string.delete_photo));
    // Deleting the first record's photo leaves the second record's photo in place.
    assertFalse(hasPhoto(first));
    assertTrue(hasPhoto(second));
    assertEquals(0, firstButton.getBackground().getLevel());
  }

  @Test
  public void deleteRemovesTheRecordAndItsStoredFiles() throws Exception {
    long first = newRecord("A"), second = newRecord("B");
    File[] stored = new File[2];
    for(int i = 0; i < 2; i++) {
      long id = i == 0 ? first : second;
      addRow("physicians", id, "name", "Dr. " + id);
      stored[i] = FileExtensions.getStoredFile(app, "scan" + id + ".jpg");
      new FileOutputStream(stored[i]).close();
      // Each record's file is linked to a documents item so its delete removes it from storage.
      addRow("files", id, "section", "documents", "item_id", "1", "filename", stored[i].getName());
    }

    for(int i = 0; i < 2; i++) {
      long id = i == 0 ? first : second;
      RecordSummaryActivity activity = openRecord(id);
      assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_record_delete));
      AlertDialog dialog = latestDialog();
      // The confirm dialog's first check box is ticked before confirming.
      find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();

      assertTrue(activity.isFinishing());
      assertFalse(stored[i].exists());
      assertEquals(i == 0, stored[1].exists()); // the other record's file stays until its own delete
      // The record row, its files rows and its physicians must all be gone.
      Cursor[] left = { record(id), ContentQueryHelper.getInstance().queryFiles(null, id),
          ContentQueryHelper.getInstance().queryItems(RecordSection.PHYSICIANS, id) };
      for(Cursor cursor : left) {
        assertEquals(0, cursor.getCount());
        cursor.close();
      }
    }
  }

  @Test
  public void exportScreenHoldsEverySectionOfTheRecord() {
    long first = newRecord("Ayse"), second = newRecord("Mehmet");
    addRow("physicians", first, "name", "Dr. Kaya");
    addRow("physicians", second, "name", "Dr. Demir");
    for(long id : new long[] { first, second }) {
      RecordSummaryActivity activity = openRecord(id);
      assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_record_export));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();

      String text = ((TextView)export.findViewById(R.id.export_text)).getText().toString();
      // The export text opens with the record's title.
      assertTrue(text.startsWith(title(id)));
      for(RecordSection section : RecordSection.values()) {
        // Every section appears as its title, a newline, then the rendered content for this record
        // alone.
        assertTrue(text.contains(section.getTitle() + "\n" + SummaryRenderer.renderHtml(id, section)));
      }
      assertTrue(text.contains(id == first ? "Dr. Kaya" : "Dr. Demir"));
      assertFalse(text.contains(id == first ? "Dr. Demir" : "Dr. Kaya"));

      assertTrue(shadowOf(export).clickMenuItem(R.id.menu_item_share));
      Intent send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("text/html", send.getType());
      // Sharing sends the same text as HTML, wrapped in a chooser intent.
      assertEquals(text, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
  }
}
