/*
 * Dialog fragment that shows a titled list of strings from its arguments and reports the picked
 * string, or a clear request, to the DialogChoiceListener passed to setListener. The clear and
 * cancel buttons appear only when newInstance was given allowClear.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ChoiceDialogFragment extends BaseDialogFragment
                                        implements DialogInterface.OnClickListener
{
	private DialogChoiceListener listener;

    public static ChoiceDialogFragment newInstance(String title, String[] items, boolean allowClear)
    {
        final ChoiceDialogFragment f = new ChoiceDialogFragment();

        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putBoolean("hasClearOption", allowClear);

        f.setArguments(args);

        return f;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Captured now, so the clear button keeps the listener set before the dialog was built,
        // even if setListener is called later.
        final DialogChoiceListener l = listener;
        final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());

        d.setTitle(getArguments().getString("title"));
        d.setItems(getArguments().getStringArray("items"), this);

        if (getArguments().getBoolean("hasClearOption")) {
            d.setNeutralButton(R.string.clear, new ClearButtonListener(this, l));
            // Cancel has no handler; pressing it only closes the dialog.
            d.setNegativeButton(R.string.cancel, null);
        }

        return setupDialog(d.create());
    }

    public final void setListener(DialogChoiceListener l)
    {
        listener = l;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        final DialogChoiceListener l = listener;
        if (l != null) {
            // which is the tapped row's index into the same items array the dialog was built from;
            // with no listener, the tap is ignored.
            l.onItemSelected(getArguments().getStringArray("items")[which]);
        }
    }
}
