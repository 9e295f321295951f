/*
 * Holds a test's id, name, group and a schema of fields. Each field is a Bundle with a FieldName
 * and an optional RangeHigh, RangeLow and Units. The schema converts to and from a JSON array for
 * database storage and to and from a plist NSArray. Because the class is Parcelable, it can travel
 * in intents and saved state. Editors change fields by index and call normalizeFields before
 * storing; it drops nameless fields, orders the range bounds and strips blank units. equals and
 * hashCode compare bundles key by key, and ordering sorts by group, then name, then id.
 */
package com.rallevex.esh.medibilgi;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Wraps the name, group, schema and optional ID of a test item in the
 * database. The schema is kept as a list of field bundles here and stored
 * as JSON in the database.
 */
public class TestIdentity implements Parcelable, Comparable<TestIdentity> {

	/**
	 * Stays 0 until setId stores the database row id, for example after the editor inserts the
	 * test.
	 */
	private long id;
	private String name;
	private String group;
	/**
	 * One Bundle per field, in display order; every position argument in the accessors indexes
	 * into this list.
	 */
	private ArrayList<Bundle> schema;

	/**
	 * Base for the other constructors; it leaves the schema empty and the id at 0.
	 */
	private TestIdentity(String title, String group) {
		this.name = title;
		this.group = group;
		this.schema = new ArrayList<Bundle>();
	}

	public TestIdentity(String title, String group, String schemaField) {
		this(title, group);
		this.addField(schemaField);
	}

	/**
	 * Each field bundle is cloned, so adding, removing or changing keys on the copy's fields
	 * leaves the source's bundles alone.
	 */
	public TestIdentity(TestIdentity copy) {
		this.id = copy.id;
		this.name = copy.name;
		this.group = copy.group;
		this.schema = new ArrayList<Bundle>(copy.schema.size());
		
		for (Bundle fb : copy.schema)
			this.schema.add((Bundle) fb.clone());
	}

	public TestIdentity(String title, String group, JSONArray jSchema) {
		this(title, group);

		int fieldCount = jSchema.length();

		for (int i = 0; i < fieldCount; i++) {
			JSONObject jField = jSchema.optJSONObject(i);
			// optString gives "" when the name is missing, so such a field reads as blank and
			// normalizeFields drops it.
			String fieldName = jField.optString("FieldName");
			// optDouble gives NaN for a missing or non-numeric value; NaN becomes null below, so
			// that bound is not stored at all.
			Double high = jField.optDouble("RangeHigh");
			Double low = jField.optDouble("RangeLow");
			JSONArray jUnits = jField.optJSONArray("Units");

			// Get higher & lower range
			if (Double.isNaN(high))
				high = null;

			if (Double.isNaN(low))
				low = null;

			// Get units
			String[] units = null;
			// A missing or non-array Units value leaves units null. An empty array also adds no
			// Units key, because addFieldWithRange skips empty arrays.
			if (jUnits != null) {
				int unitCount = jUnits.length();
				units = new String[unitCount];

				for (int j = 0; j < unitCount; j++) {
					units[j] = jUnits.optString(j);
				}
			}

			this.addFieldWithRange(fieldName, high, low, units);
		}
	}

