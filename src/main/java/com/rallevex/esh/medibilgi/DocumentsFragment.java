/*
 * Lists document items through an ItemListAdapter whose helper and view factory add a tray of file
 * thumbnails to each item. Attaching runs from the context menu to the camera or a content picker,
 * then onActivityResult, then attach, which copies the content into app storage under a fresh name
 * and adds a files row linking it to the record, this section and the chosen item. attachItem and
 * photoPath are saved with the instance state because the fragment may be re-created while the
 * camera or picker is open. Deleting a file, or an item through FilesHelper, removes both the
 * files rows and the stored copies through deleteFiles.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Documents as items, each with its attached files as thumbnails in a tray. A file is attached
 * from the item's menu while editing; a thumbnail opens its file, or while editing offers to
 * delete it.
 */
public class DocumentsFragment extends ItemListFragment implements TrayItemClickListener, DialogChoiceListener {

    /**
     * Request codes that tell onActivityResult whether a camera photo or a picked file has come
     * back.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_FILE = 2;

    // The item the next file joins, the camera's output, and the file a tray dialog is for.
    private long attachItem;
    /**
     * Path of the temporary file the camera writes into; onActivityResult reads it and then
     * deletes it.
     */
    private String photoPath;
    /**
     * _id of the files row behind the tapped thumbnail, set before the open-or-delete choice; it
     * is not saved with the instance state.
     */
    private long selectedFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            attachItem = savedInstanceState.getLong("attachItem");
            photoPath = savedInstanceState.getString("photoPath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("attachItem", attachItem);
        outState.putString("photoPath", photoPath);
    }

    @Override
    public ItemListAdapter createAdapter() {
        return new ItemListAdapter(this, new FilesHelper(this, getItemType(), getRecordId()));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Take photo is offered only when the device reports a camera.
        if (CameraChecker.hasCamera(getActivity()))
            menu.add(0, R.id.items_menu_take_photo, 0, R.string.take_photo);
        menu.add(0, R.id.items_menu_choose_photo, 0, R.string.choose_photo);
        menu.add(0, R.id.items_menu_choose_file, 0, R.string.items_add_file);
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        final int id = item.getItemId();
        if (id != R.id.items_menu_take_photo && id != R.id.items_menu_choose_photo
                && id != R.id.items_menu_choose_file)
            return super.onContextItemSelected(item);

        // The item is remembered now, because the result arrives later in onActivityResult without
        // any menu info.
        attachItem = getAdapter().getItemId(((ItemContextMenuInfo) item.getMenuInfo()).position);
        if (id == R.id.items_menu_take_photo) {
            final File photo = FileExtensions.createTempFile("jpg", getActivity());
            // A null temp file means storage could not be used, so a toast is shown instead of
            // starting the camera.
            if (photo == null) {
                ToastUtils.show(R.string.photo_storage_unavailable);
                return true;
            }
            photoPath = photo.getPath();
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to this file instead of returning it in the result
            // Intent, so REQUEST_PHOTO does not need data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            startActivityForResult(intent, REQUEST_PHOTO);
        }
        else {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The photo choice narrows the picker to images; CATEGORY_OPENABLE asks only for
            // content that openInputStream can read.
            intent.setType(id == R.id.items_menu_choose_photo ? "image/*" : "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_FILE);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQUEST_PHOTO && photoPath != null) {
            attach(Uri.fromFile(new File(photoPath)));
            // attach has already copied the photo into the stored files, so the temporary capture
            // is removed, and this happens even when the copy failed.
            new File(photoPath).delete();
        }
        else if (requestCode == REQUEST_FILE && data != null && data.getData() != null) {
            attach(data.getData());
        }
    }

    /**
     * Copies the file into the stored files, under a new name with the original extension, and
     * lists it with its thumbnail.
     */
    private void attach(Uri uri) {
        final ContentResolver resolver = getActivity().getContentResolver();
        // The extension comes from the display name. When that gives an empty extension, the MIME
        // type supplies one, so a dotless name of type image/jpeg gets jpg. If both fail, the
        // stored name has no extension.
        String ext = FileExtensions.getExtension(getDisplayName(resolver, uri));
        final String type = resolver.getType(uri);
        if (ext.length() == 0 && type != null) {
            final String typeExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (typeExt != null) ext = typeExt;
        }

        String name;
        File file;
        int n = 0;
        // Names are the current millisecond plus a counter, tried until no stored file has that
        // name; with ext pdf the names tried are T_0.pdf, T_1.pdf and so on, where T is read again
        // on each try.
        do {
            name = System.currentTimeMillis() + "_" + n++ + (ext.length() > 0 ? "." + ext : "");
            file = FileExtensions.getStoredFile(getActivity(), name);
        } while (file.exists());

        // A failed copy may leave a partial file behind, so the file is removed before the failure
        // is reported.
        if (!copy(resolver, uri, file)) {
            file.delete();
            ToastUtils.show(R.string.file_uncreatable_message);
            return;
        }

        final ContentValues v = new ContentValues();
        v.put("record_id", getRecordId());
        v.put("section", getItemType().getKey());
        // section is stored next to item_id because item ids repeat across section tables, and the
        // tray filters on it.
        v.put("item_id", attachItem);
        v.put("filename", name);
        // The thumbnail is computed from the stored copy; bindExtras shows a blank icon when it is
        // null or cannot be decoded.
        v.put("thumbnail", ImageUtils.loadThumbnail(file));
        ContentQueryHelper.getInstance().getWritableDatabase().insert("files", null, v);
        refreshList();
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs, falls back to the last path segment,
     * and returns an empty string rather than null.
     */
    private static String getDisplayName(ContentResolver resolver, Uri uri) {
        String name = uri.getLastPathSegment();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
                c.close();
            }
        }
        return name == null ? "" : name;
    }

