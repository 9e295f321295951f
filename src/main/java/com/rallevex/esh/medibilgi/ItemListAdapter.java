/*
 * Binds the rows of a SectionDataHelper to ItemViews and edits them in place. Each position gets
 * one ItemView, built from the factory's field list and cached until reload. Edits go into a
 * per-position map of ContentValues that overrides the cursor in getValue. They are written
 * through the helper on focus loss, on each dialog result and in pause. Anything that changes
 * positions first commits and drops the edits, since they are keyed by position. Dialogs note
 * their item and field in fields and write back through setDialogValue.
 */
package com.rallevex.esh.medibilgi;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One ItemView an item, kept per position until the rows are reloaded. Edits are kept over the
 * cursor's values and saved when an editor loses focus, a dialog sets a value, and on pause.
 */
public class ItemListAdapter extends BaseAdapter implements ItemViewChangeListener,
        DialogChoiceListener, TextEntryListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * FormattedDate styles in the order of R.array.items_date_precisions.
     */
    private static final int[] dateStyles = { 1, 2, 4, 8 };

    final ItemListFragment fragment;
    final SectionDataHelper helper;
    ItemViewFactory factory;
    /**
     * Views are not recycled: convertView is ignored, and only reload clears the cache.
     */
    private final SparseArray<ItemView> views = new SparseArray<ItemView>();
    /**
     * Pending values keyed by position; a key holding null stands for a cleared value.
     */
    private final SparseArray<ContentValues> edits = new SparseArray<ContentValues>();
    private boolean editing;

    // The item and field the open dialog sets.
    private int dialogItem;
    private int dialogField;
    /**
     * True while the choice dialog lists date precisions instead of the field's own choices.
     */
    private boolean styleDialog;
    /**
     * A UTC calendar, matching the UTC reading of stored dates.
     */
    private Calendar dialogDate;

    public ItemListAdapter(ItemListFragment fragment, RecordSection section, long recordId) {
        this(fragment, new SectionDataHelper(fragment, section, recordId));
    }

    public ItemListAdapter(ItemListFragment fragment, SectionDataHelper helper) {
        this.fragment = fragment;
        this.helper = helper;
    }

    /**
     * The factory must exist before getView runs, since every row is built from it.
     */
    public final void load() {
        factory = helper.createViewFactory();
        helper.load();
    }

    public final void reload() {
        // Edits are written and dropped before the views and data are discarded, so the new rows
        // carry the saved values.
        commit();
        views.clear();
        helper.load();
    }

    public final void pause() {
        // Saves each item that has edits without dropping them; commit is this followed by
        // clearing the edits.
        for (int k = 0; k < edits.size(); k++)
            save(edits.keyAt(k));
    }

    public final void destroy() {
        helper.close();
    }

    private void commit() {
        pause();
        edits.clear();
    }

    public final RecordSection getSection() {
        return helper.section;
    }

    public boolean canAdd() {
        return getSection() != RecordSection.GENERAL_INFORMATION;
    }

    public boolean canDelete() {
        return canAdd();
    }

    public boolean canSort() {
        return canAdd() && getSection().getColumns().length > 0;
    }

    public final void addItem() {
        commit();
        final long id = helper.addItem();
        fragment.refreshList();
        // The new row is found by id after the refresh, since its position depends on the order;
        // if it is not found, nothing is selected.
        for (int i = 0; i < getCount(); i++) {
            if (helper.getRowId(i) == id) {
                fragment.getListView().setSelection(i);
                break;
            }
        }
    }

    public final void deleteItem(int position) {
        // Committing first matters because positions shift afterwards, and edits kept by position
        // would land on the wrong items.
        commit();
        helper.deleteItem(position);
        fragment.refreshList();
    }

    final void sortBy(int field) {
        commit();
        // The field goes into the fragment's arguments, which survive the fragment being
        // recreated.
        fragment.getArguments().putInt("sortField", field);
        fragment.refreshList();
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
        // Switching mode writes the edits made so far, and notifyDataSetChanged rebinds every view
        // for the new mode.
        pause();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return helper.getCount();
    }

    @Override
    public Object getItem(int position) {
        return helper.getRowId(position);
    }

    @Override
    public long getItemId(int position) {
        return helper.getRowId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView view = views.get(position);
        if (view == null) {
            final int[] fields = factory.getFields(helper, position);
            view = factory.createView(fields.length);
            // The tag holds the field list that bindView, bindRows and the listeners read back.
            view.setTag(fields);
            // ItemContextMenuInfo reads the position back from the id.
            view.setId(position);
            view.setOnItemViewChangeListener(this);
            fragment.registerForContextMenu(view);
            for (int row = 0; row < fields.length; row++) {
                view.getLabel(row).setText(factory.getLabel(fields[row]));
                // A negative field is a computed row: it gets a label but no input type and is
                // never edited.
                if (fields[row] >= 0)
                    view.getEditor(row).setInputType(factory.getInputType(fields[row]));
            }
            views.put(position, view);
        }
        bindView(view, position);
        return view;
    }

    private void bindView(ItemView view, int position) {
        final int[] fields = (int[]) view.getTag();
        view.setMenuViewVisible(editing && canDelete());
        for (int row = 0; row < fields.length; row++) {
            final ItemEditText editor = view.getEditor(row);
            // Only fields the factory marks typeable take focus, and only while editing; other
            // fields open dialogs when tapped.
            final boolean typeable = editing && factory.isTypeable(fields[row]);
            editor.setFocusable(typeable);
            editor.setFocusableInTouchMode(typeable);
            // Editable rows show the editor's normal background while editing; computed rows and
            // read mode show none.
            editor.setBackgroundDrawable(editing && fields[row] >= 0 ? editor.defaultBackground : null);
        }
        bindRows(view, position);
        factory.bindExtras(this, view, position);
    }

    /**
     * Shows the values; out of editing, empty rows are hidden.
     */
    private void bindRows(ItemView view, int position) {
        final int[] fields = (int[]) view.getTag();
        view.setTitle(factory.getTitle(this, position));
        for (int row = 0; row < fields.length; row++) {
            String text = fields[row] < 0 ? factory.getComputedValue(this, position, row)
                    : getDisplayValue(position, fields[row]);
            if (text == null) text = "";
            // Text is set only when it differs, so what the user is typing into this editor is not
            // rewritten.
            if (!text.equals(view.getEditor(row).getText().toString()))
                view.setValueText(row, text);
            // Empty rows show only for real fields in editing mode; an empty computed row is
            // always hidden.
            final boolean visible = text.length() > 0 || (editing && fields[row] >= 0);
            view.setRowVisible(row, visible);
            view.setMenuButtonVisible(row, visible && editing && fields[row] >= 0);
        }
    }

    /**
     * The value of a column for item i, edited or from the cursor; null when there is none.
     */
    final String getValue(int i, String column) {
        final ContentValues v = edits.get(i);
        // containsKey rather than a null check, so a value cleared in the edits hides the cursor's
        // value.
        if (v != null && v.containsKey(column)) return v.getAsString(column);
        final Cursor c = helper.moveToItem(i);
        final int index = c.getColumnIndex(column);
        // A column the cursor lacks and an SQL NULL both give null.
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    final String getDisplayValue(int i, int field) {
        final String column = factory.getColumn(field);
        final String value = getValue(i, column);
        if (value == null) return "";
        // Type 8 fields hold milliseconds, with their display style in the column named with an
        // Elements suffix; a value that is not a number is shown as stored.
        if (factory.getFieldType(field) == 8) {
            try {
                return new FormattedDate(Long.valueOf(value), parseStyle(getValue(i, column + "Elements"))).format();
            }
            catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    private static Integer parseStyle(String elements) {
        // Integer.valueOf throws NumberFormatException on null as well, so a missing style also
        // gives null.
        try {
            return Integer.valueOf(elements);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    private void putValue(int i, String column, String value) {
        ContentValues v = edits.get(i);
        if (v == null) {
            v = new ContentValues();
            edits.put(i, v);
        }
        v.put(column, value);
    }

    /**
     * Writes item i's edits; they stay over the cursor until the rows are reloaded.
     */
    private void save(int i) {
        final ContentValues v = edits.get(i);
        if (v != null)
            helper.saveValues(new ContentValues(v), helper.moveToItem(i));
    }

    private void setDialogValue(String value) {
        putValue(dialogItem, factory.getColumn(dialogField), value);
        // Dialog results are written at once rather than at focus loss, and the rows are rebound
        // if the item's view exists.
        save(dialogItem);
        final ItemView view = views.get(dialogItem);
        if (view != null)
            bindRows(view, dialogItem);
    }

    private boolean isCurrent(ItemView view) {
        // A view's id is its position; a view no longer in the cache, such as one from before a
        // reload, fails this check and its events are ignored.
        return views.get(view.getId()) == view;
    }

    @Override
    public void onTextChanged(int row, TextView view, ItemView container) {
        if (!isCurrent(container)) return;
        final int position = container.getId();
        putValue(position, factory.getColumn(((int[]) container.getTag())[row]), view.getText().toString());
        // Rebinding after each change keeps computed rows in step with the typed values.
        bindRows(container, position);
    }

    @Override
    public void onFocusLost(int row, TextView view, ItemView container) {
        if (isCurrent(container))
            save(container.getId());
    }

    @Override
    public void onEditorClicked(int row, TextView view, ItemView container) {
        openDialog(container, row, false);
    }

    @Override
    public void onMenuRequested(int row, ItemView view) {
        openDialog(view, row, true);
    }

    /**
     * A date takes a date picker, or from the row menu its style; a field with choices its
     * choices; multi-line text, or any field from the row menu, a text dialog.
     */
    private void openDialog(ItemView view, int row, boolean fromMenu) {
        final int field = ((int[]) view.getTag())[row];
        // Nothing opens outside editing, for a computed row, or for a stale view.
        if (!editing || field < 0 || !isCurrent(view)) return;
        dialogItem = view.getId();
        dialogField = field;
        // Reset so a later choice dialog for another field is not read as a style choice.
        styleDialog = false;
        final String label = factory.getLabel(field);
        if (factory.getFieldType(field) == 8) {
            if (fromMenu) {
                styleDialog = true;
                showChoices(label, getContext().getResources().getStringArray(R.array.items_date_precisions));
            }
            else {
                showDatePicker();
            }
        }
        else if (factory.hasChoices(field)) {
            showChoices(label, factory.getChoices(field));
        }
        else if (fromMenu || !factory.isTypeable(field)) {
            final TextInputDialogFragment f = TextInputDialogFragment.newInstance(label,
                    getValue(dialogItem, factory.getColumn(field)), factory.getInputType(field));
            f.setTextListener(this);
            f.show(fragment.getActivity().getSupportFragmentManager(), "ItemTextDialogFragment");
        }
    }

    private Context getContext() {
        return fragment.getActivity();
    }

    private void showChoices(String title, String[] items) {
        final ChoiceDialogFragment f = ChoiceDialogFragment.newInstance(title, items, true);
        // Set before showing: Clear keeps the listener the dialog was built with.
        f.setListener(this);
        f.show(fragment.getActivity().getSupportFragmentManager(), "ItemChoiceDialogFragment");
    }

    private void showDatePicker() {
        dialogDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            // Long.parseLong throws NumberFormatException for null too, so an empty field starts
            // the picker at today.
            dialogDate.setTimeInMillis(Long.parseLong(getValue(dialogItem, factory.getColumn(dialogField))));
        }
        catch (NumberFormatException e) {
            // Dates are shown in UTC, so today is the local wall time read as UTC.
            dialogDate.setTimeInMillis(FormattedDate.toLocalMillis(System.currentTimeMillis()));
        }
        new DatePickerDialog(getContext(), this, dialogDate.get(Calendar.YEAR),
                dialogDate.get(Calendar.MONTH), dialogDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The field's own style, else the one used last.
     */
    private int getDateStyle() {
        final Integer style = parseStyle(getValue(dialogItem, factory.getColumn(dialogField) + "Elements"));
        return style == null ? FormattedDate.readRecentDateElements(getContext()) : style;
    }

    private void setDateStyle(int style) {
        putValue(dialogItem, factory.getColumn(dialogField) + "Elements", String.valueOf(style));
        // Besides the item's edit, the style is stored in the default preferences with commit, a
        // synchronous write.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("pref_key_most_recent_dat_elements", style).commit();
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        dialogDate.set(year, month, day);
        // Style 2 also asks for a time; any other style goes straight to onTimeSet with 0:00, so
        // the date is kept at midnight UTC.
        if (getDateStyle() == 2) {
            new TimePickerDialog(getContext(), this, dialogDate.get(Calendar.HOUR_OF_DAY),
                    dialogDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
        }
        else {
            onTimeSet(null, 0, 0);
        }
    }

    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        dialogDate.set(Calendar.HOUR_OF_DAY, hour);
        dialogDate.set(Calendar.MINUTE, minute);
        dialogDate.set(Calendar.SECOND, 0);
        dialogDate.set(Calendar.MILLISECOND, 0);
        // Writing the style even when unchanged makes sure the item's Elements column is set; it
        // sits in the same edits as the value, so setDialogValue saves both.
        setDateStyle(getDateStyle());
        setDialogValue(String.valueOf(dialogDate.getTimeInMillis()));
    }

    @Override
    public void onItemSelected(String item) {
        if (!styleDialog) {
            setDialogValue(item);
            return;
        }
        final String[] names = getContext().getResources().getStringArray(R.array.items_date_precisions);
        // The chosen name's index in the precisions array picks the style from dateStyles, which
        // lists the styles in the same order.
        for (int k = 0; k < names.length; k++) {
            if (names[k].equals(item))
                setDateStyle(dateStyles[k]);
        }
        // With no date yet the picker opens; otherwise the same value is set again, which saves
        // the new style and redraws the row.
        if (getValue(dialogItem, factory.getColumn(dialogField)) == null)
            showDatePicker();
        else
            setDialogValue(getValue(dialogItem, factory.getColumn(dialogField)));
    }

    @Override
    public void onClear() {
        // For a date the style is cleared along with the value, so a new date picks up the recent
        // style.
        if (factory.getFieldType(dialogField) == 8)
            putValue(dialogItem, factory.getColumn(dialogField) + "Elements", null);
        setDialogValue(null);
    }

    @Override
    public void onTextEntered(String text) {
        setDialogValue(text);
    }
}
