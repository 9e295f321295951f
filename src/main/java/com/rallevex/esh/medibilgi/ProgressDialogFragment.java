/*
 * Builds an indeterminate progress dialog from a title, message and cancel flag kept in the
 * fragment's arguments. The factory methods fill the arguments, and onCreateDialog reads them back
 * each time the dialog is built, so the setup survives the fragment being recreated.
 */
package com.rallevex.esh.medibilgi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Progress dialog. With cancelExplicitly it has a Cancel button, which tells the listener;
 * without, it can't be cancelled.
 */
public class ProgressDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Set by the caller after creation. It is not in the arguments, so after the fragment is
     * recreated it is null again and a Cancel click then does nothing.
     */
    public Cancellable listener;

    public static ProgressDialogFragment newInstance(int message) {
        return create(null, AppResources.getString(message), false);
    }

    public static ProgressDialogFragment create(String title, String message, boolean cancelExplicitly) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelExplicitly", cancelExplicitly);
        fragment.setArguments(args);
        // This stops the back button and outside touches from closing the dialog, so without
        // cancelExplicitly the user has no way to dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        if (getArguments().getBoolean("cancelExplicitly")) {
            // The fragment itself handles the click, and onClick forwards it to listener.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(R.string.cancel), this);
        }
        return dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (listener != null) listener.onCancel();
    }
}
