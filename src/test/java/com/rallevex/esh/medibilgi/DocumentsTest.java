/*
 * Attaches a JPEG and a PDF to one document item through its row menu and a faked file-picker
 * result, then checks the thumbnail stored for the PDF. It then opens a file by tapping its tray
 * entry, deletes one through the file-choice dialog and deletes the record's data. The test tracks
 * stored names by files row order, so index 0 is the JPEG and index 1 the PDF throughout.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics make bitmap encoding and decoding real, and the very tall screen lays out the
 * list's first row so getChildAt(0) returns it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h3000dp")
public class DocumentsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private FileRepsActivity activity;

  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private ButtonTrayLayout document() {
    // The first laid-out row of the items list, seen as the document's button tray.
    ItemListFragment list = (ItemListFragment)activity.getSupportFragmentManager().findFragmentByTag("ItemsFragment");
    return (ButtonTrayLayout)list.getListView().getChildAt(0);
  }

  /** Attaches a file through the document's menu and the file picker. */
  private void attach(File file) {
    document().getMenuButton().performClick();
    AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
    // The last entry of the document's row menu starts the file picker.
    shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
    Intent picker = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    // Answers the picker as if the user chose the file, then idles so the attachment is stored
    // before the next step.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
  }

  private String[] storedFiles() {
    Cursor c = ContentQueryHelper.getInstance().getReadableDatabase().rawQuery("SELECT filename FROM files ORDER BY _id", null);
    String[] names = new String[c.getCount()];
    while(c.moveToNext()) names[c.getPosition()] = c.getString(0);
    c.close();
    return names;
  }

  @Test
  public void attachesOpensAndDeletesFiles() throws Exception {
    // Both static contexts are set before the database or any toast is used.
    AppResources.setContext(app);
    ToastUtils.context = app;
    long recordId = ContentQueryHelper.getInstance(app).insertRecord("Ann");
    File jpeg = new File(app.getCacheDir(), "scan.jpg");
    FileOutputStream out = new FileOutputStream(jpeg);
    Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    File pdf = new File(app.getCacheDir(), "report.pdf");
    new FileOutputStream(pdf).close();

    Intent intent = new Intent(app, FileRepsActivity.class).putExtra("com.rallevex.esh.medibilgi.intent_record_id", recordId);
    activity = Robolectric.buildActivity(FileRepsActivity.class, intent).setup().get();
    shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
    shadowOf(activity).clickMenuItem(R.id.menu_item_add);
    idle();
    attach(jpeg);
    attach(pdf);
    // Both attachments appear as entries in the document's tray.
    assertEquals(2, document().getTrayCount());
    Cursor c = ContentQueryHelper.getInstance().getReadableDatabase().rawQuery("SELECT thumbnail FROM files ORDER BY _id", null);
    // Row 1 is the PDF; its stored thumbnail is decoded to check its size and background.
    c.moveToPosition(1);
    Bitmap tile = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
    c.close();
    assertEquals(384, tile.getWidth());
    // ORing in 0x030303 sets the two low bits of each colour channel, so this equals white only
    // when alpha is 0xFF and red, green and blue are each at least 0xFC; near-white from lossy
    // encoding still passes.
    assertEquals(Color.WHITE, tile.getPixel(2, 2) | 0x030303);

    String[] names = storedFiles();
    assertTrue(names[1].endsWith(".pdf"));
    // After this press of the edit item, tapping a tray entry opens the file with a view intent
    // pointing at its stored path.
    shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
    idle();
    document().trayLayout.getChildAt(1).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(FileExtensions.getStoredFile(app, names[1]).getPath(), view.getData().getPath());

    // Pressed again, the edit item makes a tray tap show the file-choice dialog, whose second
    // entry deletes the file from storage and from the tray.
    shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
    idle();
    document().trayLayout.getChildAt(0).performClick();
    idle();
    DialogFragment choice = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("FileChoiceDialogFragment");
    shadowOf((AlertDialog)choice.getDialog()).clickOnItem(1);
    idle();
    assertFalse(FileExtensions.getStoredFile(app, names[0]).exists());
    assertEquals(1, document().getTrayCount());

    // Deleting the record's data removes its remaining stored file and every files row.
    RecordSummaryFragment.deleteRecordData(app, recordId);
    assertFalse(FileExtensions.getStoredFile(app, names[1]).exists());
    assertEquals(0, storedFiles().length);
  }
}
