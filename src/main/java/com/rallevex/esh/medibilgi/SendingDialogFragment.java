/*
 * Progress dialog for an outgoing transfer. newInstance fills the title, message and
 * cancelExplicitly arguments for the base ProgressDialogFragment and turns off dismissal by back
 * press or outside touch. onCreateDialog switches the base dialog to a horizontal bar from 0 to
 * 100, which UpdateProgressTask fills as a percentage.
 */
package com.rallevex.esh.medibilgi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class SendingDialogFragment extends ProgressDialogFragment {
    public static SendingDialogFragment newInstance() {
        SendingDialogFragment fragment = new SendingDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", AppResources.getString(R.string.sending));
        args.putString("message", AppResources.getString(R.string.one_moment_please));
        args.putBoolean("cancelExplicitly", true);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = (ProgressDialog)super.onCreateDialog(savedInstanceState);
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setProgress(0);
        return dialog;
    }
}
