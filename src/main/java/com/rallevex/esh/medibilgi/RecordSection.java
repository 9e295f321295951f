/*
 * Each constant bundles resource ids for its strings and for parallel arrays indexed by field
 * number. The getters resolve the ids through AppResources on every call, so nothing is cached. A
 * 0 in the default-value, types, choices or queries slot means the section has none, and the
 * matching getter checks for 0 before touching resources. Sections may share arrays, as both
 * medication sections and both document sections do.
 */
package com.rallevex.esh.medibilgi;

import android.content.res.TypedArray;

/**
 * The sections of a medical record, in the order the record summary lists them. Each section's
 * fields come from array resources: labels, column names, field type codes, choice lists and
 * "table.column" choice queries.
 */
public enum RecordSection {
    /**
     * The order matters: RecordSummaryAdapter maps row positions to RecordSection.values(), so
     * adding or moving a constant shifts the summary rows and their ids.
     */
    GENERAL_INFORMATION(R.string.general_information_title, "general_information",
            R.string.general_information_empty, R.string.general_information_summary, 0,
            R.array.general_information_labels, R.array.general_information_columns,
            R.array.general_information_types, R.array.general_information_choices, 0),
    EMERGENCY_CONTACTS(R.string.emergency_contacts_title, "emergency_contacts",
            R.string.emergency_contacts_empty, R.string.emergency_contacts_summary,
            R.string.emergency_contacts_default, R.array.contact_labels,
            R.array.emergency_contacts_columns, R.array.contact_types,
            R.array.emergency_contacts_choices, 0),
    PHYSICIANS(R.string.physicians_title, "physicians", R.string.physicians_empty,
            R.string.physicians_summary, R.string.physicians_default, R.array.physicians_labels,
            R.array.physicians_columns, R.array.contact_types, R.array.physicians_choices, 0),
    CURRENT_MEDICATIONS(R.string.current_medications_title, "current_medications",
            R.string.current_medications_empty, R.string.current_medications_summary,
            R.string.medications_default, R.array.medications_labels, R.array.medications_columns,
            R.array.medications_types, R.array.medications_choices, R.array.medications_queries),
    PAST_MEDICATIONS(R.string.past_medications_title, "past_medications",
            R.string.past_medications_empty, R.string.past_medications_summary,
            R.string.medications_default, R.array.medications_labels, R.array.medications_columns,
            R.array.medications_types, R.array.medications_choices, R.array.medications_queries),
    /**
     * TESTS passes R.array.none for labels and columns and 0 for types, choices and queries, so
     * getFieldType gives 1 for any index and the choice getters give 0 and null.
     */
    TESTS(R.string.tests_title, "tests", R.string.tests_empty, R.string.tests_summary,
            R.string.tests_default, R.array.none, R.array.none, 0, 0, 0),
    UPCOMING_TESTS(R.string.upcoming_tests_title, "upcoming_tests", R.string.upcoming_tests_empty,
            R.string.upcoming_tests_summary, R.string.upcoming_tests_default,
            R.array.upcoming_tests_labels, R.array.upcoming_tests_columns,
            R.array.upcoming_tests_types, 0, R.array.upcoming_tests_queries),
    EYESIGHT(R.string.eyesight_title, "eyesight", R.string.eyesight_empty,
            R.string.eyesight_summary, R.string.eyesight_default, R.array.eyesight_labels,
            R.array.eyesight_columns, R.array.eyesight_types, R.array.eyesight_choices, 0),
    DOCUMENTS_PHOTOS(R.string.documents_title, "documents", R.string.documents_empty,
            R.string.documents_summary, R.string.documents_default, R.array.documents_labels,
            R.array.documents_columns, R.array.documents_types, 0, 0),
    /**
     * Uses the same arrays as DOCUMENTS_PHOTOS, so editing those arrays changes both sections.
     */
    ADVANCE_DIRECTIVES(R.string.advance_directives_title, "advance_directives",
            R.string.advance_directives_empty, R.string.advance_directives_summary,
            R.string.advance_directives_default, R.array.documents_labels,
            R.array.documents_columns, R.array.documents_types, 0, 0);

    private final int title;
    private final String key;
    private final int emptyText;
    private final int summary;
    /**
     * 0 when a new item's first field starts empty; see getDefaultValue.
     */
    private final int defaultValue;
    private final int labels;
    private final int columns;
    /**
     * Id of an int array with one type code per field, or 0 when every field is type 1.
     */
    private final int types;
    private final int choices;
    /**
     * Id of a string array with one comma-separated query list per field, where an empty entry
     * means none, or 0 when no field has queries.
     */
    private final int queries;

    RecordSection(int title, String key, int emptyText, int summary, int defaultValue,
            int labels, int columns, int types, int choices, int queries) {
        this.title = title;
        this.key = key;
        this.emptyText = emptyText;
        this.summary = summary;
        this.defaultValue = defaultValue;
        this.labels = labels;
        this.columns = columns;
        this.types = types;
        this.choices = choices;
        this.queries = queries;
    }

    public String getTitle() {
        return AppResources.getString(title);
    }

    /**
     * The name of the section's table and the suffix of its privacy preference.
     */
    public String getKey() {
        return key;
    }

    public String getEmptyText() {
        return AppResources.getString(emptyText);
    }

    public String getSummary() {
        return AppResources.getString(summary);
    }

    /**
     * The first field's value in a new item.
     */
    public String getDefaultValue() {
        return defaultValue == 0 ? "" : AppResources.getString(defaultValue);
    }

    public String[] getLabels() {
        return AppResources.getResources().getStringArray(labels);
    }

    /**
     * The column names of the fields, in the order of the labels.
     */
    public String[] getColumns() {
        return AppResources.getResources().getStringArray(columns);
    }

    public int getFieldType(int i) {
        // Without a types array every field reads as type 1. Otherwise the int array is loaded on
        // each call and indexed directly, so i must lie within it.
        return types == 0 ? 1 : AppResources.getResources().getIntArray(types)[i];
    }

    /**
     * The string array of fixed choices for field i, or 0.
     */
    public int getChoicesResource(int i) {
        if (choices == 0) return 0;
        // The choices array holds references to other string arrays, so it is read as a
        // TypedArray. A field whose entry is not a resource reference gives 0.
        TypedArray array = AppResources.getResources().obtainTypedArray(choices);
        int res = array.getResourceId(i, 0);
        // Each TypedArray must be recycled once it has been read; it is recycled here, right after
        // the single lookup.
        array.recycle();
        return res;
    }

    /**
     * The "table.column" queries whose values are choices for field i, or null.
     */
    public String[] getChoiceQueries(int i) {
        if (queries == 0) return null;
        String query = AppResources.getResources().getStringArray(queries)[i];
        // An empty entry means no queries. Otherwise the entry is split on commas, so "a.b,c.d"
        // gives {"a.b", "c.d"}, and any spaces around the commas are kept.
        return query.length() == 0 ? null : query.split(",");
    }
}
