/*
 * Main screen listing every record, bound from a cursor by SimpleCursorAdapter, with this fragment
 * as the view binder that draws the photos. The cursor is reloaded on each start, after a record
 * is created, and on updateRecordsAction broadcasts handled by RecordsListReceiver. loadRecords
 * makes sure at least one record exists. Opening settings and using the menu can require the
 * password first.
 */
package com.rallevex.esh.medibilgi;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class RecordsListFragment extends SherlockListFragment implements SimpleCursorAdapter.ViewBinder {
  /**
   * Action and extra names are shared with RecordSummaryFragment, which sends this action after it
   * changes a record.
   */
  public static String updateRecordsAction = "com.rallevex.esh.medibilgi.action.updaterecords";
  public static String classNameExtra = "com.rallevex.esh.medibilgi.extra.classname";

  /**
   * Owned by this fragment: it is closed when loadRecords replaces it and in onStop.
   */
  private Cursor recordsCursor;

  private BroadcastReceiver updateReceiver = new RecordsListReceiver(this);

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    setHasOptionsMenu(true);
    getListView().setBackgroundResource(R.drawable.background);
    getListView().setFooterDividersEnabled(false);
    View footer = getActivity().getLayoutInflater().inflate(R.layout.main_footer, null);
    getListView().addFooterView(footer);
    
    getActivity().findViewById(R.id.settings_button).setOnClickListener(new SettingsClickListener(this));
    getActivity().findViewById(R.id.help_button).setOnClickListener(new HelpClickListener(this));
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    loadRecords();

    // Listen to our own events to allow representing changes from others.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(updateRecordsAction));
  }

  @Override
  public void onStop() {
    super.onStop();
    
    // The cursor is closed on stop; onStart loads a fresh one.
    recordsCursor.close();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.main_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    // While a password is required, every item only starts authentication with no result, and the
    // chosen item is not carried out afterwards.
    if(AuthManager.isAuthRequired(getActivity())) {
      startActivity(new Intent(getActivity(), AuthenticationActivity.class));
    }
    else {
      if (item.getItemId() == R.id.menu_item_add_record) {
        FileSizeDialogFragment frag = FileSizeDialogFragment.newInstance(R.string.new_record, R.string.prompt_create_record_message);
        frag.setCallback(new CreateRecordListener(this));
        frag.show(getActivity().getSupportFragmentManager(), "createRecordConfirmationDialogFragment");
      }
      else {
        result = super.onOptionsItemSelected(item);
      }
    }

    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Only requireAuthForSettings starts an activity for result here, so the authentication-passed
    // code means settings should open.
    if(resultCode == 0x229) {
      openSettings();
    }
  }

  public final void requireAuthForSettings() {
    if(AuthManager.isAuthRequired(getActivity())) {
      startActivityForResult(new Intent(getActivity(), AuthenticationActivity.class)
      .putExtra("com.rallevex.esh.medibilgi.authtitle", R.string.please_enter_the_password), 0);
    }
    else {
      openSettings();
    }
  }
  
  private void openSettings() {
    startActivity(new Intent(getActivity(), SettingsActivity.class));
  }

  public final void openHelp() {
    startActivity(new Intent(getActivity(), HelpActivity.class));
  }

  public final void createRecord() {
    // The new record gets the new_record string as its title.
    ContentQueryHelper.getInstance().insertRecord(AppResources.getString(R.string.new_record));
    
    // update the list
    loadRecords();
  }
  
  public final void loadRecords() {
    if(recordsCursor != null) {
      recordsCursor.close(); // the list's previous cursor
    }
    recordsCursor = ContentQueryHelper.getInstance().queryRecords();

    /* Always have at least one record in the database. */
    if(recordsCursor.getCount() == 0) {
      recordsCursor.close();
      ContentQueryHelper.getInstance().insertRecord(AppResources.getString(R.string.my_information));
      recordsCursor = ContentQueryHelper.getInstance().queryRecords();
    }

    String[] from = new String[] { "patientTitle", "patientPhoto" };
    int[] to = new int[] { R.id.record_row_name_text, R.id.record_row_image };

    SimpleCursorAdapter adapter;
    // Before Honeycomb only the older constructor exists. The newer one gets flags 0, so no
    // content observer is registered and changes arrive through loadRecords instead.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      adapter = new SimpleCursorAdapter(getActivity(), R.layout.records_list_row, recordsCursor, from, to);
    }
    else {
      adapter = new SimpleCursorAdapter(getActivity(), R.layout.records_list_row, recordsCursor, from, to, 0);
    }
    adapter.setViewBinder(this);
    setListAdapter(adapter);
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    Intent intent = new Intent(getActivity(), RecordSummaryActivity.class);
    // id is the row's _id from the cursor, which RecordSummaryFragment reads as its record id.
    intent.putExtra("com.rallevex.esh.medibilgi.intent_record_id", id);
    startActivity(intent);
  }


  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    // Only the photo column is bound to an ImageView. Returning false for any other view lets the
    // adapter set the title text itself.
    if (view instanceof ImageView) {
      boolean handled = true;

      ImageView imageView = (ImageView)view;
      
      Bitmap photo = null;
      // A null column or a blob that cannot be decoded shows the default icon.
      if(!cursor.isNull(columnIndex)) {
        byte[] recordPhoto = cursor.getBlob(columnIndex);
        photo = BitmapFactory.decodeByteArray(recordPhoto, 0, recordPhoto.length);
      }
      
      if(photo == null) {
        imageView.setImageResource(R.drawable.ic_profile);
      }
      else {
        imageView.setImageBitmap(photo);
      }

      // for this control we want to change the way it appears according to whether or not a photo is present.
      LevelListDrawable levelListDrawable = (LevelListDrawable)imageView.getBackground();
      levelListDrawable.setLevel(photo != null ? 1 : 0);
      
      return handled;
    }
    else return false;
  }
}
