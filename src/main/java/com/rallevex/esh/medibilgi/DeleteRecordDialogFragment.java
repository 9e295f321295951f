/*
 * Takes the dialog that FileSizeDialogFragment builds with the given title, message and buttons,
 * sets a check box as its view, and keeps the positive button disabled until the box is ticked.
 * The check text is kept in the fragment arguments, so a re-created dialog gets it back.
 */
package com.rallevex.esh.medibilgi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Confirmation whose positive button works only once its check box is ticked.
 */
public final class DeleteRecordDialogFragment extends FileSizeDialogFragment
        implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnShowListener {
    /**
     * Kept so the show and check listeners can reach the positive button, which exists only once
     * the dialog is shown.
     */
    private AlertDialog dialog;

    public static DeleteRecordDialogFragment newInstance(String title, String message, String check,
            String yes, String no) {
        DeleteRecordDialogFragment fragment =
                withArguments(new DeleteRecordDialogFragment(), title, message, yes, no);
        fragment.getArguments().putString("check", check);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        CheckBox check = new CheckBox(getActivity());
        check.setText(getArguments().getString("check"));
        check.setOnCheckedChangeListener(this);
        dialog.setView(check);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface instance) {
        // The buttons exist only after the dialog is shown, so the positive button is disabled
        // here rather than in onCreateDialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checked);
    }
}
