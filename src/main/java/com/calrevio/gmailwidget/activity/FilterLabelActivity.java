/*
 * Hosts a FilterLabelFragment for one widget's label filter. getIntent packs the widget id into an
 * intent whose data is its own URI. Both onCreate and onNewIntent read the id and replace the
 * screen content with a fresh fragment for that widget. onResume logs the screen view each time
 * the activity comes to the front.
 */
package com.calrevio.gmailwidget.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.fragment.FilterLabelFragment;

/**
 * An activity for filtering widget's content by label.
 */
public class FilterLabelActivity extends AppCompatActivity {
    private static final String LOG_TAG = FilterLabelActivity.class.getSimpleName();

    public static Intent getIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, FilterLabelActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI becomes its data so that intents for different widget ids stay
        // distinct rather than being matched as one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_filter_label);

        int appWidgetId = getExtras(getIntent());
        showFragmentForWidget(appWidgetId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Show the fragment for the widget of the new intent.
        int appWidgetId = getExtras(intent);
        // A new intent for an already running activity rebuilds the fragment, so it switches to
        // the other widget instead of keeping the old one.
        showFragmentForWidget(appWidgetId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the activity is tracked again.
        trackScreenView();
    }

    private void showFragmentForWidget(int appWidgetId) {
        // Show a new fragment for this specific appWidgetId.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FilterLabelFragment fragment = FilterLabelFragment.newInstance(appWidgetId);

        // replace, not add, drops any fragment shown for an earlier widget instead of stacking a
        // second one on top.
        ft.replace(android.R.id.content, fragment, FilterLabelFragment.TAG);
        ft.commit();
    }

    private int getExtras(Intent intent) {
        // A missing extra gives 0, not AppWidgetManager.INVALID_APPWIDGET_ID.
        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    private void trackScreenView() {
        MintHelper.logEvent(MintHelper.Events.WIDGET_NAVIGATION);

        final AnalyticsApplication application = (AnalyticsApplication) getApplication();
        final Tracker tracker = application.getDefaultTracker();
        GAHelper.trackScreenView(tracker, GAHelper.Screens.FILTER_LABELS);
    }
}
