/*
 * Lists the tests stored for one record, grouped by test group, and opens a chosen or newly
 * created test in the items screen. The record id comes from the launching intent or the saved
 * state. It is reused for the query and for every intent this fragment sends. reloadTests runs on
 * each start and rebuilds the adapter from the database. While the fragment is started, a local
 * broadcast receiver listens for the update action. New tests go through the editor activity, and
 * the identity it returns is opened directly.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment for {@link TestsSummaryActivity}.
 */
public class TestsSummaryFragment extends SherlockListFragment {

	/**
	 * Falls back to 0 when the launching intent carries no record id.
	 */
	private long recordId;

	private BroadcastReceiver updateReceiver = new TestsUpdateReceiver(this);
	/**
	 * Action name of the local broadcast that the update receiver is registered for.
	 */
	public static String updateAction = "com.rallevex.esh.medibilgi.action.updatetests";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restore state
		if (savedInstanceState != null) {
			recordId = savedInstanceState.getLong("recordID");
		} else {
			recordId = getActivity().getIntent().getLongExtra(
					"com.rallevex.esh.medibilgi.intent_record_id", 0);
		}

		// Create header & init
		setHasOptionsMenu(true);

		// Add separate header for ListView.
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.tests_summary_list_header, null);
		getListView().addHeaderView(header);
		getListView().setHeaderDividersEnabled(false);

		// Add new test listener
		Button addNewTest = (Button) getActivity().findViewById(
				R.id.add_new_test_button);
		addNewTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchEditor();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("recordID", recordId);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reload the list and listen for updates only while started.
		reloadTests();
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateReceiver, new IntentFilter(updateAction));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering here pairs with the registration in onStart, so updates are received only
		// while the fragment is started.
		android.support.v4.content.LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(updateReceiver);
	}

	/**
	 * Rows whose schema is not valid JSON are skipped. A group header is recorded each time a
	 * row's group differs from the previous kept row's group, together with the index of the first
	 * test under it. For example, groups A, A, B give headers [A, B] at positions [0, 2]. Rows of
	 * one group must therefore arrive next to each other to share a header.
	 */
	public final void reloadTests() {

		Cursor c = ContentQueryHelper.getInstance().queryTests(
				recordId);

		int idIndex = c.getColumnIndex("_id");
		int nameIndex = c.getColumnIndex("testName");
		int groupIndex = c.getColumnIndex("testGroup");
		int schemaIndex = c.getColumnIndex("testSchema");

		List<TestIdentity> identities = new ArrayList<TestIdentity>();
		List<String> groupHeaders = new ArrayList<String>();
		List<Integer> groupPositions = new ArrayList<Integer>();

		int elementCounter = 0;
		String previousGroup = null;

		while (c.moveToNext()) {

			long id = c.getLong(idIndex);
			String name = c.getString(nameIndex);
			String group = c.getString(groupIndex);
			String testSchema = c.getString(schemaIndex);

			TestIdentity identity = null;
			try {

				JSONArray array = new JSONArray(testSchema);
				identity = new TestIdentity(name, group, array);
			} catch (JSONException e) {
				identity = null;
			}

			if (identity != null) {
				identity.setId(id);
				identities.add(identity);

				// Group marker
				if (!group.equals(previousGroup)) {
					groupHeaders.add(group);
					// elementCounter counts only rows that parsed, so header positions index into
					// the identities list rather than the cursor rows.
					groupPositions.add(elementCounter);
					previousGroup = group;
				}

				elementCounter++;
			}
		}

		c.close(); // Free resources

		setListAdapter(new TestsSummaryAdapter(getActivity(),
				identities, groupHeaders, groupPositions));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Open test
		TestsSummaryAdapter adapter = (TestsSummaryAdapter) getListAdapter();
		// The item is looked up by row id rather than by list position, because the list position
		// also counts the header row.
		TestIdentity t = (TestIdentity) adapter.getItem((int) id);

		openTest(t);
	}

	// ***********************
	// Editor & Viewer
	// ***********************

	private static final int REQUEST_EDITOR = 100;

	public final void launchEditor() {
		Intent intent = new Intent(getActivity(), TestEditorActivity.class);
		// The editor's result returns through onActivityResult under REQUEST_EDITOR.
		startActivityForResult(intent, REQUEST_EDITOR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_EDITOR && resultCode == Activity.RESULT_OK) {
			// The returned identity has already been inserted by the editor and carries its new
			// database id, so it opens straight away.
			openTest(data.getExtras().getParcelable(
					"testIdentity"));
		}
	}

	/**
	 * ItemsActivity receives the tests section name, this record's id and the identity to show.
	 */
	private void openTest(TestIdentity identity) {

		Intent intent = new Intent(getActivity(), ItemsActivity.class);

		intent.putExtra("com.rallevex.esh.medibilgi.intent_item_id",
				RecordSection.TESTS.name());
		intent.putExtra("com.rallevex.esh.medibilgi.intent_record_id", recordId);
		intent.putExtra("testIdentity", identity);

		startActivity(intent);
	}
}
