/*
 * Shows a section's field labels in a sort dialog and hands the picked position to the list
 * fragment's adapter as its sort field. The section travels by name in the arguments so the dialog
 * can be rebuilt from them.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lists the fields of a section; the one picked orders listFragment's items.
 */
public final class SortDialogFragment extends BaseDialogFragment
                                      implements DialogInterface.OnClickListener
{
    /**
     * Not kept in the arguments: after re-creation the dialog orders nothing.
     */
    ItemListFragment listFragment;

    public static SortDialogFragment newInstance(String sectionName)
    {
        final SortDialogFragment f = new SortDialogFragment();
        final Bundle args = new Bundle();
        args.putString("sectionName", sectionName);
        f.setArguments(args);
        return f;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // valueOf throws if the stored name matches no RecordSection constant.
        final RecordSection section = RecordSection.valueOf(getArguments().getString("sectionName"));
        return setupDialog(new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort)
                .setItems(section.getLabels(), this)
                .create());
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // which is the index of the tapped label in section.getLabels().
        if (listFragment != null)
            listFragment.getAdapter().sortBy(which);
    }
}
