/*
 * Receives refresh broadcasts and phone-state changes and answers each by refreshing every widget
 * through GenericWidgetProvider.updateAll. It also builds the per-widget refresh intent and
 * PendingIntent used for a widget's refresh action.
 */
package com.calrevio.gmailwidget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.util.Constants;
import com.calrevio.gmailwidget.service.UpdateService;

public class UpdateReceiver extends BroadcastReceiver {


    public static PendingIntent getUpdatePendingIntent(Context context, int widgetId) {
        // Request code is 0 for every widget. The per-widget data URI from getIntent keeps each
        // PendingIntent distinct, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.getBroadcast(context, 0, getIntent(context, widgetId, UpdateService.ACTION_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent getIntent(Context context, int widgetId, String action) {
        Intent clickIntent = new Intent(context, UpdateReceiver.class);
        clickIntent.setAction(action);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
        // Appends the widget id to the URI, e.g. id 7 gives Constants.URI_PATH followed by /7.
        // Intents for different widgets therefore differ under Intent.filterEquals.
        Uri data = Uri.withAppendedPath(Uri.parse(Constants.URI_PATH), String.valueOf(widgetId));
        clickIntent.setData(data);
        return clickIntent;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Only the change back to idle, when a call ends, triggers a refresh. Ringing and
            // off-hook states are ignored.
            if (state != null && state.contentEquals(TelephonyManager.EXTRA_STATE_IDLE)) {
                startUpdate(context);
            }
        } else {
            // Any other action also refreshes all widgets, not just the ids in the extra. Only the
            // explicit update action is logged as a refresh event.
            if (UpdateService.ACTION_UPDATE.equals(intent.getAction())) {
                MintHelper.logEvent(MintHelper.Events.WIDGET_REFRESH);
            }
            startUpdate(context);
        }
    }

    private void startUpdate(Context context) {
        GenericWidgetProvider.updateAll(context);

    }
}
