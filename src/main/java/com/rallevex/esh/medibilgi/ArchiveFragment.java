/*
 * Headless retained fragment that archives a set of record ids on a background thread while a
 * progress dialog is shown. The ids travel in the fragment arguments under recordIDs, and the host
 * activity must implement ArchiveHost. The first attempt includes large files. Once the file-size
 * dialog is shown, confirming restarts archiving with large files and cancelling restarts it
 * without them.
 */
package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public final class ArchiveFragment extends SherlockFragment
                                   implements ConfirmationCallback
{
    public ArchiveHost listener;

    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (activity instanceof ArchiveHost) {
            listener = (ArchiveHost) activity;
        }
        else {
            // Attaching to an activity that is not an ArchiveHost fails at once.
            throw new IllegalArgumentException();
        }
    }

    public static ArchiveFragment newInstance(long[] ids)
    {
        final ArchiveFragment fragment = new ArchiveFragment();

        Bundle args = new Bundle();
        args.putLongArray("recordIDs", ids);
        fragment.setArguments(args);

        return fragment;
    }

    protected final long[] getRecordIds()
    {
        return getArguments().getLongArray("recordIDs");
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Retain-instance doubles as a run-once flag: only the first creation starts archiving, so
        // the retained instance does not launch a second archive thread when the activity is
        // recreated.
        if (getRetainInstance() == false) {
            setRetainInstance(true);
            startArchive(true, true);
        }

        // A size dialog restored by the fragment manager is pointed back at this fragment, so its
        // choice still restarts archiving.
        final Fragment frag = getFragmentManager().findFragmentByTag("FileSizeExceededDialogFragment");
        if (frag != null) {
        	((FileSizeDialogFragment) frag).setCallback(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // No view; the fragment only hosts the archiving work and its dialogs.
        return null;
    }

    private void startArchive(boolean firstAttempt, boolean includeLargeFiles)
    {
    	ProgressDialogFragment.newInstance(R.string.archiving)
        						  .show(getFragmentManager(), "ArchivingProgressDialogFragment");
    
        final long[] ids = getRecordIds();
        // Each attempt runs on a new thread after its progress dialog is shown, tagged
        // ArchivingProgressDialogFragment.
        final Runnable r = new ArchiveRunnable(this, firstAttempt, ids, includeLargeFiles);
        new Thread(r).start();
    }

    // Asks whether files too large to attach should be included in the archive
    static void showFileSizeExceededDialog(ArchiveFragment fragment)
    {
        final FileSizeDialogFragment dialog = FileSizeDialogFragment.newInstance(R.string.archive_too_large_to_attach,
                R.string.file_size_exceeds_threshold_message, R.string.include, R.string.omit);
        dialog.show(fragment.getFragmentManager(), "FileSizeExceededDialogFragment");
        dialog.setCallback(fragment);
    }

    @Override
    public final void onConfirm()
    {
    	startArchive(false, true);	
    }
    
    @Override
    public final void onCancel()
    {
    	startArchive(false, false);	
    }
}
