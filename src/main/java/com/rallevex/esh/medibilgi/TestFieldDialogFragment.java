package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Edits one field of the editor's identity: name, low and high range and units (comma
 * separated). OK writes them into the editor fragment's identity.
 */
public class TestFieldDialogFragment extends BaseDialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Set by the caller; found again by its id when the dialog was re-created without it.
	 */
	TestEditorFragment editorFragment;

	private View content;

	public static TestFieldDialogFragment newInstance(TestIdentity identity, int field) {
		TestFieldDialogFragment frag = new TestFieldDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("identity", identity);
		args.putInt("field", field);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TestIdentity identity = getArguments().getParcelable("identity");
		int field = getArguments().getInt("field");
		String[] units = identity.getUnits(field);

		content = getActivity().getLayoutInflater().inflate(R.layout.test_field_dialog, null);
		getEditText(R.id.test_field_name_text).setText(identity.getFieldName(field));
		getEditText(R.id.test_field_low_text).setText(
				TestFieldsAdapter.formatValue(identity.getRangeLow(field)));
		getEditText(R.id.test_field_high_text).setText(
				TestFieldsAdapter.formatValue(identity.getRangeHigh(field)));
		getEditText(R.id.test_field_units_text).setText(
				units == null ? "" : TextUtils.join(", ", units));

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tests_edit_field).setView(content)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, null).create();
		return setupDialog(dialog);
	}

	private EditText getEditText(int id) {
		return (EditText) content.findViewById(id);
	}

	private String getValue(int id) {
		return getEditText(id).getText().toString().trim();
	}

	/**
	 * Leading locale number of the text, e.g. "5,6" in German gives 5.6; null when none.
	 */
	private static Double parseValue(String text) {
		if (text.length() == 0)
			return null;
		try {
			return NumberFormat.getInstance().parse(text).doubleValue();
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		TestEditorFragment editor = editorFragment;
		if (editor == null) {
			editor = (TestEditorFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.test_editor_fragment);
		}

		int field = getArguments().getInt("field");
		TestIdentity identity = editor.identity;

		identity.setFieldName(getValue(R.id.test_field_name_text), field);
		identity.setRangeLow(parseValue(getValue(R.id.test_field_low_text)), field);
		identity.setRangeHigh(parseValue(getValue(R.id.test_field_high_text)), field);

		// "mg/dL, mmol/L" gives two units; blank units are left out.
		String units = getValue(R.id.test_field_units_text);
		identity.setUnits(units.length() == 0 ? null : units.split("\\s*,\\s*"), field);

		editor.keepBlankLastField();
	}
}
