/*
 * Builds a dialog fragment showing a title and a message with one OK button; the factories put
 * both texts into the argument bundle, and onCreateDialog reads them back when the dialog is
 * built.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * A message with an OK button.
 */
public final class ErrorDialogFragment extends BaseDialogFragment {
    /**
     * Resource ids are turned into strings here, so the bundle only ever holds text.
     */
    public static ErrorDialogFragment newInstance(int title, int message) {
        return newInstance(AppResources.getString(title), AppResources.getString(message));
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        return setupDialog(new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, null)
                .create());
    }
}
