/*
 * Asks the user to rate the app. onCreate takes the tracker from the application, so it is ready
 * before the dialog's buttons and onResume use it. onCreateDialog builds three buttons: Later only
 * sends an event, Never marks the user as having rated, and OK marks them as rated and opens the
 * app's store page. Each event carries the start count from PreferenceHelper as its value.
 */
package com.calrevio.gmailwidget.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.util.PreferenceHelper;

/**
 * Dialog to ask a user to rate the app on Google Play.
 * If a user agrees, the Play Store is opened and the user is marked as having rated,
 * if a user decides later - nothing is stored,
 * if a user decides never - the user is marked as having rated.
 */
public class RateDialogFragment extends DialogFragment{
    public static final String TAG = RateDialogFragment.class.getSimpleName();

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application must be an AnalyticsApplication, or this cast throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One helper is shared by all three listeners; it is final so the anonymous classes can
        // use it.
        final PreferenceHelper preferences = new PreferenceHelper(getActivity());

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.rate_now);
        adb.setMessage(R.string.rate_pledge);
        adb.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Later stores nothing, so no preference changes.
                mTracker.send(new HitBuilders.EventBuilder(GAHelper.Categories.USER_ACTION, GAHelper.Actions.RATE_LATER)
                        .setValue(preferences.getStartCount())
                        .build());
            }
        });
        adb.setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.setUserHasRated();
                mTracker.send(new HitBuilders.EventBuilder(GAHelper.Categories.USER_ACTION, GAHelper.Actions.RATE_NEVER)
                        .setValue(preferences.getStartCount())
                        .build());
            }
        });
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The rated flag is stored before the store page opens, and the event is sent only
                // after startActivity returns.
                preferences.setUserHasRated();
                openPlayStore();
                mTracker.send(new HitBuilders.EventBuilder(GAHelper.Categories.USER_ACTION, GAHelper.Actions.RATE_NOW)
                        .setValue(preferences.getStartCount())
                        .build());
            }
        });

        return adb.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is a literal here, unlike the GAHelper.Screens constant used elsewhere.
        GAHelper.trackScreenView(mTracker, "Rate Dialog");
    }

    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The target URL comes from the appUrl string resource, and ACTION_VIEW lets the system
        // choose the app that opens it.
        intent.setData(Uri.parse(getString(R.string.appUrl)));
        startActivity(intent);
    }
}
