/*
 * Lets the user pick which of a widget's sources to open. The launching intent carries the widget
 * id and an event name. onCreate and onNewIntent read the id, load that widget's sources through
 * PersistenceManager, and either view the only source and finish, or show a
 * SingleChoiceListFragment to choose from. onResume logs the event from the current intent and the
 * screen view.
 */
package com.calrevio.gmailwidget.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.fragment.SingleChoiceListFragment;
import com.calrevio.gmailwidget.source.ContentSource;

import java.util.List;

/**
 * An activity for choosing the source to open.
 */
public class OpenWithActivity extends AppCompatActivity {
    private static final String EXTRA_EVENT = "extra_event";

    public static Intent getIntent(Context context, int appWidgetId, String event) {
        Intent intent = new Intent(context, OpenWithActivity.class);
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the intent's own URI as data keeps intents for different widgets or events
        // distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_open_with);

        addFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because onResume runs after onNewIntent and reads the event extra
        // through getIntent; without it, the event of the first intent would be logged again.
        setIntent(intent);

        // Show the content for the widget of the new intent.
        addFragment(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackScreenView();
    }

    private void addFragment() {
        addFragment(getIntent());
    }

    private void addFragment(Intent intent) {
        // Get the app widget id to understand which fragment to attach to the activity.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        addFragment(appWidgetId);
    }

    private void addFragment(int appWidgetId) {
        PersistenceManager persistenceManager = new PersistenceManager(this, appWidgetId);
        List<ContentSource> sources = persistenceManager.getSources(true);
        // Only exactly one source skips the chooser; zero sources and several sources both show
        // the list fragment.
        if (sources.size() == 1) {
            // With a single source there is nothing to choose, open it directly.
            sources.get(0).view();
            finish();
        } else {
            doAddFragment(appWidgetId);
        }
    }

    private void doAddFragment(int appWidgetId) {
        // Show the list of sources to choose from.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out a list shown for an earlier intent instead of adding another over it.
        ft.replace(android.R.id.content, SingleChoiceListFragment.newInstance(appWidgetId));
        ft.commit();
    }

    private void trackScreenView() {
        // The logged event is whatever the launching intent carried, so each caller of getIntent
        // decides what is recorded.
        MintHelper.logEvent(getIntent().getStringExtra(EXTRA_EVENT));

        final AnalyticsApplication application = (AnalyticsApplication) getApplication();
        final Tracker tracker = application.getDefaultTracker();
        GAHelper.trackScreenView(tracker, GAHelper.Screens.OPEN_LABEL);
    }
}
