package com.rallevex.esh.medibilgi;

import android.content.Context;

/**
 * Builds the views of a section's items and describes their fields. A field is an index into the
 * section's labels and columns; a row showing -1 holds a value computed by getComputedValue.
 */
public class ItemViewFactory {

    final Context context;
    final RecordSection section;
    final ChoiceProvider provider;

    public ItemViewFactory(Context context, RecordSection section) {
        this.context = context;
        this.section = section;
        provider = new ChoiceProvider(context, section);
    }

    /**
     * The field shown in each row of item i.
     */
    int[] getFields(SectionDataHelper helper, int i) {
        final int[] fields = new int[getFieldCount()];
        for (int f = 0; f < fields.length; f++)
            fields[f] = f;
        return fields;
    }

    int getFieldCount() {
        return provider.getCount(0);
    }

    String getLabel(int field) {
        return provider.getLabel(0, field);
    }

    String getColumn(int field) {
        return provider.getColumn(0, field);
    }

    int getFieldType(int field) {
        return section.getFieldType(field);
    }

    int getInputType(int field) {
        return provider.getInputType(0, field);
    }

    /**
     * Choices other than dates; a date is picked with its own dialog.
     */
    boolean hasChoices(int field) {
        return !provider.isFixed(0, field) && provider.hasChoices(0, field);
    }

    String[] getChoices(int field) {
        return provider.getChoices(0, field);
    }

    /**
     * Typing is for fields without a fixed list of choices, and not for dates or multi-line text,
     * which have their dialogs.
     */
    boolean isTypeable(int field) {
        return field >= 0 && provider.isEditable(0, field) && !provider.isReadOnly(0, field)
                && section.getChoicesResource(field) == 0;
    }

    ItemView createView(int rowCount) {
        return new ItemView(context, rowCount);
    }

    String getTitle(ItemListAdapter adapter, int i) {
        final String title = adapter.getDisplayValue(i, 0);
        return title.length() > 0 ? title : section.getDefaultValue();
    }

    String getComputedValue(ItemListAdapter adapter, int i, int row) {
        return null;
    }

    /**
     * Binds what the view shows besides its rows.
     */
    void bindExtras(ItemListAdapter adapter, ItemView view, int i) {
    }
}
