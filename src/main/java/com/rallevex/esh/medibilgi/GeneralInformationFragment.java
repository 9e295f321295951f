package com.rallevex.esh.medibilgi;

/**
 * The record's one general information row; nothing to add, sort or delete.
 */
public class GeneralInformationFragment extends ItemListFragment {

    @Override
    public ItemListAdapter createAdapter() {
        return new ItemListAdapter(this, new GeneralInformationHelper(this, getItemType(), getRecordId()));
    }
}
