package com.calrevio.gmailwidget.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.calrevio.gmailwidget.R;

/**
 * An android.support.v4.app.DialogFragment to display progress dialog with app theme
 */
public class SupportProgressDialogFragment extends DialogFragment{
    /**
     * Counterpart of ProgressDialogFragment for support-library hosts. Keep message, style and
     * cancel behaviour in step between the two.
     */
    public static final String FRAGMENT_TAG = "SupportProgressDialogFragment";

    /**
     * Creates a SupportProgressDialogFragment instance with arguments
     *
     * @param bundle arguments for SupportProgressDialogFragment
     * @return instance of SupportProgressDialogFragment
     */
    public static SupportProgressDialogFragment newInstance(Bundle bundle) {
        SupportProgressDialogFragment f = new SupportProgressDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Adds current instance of the SupportProgressDialogFragment to provided FragmentManager.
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
        // Back or an outside tap dismisses the dialog. It is not retained, so the framework
        // recreates it after a configuration change.
        setCancelable(true);
        setRetainInstance(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme() returns the style set through setStyle, or 0 for the default theme. The
        // spinner is indeterminate and shows only the refresh hint.
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.refresh_hint));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
