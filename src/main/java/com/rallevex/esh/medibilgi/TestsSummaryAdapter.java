package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the test kinds with a header row before each group. A test row's id is its index in the
 * identities list, and getItem takes that id; header rows have id -1 and are disabled.
 */
public class TestsSummaryAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_TEST = 1;

	private final LayoutInflater inflater;
	private final List<TestIdentity> identities;
	private final List<String> groupHeaders;
	private final List<Integer> groupPositions;

	public TestsSummaryAdapter(Context context, List<TestIdentity> identities,
			List<String> groupHeaders, List<Integer> groupPositions) {
		this.inflater = LayoutInflater.from(context);
		this.identities = identities;
		this.groupHeaders = groupHeaders;
		this.groupPositions = groupPositions;
	}

	/**
	 * Index of the header shown at a row, or -1 for a test row. Group g's header sits at row
	 * groupPositions[g] + g, e.g. positions 0 and 2 give header rows 0 and 3.
	 */
	private int headerAt(int row) {
		for (int g = 0; g < groupPositions.size(); g++) {
			if (groupPositions.get(g) + g == row)
				return g;
		}
		return -1;
	}

	/**
	 * Index in identities of a test row: the row less the headers shown at or before it.
	 */
	private int identityAt(int row) {
		int headers = 0;
		for (int g = 0; g < groupPositions.size(); g++) {
			if (groupPositions.get(g) + g <= row)
				headers++;
		}
		return row - headers;
	}

	@Override
	public int getCount() {
		return identities.size() + groupHeaders.size();
	}

	/**
	 * Takes a row id as given by getItemId, not a row position.
	 */
	@Override
	public Object getItem(int id) {
		return id >= 0 && id < identities.size() ? identities.get(id) : null;
	}

	@Override
	public long getItemId(int position) {
		return headerAt(position) >= 0 ? -1 : identityAt(position);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return headerAt(position) >= 0 ? TYPE_HEADER : TYPE_TEST;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return headerAt(position) < 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int header = headerAt(position);

		if (header >= 0) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.tests_summary_group_header, parent, false);
			((TextView) convertView).setText(groupHeaders.get(header));
			return convertView;
		}

		if (convertView == null)
			convertView = inflater.inflate(R.layout.tests_summary_row, parent, false);

		TestIdentity identity = identities.get(identityAt(position));

		// Second line: the field names, e.g. "Systolic, Diastolic".
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < identity.getFieldCount(); i++) {
			if (i > 0)
				fields.append(", ");
			fields.append(identity.getFieldName(i));
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(identity.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(fields);
		return convertView;
	}
}
