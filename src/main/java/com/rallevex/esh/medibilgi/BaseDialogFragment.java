package com.rallevex.esh.medibilgi;

import android.app.Dialog;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base of the app's dialogs; each passes the dialog it builds through setupDialog.
 */
public class BaseDialogFragment extends SherlockDialogFragment {
    /**
     * A tap outside the dialog closes it as Cancel does.
     */
    public Dialog setupDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
