/*
 * Shows a dialog saying auto-sync is off and reports it to Google Analytics as its own screen each
 * time the fragment resumes. The positive button switches on the device-wide master auto-sync
 * setting, which covers every account and not just this app's. Cancel has no listener, so it only
 * closes the dialog.
 */
package com.calrevio.gmailwidget.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;

/**
 * DialogFragment telling that auto-sync is off, with a button that turns it on.
 */
public class SyncDialogFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        GAHelper.trackScreenView(application.getDefaultTracker(), GAHelper.Screens.SYNC_SETTINGS_ERROR);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_disabled_title)
                .setMessage(R.string.sync_disabled_message)
                .setPositiveButton(R.string.sync_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The setting is global, and the call needs the WRITE_SYNC_SETTINGS
                        // permission.
                        ContentResolver.setMasterSyncAutomatically(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
