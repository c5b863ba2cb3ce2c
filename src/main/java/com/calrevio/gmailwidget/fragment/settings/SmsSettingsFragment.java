/*
 * Shows and edits the SMS source of the widget, but only once READ_SMS is held.
 * onCreatePreferences fetches the analytics tracker and asks PermissionsHelper for the permission.
 * If the permission is already granted, show() runs at once. Otherwise show() runs later from
 * onRequestPermissionsResult, and only after a grant. show() loads the preference XML, seeds the
 * switch and checkbox from the first stored SmsSource, and wires listeners that persist or remove
 * the source on each change and send analytics events on clicks. mTracker must be set before
 * show() runs, because show() sends a screen view.
 */
package com.calrevio.gmailwidget.fragment.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.PreferenceFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.source.SmsSource;
import com.calrevio.gmailwidget.util.PermissionsHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsSettingsFragment extends PreferenceFragment {

    /**
     * Assigned in onCreatePreferences before any path can reach show() or the click handlers that
     * send hits.
     */
    private Tracker mTracker;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only PermissionsHelper's request is handled. Any denied entry, or a cancelled request
            // with no entries, shows a toast and leaves the screen without preferences.
            case PermissionsHelper.REQUEST_PERMISSION_CODE: {
                // The empty case reaches the toast by iterating a one-element DENIED array in
                // place of grantResults; looping over the empty array itself would fall through to
                // show().
                for (int grantResult : grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults) {
                    if(grantResult == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getActivity(), R.string.error_permission_not_granted, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                show();
            }
            break;
        }
    }

    private void checkPermission() {
        final List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_SMS);
        // A true result leads straight to show(); otherwise show() is reached only through
        // onRequestPermissionsResult after the user answers.
        if(PermissionsHelper.requestPermissionIfNecessary(permissions, this)) {
            show();
        }
    }

    private void show() {
        //Analytics
        trackScreenView();

        // The preferences must be added before the findPreference lookups below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.config_sms);

        final PersistenceManager persistenceManager = new PersistenceManager(getActivity());
        // Only the first stored source is used; with none stored, both controls keep the states
        // given in the XML resource.
        List<SmsSource> smsSources = persistenceManager.getSmsSources(false);
        SwitchPreference mainSwitch = (SwitchPreference) findPreference(getString(R.string.key_sms_enabled));
        final CheckBoxPreference unreadOnly = (CheckBoxPreference) findPreference(getString(R.string.key_sms_unread));

        if(smsSources != null && smsSources.size() > 0) {
            SmsSource smsSource = smsSources.get(0);

            mainSwitch.setChecked(smsSource.isActive());
            unreadOnly.setChecked(smsSource.showUnread());
        }

        // Turning on saves an active source carrying the checkbox's current value; turning off
        // removes the stored SMS source rather than saving an inactive one.
        mainSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean newState = (boolean) newValue;
                if(newState) {
                    SmsSource smsSource = new SmsSource(getActivity(), true, unreadOnly.isChecked());
                    persistenceManager.persist(smsSource);
                } else {
                    persistenceManager.removeSmsSource();
                }
                // Returning true lets the switch keep its new state.
                return true;
            }
        });

        mainSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                trackSwitchClick();
                // Returning false leaves click handling to the preference, so the switch still
                // toggles and the change listener above still runs.
                return false;
            }
        });

        unreadOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The source is built as active with the new checkbox value; the main switch's
                // state is not read here.
                SmsSource smsSource = new SmsSource(getActivity(), true, (boolean) newValue);
                persistenceManager.persist(smsSource);
                // Returning true lets the checkbox keep its new state.
                return true;
            }
        });

        unreadOnly.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                trackCheckBoxClick();
                // Returning false keeps the default click behaviour, so the checkbox still toggles
                // and reaches its change listener.
                return false;
            }
        });
    }

    private void trackScreenView() {
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.SMS_SETTINGS);
    }

    private void trackSwitchClick() {
        mTracker.send( new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.SMS_MASTER_SWITCH_CLICK)
                .build());
    }

    private void trackCheckBoxClick() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.SMS_UNREAD_ONLY_CLICK)
                .build());
    }
}
