/*
 * Answers questions about the fields of a RecordSection: each field's label and column, whether it
 * can be edited, its Android input type, and which values to offer. Labels and columns are fetched
 * from the source once and then reused. Choices come from a string-array resource, from database
 * columns named by "table.column" queries, or from both. hasChoices and getChoices both go through
 * queryChoices, so the first call for an index runs the queries and every later call reuses the
 * cached array.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.database.Cursor;
import android.text.InputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Supplies labels, columns, input rules and choice lists for the fields of a RecordSection. The
 * group argument is ignored throughout; index is the field index.
 */
public class ChoiceProvider
{
	private Context context;
	private RecordSection source;
	private String[] labels;
	private String[] columns;
	/**
	 * One slot per field index: null means the queries have not run yet, and an empty array is a
	 * cached result with no rows.
	 */
	private String[][] cache;

	public ChoiceProvider(Context context, RecordSection source)
	{
		this.context = context;
		this.source = source;
		initCache();
	}

	protected void initCache()
	{
		// Sized from the label count at construction, so indexes passed to queryChoices must fall
		// within that count.
		cache = new String[source.getLabels().length][];
	}

	public int getCount(int group)
	{
		return getLabels().length;
	}

	private String[] getLabels()
	{
		if (labels == null)
		{
			labels = source.getLabels();
		}
		return labels;
	}

	public String getLabel(int group, int index)
	{
		return getLabels()[index];
	}

	public String getColumn(int group, int index)
	{
		if (columns == null)
		{
			columns = source.getColumns();
		}
		return columns[index];
	}

	public String getDefaultValue(int group)
	{
		return source.getDefaultValue();
	}

	public String getSummary()
	{
		return source.getSummary();
	}

	public boolean isEditable(int group, int index)
	{
		return !isFixed(group, index);
	}

	public boolean isFixed(int group, int index)
	{
		// Field type 8 marks a fixed field; isEditable is simply its negation.
		return source.getFieldType(index) == 8;
	}

	public boolean isReadOnly(int group, int index)
	{
		return source.getFieldType(index) == 2;
	}

	public int getInputType(int group, int index)
	{
		return toInputType(source.getFieldType(index));
	}

	/**
	 * Maps a field type code to InputType flags, and any code not listed falls back to
	 * single-line, sentence-capitalised, autocorrected text; for example 32 yields a phone keypad
	 * and 2 adds the multi-line flag.
	 */
	public static int toInputType(int fieldType)
	{
		switch (fieldType)
		{
			case 2:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
						| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

			case 4:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

			case 8:
				return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL;

			case 16:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

			case 32:
				return InputType.TYPE_CLASS_PHONE;

			default:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
						| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}
	}

	/**
	 * A fixed field reports true without looking at any source. Otherwise a resource id above 0
	 * wins, then queries count only if they return at least one value; for example, res 0 with one
	 * query that matches no rows gives false.
	 */
	public boolean hasChoices(int group, int index)
	{
		boolean result = true;
		if (!isFixed(group, index))
		{
			int res = source.getChoicesResource(index);
			String[] queries = source.getChoiceQueries(index);
			if (res > 0)
			{ // show static map choices
				result = true;
			}
			else if (queries != null)
			{
				result = queryChoices(queries, index).length > 0;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Dynamic values come first when both sources exist, and the result is null when the field has
	 * neither. Example: dynamic ["b","a"] with static ["a","c"] is joined as [b,a,a,c] and then
	 * reduced to [a,b,c].
	 */
	public String[] getChoices(int group, int index)
	{
		String[] result = null;
		int res = source.getChoicesResource(index);
		String[] queries = source.getChoiceQueries(index);
		String[] dynamicChoices = null;
		String[] staticChoices = null;
		if (queries != null)
		{
			dynamicChoices = queryChoices(queries, index);
		}
		if (res > 0)
		{ // show static map choices
			staticChoices = context.getResources().getStringArray(res);
		}
		if (dynamicChoices != null && staticChoices != null)
		{
			result = new String[dynamicChoices.length + staticChoices.length];
			System.arraycopy(dynamicChoices, 0, result, 0, dynamicChoices.length);
			System.arraycopy(staticChoices, 0, result, dynamicChoices.length, staticChoices.length);
		}
		else if (dynamicChoices != null)
		{
			result = dynamicChoices;
		}
		else if (staticChoices != null)
		{
			result = staticChoices;
		}

		// Sorting and deduplication through a TreeSet, in natural String order, happen only when
		// the queries returned values, so a static-only list keeps its resource order and
		// duplicates.
		if (dynamicChoices != null && dynamicChoices.length > 0)
		{ // dont iterate over null arrays
			List<String> list = Arrays.asList(result);
			TreeSet<String> set = new TreeSet<String>(list);
			result = new ArrayList<String>(set).toArray(new String[0]);
		}
		return result;
	}

	/**
	 * Runs every query, appends the values from all of them in query order, and caches the
	 * combined array under the field index.
	 */
	private String[] queryChoices(String[] queries, int index)
	{
		String[] result;
		if (cache[index] != null)
		{
			result = cache[index];
		}
		else
		{
			ArrayList<String> list = new ArrayList<String>();
			if (queries != null)
			{
				for (String query : queries)
				{
					// The query must contain a dot: "patients.name" gives table "patients" and
					// column "name", while a string without a dot has no parts[1].
					String[] parts = query.split("\\.");
					String table = parts[0];
					String column = parts[1];
					Cursor cursor = ContentQueryHelper.getInstance().queryColumn(table, column);
					String[] columnValues = null;
					// Only the first column of each row is read, and values are stored at the
					// cursor's position, so the array follows the cursor's row order.
					if (cursor.getCount() > 0)
					{
						columnValues = new String[cursor.getCount()];
						while (cursor.moveToNext())
						{
							String value = cursor.getString(0);
							columnValues[cursor.getPosition()] = value;
						}
						list.addAll(Arrays.asList(columnValues));
					}
					cursor.close();
				}
			}
			result = new String[list.size()];
			list.toArray(result);
			// An empty result is cached as well, so a field without rows is not queried again.
			cache[index] = result;
		}
		return result;
	}
}
