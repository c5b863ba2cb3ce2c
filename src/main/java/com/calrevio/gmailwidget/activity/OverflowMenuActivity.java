package com.calrevio.gmailwidget.activity;

import android.app.PendingIntent;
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
import com.calrevio.gmailwidget.fragment.FloatingMenuFragment;

/**
 * An activity with a floating menu. This appears when the user taps the overflow icon from the
 * header in the widget view.
 *
 * @see com.calrevio.gmailwidget.fragment.FloatingMenuFragment
 */
public class OverflowMenuActivity extends AppCompatActivity {

    /**
     * Helper method for creating a PendingIntent for displaying this menu, includes the widget
     * id in the intent.
     *
     * @param context  The context creating the intent.
     * @param widgetId The widget id to perform actions on.
     * @return A pending intent for displaying the menu.
     */
    public static PendingIntent getPendingIntent(Context context, int widgetId) {
        // The widget id travels as an extra, so the menu fragment knows which widget to act on.
        Intent intent = new Intent(context, OverflowMenuActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Make the intent unique for this widget
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Request code 0 is shared by every widget. Matching PendingIntents ignores extras but
        // compares the data URI, so the URI built from the whole intent (widget id included) keeps
        // widget 5's menu apart from widget 7's. FLAG_UPDATE_CURRENT refreshes the extras of a
        // match.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialise(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for an existing instance rebuilds the menu, so it follows the latest widget
        // id.
        initialise(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked on every resume, not once per creation, so returning to the menu counts as
        // another view.
        trackScreenView();
    }

    private void initialise(Intent intent) {
        setTitle(R.string.title_activity_overflow_menu);

        // A missing extra yields INVALID_APPWIDGET_ID, which is handed to the fragment unchanged.
        final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        addFragment(widgetId);
    }

    private void addFragment(int appWidgetId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add, so repeated initialise calls or a recreated activity leave a
        // single menu fragment in the content container.
        ft.replace(android.R.id.content, FloatingMenuFragment.newInstance(appWidgetId));
        ft.commit();
    }

    private void trackScreenView() {
        MintHelper.logEvent(MintHelper.Events.WIDGET_OVERFLOW);

        // The cast requires the application class to be AnalyticsApplication.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();
        GAHelper.trackScreenView(tracker, GAHelper.Screens.MORE_OPTIONS);
    }
}
