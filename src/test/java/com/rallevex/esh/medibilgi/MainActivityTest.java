/*
 * Start MainActivity from a launcher intent and through the add-record menu item, checking the
 * action-bar title, the record rows, the banner activity started at launch and the confirmation
 * step before a record is added. The launch test also draws the whole window into a bitmap and
 * writes it as a PNG.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and adds a record. Run alone, it is the README's
 * start command: the window is saved as target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class MainActivityTest {

    /**
     * Asks the adapter for a fresh row view, so the text is read even when the list has not laid
     * that row out.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.record_row_name_text)).getText().toString();
    }

    @Test
    public void launcherStartShowsFirstRecordAndBanner() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Example Health Services MediBilgi", title.toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // On a fresh database the list already holds a first record titled "My Information".
        assertEquals("My Information", rowText(list, 0));
        assertEquals(BannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View window = activity.getWindow().getDecorView();
        // Draws the laid-out window into an ARGB bitmap of its size; the native graphics mode
        // makes the drawing real.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Writing fails unless a target directory exists under the working directory.
        FileOutputStream out = new FileOutputStream(new File("target", "main-activity.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void addRecordAfterConfirmation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_add_record);
        shadowOf(Looper.getMainLooper()).idle();

        FileSizeDialogFragment dialog = (FileSizeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("createRecordConfirmationDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The new record follows the existing one, making two rows in the database.
        assertEquals("New Record", rowText(list, 1));
        Cursor records = ContentQueryHelper.getInstance().queryRecords();
        assertEquals(2, records.getCount());
        records.close();
    }
}
