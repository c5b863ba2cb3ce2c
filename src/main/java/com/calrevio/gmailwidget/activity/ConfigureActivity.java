package com.calrevio.gmailwidget.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.fragment.dialog.GoogleServicesDialogFragment;
import com.calrevio.gmailwidget.fragment.dialog.SyncDialogFragment;
import com.calrevio.gmailwidget.service.UpdateService;
import com.calrevio.gmailwidget.util.PermissionsHelper;
import com.calrevio.gmailwidget.util.PreferenceHelper;
import com.calrevio.gmailwidget.util.WidgetManagerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.calrevio.gmailwidget.util.Constants;

/**
 * A launcher activity for configuration of the Gmail widget.
 */
public class ConfigureActivity
        extends AppCompatPreferenceActivity {
    private static final String TAG = ConfigureActivity.class.getSimpleName();

    private PersistenceManager mPersistenceManager;

    private PreferenceHelper mPreferences;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Tracker mTracker;

    /**
     * The per-widget data URI keeps intents for different widgets distinct. FLAG_ACTIVITY_NEW_TASK
     * lets it be started from a context that is not an activity.
     */
    public static Intent getIntent(Context context, int appWidgetId) {
        // Build the intent to open the configuration
        Intent configIntent = new Intent(context, ConfigureActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        Uri data = Uri.withAppendedPath(Uri.parse(Constants.URI_PATH), String.valueOf(appWidgetId));
        configIntent.setData(data);
        configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return configIntent;
    }

    /**
     * Called when the content activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the Analytics tracker.
        final AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        trackScreenView();

        MintHelper.logEvent(MintHelper.Events.SETTINGS);
        MintHelper.transactionStart(MintHelper.Transactions.CONFIGURE_WIDGET);

        // One flag covers all files, so readAgain false would skip every file after the first.
        // Defaults never overwrite values the user has already set.
        PreferenceManager.setDefaultValues(this, R.xml.config_call, false);
        PreferenceManager.setDefaultValues(this, R.xml.config_sms, true);
        PreferenceManager.setDefaultValues(this, R.xml.config_theme, true);

        // Set the default result value
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        mPreferences = new PreferenceHelper(this);
        mPersistenceManager = new PersistenceManager(this);

        if (extras != null) {
            // Get the App Widget ID from the Intent that launched the Activity,
            // or in case this was called with the shortcut compatible intent,
            // try to get a widget id from the applications' preferences.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // If the intent doesn't have a widget ID, get it from the sharedPrefs.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // This fallback covers launches that carry extras but no widget ID.
                mAppWidgetId = mPersistenceManager.getAppWidgetId();
            }
        } else {
            // finish() does not end onCreate, so it returns here, before the stored widget id is
            // overwritten.
            safeExit(Activity.RESULT_CANCELED, "No extras");
            return;
        }

        // Save it just in case we're reconfiguring existing widget.
        mPersistenceManager.setAppWidgetId(mAppWidgetId);

        // Check if sync is automatic, if it is not - ask to enable it.
        if (!ContentResolver.getMasterSyncAutomatically()) {
            // At most one dialog is shown. The Play Services check runs only when master sync is
            // already on.
            DialogFragment newFragment = new SyncDialogFragment();
            newFragment.show(getFragmentManager(), "sync");
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ConfigureActivity.this)
                != ConnectionResult.SUCCESS) {
            DialogFragment newFragment = new GoogleServicesDialogFragment();
            newFragment.show(getFragmentManager(), "google");
        }

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        PermissionsHelper.requestPermissionIfNecessary(permissions, this);
    }

    @Override protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Add the toolbar on top of the preference list.
        final LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent()
                .getParent().getParent();
        final Toolbar bar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // Insert at top

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        bar.setTitle(getTitle());

        // The toolbar carries the screen's options menu: the activity's items and the fragment's.
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar.getMenu());
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code used when asking for permissions.
            case PermissionsHelper.REQUEST_PERMISSION_CODE: {
                // The loop stops at the first denial. Every event is labelled with permissions[0],
                // which matches only while a single permission is requested.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.USER_ACTION)
                                .setAction(GAHelper.Actions.ERROR_PERMISSION_DENIED)
                                .setLabel(permissions[0])
                                .build());
                        Toast.makeText(this,
                                R.string.error_permission_not_granted,
                                Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.USER_ACTION)
                                .setAction(GAHelper.Actions.PERMISSION_GRANTED)
                                .setLabel(permissions[0])
                                .build());
                    }
                }

            }
            break;
        }
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // isValidFragment also calls this, so both header sets must list every header fragment for
        // its device type.
        if (supportsTelephony()) {
            loadHeadersFromResource(R.xml.config_headers, target);
        } else {
            loadHeadersFromResource(R.xml.config_headers_tablet, target);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }

        // Accept the fragments of the headers and the fragments of this application.
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        onBuildHeaders(headers);
        for (PreferenceActivity.Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }

        // The package is taken from the R class name, e.g. "com.calrevio.gmailwidget.R" gives the
        // prefix "com.calrevio.gmailwidget.". Any fragment under that prefix is accepted.
        String resourceClass = R.class.getName();
        String appPackage = resourceClass.substring(0, resourceClass.lastIndexOf('.') + 1);
        return fragmentName.startsWith(appPackage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_config, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This intent is shared by the cases below. Only the cases that set its data start it.
        Intent myIntent = new Intent(Intent.ACTION_VIEW);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_rate:
                FlurryAgent.logEvent("RATING");
                mPreferences.setUserHasRated();
                Toast.makeText(ConfigureActivity.this,
                        R.string.thank_you, Toast.LENGTH_LONG).show();
                myIntent.setData(Uri.parse(getString(R.string.appUrl)));
                startActivity(myIntent);
                break;
            case R.id.menu_promo:
                FlurryAgent.logEvent("MORE_APPS");
                myIntent.setData(Uri.parse(getString(R.string.overviewUrl)));
                startActivity(myIntent);
                break;
            case R.id.menu_forum:
                FlurryAgent.logEvent("FORUM");
                Toast.makeText(ConfigureActivity.this,
                        R.string.thank_you, Toast.LENGTH_LONG).show();
                myIntent.setData(Uri.parse(getString(R.string.forumUrl)));
                startActivity(myIntent);
                break;
            case R.id.menu_tutorial:
                try {
                    startActivity(new Intent(this, TutorialActivity.class));
                } catch (ActivityNotFoundException e) {
                    // If the tutorial cannot be started, the menu item is hidden so it is not
                    // offered again.
                    item.setVisible(false);
                }
                break;
            default:
                break;
        }

        // The superclass is called even for handled items, so this returns its result rather than
        // true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Confirm settings before closing.
        confirmSettings();

        // confirmSettings runs first so a RESULT_OK set by addWidget is in place before the
        // activity finishes. With no sources, the result stays RESULT_CANCELED.
        super.onBackPressed();
    }

    /**
     * Closes this activity releasing all of the data and listeners,
     * and set appropriate results for widget to know what's going on.
     *
     * @param result   to set for the widget
     * @param eventLog for tracking purposes
     */
    public void safeExit(int result, String eventLog) {
        // The result code appears in the event name, e.g. "SAFEEXIT_-1" for RESULT_OK and
        // "SAFEEXIT_0" for RESULT_CANCELED.
        FlurryAgent.logEvent("SAFEEXIT_" + result);

        if (result == Activity.RESULT_CANCELED) {
            MintHelper.transactionCancel(MintHelper.Transactions.CONFIGURE_WIDGET, eventLog);
        }
        // Make sure we pass back the original appWidgetId
        final Intent resultValue = new Intent();
        // The host reads this extra to match the result to the widget being configured.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        setResult(result, resultValue);

        // Finish the activity
        finish();
    }

    public boolean supportsTelephony() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void confirmSettings() {
        if (mPersistenceManager.getSources(false).size() == 0) {
            Toast.makeText(this, R.string.no_content_selected, Toast.LENGTH_SHORT).show();
        } else {
            addWidget();
        }
    }

    private boolean isConnected() {
        boolean networkConnected = true;
        String connected = NetworkInfo.DetailedState.CONNECTED.toString();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                NetworkInfo.DetailedState infoStates = info.getDetailedState();
                if (infoStates != null) {
                    String detailState = infoStates.toString();
                    networkConnected = detailState.equals(connected);
                }
            }
        }

        return networkConnected;
    }

    private void addWidget() {
        // Push widget update with the new settings.
        UpdateService.startUpdate(ConfigureActivity.this, mAppWidgetId);

        // Any exception from logging is only reported, so it never blocks the exit below. If the
        // widget was removed, info is null and info.initialLayout throws.
        try {
            // Log widget layout and account count.
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo info = widgetMgr.getAppWidgetInfo(mAppWidgetId);
            Map<String, String> map = new HashMap<>();
            map.put("layout", getResources().getResourceEntryName(info.initialLayout));
            // Log widget and source count.
            map.put("widget_count", "" + WidgetManagerHelper.getAllIds(ConfigureActivity.this).length);
            map.put("source_count", "" + mPersistenceManager.getSources(true).size());
            FlurryAgent.logEvent("SAVE_PREFS", map);

            if (mPersistenceManager.getSources(true).size() > 0) {
                MintHelper.transactionStop(MintHelper.Transactions.CONFIGURE_WIDGET);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.GOAL)
                        .setAction(GAHelper.Actions.CONFIGURATION_SUCCESS)
                        .build());
            } else {
                MintHelper.transactionCancel(MintHelper.Transactions.CONFIGURE_WIDGET, "No sources added");
            }
        } catch (Exception e) {
            // getAppWidgetInfo might return null if the widget was removed.
            MintHelper.logException(e);
        } finally {
            // The activity always exits with RESULT_OK once sources exist, whatever happened
            // during logging.
            safeExit(Activity.RESULT_OK, null);
        }
    }

    private void trackScreenView() {
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.CONFIGURE_WIDGET);
    }
}
