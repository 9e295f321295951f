/*
 * List fragment for one section of a record, with the section name and record id read from its
 * arguments; createFragment picks the subclass for each section. An adapter is created and loaded
 * on the first getAdapter call and then feeds the list, menu choices, adding, sorting and
 * deleting. An editing flag, kept in the saved state, turns the edit item into done, shows add
 * only while editing and hides the options submenu. Each pause broadcasts updateItemsAction.
 */
package com.rallevex.esh.medibilgi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ItemListFragment extends SherlockListFragment {

    public static ItemListFragment createFragment(Bundle args)
    {
        ItemListFragment f;
        // valueOf throws if the name is missing or not a section, so callers must store a valid
        // RecordSection name under the item id key.
        RecordSection type = RecordSection.valueOf(RecordSection.class, args.getString("com.rallevex.esh.medibilgi.intent_item_id"));
        switch (type) {
        case EYESIGHT: f = new EyesightFragment(); break;
        // Sections that share a fragment class fall through to the same case; any unlisted section
        // gets DefaultItemFragment.
        case CURRENT_MEDICATIONS:
        case PAST_MEDICATIONS: f = new MedicationsFragment(); break;
        case TESTS: f = new TestsFragment(); break;
        case UPCOMING_TESTS: f = new UpcomingTestsFragment(); break;
        case ADVANCE_DIRECTIVES: f = new DocumentsFragment(); break;
        case PHYSICIANS:
        case EMERGENCY_CONTACTS: f = new ContactsFragment(); break;
        case GENERAL_INFORMATION: f = new GeneralInformationFragment(); break;
        default: f = new DefaultItemFragment(); break;
        }
        f.setArguments(args);

        return f;
    }

    public ItemListFragment()
    {
    }

    public final long getRecordId()
    {
        return getArguments().getLong("com.rallevex.esh.medibilgi.intent_record_id");
    }

    public final RecordSection getItemType()
    {
        return RecordSection.valueOf(RecordSection.class, getArguments().getString("com.rallevex.esh.medibilgi.intent_item_id"));
    }

    public final ItemListAdapter getAdapter() //getter also ensures the adapter is loaded
    {
        // Creation goes through the overridable createAdapter, so subclasses can supply their own
        // adapter; load runs only on this first call.
        if (adapter == null) {
            adapter = createAdapter();
            adapter.load();
        }
        return adapter;
    }

    public ItemListAdapter createAdapter()
    {
        return new ItemListAdapter(this, getItemType(), getRecordId());
    }

    private ItemListAdapter adapter = null;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditing", isEditing);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (adapter != null)
            adapter.pause();
        // Sent on every pause so receivers of updateItemsAction can refresh after edits here.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RecordSummaryActivity.updateItemsAction));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (adapter != null)
            adapter.destroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getSherlockActivity()
                .getSupportActionBar()
                .setTitle(getItemType().getTitle());
        setHasOptionsMenu(true);

        ListView list = getListView();
        list.setItemsCanFocus(true);
        // The list takes focus only when no row child wants it, so editors inside rows stay
        // usable.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        list.setBackgroundResource(R.drawable.background);
        list.setDivider(null);

        View emptyView = createEmptyView();
        if (emptyView != null) {
            ((ViewGroup) list.getParent()).addView(emptyView);
            list.setEmptyView(emptyView);
        }
        setListAdapter(getAdapter());

        // The assignment inside the condition restores the flag, and setEditing runs only when it
        // was true, so menu and adapter change only if editing was in progress.
        if (savedInstanceState != null && (isEditing = savedInstanceState.getBoolean("isEditing")))
            setEditing(isEditing);
    }

    boolean isEditing = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        // Add exists only when the adapter allows it, which is why onPrepareOptionsMenu checks it
        // for null.
        if (getAdapter().canAdd())
            menu.add(Menu.NONE, R.id.menu_item_add, 0, R.string.add)
                .setIcon(R.drawable.ic_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, R.id.menu_item_edit, 0, R.string.edit)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        final SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.item_list_submenu, 0, R.string.options);
        subMenu.getItem()
               .setIcon(R.drawable.ic_wrench)
               .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        addOptionsMenuItems(subMenu);
    }

    public void addOptionsMenuItems(Menu menu)
    {
        menu.add(Menu.CATEGORY_CONTAINER, R.id.menu_item_export, 0, R.string.share)
            .setIcon(R.drawable.ic_share);

        if (getAdapter().canSort())
            menu.add(Menu.CATEGORY_CONTAINER, R.id.menu_item_sort, 0, R.string.sort)
                .setIcon(R.drawable.ic_sort);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.menu_item_edit);
        item.setTitle(isEditing ? R.string.done : R.string.edit);

        final MenuItem addItem = menu.findItem(R.id.menu_item_add);
        if (addItem != null)
            addItem.setVisible(isEditing);

        menu.findItem(R.id.item_list_submenu).setVisible(!isEditing);
    }

    public Spanned getSummaryHtml()
    {
        return SummaryRenderer.renderHtml(getRecordId(), getItemType());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_item_edit: {
            setEditing(!isEditing);
            return true;
        }
        case R.id.menu_item_add: {
            getAdapter().addItem();
            return true;
        }
        case R.id.menu_item_export: {
            final Spanned html = getSummaryHtml();
            // The subject is the record's patientTitle, a dash, then the section title.
            final Cursor cursor = ContentQueryHelper.getInstance().queryRecord(getRecordId());
            String subject = cursor.getString(cursor.getColumnIndex("patientTitle"));
            cursor.close();
            subject += " - " + getAdapter().getSection().getTitle();

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // The body is the section's HTML summary, sent as text/html through a chooser.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, html);
            startActivity(Intent.createChooser(intent, AppResources.getString(R.string.share)));
            return true;
        }
        case R.id.menu_item_sort: {
            final SortDialogFragment fragment = SortDialogFragment.newInstance(getItemType().name());
            // The sort dialog gets a direct reference to this fragment, set before the transaction
            // commits.
            fragment.listFragment = this;
            getActivity().getSupportFragmentManager().beginTransaction()
                                                     .add(fragment, "SortingDialogFragment")
                                                     .commit();
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        if (getAdapter().canDelete())
            menu.add(0, R.id.menu_item_delete, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_item_delete: {
            // The menu info must be an ItemContextMenuInfo; its position picks the item to delete.
            final int pos = ((ItemContextMenuInfo) item.getMenuInfo()).position;
            getAdapter().deleteItem(pos);
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Subclasses may return null, and then onActivityCreated attaches no empty view.
     */
    protected View createEmptyView()
    {
        String emptyText = getItemType().getEmptyText();

        final View layout = getActivity().getLayoutInflater().inflate(R.layout.no_items_view, null);
        ((TextView) layout.findViewById(R.id.no_items_header)).setText(emptyText);
        ((TextView) layout.findViewById(R.id.no_items_subheader)).setText(R.string.press_edit_to_add_data);

        //hide by default
        layout.setVisibility(View.GONE);

        return layout;
    }

    public final void setEditing(boolean editing)
    {
        // The flag is set first because onPrepareOptionsMenu reads it when the menu is rebuilt.
        isEditing = editing;
        getActivity().supportInvalidateOptionsMenu();
        getAdapter().setEditing(editing);
    }

    public final void refreshList() {
        // getAdapter creates and loads the adapter if needed; reload then refetches, and
        // notifyDataSetChanged redraws the rows.
        getAdapter().reload();
        getAdapter().notifyDataSetChanged();
    }
}
