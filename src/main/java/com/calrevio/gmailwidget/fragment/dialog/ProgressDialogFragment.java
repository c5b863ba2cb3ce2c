package com.calrevio.gmailwidget.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.calrevio.gmailwidget.R;

/**
 * An android.app.DialogFragment to display progress dialog with app theme
 */
public class ProgressDialogFragment extends DialogFragment{
    public static final String FRAGMENT_TAG = "ProgressDialogFragment";

    /**
     * Creates a ProgressDialogFragment instance with arguments
     *
     * @param bundle arguments for ProgressDialogFragment
     * @return instance of ProgressDialogFragment
     */
    public static ProgressDialogFragment newInstance(Bundle bundle) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Adds current instance of the ProgressDialogFragment to provided FragmentManager.
     * Does nothing if the FragmentManager is null.
     *
     * @param fm FragmentManager from Activity or Fragment
     */
    public void show(FragmentManager fm) {
        if (fm != null) {
            show(fm, FRAGMENT_TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back or an outside tap dismisses the dialog. It is not retained, so after a
        // configuration change the framework recreates it instead of keeping this instance.
        setCancelable(true);
        setRetainInstance(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() returns the style set through setStyle, or 0 so the dialog falls back to its
        // default theme.
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.refresh_hint));
        // The spinner is indeterminate, because no progress value is ever set and only the fixed
        // refresh hint is shown.
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
