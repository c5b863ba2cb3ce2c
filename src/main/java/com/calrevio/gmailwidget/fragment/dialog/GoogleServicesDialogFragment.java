/*
 * Reports why Google Play services can't be used. onResume records a screen view under
 * GAHelper.Screens.GOOGLE_SERVICES_ERROR. onCreateDialog asks GooglePlayServicesUtil for the
 * current status code, shows a short toast naming that status for each listed error code, and
 * returns the library's error dialog built for the same code.
 */
package com.calrevio.gmailwidget.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;

/**
 * DialogFragment for displaying Google Play Services error message
 */
public class GoogleServicesDialogFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The application must be an AnalyticsApplication, or this cast throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        GAHelper.trackScreenView(application.getDefaultTracker(), GAHelper.Screens.GOOGLE_SERVICES_ERROR);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int api = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Codes not listed here, success included, show no toast and go straight to the dialog.
        switch (api) {
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(getActivity(), "Service missing", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(getActivity(), "Update required", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_DISABLED:
                Toast.makeText(getActivity(), "Service disabled", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                Toast.makeText(getActivity(), "Sign in required", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                Toast.makeText(getActivity(), "Invalid account", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                Toast.makeText(getActivity(), "Resolution required", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.NETWORK_ERROR:
                Toast.makeText(getActivity(), "Network error", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.INTERNAL_ERROR:
                Toast.makeText(getActivity(), "Internal error", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_INVALID:
                // This text is long, but it is still shown with LENGTH_SHORT.
                Toast.makeText(getActivity(), "Service invalid - The version of the Google Play services installed on this device is not authentic.", Toast.LENGTH_SHORT).show();
                break;
        }

        // Builds the dialog for the same status code, with request code 0.
        return GooglePlayServicesUtil.getErrorDialog(api, getActivity(), 0);
    }
}
