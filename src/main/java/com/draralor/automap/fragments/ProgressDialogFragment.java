package com.draralor.automap.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draralor.automap.R;

/**
 * Indeterminate "loading" dialog of a BaseFragment. One instance serves all the fragment's shows,
 * so a show while already shown and a dismiss while not shown do nothing.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String LOG_TAG = ProgressDialogFragment.class.getSimpleName();

    private DialogFragmentListener mListener;
    private boolean mShown = false;

    public void setDialogFragmentListener(DialogFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void showProgressDialog(FragmentManager manager, String tag) {
        if (!mShown) {
            mShown = true;
            show(manager, tag);
        }
    }

    public void dismissProgressDialog() {
        if (mShown) {
            mShown = false;
            // The fragment may be dismissed after its host saved its state (onPause paths).
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mShown = false;
    }
}
