/*
 * Reads the preset test kinds from a raw JSON resource each time the dialog is built, shows their
 * names as a list and passes the tapped preset to the listener set by setPresetListener. onClick
 * indexes into the presets list that onCreateDialog read, so the names and the presets share one
 * order.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the preset tests of res/raw/test_presets.json (objects with name, group and schema) and
 * passes the chosen one to the listener.
 */
public class TestPresetsFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener {

	private TestPresetListener listener;
	private List<TestIdentity> presets;

	public final void setPresetListener(TestPresetListener l) {
		listener = l;
	}

	private static List<TestIdentity> readPresets() {
		List<TestIdentity> result = new ArrayList<TestIdentity>();
		StreamHolder holder = new StreamHolder();
		InputStream in = AppResources.getResources().openRawResource(R.raw.test_presets);
		holder.stream = in;
		JSONArray array;
		try {
			array = new JsonArrayStreamReader(in).getParsedArray();
		} finally {
			// Closes the resource stream whether or not parsing threw.
			new StreamCloser(holder).run();
		}

		for (int i = 0; i < array.length(); i++) {
			// optString gives an empty string for a missing name or group.
			JSONObject preset = array.optJSONObject(i);
			result.add(new TestIdentity(preset.optString("name"),
					preset.optString("group"), preset.optJSONArray("schema")));
		}
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		presets = readPresets();

		String[] names = new String[presets.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = presets.get(i).getName();

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tests_choose_preset).setItems(names, this)
				.setNegativeButton(R.string.cancel, null).create();
		return setupDialog(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the row index in names, which is the same index as in presets; with no listener
		// set, a tap does nothing.
		if (listener != null && which >= 0)
			listener.onPresetSelected(presets.get(which));
	}
}
