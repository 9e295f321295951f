/*
 * Shows one medical record as a list: a header with the patient's photo and name, then one row per
 * record section. The record id comes from saved state or from the launching intent. Reads and
 * writes go through ContentQueryHelper, and changes are broadcast with LocalBroadcastManager so
 * other open views can refresh. Delete, archive, export and private sections may first pass
 * through AuthenticationActivity; the request code carries the pending action, and
 * onActivityResult replays it through performMenuAction or openSection. New photos come from the
 * camera or a content picker and are stored as JPEG bytes in the general information section.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordSummaryFragment extends SherlockListFragment implements ArchiveHost {
  /**
   * Tag put on the photo button while the default icon is shown; showPhotoOptions compares against
   * it to decide whether to offer deleting the photo.
   */
  private static final Integer noPhotoTag = 1;

  /**
   * The current record ID.
   */
  long recordId;

  /**
   * File URI that the camera app writes into. It is kept in the instance state so it is still
   * known when the camera result arrives after the activity was recreated.
   */
  private Uri photoTempUri;

  /**
   * Both receivers are registered in onStart and unregistered in onStop, so they only react while
   * the fragment is visible.
   */
  private BroadcastReceiver listUpdateReceiver = new ListUpdateReceiver(this);
  private BroadcastReceiver summaryUpdateReceiver = new SummaryUpdateReceiver(this);

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // These keys must match the ones read back in onActivityCreated.
    outState.putLong("recordID", recordId);
    outState.putParcelable("recordPhotoTempUri", photoTempUri);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if(savedInstanceState != null) {
      recordId = savedInstanceState.getLong("recordID");
      photoTempUri = savedInstanceState.getParcelable("recordPhotoTempUri");
    }
    else {
      // With no extra the id falls back to 0.
      recordId = getActivity().getIntent().getLongExtra("com.rallevex.esh.medibilgi.intent_record_id", 0);
      photoTempUri = null;
    }

    setHasOptionsMenu(true);
    getListView().setBackgroundResource(R.drawable.background);

    // The header is added before setupSections sets the adapter, which older ListView versions
    // require.
    View header = getActivity().getLayoutInflater().inflate(R.layout.record_summary_header, null);
    getListView().addHeaderView(header);
    refreshHeader(); // set up dynamic parts of the header, such as the name and photo
    
    // The header views are found through the activity, which works because the header is now part
    // of the list view.
    ImageButton photoButton = (ImageButton)getActivity().findViewById(R.id.record_image);
    photoButton.setOnClickListener(new PhotoClickListener(this, photoButton));
    
    Button nameButton = (Button)getActivity().findViewById(R.id.record_name_text);
    nameButton.setOnClickListener(new NameClickListener(this, nameButton));
    
    setupSections();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.record_summary_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    // Only leaf items are intercepted, and only while a password is required. The item id is
    // swapped for a private request code so that onActivityResult can map it back to the same menu
    // action.
    if(!item.hasSubMenu() && AuthManager.isAuthRequired(getActivity())) {
      Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
      intent.putExtra("com.rallevex.esh.medibilgi.authtitle", R.string.please_enter_the_password);

      /* Authenticate now and remember what to do after confirmation. */
      int requestCode = item.getItemId();
      switch(requestCode) {
      case R.id.menu_item_record_delete:
        requestCode = 0x9997;
        break;

      case R.id.menu_item_record_archive:
        requestCode = 0x9998;
        break;

      case R.id.menu_item_record_export:
        requestCode = 0x9999;
        break;

      default:
        // other items, such as up, need no password
        return super.onOptionsItemSelected(item);
      }

      startActivityForResult(intent, requestCode);
      result = true;
    }
    else if(performMenuAction(item.getItemId())) {
      result = true;
    }
    else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  /**
   * Returns false for ids it does not handle. onActivityResult relies on this to treat such a code
   * as a section index instead.
   */
  private boolean performMenuAction(int itemId) {
    boolean result = true;
    switch(itemId) {
    case R.id.menu_item_record_delete:
      DeleteRecordDialogFragment frag = DeleteRecordDialogFragment.newInstance(
          AppResources.getString(R.string.prompt_delete_record_title),
          AppResources.getString(R.string.prompt_delete_record_message),
          AppResources.getContext().getString(R.string.yes_delete_record, getPatientTitle()),
          AppResources.getString(R.string.delete),
          AppResources.getString(R.string.cancel));
      frag.setCallback(new DeleteConfirmListener(this));
      frag.show(getActivity().getSupportFragmentManager(), "deleteRecordConfirmationDialogFragment");
      break;

    case R.id.menu_item_record_archive:
      ArchiveFragment fragment = ArchiveFragment.newInstance(new long[] { recordId });
      // Added with no UI under this tag; onArchiveFinished looks it up by the same tag to remove
      // it.
      getFragmentManager().beginTransaction().add(fragment, "ShareArchiveFragment").commit();
      break;

    case R.id.menu_item_record_export:
      Intent intent = new Intent(getActivity(), ExportActivity.class);
      intent.putExtra("com.rallevex.esh.medibilgi.intent_record_id", recordId);
      startActivity(intent);
      break;

    default:
      result = false;
    }

    return result;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Broadcasts sent while the fragment is stopped are missed, so onStart below refreshes the
    // header and the rows itself.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        listUpdateReceiver, new IntentFilter(RecordsListFragment.updateRecordsAction));
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        summaryUpdateReceiver, new IntentFilter(RecordSummaryActivity.updateItemsAction));

    refreshHeader();
    ((RecordSummaryAdapter)getListAdapter()).notifyDataSetChanged();
  }

  @Override
  public void onStop() {
    super.onStop();
    
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(listUpdateReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(summaryUpdateReceiver);
  }

  private String getPatientTitle() {
    Cursor record = ContentQueryHelper.getInstance().queryRecord(recordId);
    String recordTitle;
    int titleColumn = record.getColumnIndex("patientTitle");
    // A null title becomes an empty string, so the name button and the delete prompt never receive
    // null.
    if(!record.isNull(titleColumn)) {
      recordTitle = record.getString(titleColumn);
    }
    else {
      recordTitle = "";
    }
    record.close();
    return recordTitle;
  }

  public final void refreshHeader() {
    Bitmap photo = null;

    Cursor record = ContentQueryHelper.getInstance().queryRecord(recordId);
    int photoColumn = record.getColumnIndex("patientPhoto");
    // With a null column the photo stays null and showPhoto falls back to the default icon; a blob
    // that cannot be decoded also leaves the photo null.
    if(!record.isNull(photoColumn)) {
      byte[] recordPhoto = record.getBlob(photoColumn);
      photo = BitmapFactory.decodeByteArray(recordPhoto, 0, recordPhoto.length);
    }
    record.close();

    showPhoto(photo);
    ((Button)getActivity().findViewById(R.id.record_name_text)).setText(getPatientTitle());
  }

  public final void setupSections() {
    getListView().setHeaderDividersEnabled(false);
    getListView().setFooterDividersEnabled(false);

    // The names follow RecordSection.values() order, so index i labels ordinal i. onListItemClick
    // turns the row id back into that ordinal. The advance directives row is labelled with the
    // about string.
    RecordSection[] allSections = RecordSection.values();
    String[] sectionNames = new String[allSections.length];
    int i = 0;
    for(RecordSection section : allSections) {
      if(section == RecordSection.ADVANCE_DIRECTIVES) {
        sectionNames[i++] = AppResources.getString(R.string.about);
      }
      else {
        sectionNames[i++] = section.getTitle();
      }
    }
    setListAdapter(new RecordSummaryAdapter(getActivity(), sectionNames, recordId));
  }

  public final void showPhotoOptions(ImageButton photoButton) {
    List<String> choices = new ArrayList<String>(3);

    String deletePhoto = AppResources.getString(R.string.delete_photo);
    // The delete choice is offered only when a photo is shown and the take choice only with a
    // camera, so the dialog lists one to three choices. The listener gets both strings to
    // recognise which one was picked.
    if(photoButton.getTag() != noPhotoTag) {
      choices.add(deletePhoto);
    }
    String takePhoto = AppResources.getString(R.string.take_photo);
    if(CameraChecker.hasCamera(getActivity())) {
      choices.add(takePhoto);
    }
    choices.add(AppResources.getString(R.string.choose_photo));

    ChoiceDialogFragment frag = ChoiceDialogFragment.newInstance(
        AppResources.getString(R.string.profile_photo),
        choices.toArray(new String[0]), false);
    frag.setListener(new PhotoOptionListener(this, deletePhoto, takePhoto));
    frag.show(getActivity().getSupportFragmentManager(), "recordImageFragment");
  }

  private void showPhoto(Bitmap photo) {
    ImageButton photoButton = (ImageButton)getActivity().findViewById(R.id.record_image);

    // The tag is set together with the image so that showPhotoOptions can read it later:
    // noPhotoTag for the default icon, 0 for a real photo.
    if(photo == null) {
      photoButton.setImageDrawable(AppResources.getContext().getDrawable(R.drawable.ic_profile));
      photoButton.setTag(noPhotoTag);
    }
    else {
      photoButton.setImageBitmap(photo);
      photoButton.setTag(0);
    }

    /* The background level reflects whether or not a photo is present. */
    LevelListDrawable levelListDrawable = (LevelListDrawable)photoButton.getBackground();
    // Level 1 when a photo is present, 0 otherwise.
    levelListDrawable.setLevel(photo != null ? 1 : 0);
  }
  
  private void savePhoto(Bitmap photo) {
    // save the photo
    ContentValues values = new ContentValues();
    // A null photo clears the column; this is how deletePhoto removes the picture.
    if(photo == null) {
      values.putNull("patientPhoto");
    }
    else {
      // The header then shows the fitted and rotated bitmap, the same one that is stored.
      photo = ImageUtils.fitAndRotate(photo, true, 0);
      values.put("patientPhoto", ImageUtils.toJpegBytes(photo));
    }

    ContentQueryHelper.getInstance().updateSection(recordId, RecordSection.GENERAL_INFORMATION, values);
    showPhoto(photo);

    // Notify other views (which could be open already) of the changes.
    Intent updateIntent = new Intent(RecordsListFragment.updateRecordsAction);
    // The sender's class name travels with the broadcast so that receivers can tell where the
    // change came from.
    updateIntent.putExtra(RecordsListFragment.classNameExtra, getClass().getName());
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
  }
  
  public final void deletePhoto() {
    savePhoto(null);
  }
  
  public final void takePhoto() {
    // photoTempUri is only replaced when a temp file could be created; otherwise a toast is shown
    // and no camera is started.
    File tempPhotoFile = FileExtensions.createTempFile("jpg", getActivity());
    if(tempPhotoFile != null) {
      photoTempUri = Uri.fromFile(tempPhotoFile);
    }

    if(tempPhotoFile == null || photoTempUri == null) {
      ToastUtils.show(R.string.photo_storage_unavailable);
    }
    else {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoTempUri);
      // Request code 1 is matched in onActivityResult to read the photo back from photoTempUri.
      startActivityForResult(intent, 1);
    }
  }
  
  public final void pickPhoto() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    // Request code 2 marks a result from the content picker.
    startActivityForResult(intent, 2);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 0x229 is handled as the authentication-passed result. The private codes are mapped back to
    // menu ids, for example 0x9997 becomes the delete item id. Any other code is a section index
    // from onListItemClick: performMenuAction returns false for it, so openSection opens that
    // section.
    if(resultCode == 0x229) {
      /* Authentication passed, carry out what was waiting for it. */
      switch(requestCode) {
      case 0x9997: // delete record
        requestCode = R.id.menu_item_record_delete;
        break;

      case 0x9998: // archive record
        requestCode = R.id.menu_item_record_archive;
        break;

      case 0x9999: // export record
        requestCode = R.id.menu_item_record_export;
        break;

      default:
        break;
      }

      if(!performMenuAction(requestCode)) {
        openSection(requestCode);
      }
    }
    else if(resultCode == Activity.RESULT_OK) {
      // The camera writes to the EXTRA_OUTPUT URI and returns no data URI, so the image is loaded
      // from photoTempUri.
      if(requestCode == 1) { // taking photo resulted in OK, the result will be a full-size photo available at the URI we specified above with the extra
        // no data.getData() here
        savePhoto(ImageUtils.loadBitmapFromUri(getActivity().getContentResolver(), photoTempUri));
      }
      else if(requestCode == 2) { // photo chooser app open result
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri selectedImageUri = data.getData();
        Bitmap selectedImageBitmap = null;
        if(selectedImageUri != null) {
          // The picked content URI is resolved to a file path through the MediaStore DATA column,
          // and the file is decoded. The bitmap stays null when there is no URI, no cursor, no
          // such column or no row.
          String filePathColumn[] = { MediaStore.Images.Media.DATA };
          Cursor cursor = contentResolver.query(selectedImageUri, filePathColumn, null, null, null);
          if(cursor != null) {
            int pathColumn = cursor.getColumnIndex(filePathColumn[0]);
            if(pathColumn >= 0 && cursor.moveToFirst()) {
              selectedImageBitmap = BitmapFactory.decodeFile(cursor.getString(pathColumn));
            }
            cursor.close();
          }
        }

        // an image that can't be read keeps the current photo
        if(selectedImageBitmap != null) {
          savePhoto(selectedImageBitmap);
        }
      }

      // super is only reached for RESULT_OK results.
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  public final void showRenameDialog(Button nameButton) {
    // The dialog starts with the current name, fully selected, so typing replaces it.
    TextInputDialogFragment frag = TextInputDialogFragment.newInstance(
        AppResources.getString(R.string.rename_record),
        nameButton.getText().toString(),
        ChoiceProvider.toInputType(4));
    frag.setSelectAll();
    frag.setTextListener(new RenameListener(this, nameButton));
    frag.show(getActivity().getSupportFragmentManager(), "InputSolicitorDialogFragment");
  }
  
  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    // The row id is used as the RecordSection ordinal, matching the order built in setupSections.
    int sectionIndex = (int)id;
    RecordSection section = RecordSection.values()[sectionIndex];

    /* The advance directives entry opens the about screen. */
    if(section == RecordSection.ADVANCE_DIRECTIVES) {
      startActivity(new Intent(getActivity(), AboutActivity.class));
    }
    else {
      // A private section needs a password first. Its index becomes the request code, and
      // onActivityResult opens it once authentication passes.
      if(AuthManager.isAuthRequired(getActivity()) && ItemsActivity.isSectionPrivate(getActivity(), section)) {
        // pass sectionIndex as the request code so we know what to do when authentication passed
        startActivityForResult(new Intent(getActivity(), AuthenticationActivity.class), sectionIndex);
      }
      else {
        openSection(sectionIndex);
      }
    }
  }

  private void openSection(int sectionIndex) {
    RecordSection section = RecordSection.values()[sectionIndex];

    Intent intent;
    // Tests and documents have their own activities. Every other section opens ItemsActivity,
    // which is told the section by its enum name.
    if(section == RecordSection.TESTS) {
      intent = new Intent(getActivity(), TestsSummaryActivity.class);
    }
    else if(section == RecordSection.DOCUMENTS_PHOTOS) {
      intent = new Intent(getActivity(), FileRepsActivity.class);
    }
    else {
      intent = new Intent(getActivity(), ItemsActivity.class);
      intent.putExtra("com.rallevex.esh.medibilgi.intent_item_id", section.name());
    }

    intent.putExtra("com.rallevex.esh.medibilgi.intent_record_id", recordId);
    startActivity(intent);
  }
  
  /**
   * Deletes the files and the row, then finishes the activity because the shown record no longer
   * exists.
   */
  public final void deleteRecord() {
    deleteRecordData(getActivity(), recordId);

    /* Close the details view. */
    getActivity().finish();
  }

  @Override
  public final void onArchiveFinished(Uri uri, int errorMessageId) {
    // The archive fragment has done its work, so it is removed whether the archive succeeded or
    // failed.
    Fragment fragment = getFragmentManager().findFragmentByTag("ShareArchiveFragment");
    if(fragment != null) {
      getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    // A null uri means failure, and errorMessageId gives the reason shown in the dialog.
    if(uri == null) {
      ErrorDialogFragment.newInstance(R.string.archive_failed,
          errorMessageId).show(getFragmentManager(), "ArchiveFailedDialogFragment");
    }
    else {
      Cursor infoCursor = ContentQueryHelper.getInstance().queryRecord(recordId);
      String recordTitle = infoCursor.getString(infoCursor.getColumnIndex("patientTitle"));
      infoCursor.close();
      
      String shareSubject = AppResources.getString(R.string.my_medical_archive);
      String shareText = AppResources.getContext().getString(R.string.archive_with_name_is_attached, recordTitle);
      // On success the archive is shared with a message that names the record.
      ShareHelper.share(getActivity(), shareSubject, shareText, uri);
    }
  }

  /**
   * Static so it can be called without an instance. Stored files are deleted first, while the
   * record's file rows can still be queried; rows with a null filename are skipped. The record
   * itself is deleted last.
   */
  public static void deleteRecordData(Context context, long recordId) {
    Cursor attachedFiles = ContentQueryHelper.getInstance().queryFiles(null, recordId);
    int nameColumn = attachedFiles.getColumnIndex("filename");
    while(attachedFiles.moveToNext()) {
      if(!attachedFiles.isNull(nameColumn)) {
        File toDelete = FileExtensions.getStoredFile(context, attachedFiles.getString(nameColumn));
        toDelete.delete();
      }
    }
    attachedFiles.close();
    
    ContentQueryHelper.getInstance().deleteRecord(recordId);
  }
}
