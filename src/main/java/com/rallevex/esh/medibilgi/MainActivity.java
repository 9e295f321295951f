/*
 * Routes each incoming intent to one of the archive, restore, send or receive flows. Custom
 * actions either attach a headless fragment under a tag or open a file chooser, and a plain data
 * URI leads to a restore prompt. A restore counts the archive's records, asks the user, runs
 * ArchiveExtractTask on a background thread and reports through showRestoreResult. An archive
 * build ends in onArchiveFinished. The tag of the finishing fragment then decides whether the
 * archive goes to SendFragment or is shared through ShareHelper. Received archives go straight
 * into startRestore.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.util.List;

public class MainActivity extends BaseActivity
implements ReceiveCallback, SendCallback, ArchiveHost {
  
  /**
   * Passed to the file chooser in handleIntent and matched in onActivityResult, so the returned
   * file is known to be a restore pick.
   */
  private static final int RESTORE_REQUEST_CODE = 95;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The global helpers are set only on a fresh launch, when the saved state is null, and before
    // super.onCreate runs.
    if (savedInstanceState == null) {
      final Context applicationContext = getApplicationContext();
      AppResources.setContext(applicationContext);
      ToastUtils.context = applicationContext;
      ContentQueryHelper.getInstance(applicationContext);
      // With readAgain false, the preference defaults are written only if they have not been
      // applied before, so user choices are kept.
      PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_activity);
    
    getSupportActionBar().setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        
    SpannableStringBuilder builder =
        new SpannableStringBuilder("Example Health Services MediBilgi");

    // This first span gives the whole title its text appearance; the colour span below overrides
    // only the tail. For this 33-character title the tail runs from 24 to 33.
    builder.setSpan(
        new TextAppearanceSpan(this, R.style.MediBilgiTitleTextAppearance),
        0,
        builder.length(),
        0);
    
    // colour the last 9 characters of the title
    builder.setSpan(
        new ForegroundColorSpan(getResources().getColor(R.color.MediBilgiColor)),
        builder.length() - 9,
        builder.length(),
        0);
    getSupportActionBar().setTitle(builder);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    // The launch intent goes through the same routing as later intents delivered to onNewIntent.
    handleIntent(getIntent());
    
    // The banner is shown only on a fresh launch, so recreating the activity does not show it
    // again.
    if (savedInstanceState == null) {
      // show the banner
      startActivity(new Intent(this, BannerActivity.class));
    }
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    handleIntent(intent);
    // Clearing the stored intent means getIntent returns null afterwards; handleIntent already
    // returns early on null.
    setIntent(null); // intent has been handled
  }
  
  private void handleIntent(Intent intent) {
    if (intent == null) return;
    
    final String action = intent.getAction();
    if (action != null) {
      // The ARCHIVE and DNSSEND actions attach the same ArchiveFragment under different tags.
      // onArchiveFinished later uses the tag to choose between sharing and sending.
      if (action.equals("com.rallevex.esh.medibilgi.intent.action.ARCHIVE")) {
        attachArchiveFragment("ShareArchiveFragment");
        return;
      }
      else if (action.equals("com.rallevex.esh.medibilgi.intent.action.UNARCHIVE")) { 
        // set up file chooser to select a .mya file to restore from
        final Intent fileChooserIntent = new Intent(this, FileChooserActivity.class);
        fileChooserIntent.putExtra(FileChooserActivity.SAVE_DIALOG, false);
        fileChooserIntent.putExtra(FileChooserActivity.DISPLAY_HIDDEN_FILES, false);
        fileChooserIntent.putExtra(FileChooserActivity.MULTI_SELECTION, false);
        // (?s) and (?i) make the match dot-all and case-insensitive, so "backup.MYA" and
        // "x.MyMedicalArchive" pass while "x.zip" is hidden.
        fileChooserIntent.putExtra(FileChooserActivity.REGEX_FILENAME_FILTER, "(?si).*\\.(mya|mymedicalarchive)$"); // regex
        startActivityForResult(fileChooserIntent, RESTORE_REQUEST_CODE);
        return;
      }
      else if (action.equals("com.rallevex.esh.medibilgi.intent.action.DNSSEND")) {
        attachArchiveFragment("SendArchiveFragment");
        return;
      }
      else if (action.equals("com.rallevex.esh.medibilgi.intent.action.DNSRECEIVE")) {
        final File externalCacheFolder = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the transfer
        // is abandoned with a toast.
        if (externalCacheFolder == null) {
          ToastUtils.show(R.string.transfer_could_not_be_started);
          return;
        }
        
        // Every receive uses the same fixed file name in the external cache.
        final File tempArchiveFile = new File(externalCacheFolder, "received.mya");
        final ReceiveFragment rxFragment = ReceiveFragment.newInstance(Uri.fromFile(tempArchiveFile));
        // commitAllowingStateLoss avoids the exception a plain commit throws once the activity's
        // state has been saved.
        getSupportFragmentManager()
          .beginTransaction()
          .add(rxFragment, "DNSReceiveFragment")
          .commitAllowingStateLoss();
        return;
      }
    }
    
    // Reached only when the action is null or not one of the four custom actions.
    final Uri archiveUri = intent.getData();
    if (archiveUri == null) 
      return;
    
    final String scheme = archiveUri.getScheme();
    final String lastPathSegment = archiveUri.getLastPathSegment();
    
    if (scheme == null ||
        scheme.equals(ContentResolver.SCHEME_CONTENT) ||
        lastPathSegment.endsWith(".mya") || 
        lastPathSegment.endsWith(".mymedicalarchive")) {
      offerArchiveRestore(archiveUri);
      return;
    }
    
    ToastUtils.show(R.string.cannot_handle_file);
  }
  
  /**
   * Asks the user whether the records in the given archive should be restored.
   */
  void offerArchiveRestore(Uri archiveUri) {
    final int recordCount = new ArchiveReader(this).countRecords(archiveUri);
    // A count of zero or less is reported as an empty archive and no restore is offered.
    if (recordCount <= 0) {
      ErrorDialogFragment.newInstance(R.string.archive_restore_failed_title, R.string.archive_empty)
          .show(getSupportFragmentManager(), "RestoreArchiveFragment");
      return;
    }
    final String prompt;
    if (recordCount == 1) {
      prompt = getResources().getString(R.string.archive_contains_one_record, recordCount);
    }
    else {
      prompt = getResources().getString(R.string.archive_contains_x_records, recordCount);
    }
    
    final FileSizeDialogFragment dialog =
        FileSizeDialogFragment.create(R.string.restore_archive,
            prompt + " " + getResources().getString(R.string.prompt_restore_archive));

    dialog.show(getSupportFragmentManager(), "RestoreArchiveFragment");
    // The callback keeps this activity and the archive URI for when the user answers the dialog.
    dialog.setCallback(new ActivityUriCallback(this, archiveUri));
  }
  
  final void startRestore(Uri archiveUri) {
    // The progress dialog is shown first and then handed to the extract task, which runs off the
    // main thread.
    final ProgressDialogFragment prog = ProgressDialogFragment.newInstance(R.string.restoring_archive);
    prog.show(getSupportFragmentManager(), "ProgressDialogFragment");
    new Thread(new ArchiveExtractTask(this, archiveUri, prog)).start();
  }

  /**
   * Shows the outcome of a restore; restoredRecordIds is null if the restore failed.
   */
  final void showRestoreResult(long[] restoredRecordIds, int errorMessageId) {
    if (restoredRecordIds == null) {
      ErrorDialogFragment.newInstance(R.string.archive_restore_failed_title, errorMessageId)
          .show(getSupportFragmentManager(), "RestoreFailedDialogFragment");
      return;
    }
    final String restoredMessage;
    if (restoredRecordIds.length == 1) {
      restoredMessage = getResources().getString(R.string.one_record_restored);
    }
    else {
      restoredMessage = getResources().getString(R.string.x_records_restored, restoredRecordIds.length);
    }
    
    // number of records that existed before the restore
    final Cursor cursor = ContentQueryHelper.getInstance().queryRecords();
    // Subtracting the restored ids gives the records that existed before. For example, 5 rows with
    // 3 restored gives 2, so the replace prompt is shown; 3 rows with 3 restored gives 0, so only
    // a success dialog appears.
    final int existingCount = cursor.getCount() - restoredRecordIds.length;
    cursor.close();
    
    if (existingCount == 0) {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.archive_restored), restoredMessage)
          .show(getSupportFragmentManager(), "RestoreSucceededDialogFragment");
    }
    else {
      final String message =
          restoredMessage + " " + getResources().getString(R.string.prompt_replace_records);
      final DeleteRecordDialogFragment dialog = DeleteRecordDialogFragment.newInstance(
          getResources().getString(R.string.archive_restored),
          message,
          getResources().getString(R.string.yes_replace),
          getResources().getString(R.string.replace),
          getResources().getString(R.string.keep));
      // The restored ids are handed to the callback for the replace or keep choice.
      dialog.setCallback(new RecordsPruneCallback(this, restoredRecordIds));
      dialog.show(getSupportFragmentManager(), "RestoreSucceededDialogFragment");
    }
    // Sent after either dialog, with this class name attached, so listeners for
    // updateRecordsAction can refresh.
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(RecordsListFragment.updateRecordsAction)
            .putExtra(RecordsListFragment.classNameExtra, getClass().getName()));
  }

  /**
   * Adds an ArchiveFragment holding the ids of all records under the given tag.
   */
  private void attachArchiveFragment(String tag) {
    final Cursor cursor = ContentQueryHelper.getInstance().queryRecords();
    // The array is sized from the row count and filled in cursor order, so after the loop i equals
    // that count.
    final long[] recordIds = new long[cursor.getCount()];
    
    int i = 0;
    final int idIndex = cursor.getColumnIndex("_id");
    while (cursor.moveToNext()) {
      recordIds[i] = cursor.getLong(idIndex);
      i++;
    }
    cursor.close();
    
    final ArchiveFragment fr = ArchiveFragment.newInstance(recordIds);
    getSupportFragmentManager()
      .beginTransaction()
      .add(fr, tag)
      .commitAllowingStateLoss();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful restore pick is handled. The chooser was opened with single selection, so
    // the first result is the chosen file.
    if (requestCode == RESTORE_REQUEST_CODE && resultCode == RESULT_OK) {
      final List<File> files = (List<File>) data.getSerializableExtra(FileChooserActivity.RESULTS);
      final File archiveFile = files.get(0);
      
      // Posting to a Handler runs the restore step on a later main-thread message instead of
      // inside onActivityResult.
      new Handler().post(new FileUriRunnable(this, archiveFile));
    }
    // super is still called for every request code and result.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onReceived(Uri receivedArchiveUri, int errorMessageId) {
    if (receivedArchiveUri != null) {
      // A received archive is restored at once, without the record-count prompt used for opened
      // files.
      startRestore(receivedArchiveUri);
    }
    else {
      // A cancelled transfer gets only a toast; any other error gets a dialog.
      if (errorMessageId == R.string.transfer_canceled) 
        ToastUtils.show(errorMessageId);
      else
        ErrorDialogFragment.newInstance(R.string.transfer_failed, errorMessageId)
          .show(getSupportFragmentManager(), "ReceiveFailedDialog");
    }
  }

  @Override
  public final void onSent(Uri archiveUri, int errorMessageId) {
    // A non-null URI means success. A null URI with the canceled message gives a toast, and any
    // other error gives a dialog.
    if (archiveUri != null) {
      ToastUtils.show(R.string.send_succeeded);
    }
    else {
      if (errorMessageId == R.string.transfer_canceled)
        ToastUtils.show(errorMessageId);
      else
        ErrorDialogFragment.newInstance(R.string.transfer_failed, errorMessageId)
          .show(getSupportFragmentManager(), "SendFailedDialog");
    }
  }

  @Override
  public final void onArchiveFinished(Uri archiveUri, int errorMessageId) {
    // The send tag is looked up first and the share tag only if no send fragment is attached.
    Fragment archiveFragment =
        getSupportFragmentManager().findFragmentByTag("SendArchiveFragment"); // DNS-SEND
    
    if (archiveFragment == null) {
      archiveFragment =
          getSupportFragmentManager().findFragmentByTag("ShareArchiveFragment"); // Share to other application
    }
    else {
      getSupportFragmentManager()
        .beginTransaction()
        .remove(archiveFragment)
        .commit();
    }
    
    // The build counts as failed when no archive URI was produced or neither tagged fragment is
    // attached; errorMessageId is then shown.
    final boolean fail = archiveUri == null || archiveFragment == null;
    
    if (fail) {
      // errorMessageId contains the error message, if archive failed.
      ErrorDialogFragment.newInstance(R.string.archive_failed, errorMessageId)
          .show(getSupportFragmentManager(), "ArchiveFailedDialogFragment");
      return;
    }
    
    getSupportFragmentManager()
      .beginTransaction()
      .remove(archiveFragment)
      .commit();

    // The tag of the found fragment picks the path: send passes the archive URI to a new
    // SendFragment, and anything else is shared with a message.
    if ("SendArchiveFragment".equals(archiveFragment.getTag())) {
      final SendFragment txFragment = SendFragment.newInstance(archiveUri);
      getSupportFragmentManager()
        .beginTransaction()
        .add(txFragment, "DNSSendFragment")
        .commitAllowingStateLoss();
    }
    else {
      final long[] recordIds = ((ArchiveFragment) archiveFragment).getRecordIds();
      final String title = AppResources.getString(R.string.my_medical_archive);
      
      final String message;
      // For a single record the message names the patient from its patientTitle column; otherwise
      // it gives the record count.
      if (recordIds.length == 1) {
        final long id = recordIds[0];
        final ContentQueryHelper db = ContentQueryHelper.getInstance();
        final Cursor record = db.queryRecord(id);
        final int index = record.getColumnIndex("patientTitle");
        final String patientName = record.getString(index);
        record.close();
        message = AppResources.getContext().getString(R.string.archive_with_name_is_attached, patientName);
      }
      else {
        message =
            AppResources.getContext().getString(R.string.archive_with_quantity_is_attached, recordIds.length);
      }
      ShareHelper.share(this, title, message, archiveUri);
    }
  }
  @Override
  public final boolean shouldRequirePassword() {
    return false;
  }
}
