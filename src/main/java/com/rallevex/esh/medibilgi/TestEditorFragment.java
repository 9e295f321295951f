/*
 * Lets the user edit a TestIdentity's name, group and field list, and hands back a cleaned copy
 * through buildIdentity. The identity field is the shared working state. Text watchers write the
 * name and group into it. The field dialog receives it along with a reference back to this
 * fragment. A chosen preset replaces it through showIdentity. onCreate must set identity before
 * onActivityCreated wires the views and adapter to it. The identity is saved in and restored from
 * the instance state so edits survive recreation.
 */
package com.rallevex.esh.medibilgi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Fragment for {@link TestEditorActivity}. 
 */
public class TestEditorFragment extends SherlockListFragment implements TestPresetListener {

	/**
	 * Working copy edited in place, kept across recreation under the "identity" key; may hold a
	 * trailing blank field for the entry row.
	 */
	TestIdentity identity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			identity = savedInstanceState.getParcelable("identity");
		} else {
			// A new editor starts with the default name and group and a single result field.
			identity = new TestIdentity(AppResources.getString(R.string.test),
					AppResources.getString(R.string.other), AppResources.getString(R.string.result));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("identity", identity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Add separate header for ListView.
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.test_editor_list_header, null);
		getListView().addHeaderView(header);

		// Handle choose-preset clicks.
		Button choose = (Button) getActivity().findViewById(
				R.id.choose_preset_button);
		choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPresetsDialog();
			}
		});

		// Name field listener
		getNameField().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Copies the typed text into the identity only when it differs from the stored
				// name, including when no name is stored yet.
				if(identity.getName() == null || !identity.getName().equals(s.toString()))
					identity.setName(s.toString());
			}
		});

		// Group field listener
		getGroupField().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Same rule as the name field, applied to the group.
				if(identity.getGroup() == null || !identity.getGroup().equals(s.toString()))
					identity.setGroup(s.toString());
			}
		});

		// Create list
		setListAdapter(new TestFieldsAdapter(getActivity(), identity));
		showIdentity(identity);
	}

	/**
	 * Works on a copy so the editor keeps its blank last row. For example, fields [Result, ""]
	 * normalize to [Result]. A list left with no fields gets one result field back, and a null or
	 * empty name or group falls back to the default strings.
	 */
	public final TestIdentity buildIdentity() {
		TestIdentity copy = new TestIdentity(identity);
		copy.normalizeFields();

		// At least one field should exist.
		if (copy.getFieldCount() == 0) {
			copy.addField(AppResources.getString(R.string.result));
		}

		// Sanitize identity
		String name = copy.getName();
		if (name == null || name.length() == 0) {
			copy.setName(AppResources.getString(R.string.test));
		}

		String group = copy.getGroup();
		if (group == null || group.length() == 0) {
			copy.setGroup(AppResources.getString(R.string.other));
		}

		return copy;
	}

	private EditText getNameField() {
		return ((EditText) getActivity().findViewById(R.id.edit_test_name_text));
	}

	private EditText getGroupField() {
		return ((EditText) getActivity().findViewById(R.id.edit_test_group_text));
	}

	// ListView commands

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The dialog gets the row id as the field index, and a reference back to this fragment so
		// it can call methods such as keepBlankLastField.
		TestFieldDialogFragment frag = TestFieldDialogFragment.newInstance(identity, (int) id);
		frag.editorFragment = this;
		frag.show(getActivity().getSupportFragmentManager(), "TestFieldDialogFragment");
	}

	/**
	 * Appends an empty field when the last field has a name, so the list always ends with one
	 * blank row for a new entry, then refreshes the adapter. It needs at least one field: with
	 * none, reading index -1 throws.
	 */
	public final void keepBlankLastField() {

		// If the last field isn't an empty one, add an empty one to the end.
		String lastFieldName = identity.getFieldName(identity.getFieldCount() - 1);
		if (lastFieldName != null && lastFieldName.length() > 0) {
			identity.addField("");
		}

		((TestFieldsAdapter) getListAdapter()).notifyDataSetChanged();
	}

	private void showIdentity(TestIdentity testIdentity) {

		// A different identity, such as a preset, is copied so that later edits leave the passed
		// object untouched; passing the current identity keeps it as is.
		if(identity != testIdentity)
			identity = new TestIdentity(testIdentity);

		getNameField().setText(identity.getName());
		getGroupField().setText(identity.getGroup());

		// Keeps one blank entry row at the end, which a restored identity carries already;
		// normalizeFields drops it again when buildIdentity runs.
		keepBlankLastField();
		((TestFieldsAdapter) getListAdapter()).setIdentity(identity);
	}

	// Presets listener

	public final void showPresetsDialog() {
		// The presets dialog reports its choice back through onPresetSelected, which loads it with
		// showIdentity.
		TestPresetsFragment frag = new TestPresetsFragment();
		frag.setPresetListener(this);
		frag.show(getActivity().getSupportFragmentManager(),
				"TestPresetsFragment");
	}

	@Override
	public final void onPresetSelected(TestIdentity presetIdentity) {
		showIdentity(presetIdentity);
	}
}
