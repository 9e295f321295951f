package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * One row per field of a {@link TestIdentity}: its name, range and units. A row's id is the field
 * index. A blank field shows the "add field" prompt.
 */
public class TestFieldsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private TestIdentity identity;

	public TestFieldsAdapter(Context context, TestIdentity identity) {
		this.inflater = LayoutInflater.from(context);
		this.identity = identity;
	}

	public final void setIdentity(TestIdentity identity) {
		this.identity = identity;
		notifyDataSetChanged();
	}

	/**
	 * Locale number without grouping, e.g. 5.6 or 120; null gives an empty string.
	 */
	static String formatValue(Double value) {
		if (value == null)
			return "";
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(6);
		return format.format(value);
	}

	@Override
	public int getCount() {
		return identity.getFieldCount();
	}

	@Override
	public Object getItem(int position) {
		return identity.getFieldName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.tests_summary_row, parent, false);

		String name = identity.getFieldName(position);
		Double low = identity.getRangeLow(position);
		Double high = identity.getRangeHigh(position);
		String[] units = identity.getUnits(position);

		// Range as "low – high", "≥ low" or "≤ high", then the units.
		StringBuilder details = new StringBuilder();
		if (low != null && high != null)
			details.append(formatValue(low)).append(" \u2013 ").append(formatValue(high));
		else if (low != null)
			details.append("\u2265 ").append(formatValue(low));
		else if (high != null)
			details.append("\u2264 ").append(formatValue(high));

		if (units != null && units.length > 0) {
			if (details.length() > 0)
				details.append("  ");
			details.append(TextUtils.join(", ", units));
		}

		TextView nameView = (TextView) convertView.findViewById(android.R.id.text1);
		nameView.setText(name == null || name.length() == 0
				? AppResources.getString(R.string.tests_add_field) : name);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(details);
		return convertView;
	}
}