    private static boolean copy(ContentResolver resolver, Uri uri, File target) {
        // The holders let the finally block close only the streams that were actually opened, for
        // example only the input when creating the output file throws.
        final StreamHolder in = new StreamHolder();
        final StreamHolder out = new StreamHolder();
        try {
            final InputStream input = resolver.openInputStream(uri);
            if (input == null) return false;
            in.stream = input;
            final OutputStream output = new FileOutputStream(target);
            out.stream = output;
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0)
                output.write(buffer, 0, count);
            // true only after the whole stream has been written; any IOException, including one
            // from opening the target, gives false.
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (in.stream != null) new StreamCloser(in).run();
            if (out.stream != null) new StreamCloser(out).run();
        }
    }

    @Override
    public void onTrayItemClick(ButtonTrayLayout tray, View button) {
        // Tray buttons carry their files row _id as a Long tag, set in TrayFactory.bindExtras.
        selectedFile = (Long) button.getTag();
        // Outside editing, a tap opens the file directly; while editing, it offers open or delete
        // in a dialog titled with the tray's title text.
        if (!isEditing) {
            openFile();
            return;
        }
        final ChoiceDialogFragment f = ChoiceDialogFragment.newInstance(tray.getTitleView().getText().toString(),
                new String[] { getString(R.string.items_open), getString(R.string.delete) }, false);
        f.setListener(this);
        f.show(getActivity().getSupportFragmentManager(), "FileChoiceDialogFragment");
    }

    @Override
    public void onItemSelected(String item) {
        // The choice is compared with the delete label text, so any other choice opens the file.
        if (item.equals(getString(R.string.delete)))
            deleteFile();
        else
            openFile();
    }

    @Override
    public void onClear() {
    }

    /**
     * Looks up the stored name of selectedFile; it returns null when the row no longer exists, and
     * openFile then does nothing.
     */
    private String getFilename() {
        final Cursor c = ContentQueryHelper.getInstance().getReadableDatabase().query("files",
                new String[] { "filename" }, "_id = ?", new String[] { String.valueOf(selectedFile) },
                null, null, null);
        final String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    private void openFile() {
        final String name = getFilename();
        if (name == null) return;
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FileExtensions.getExtension(name).toLowerCase(Locale.US));
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(FileExtensions.getStoredFile(getActivity(), name)),
                type == null ? "*/*" : type);
        // The receiving app is granted read permission on the URI; if no app handles the type, a
        // toast says so.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            ToastUtils.show(R.string.cannot_handle_file);
        }
    }

    private void deleteFile() {
        deleteFiles(getActivity(), "_id = ?", new String[] { String.valueOf(selectedFile) });
        refreshList();
    }

    /**
     * Deletes the files rows the selection picks, with their stored copies.
     */
    static void deleteFiles(Context context, String selection, String[] args) {
        // Names are read before the rows are deleted, since the stored files can only be found
        // through them; rows with a null filename are deleted without touching storage.
        final SQLiteDatabase db = ContentQueryHelper.getInstance().getWritableDatabase();
        final Cursor files = db.query("files", new String[] { "filename" }, selection, args, null, null, null);
        while (files.moveToNext()) {
            if (!files.isNull(0))
                FileExtensions.getStoredFile(context, files.getString(0)).delete();
        }
        files.close();
        // The rows are deleted whatever each File.delete returned.
        db.delete("files", selection, args);
    }

    /**
     * Section data helper whose items get tray views and take their attached files with them when
     * deleted.
     */
    static final class FilesHelper extends SectionDataHelper {
        FilesHelper(Fragment fragment, RecordSection section, long recordId) {
            super(fragment, section, recordId);
        }

        @Override
        ItemViewFactory createViewFactory() {
            return new TrayFactory(fragment.getActivity(), section);
        }

        /**
         * The item goes with its attached files.
         */
        @Override
        public void deleteItem(int i) {
            // Files are matched by section key and the item's row id, so a same-numbered item's
            // files in another section stay. They are removed before super deletes the row, while
            // getRowId(i) still points at it.
            deleteFiles(fragment.getActivity(), "section = ? AND item_id = ?",
                    new String[] { section.getKey(), String.valueOf(getRowId(i)) });
            super.deleteItem(i);
        }
    }

    /**
     * Item views with a tray of the item's files, each button tagged with its files row _id.
     */
    static final class TrayFactory extends ItemViewFactory {
        TrayFactory(Context context, RecordSection section) {
            super(context, section);
        }

        /**
         * Every item view is a ButtonTrayLayout, which the cast in bindExtras relies on.
         */
        @Override
        ItemView createView(int rowCount) {
            return new ButtonTrayLayout(context, rowCount);
        }

        @Override
        void bindExtras(ItemListAdapter adapter, ItemView view, int i) {
            final ButtonTrayLayout tray = (ButtonTrayLayout) view;
            // One query is run for each item each time its view is bound.
            final Cursor c = ContentQueryHelper.getInstance().queryFiles(adapter.getItemId(i), adapter.helper.recordId);
            final List<ImageButton> buttons = new ArrayList<ImageButton>();
            while (c.moveToNext()) {
                // Item ids are per table, so files of other sections' items are skipped.
                if (!section.getKey().equals(c.getString(c.getColumnIndex("section")))) continue;
                final ImageButton b = new ImageButton(context);
                final byte[] thumbnail = c.getBlob(c.getColumnIndex("thumbnail"));
                // decodeByteArray returns null for bytes it cannot decode, so a bad blob also gets
                // the blank file icon.
                final Bitmap bmp = thumbnail == null ? null
                        : BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                if (bmp == null)
                    b.setImageDrawable(ImageUtils.getBlankFileDrawable());
                else
                    b.setImageBitmap(ImageUtils.overlayOnBlank(bmp));
                b.setTag(c.getLong(c.getColumnIndex("_id")));
                buttons.add(b);
            }
            c.close();
            tray.setTrayViews(buttons.toArray(new ImageButton[0]));
            // An item with no files hides its tray.
            tray.setTrayVisible(buttons.size() > 0);
            // The adapter's fragment must implement TrayItemClickListener; this fragment does, so
            // taps reach onTrayItemClick.
            tray.setOnTrayItemClickListener((TrayItemClickListener) adapter.fragment);
        }
    }
}
