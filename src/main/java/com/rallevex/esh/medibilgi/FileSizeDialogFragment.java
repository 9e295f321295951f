/*
 * Shows a confirmation dialog whose title, message and both button texts live in the argument
 * bundle, and reports the answer to a ConfirmationCallback set with setCallback. A positive press
 * calls onConfirm; the negative button and cancelling by back or a touch outside both call
 * onCancel.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/no confirmation dialog. The answer goes to the ConfirmationCallback, which is kept in a field
 * and may be set after show.
 */
public class FileSizeDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Not part of the arguments, so a recreated fragment has none until setCallback is called
     * again; while it is null, answers are dropped.
     */
    private ConfirmationCallback callback;

    public static FileSizeDialogFragment newInstance(int title, int message) {
        return newInstance(title, message, R.string.ok, R.string.cancel);
    }

    public static FileSizeDialogFragment newInstance(int title, int message, int yes, int no) {
        return withArguments(new FileSizeDialogFragment(), AppResources.getString(title),
                AppResources.getString(message), AppResources.getString(yes), AppResources.getString(no));
    }

    /**
     * Takes the message as ready text, for messages built at run time.
     */
    public static FileSizeDialogFragment create(int title, String message) {
        return withArguments(new FileSizeDialogFragment(), AppResources.getString(title), message,
                AppResources.getString(R.string.ok), AppResources.getString(R.string.cancel));
    }

    /**
     * Generic so a subclass can pass its own instance and get back its own type.
     */
    static <T extends FileSizeDialogFragment> T withArguments(T fragment, String title, String message,
            String yes, String no) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("yes", yes);
        args.putString("no", no);
        fragment.setArguments(args);
        return fragment;
    }

    public final void setCallback(ConfirmationCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return setupDialog(new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("yes"), this)
                .setNegativeButton(args.getString("no"), this)
                .create());
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (callback == null) return;
        // Any button other than the positive one counts as a cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) callback.onConfirm();
        else callback.onCancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) callback.onCancel();
    }
}
