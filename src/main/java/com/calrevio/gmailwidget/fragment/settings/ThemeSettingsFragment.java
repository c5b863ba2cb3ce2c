/*
 * Shows the theme settings screen built from the config_theme XML and stores its values in the
 * app's own shared preferences file. It also reports each tap on a theme option as an analytics
 * event. onCreatePreferences works in a fixed order: it sets the preferences file, inflates the
 * entries, fetches the analytics tracker, records a screen view and then attaches the click
 * listeners. That order matters because the listeners need both the inflated entries and the
 * tracker. Entries of type LobsterPickerPreference open their own dialog through
 * onPreferenceDisplayDialog, while every other entry falls back to the base fragment's dialog
 * handling.
 */
package com.calrevio.gmailwidget.fragment.settings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.preference.LobsterPickerDialogFragment;
import com.calrevio.gmailwidget.preference.LobsterPickerPreference;

/**
 * The class is responsible for showing theme settings preferences to the user.
 */
public class ThemeSettingsFragment extends PreferenceFragment implements PreferenceFragment.OnPreferenceDisplayDialogCallback {

    /**
     * This is the same tag the support PreferenceFragment uses for its own preference dialogs, so
     * the lookup below also finds a dialog the base class opened under that tag.
     */
    private static final String DIALOG_FRAGMENT_TAG = "android.support.v14.preference.PreferenceFragment.DIALOG";
    /**
     * Analytics tracker taken from the application; it is null until onCreatePreferences sets it,
     * and every click listener sends through it.
     */
    private Tracker mTracker;

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment preferenceFragment, Preference preference) {
        // The base fragment calls this before it shows a preference dialog; returning true means
        // the dialog was handled here, and false lets the base fragment show its own.
        boolean handled = false;
        // If a dialog is already present under the shared tag, for example after a quick double
        // tap, this branch is skipped so a second dialog is not stacked, and handled stays false.
        if (preference instanceof LobsterPickerPreference && getFragmentManager().findFragmentByTag(
                DIALOG_FRAGMENT_TAG) == null) {
            // The dialog receives only the preference key; the target fragment set on the next
            // line gives it a way back to this fragment.
            final DialogFragment f = LobsterPickerDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
            handled = true;
        }

        return handled;
    }

    @Override
    public Fragment getCallbackFragment() {

        // Names this fragment as the receiver of preference dialog callbacks, which is how
        // onPreferenceDisplayDialog above gets called.
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        //override default shared preferences name
        PersistenceManager persistenceManager = new PersistenceManager(getActivity());
        // This must run before addPreferencesFromResource so the inflated preferences read and
        // write the file named by PersistenceManager rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName(persistenceManager.getBaseSharedPreferencesName());

        addPreferencesFromResource(R.xml.config_theme);

        AnalyticsApplication app = (AnalyticsApplication) getActivity().getApplication();
        // The cast requires the application object to be an AnalyticsApplication. The tracker has
        // to be assigned before addListeners, whose click handlers send through it.
        mTracker = app.getDefaultTracker();
        trackScreenView();
        // This call comes after addPreferencesFromResource because findPreference cannot find keys
        // that have not been inflated yet.
        addListeners();
    }

    private void trackScreenView() {
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.THEME_SETTINGS);
    }

    /**
     * Sends one event hit in the user-action category; the action string identifies which option
     * was tapped.
     */
    private void trackUserEvent(String action) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(action)
                .build());
    }

    /**
     * Attaches one analytics-only click listener to each theme option, looking each preference up
     * by its key from the string resources.
     */
    private void addListeners() {
        findPreference(getString(R.string.key_color_header)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_HEADER_COLOR_CLICK);
                        // Returning false lets the preference carry on with its normal click
                        // handling, such as opening its dialog or toggling; returning true would
                        // consume the tap.
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_theme_header)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_HEADER_TEXT_COLOR_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_theme)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_THEME_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_opacity)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_OPACITY_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_unread_count)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_UNREAD_COUNT_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_content_preview)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_CONTENT_PREVIEW_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_label_color)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_LABEL_COLOR_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_contact_icon)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_CONTACT_ICON_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_list_separator)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_LIST_SEPARATOR_CLICK);
                        return false;
                    }
                }
        );

        findPreference(getString(R.string.key_control_compact_mode)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        trackUserEvent(GAHelper.Actions.THEME_COMPACT_MODE_CLICK);
                        return false;
                    }
                }
        );
    }
}