	/**
	 * Entries that are not dictionaries are skipped. A non-string name becomes "", non-number
	 * bounds are left out, and non-string unit entries become "".
	 */
	public TestIdentity(String title, String group, com.dd.plist.NSArray oSchema) {
		this(title, group);

		int fieldCount = oSchema.count();

		for (int i = 0; i < fieldCount; i++) {
			com.dd.plist.NSObject oField = oSchema.objectAtIndex(i);

			if (oField instanceof com.dd.plist.NSDictionary) {
				com.dd.plist.NSDictionary fieldMap = (com.dd.plist.NSDictionary) oField;

				// Get field name
				String fieldName;
				com.dd.plist.NSObject oFieldName = fieldMap.objectForKey("FieldName");
				if (oFieldName instanceof com.dd.plist.NSString) {
					fieldName = oFieldName.toString();
				} else {
					fieldName = "";
				}

				// Get high and low ranges
				Double high = null;
				Double low = null;

				com.dd.plist.NSObject oRangeHigh = fieldMap.objectForKey("RangeHigh");
				if (oRangeHigh instanceof com.dd.plist.NSNumber) {
					high = ((com.dd.plist.NSNumber) oRangeHigh).doubleValue();
				}

				com.dd.plist.NSObject oRangeLow = fieldMap.objectForKey("RangeLow");
				if (oRangeLow instanceof com.dd.plist.NSNumber) {
					low = ((com.dd.plist.NSNumber) oRangeLow).doubleValue();
				}

				// Get units
				String[] units = null;
				com.dd.plist.NSObject oUnits = fieldMap.objectForKey("Units");
				if (oUnits instanceof com.dd.plist.NSArray) {
					com.dd.plist.NSArray unitElement = (com.dd.plist.NSArray) oUnits;
					int unitCount = unitElement.count();
					units = new String[unitCount];

					for (int j = 0; j < unitCount; j++) {
						com.dd.plist.NSObject unitNode = unitElement.objectAtIndex(j);
						if (unitNode instanceof com.dd.plist.NSString) {
							units[j] = unitNode.toString();
						} else {
							units[j] = "";
						}
					}
				}

				this.addFieldWithRange(fieldName, high, low, units);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// An identity with a null name or group equals only itself, because the first check
		// handles the same-object case.
		if (!(o instanceof TestIdentity) || name == null || group == null)
			return false;

		TestIdentity that = (TestIdentity) o;

		if (!this.name.equals(that.name))
			return false;
		if (!this.group.equals(that.group))
			return false;

		if (this.schema.size() != that.schema.size())
			return false;

		// Check field bundles key by key because Bundle has no equals method.
		int size = this.schema.size();

		for (int i = 0; i < size; i++) {
			Bundle thisBundle = this.schema.get(i);
			Bundle thatBundle = that.schema.get(i);

			Set<String> thisKeys = thisBundle.keySet();
			if (!thisKeys.equals(thatBundle.keySet()))
				return false;
			for (String key : thisKeys) {
				Object thisValue = thisBundle.get(key);
				Object thatValue = thatBundle.get(key);

				// For simplicity, null values are considered not equal.
				if (thisValue == null || thatValue == null
						|| Arrays.deepEquals(new Object[] {thisValue}, new Object[] {thatValue}) == false)
					return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Folds in the name, the group and every field value, hashing arrays by content so that
		// equal units give equal hashes, as in equals.
		hash = hash * 31 + (name == null ? 0 : name.hashCode());
		hash = hash * 31 + (group == null ? 0 : group.hashCode());

		for (Bundle bundle : schema) {

			for (String key : bundle.keySet()) {
				Object obj = bundle.get(key);
				hash = hash * 31 + (obj == null ? 0 : obj instanceof Object[] ? Arrays.hashCode((Object[]) obj) : obj.hashCode());
			}
		}

		return hash;
	}

	@Override
	public int compareTo(TestIdentity another) {

		// Ties on group and name fall back to id; for example, two tests with the same group and
		// name and ids 3 and 7 sort the id 3 first. A null group or name on either side throws.
		int result = group.compareTo(another.group);
		if (result == 0) {
			result = name.compareTo(another.name);
		}
		if (result == 0) {
			if (id == another.id)
				return 0;
			else if (id > another.id)
				return 1;
			else
				return -1;
		}
		return result;
	}

	// ID accessor

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	// Title, etc. accessors

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getGroup() {
		return this.group;
	}

	public final void setGroup(String group) {
		this.group = group;
	}

	public final int getFieldCount() {
		return schema.size();
	}

	public final String getFieldName(int position) {
		return getFieldBundle(position).getString("FieldName");
	}

	public final void setFieldName(String fieldName, int position) {
		getFieldBundle(position).putString("FieldName", fieldName);
	}

	public final Double getRangeHigh(int position) {
		Bundle fieldBundle = getFieldBundle(position);
		// A missing key yields null instead of the 0.0 that getDouble would return.
		return fieldBundle.containsKey("RangeHigh") ? fieldBundle
				.getDouble("RangeHigh") : null;
	}

	public final void setRangeHigh(Double high, int position) {
		Bundle fieldBundle = getFieldBundle(position);
		// Null removes the key, so the field has no bound and toJson leaves it out.
		if (high == null)
			fieldBundle.remove("RangeHigh");
		else
			fieldBundle.putDouble("RangeHigh", high);
	}

	public final Double getRangeLow(int position) {
		Bundle fieldBundle = getFieldBundle(position);
		return fieldBundle.containsKey("RangeLow") ? fieldBundle
				.getDouble("RangeLow") : null;
	}

	public final void setRangeLow(Double low, int position) {
		Bundle fieldBundle = getFieldBundle(position);
		if (low == null)
			fieldBundle.remove("RangeLow");
		else
			fieldBundle.putDouble("RangeLow", low);
	}

	public final String[] getUnits(int position) {
		return getFieldBundle(position).getStringArray("Units");
	}

	public final void setUnits(String[] units, int position) {
		getFieldBundle(position).putStringArray("Units", units);
	}

	/**
	 * Rejects only null; an empty name is allowed and is how the editor's blank entry row is
	 * stored.
	 */
	public final void addField(String field) {
		if (field == null) {
			throw new IllegalArgumentException(
					"schema field name mustn't be null");
		}
		addFieldWithRange(field, null, null, null);
	}

	private void addFieldWithRange(String field, Double rangeHigh,
			Double rangeLow, String[] units) {

		Bundle fieldBundle = new Bundle(4);
		fieldBundle.putString("FieldName", field);

		// Add each range value that exists.
		if (rangeHigh != null)
			fieldBundle.putDouble("RangeHigh", rangeHigh);
		if (rangeLow != null)
			fieldBundle.putDouble("RangeLow", rangeLow);

		// Add units
		if (units != null && units.length > 0) {
			fieldBundle.putStringArray("Units", units);
		}

		this.schema.add(fieldBundle);
	}

	public final void removeField(int position) {
		this.schema.remove(position);
	}

	private Bundle getFieldBundle(int position) {
		return this.schema.get(position);
	}

	/**
	 * Drops fields whose name is null or empty, swaps bounds given in the wrong order (high 2 with
	 * low 5 becomes low 2, high 5), and drops units that are blank after trimming. Units that are
	 * kept keep their original spacing. Indices of empty fields are collected during the pass and
	 * removed afterwards.
	 */
	public final void normalizeFields() {

		// Schema fields can become empty strings when the user keeps the
		// field blank; such fields are removed here.
		ArrayList<Integer> emptyIndices = new ArrayList<Integer>();
		int fieldCount = schema.size();
		for (int i = 0; i < fieldCount; i++) {

			// Check if field is empty
			String fieldName = getFieldName(i);
			if (fieldName == null || fieldName.length() == 0) {
				emptyIndices.add(i);
				continue;
			}

			// Check range
			Double high = getRangeHigh(i);
			Double low = getRangeLow(i);

			// RangeLow and RangeHigh should form an ascending range.
			if (high != null && low != null) {
				if (high < low) {
					this.setRangeHigh(low, i);
					this.setRangeLow(high, i);
				}
			}

			// Remove empty units
			String[] units = getUnits(i);
			if (units != null) {

				List<String> stripUnits = new ArrayList<String>(Arrays.asList(units));

				for (Iterator<String> it = stripUnits.iterator(); it.hasNext();) {

					String nextUnit = it.next().trim();

					if (nextUnit == null || nextUnit.length() == 0)
						it.remove();
				}

				// If the lengths differ, some units were removed, so store the
				// shortened array.
				if (stripUnits.size() != units.length) {
					// For example, ["mg", " ", "g"] becomes ["mg", "g"]. If every unit is blank,
					// an empty array is stored under Units.
					units = stripUnits.toArray(new String[0]);
					setUnits(units, i);
				}
			}
		}

		// Delete all empty fields in reverse order so earlier indices stay
		// valid.
		for (int i = emptyIndices.size() - 1; i >= 0; i--)
			removeField(emptyIndices.get(i));
	}

	/*
	 * Test item schema form: an array of objects, each with
	 * FieldName (string), RangeHigh (number), RangeLow (number) and
	 * Units (array of strings).
	 */

	public final JSONArray toJson() throws JSONException {

		JSONArray jItems = new JSONArray();

		int fieldCount = schema.size();

		for (int i = 0; i < fieldCount; i++) {

			JSONObject jField = new JSONObject();

			// Save name
			jField.put("FieldName", getFieldName(i));

			// Save range (a null range is left out)
			jField.put("RangeHigh", getRangeHigh(i));
			jField.put("RangeLow", getRangeLow(i));

			// Export units if present.
			JSONArray jUnits = null;
			String[] units = getUnits(i);
			if (units != null) {
				jUnits = new JSONArray();
				for (String unit : units)
					jUnits.put(unit);
			}

			// JSONObject.put with a null value removes the key, so a field without units gets no
			// Units entry, which the JSON constructor reads back as null units.
			jField.put("Units", jUnits);
			jItems.put(jField);
		}

		return jItems;
	}

	public final com.dd.plist.NSArray toSchemaNode() {

		// Mirrors the plist constructor: a null name becomes "", and bounds or units that are
		// absent are left out of the dictionary.
		int fieldCount = this.schema.size();
		com.dd.plist.NSArray result = new com.dd.plist.NSArray(fieldCount);

		for (int i = 0; i < fieldCount; i++) {

			com.dd.plist.NSDictionary oField = new com.dd.plist.NSDictionary();

			String fieldName = getFieldName(i);
			if (fieldName == null)
				fieldName = "";
			oField.put("FieldName", fieldName);

			Double high = getRangeHigh(i);
			if (high != null)
				oField.put("RangeHigh", high);

			Double low = getRangeLow(i);
			if (low != null)
				oField.put("RangeLow", low);

			String[] units = getUnits(i);
			if (units != null) {
				int unitCount = units.length;
				com.dd.plist.NSArray oUnits = new com.dd.plist.NSArray(unitCount);

				for (int j = 0; j < unitCount; j++)
					oUnits.setValue(j, new com.dd.plist.NSString(units[j]));

				oField.put("Units", oUnits);
			}

			result.setValue(i, oField);
		}

		return result;
	}

	/**
	 * Each element is read with optString, so non-string values become their string form in the
	 * resulting NSArray of strings.
	 */
	public static com.dd.plist.NSArray fromJsonArray(JSONArray jItems) {

		int count = jItems.length();

		com.dd.plist.NSArray result = new com.dd.plist.NSArray(count);
		for (int i = 0; i < count; i++) {
			String item = jItems.optString(i);
			result.setValue(i, new com.dd.plist.NSString(item));
		}

		return result;
	}

	public static JSONArray toJsonArray(com.dd.plist.NSArray arNode) {

		int count = arNode.count();
		JSONArray result = new JSONArray();

		for (int i = 0; i < count; i++) {
			// Every element must be a com.dd.plist.NSString, or the cast throws ClassCastException.
			String item = ((com.dd.plist.NSString) arNode.objectAtIndex(i)).toString();
			result.put(item);
		}

		return result;
	}

	// Debug utility method

	@Override
	public String toString() {

		StringBuilder toReturn = new StringBuilder();

		// Multi-line text for logging; the schema is printed as JSON indented by three spaces.
		toReturn.append("id: " + id + "\n");
		toReturn.append("name: " + name + "\n");
		toReturn.append("group: " + group + "\n");

		try {
			toReturn.append("schema: \n" + toJson().toString(3) + "\n");
		} catch (JSONException e1) {
			toReturn.append("schema representation unavailable");
		}

		return toReturn.toString();
	}

	// **************************************************
	// Parcelable
	// **************************************************

	public static final Parcelable.Creator<TestIdentity> CREATOR = new Parcelable.Creator<TestIdentity>() {
		public TestIdentity createFromParcel(Parcel parcel) {
			return new TestIdentity(parcel);
		}

		public TestIdentity[] newArray(int size) {
			return new TestIdentity[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The order id, name, group, schema must match the order the Parcel constructor reads
		// them.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(group);
		dest.writeTypedList(schema);
	}

	public TestIdentity(Parcel in) {
		// Starts from an empty schema list so readTypedList has a list to fill with the field
		// bundles.
		this(null, null);

		id = in.readLong();
		name = in.readString();
		group = in.readString();
		in.readTypedList(schema, Bundle.CREATOR);
	}
}
