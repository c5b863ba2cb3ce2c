/*
 * Lists each Google account on the device as a multi-select preference of its Gmail labels, and
 * stores the chosen labels for the current widget. Once GET_ACCOUNTS is held, populateAccountList
 * adds one preference per account, filled from stored LabelRush rows and from the ClientRush row
 * keyed by the widget id. Tapping an account goes through onPreferenceDisplayDialog to
 * loadAndShowLabels. That method opens the label dialog when labels are already stored, or
 * otherwise starts a DownloadService label download behind a progress dialog, whose ResultReceiver
 * retries the load or reports the error. mSelectedAccount and mTaskInProgress are saved with the
 * instance state, so a recreated fragment restarts a pending download.
 */
package com.calrevio.gmailwidget.fragment.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.MultiSelectListPreferenceDialogFragment;
import android.support.v14.preference.PreferenceFragment;
import android.support.v4.util.Pair;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import co.uk.rushorm.core.RushSearch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.calrevio.gmailclient.data.StringListSanitizer;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.service.DownloadService;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.app.WidgetApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.fragment.dialog.ProgressDialogFragment;
import com.calrevio.gmailwidget.source.AbstractGmailSource;
import com.calrevio.gmailwidget.source.GmailSource;
import com.calrevio.gmailwidget.util.PermissionsHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GmailSettingsFragment extends PreferenceFragment implements PreferenceFragment.OnPreferenceDisplayDialogCallback {

    private static final String BUNDLE_ACCOUNT =                        "selectedAccount";
    private static final String BUNDLE_TASK =                           "taskInProgress";

    /**
     * Request code for the recovery intent carried by UserRecoverableAuthIOException;
     * onActivityResult retries the label load when it comes back RESULT_OK.
     */
    private static final int REQUEST_GMAIL_PERMISSION =                 33;

    /**
     * Fragment tag under which showPreferenceDialog shows the label dialog.
     */
    private static final String PREFERENCE_DIALOG_TAG =                 "android.support.v14.preference.PreferenceFragment.DIALOG";

    private static final String TAG = GmailSettingsFragment.class.getSimpleName();

    /**
     * Set by loadLabels and cleared when the receiver gets a finished or error status. It is saved
     * and restored so that onCreatePreferences restarts the load after recreation, and onPause
     * hides the progress dialog only while it is set.
     */
    private boolean mTaskInProgress =                                   false;
    private PersistenceManager mPersistenceManager;
    private ProgressDialogFragment mLoadingDialog;
    /**
     * Key, which is the account email, of the account whose dialog was last requested; null until
     * a tap or a restore.
     */
    private String mSelectedAccount;

    private Tracker mTracker;

    @Override
    public Fragment getCallbackFragment() {
        // Returning this makes the preference library send dialog requests to
        // onPreferenceDisplayDialog, so labels can be downloaded before any dialog opens.
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        //Enable options menu in action bar
        setHasOptionsMenu(true);

        mPersistenceManager = new PersistenceManager(getActivity());

        if(savedInstanceState != null) {
            // Bundle.getString with a "" default turns a missing or null saved account into an
            // empty string.
            mSelectedAccount =                  savedInstanceState.getString(BUNDLE_ACCOUNT, "");
            mTaskInProgress =                   savedInstanceState.getBoolean(BUNDLE_TASK, false);
        }

        // Created once here and reused by showLoadingDialog and hideLoadingDialog.
        mLoadingDialog = ProgressDialogFragment.newInstance(null);

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.GET_ACCOUNTS);

        // Account preferences are added now only if the permission is already held; otherwise
        // onRequestPermissionsResult adds them after a grant.
        if(PermissionsHelper.requestPermissionIfNecessary(permissions, this)) {
            populateAccountList();
        }

        // A download cut off by recreation is started again for the saved account, which shows the
        // progress dialog again.
        if(mTaskInProgress) {
            loadAndShowLabels(mSelectedAccount);
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment preferenceFragment, Preference preference) {
        // The key is the account email set in addPreferenceForAccount. Returning true marks the
        // dialog as handled here, so the library does not show its own.
        this.mSelectedAccount = preference.getKey();
        loadAndShowLabels(preference.getKey());
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PermissionsHelper.REQUEST_PERMISSION_CODE: {
                // An empty grantResults passes this loop and goes on to populate the list; any
                // denial shows a toast and leaves the screen through onBackPressed.
                for (int grantResult : grantResults) {
                    if(grantResult == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getActivity(), R.string.error_permission_not_granted, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                        return;
                    }
                }

                populateAccountList();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(BUNDLE_ACCOUNT, mSelectedAccount);
        outState.putBoolean(BUNDLE_TASK, mTaskInProgress);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_config_gmail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_add_account: {
                AccountManager accountManager = AccountManager.get(getActivity());
                // Starts the system flow for adding a Google account; the list on this screen is
                // not rebuilt here.
                accountManager.addAccount("com.google", null, null, null, getActivity(), null, null);
                handled = true;
                break;
            }
            case R.id.menu_sync_settings: {
                Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                // Limits the sync settings screen to the Gmail provider authority. A device
                // without a handler logs the exception and reports the item as not handled.
                intent.putExtra(Settings.EXTRA_AUTHORITIES, "com.google.android.gm");
                try {
                    startActivity(intent);
                    handled = true;
                } catch (ActivityNotFoundException e) {
                    MintHelper.logException(e);
                    handled = false;
                }

                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the recovery screen retries the load; a cancelled one
        // leaves the account without labels.
        if (requestCode == REQUEST_GMAIL_PERMISSION && resultCode == Activity.RESULT_OK) {
            loadAndShowLabels(mSelectedAccount);
        }
    }

    @Override
    public void onPause() {
        if(mTaskInProgress) {
            // Only the dialog is hidden; mTaskInProgress stays set until the receiver reports
            // back.
            hideLoadingDialog();
        }

        super.onPause();
    }

    private void populateAccountList() {
        //Analytics
        trackScreenView();

        // With no Google accounts, the array is empty and no preferences are added.
        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
        MintHelper.setIdentifier(accounts);

        for (final Account account : accounts) {
            addPreferenceForAccount(account.name);
        }
    }

    private void addPreferenceForAccount(final String email) {
        // Each call loads the template again and adds a new preference keyed "account_template".
        // It must be renamed to the email by setKey below before the next account is added;
        // otherwise findPreference could return the earlier copy.
        addPreferencesFromResource(R.xml.account_template);

        final MultiSelectListPreference accountPref = (MultiSelectListPreference)findPreference("account_template");

        // Entries show localised label names and entry values are LabelRush ids, so the sets being
        // selected and saved hold ids.
        Pair<String[], String[]> labelNamesAndIds = getEntriesAndValues(email);
        Pair<Set<String>, Set<String>> selectedLabelNamesAndIds = getSelectedValues(email);

        accountPref.setTitle(email);
        accountPref.setDialogTitle(R.string.select_label);
        // Not persisted to shared preferences; selections live in the ClientRush row instead.
        accountPref.setPersistent(false);
        accountPref.setEntries(labelNamesAndIds.first);
        accountPref.setEntryValues(labelNamesAndIds.second);
        accountPref.setDefaultValue(new HashSet<String>());
        // Preselects by id. getSelectedValues has already created the client row if it was
        // missing.
        accountPref.setValues(selectedLabelNamesAndIds.second);
        accountPref.setKey(email);
        accountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The multi-select preference passes its chosen entry values, which are label ids
                // here.
                Set<String> values = (Set<String>) newValue;
                saveValues(values, email);

                // Names are read back from storage after saving, so the summary shows what
                // saveValues actually stored.
                Set<String> selectedLabelNames = getSelectedValues(email).first;
                updateSummary(email, selectedLabelNames);

                return true;
            }
        });

        accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                trackAccountPreferenceClick();
                // Returning false lets the preference go on to request its dialog, which the
                // library sends to onPreferenceDisplayDialog.
                return false;
            }
        });

        updateSummary(email, selectedLabelNamesAndIds.first);
    }

    private void updateSummary(String email, Set<String> values) {
        String summary = getString(R.string.account_summary_no_labels);
        if(values != null && values.size() > 0) {
            StringBuilder summaryBuilder = new StringBuilder();
            Iterator<String> iterator = values.iterator();
            // Joins the names with ", ": {Inbox, Work} gives "Inbox, Work" or "Work, Inbox",
            // because a HashSet fixes no order.
            for(int i=0; i<values.size(); i++) {
                summaryBuilder.append(iterator.next());
                if(iterator.hasNext()) {
                    summaryBuilder.append(", ");
                }
            }

            summary = summaryBuilder.toString();
        }

        // Looks the preference up by email, so it depends on the key set in
        // addPreferenceForAccount.
        findPreference(email).setSummary(summary);
    }

    private Pair<String[], String[]> getEntriesAndValues(String email) {
        // Leaves out the label named "CHAT" and sorts by typeUser, then by name; both arrays are
        // filled from the same list, so names and ids line up index by index.
        List<LabelRush> labels = new RushSearch().whereEqual("emailAddress", email)
                                                 .and()
                                                 .whereNotEqual("name", "CHAT")
                                                 .orderAsc("typeUser")
                                                 .orderAsc("name")
                                                 .find(LabelRush.class);
        String[] labelNames = new String[labels.size()];
        String[] labelIds = new String[labels.size()];

        for(int i=0; i<labels.size(); i++) {
            LabelRush label = labels.get(i);
            labelNames[i] = AbstractGmailSource.getLocalisedLabelName(getActivity(), label.getName());
            labelIds[i] = label.getId();
        }

        return new Pair<>(labelNames, labelIds);
    }

    private Pair<Set<String>, Set<String>> getSelectedValues(String email) {
        Set<String> selectedLabelNames = new HashSet<>();
        Set<String> selectedLabelIds = new HashSet<>();
        // The client row is keyed by the widget id as a string. When it is absent, an empty row is
        // created and saved so that later saves find it, and both returned sets stay empty.
        ClientRush client = new RushSearch().whereEqual("clientId", "" + mPersistenceManager.getAppWidgetId())
                                            .findSingle(ClientRush.class);

        if(client == null) {
            client = new ClientRush("" + mPersistenceManager.getAppWidgetId(), null);
            client.save();
        } else {
            List<LabelRush> clientLabels = client.getLabelList();
            if(clientLabels != null && clientLabels.size() > 0) {
                for(LabelRush label : clientLabels) {
                    // Labels that belong to other accounts on the same client are skipped.
                    if(label.getEmailAddress().equals(email)) {
                        selectedLabelNames.add(AbstractGmailSource.getLocalisedLabelName(getActivity(), label.getName()));
                        selectedLabelIds.add(label.getId());
                    }
                }
            }
        }

        return new Pair<>(selectedLabelNames, selectedLabelIds);
    }

    /**
     * Replaces this account's labels on the client row with the chosen ids. It drops the email's
     * current labels, then appends the chosen LabelRush rows, starting a download and persisting a
     * GmailSource for each. Without a client row it does nothing.
     */
    private void saveValues(Set<String> values, String email) {
        ClientRush client = new RushSearch().whereEqual("clientId", "" + mPersistenceManager.getAppWidgetId())
                                            .findSingle(ClientRush.class);

        if(client != null) {
            List<LabelRush> clientLabels = client.getLabelList();
            List<LabelRush> labelsToRemove = new ArrayList<>();
            if(clientLabels != null && clientLabels.size() != 0) {
                for (LabelRush label : clientLabels) {
                    if (label.getEmailAddress().equals(email)) {
                        labelsToRemove.add(label);
                    }
                }

                clientLabels.removeAll(labelsToRemove);
            } else {
                clientLabels = new ArrayList<>();
            }

            // Called whether or not any labels remain selected, and always before the new
            // GmailSource entries are persisted.
            mPersistenceManager.removeGmailAccount(email);

            List<String> listValues = new ArrayList<>();
            listValues.addAll(values);

            // An empty selection skips the query, so only the removals above take effect.
            if(listValues.size() > 0) {
                // The ids pass through StringListSanitizer before going into the IN query.
                List<LabelRush> selectedLabels = new RushSearch().whereIN("id", new StringListSanitizer().sanitizeList(listValues)).find(LabelRush.class);
                clientLabels.addAll(selectedLabels);

                for (LabelRush label : selectedLabels) {
                    // One download is started per selected label, using the email and getLabelId
                    // rather than the getId value used as the preference value.
                    DownloadService.load(getActivity(),
                            ((WidgetApplication) getActivity().getApplication()).getResultReceiver(),
                            new DownloadService.ServiceConfiguration().setEmail(label.getEmailAddress())
                                    .setLabelId(label.getLabelId()));
                }

                for (LabelRush label : selectedLabels) {
                    // Each source takes the next available colour as it is persisted, so colours
                    // follow the query's result order.
                    GmailSource gmailSource = new GmailSource(getActivity(), true, email, label.getId(), mPersistenceManager.getNextAvailableColor());
                    mPersistenceManager.persist(gmailSource);
                }
            }

            // The client's list now holds the other accounts' labels followed by this account's
            // selection.
            client.setLabelList(clientLabels);
            client.save();
        }
    }

    private void loadAndShowLabels(String email) {
        // Any stored label for the email counts as loaded; unlike getEntriesAndValues, this query
        // does not leave out "CHAT", so a lone stored CHAT label also skips the download.
        List<LabelRush> labels = new RushSearch().whereEqual("emailAddress", email).find(LabelRush.class);

        if(labels != null && labels.size() != 0) {
            onLabelsReady(email);
        } else {
            loadLabels(email);
        }
    }

    private void loadLabels(String email) {
        // Set before the download starts, so a recreation in the meantime saves it and restarts
        // the load.
        mTaskInProgress = true;

        showLoadingDialog();
        DownloadService.ServiceConfiguration config = new DownloadService.ServiceConfiguration();
        config.setEmail(email);
        // The receiver keeps the email, so its result reloads that same account.
        DownloadService.loadLabels(getActivity(), getResultReceiver(email), config);
    }

    private void showPreferenceDialog(String email) {
        // Does nothing when the fragment has no FragmentManager.
        if(getFragmentManager() != null) {
            // The dialog is created for the preference whose key is the email, and is tied back to
            // this fragment through the target set on the next line.
            final DialogFragment dialogFragment = MultiSelectListPreferenceDialogFragment.newInstance(email);

            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), PREFERENCE_DIALOG_TAG);
        }
    }

    private ResultReceiver getResultReceiver(final String account) {
        // new Handler() is bound to the calling thread's looper; loadLabels runs from UI
        // callbacks, so results arrive on the main thread.
        return new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A fragment detached meanwhile ignores the result; a recreated one loads again
                // from its saved state.
                if(getActivity() == null) {
                    return;
                }
                // STATUS_FINISHED reruns loadAndShowLabels, which downloads again if labels are
                // still missing. STATUS_ERROR carries the failure under EXTRA_EXCEPTION. Any other
                // code is ignored and leaves mTaskInProgress set.
                if(resultCode == DownloadService.STATUS_FINISHED) {
                    mTaskInProgress = false;
                    hideLoadingDialog();
                    loadAndShowLabels(account);
                } else if(resultCode == DownloadService.STATUS_ERROR) {
                    mTaskInProgress = false;
                    hideLoadingDialog();
                    Exception reason = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                    if(reason != null) {
                        reason.printStackTrace();
                        if(reason instanceof UserRecoverableAuthIOException) {
                            // Opens the consent screen; onActivityResult then retries using
                            // mSelectedAccount.
                            startActivityForResult(((UserRecoverableAuthIOException)reason).getIntent(), REQUEST_GMAIL_PERMISSION);
                        } else if(reason instanceof UnknownHostException) {
                            Toast.makeText(getActivity(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
                        } else if(!TextUtils.isEmpty(reason.getLocalizedMessage())) {
                            Toast.makeText(getActivity(), reason.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
    }

    /**
     * Reloads the entries and the selection from storage before opening the dialog, because the
     * preference may have been built before any labels were stored.
     */
    private void onLabelsReady(String email) {
        Pair<String[], String[]> labelNamesAndIds = getEntriesAndValues(email);
        Pair<Set<String>, Set<String>> labelValues = getSelectedValues(email);

        MultiSelectListPreference preference = (MultiSelectListPreference) findPreference(email);
        preference.setEntries(labelNamesAndIds.first);
        preference.setEntryValues(labelNamesAndIds.second);
        preference.setValues(labelValues.second);
        showPreferenceDialog(email);
    }

    private void showLoadingDialog() {
        mLoadingDialog.show(getFragmentManager());
    }

    private void hideLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    private void trackScreenView() {
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.GMAIL_SETTINGS);
    }

    private void trackAccountPreferenceClick() {
        mTracker.send( new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.ACCOUNT_PREFERENCE_CLICK)
                .build());
    }
}
