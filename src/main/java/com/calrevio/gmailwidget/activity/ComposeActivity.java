/*
 * Opens a compose screen from a widget. The widget id comes from the launching intent, and
 * PersistenceManager turns it into the list of sources that can compose. With none it shows an
 * error toast, with one it starts that source's compose intent directly, and with several it shows
 * a dialog of their short descriptors. Every branch ends the activity: right away, after a choice
 * in the dialog, or when the dialog is cancelled.
 */
package com.calrevio.gmailwidget.activity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.source.ContentSource;
import com.splunk.mint.MintActivity;

import java.util.List;

/**
 * Starts composing with the widget's source, letting the user choose when there is more than one.
 */
public class ComposeActivity extends MintActivity
        implements DialogInterface.OnCancelListener {

    public static PendingIntent getPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, ComposeActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent's own URI is set as its data so that intents for different widget ids are not
        // equal. PendingIntent matching ignores extras, so without this, widgets sharing request
        // code 0 would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the widget
        // id of the others.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MintHelper.logEvent(MintHelper.Events.WIDGET_COMPOSE);

        final AnalyticsApplication application = (AnalyticsApplication) getApplication();
        final Tracker tracker = application.getDefaultTracker();

        Bundle extras = getIntent().getExtras();
        // Without extras the id stays 0, and PersistenceManager is built for widget 0.
        int appWidgetId = 0;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        }
        PersistenceManager manager = new PersistenceManager(this, appWidgetId);

        final List<ContentSource> sources = manager.getSourcesForCompose();
        // types is parallel to sources, so the dialog item at position which maps back to
        // sources.get(which).
        final String[] types = new String[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            types[i] = sources.get(i).getShorterDescriptor();
        }

        if (types.length == 0) {
            GAHelper.trackScreenView(tracker, GAHelper.Screens.COMPOSE_ERROR);
            Toast.makeText(this, R.string.error_compose_not_possible, Toast.LENGTH_SHORT).show();
            this.finish();
        } else if (types.length == 1) {
            GAHelper.trackScreenView(tracker, GAHelper.Screens.COMPOSE_PASSTHROUGH);
            // The activity ends straight after handing off, so it never stays on screen as its own
            // page.
            startActivityIfExists(sources.get(0).getComposeIntent());
            this.finish();
        } else {
            GAHelper.trackScreenView(tracker, GAHelper.Screens.COMPOSE_CHOOSER);
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.Base_Theme_App_Dialog);
            adb.setItems(types, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    startActivityIfExists(sources.get(which).getComposeIntent());

                    dialog.dismiss();
                    ComposeActivity.this.finish();
                }
            });
            // Cancelling the dialog with back or an outside tap also ends the activity, so it is
            // not left open without a dialog.
            adb.setOnCancelListener(this);
            adb.setTitle(getString(R.string.compose));
            adb.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.finish();
    }

    /**
     * Catches the case where no installed app handles the compose intent: it shows a toast instead
     * of crashing, and callers still finish afterwards.
     */
    private void startActivityIfExists(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this,
                    R.string.error_activity_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
