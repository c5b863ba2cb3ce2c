/*
 * Turns a tap on a widget item into an activity launch, choosing the target from the item type
 * extra. The targets are an SMS thread, a Gmail conversation in ConversationActivity, a phone
 * call, or the load-more screen. Every type except load-more is logged as a general item open plus
 * a per-type event. An intent without extras, or with an unrecognised type, starts nothing.
 */
package com.calrevio.gmailwidget.receiver;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.ConversationActivity;
import com.calrevio.gmailwidget.activity.OpenWithActivity;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.source.CallSource;
import com.calrevio.gmailwidget.source.SmsSource;

public class ItemClickedReceiver extends BroadcastReceiver {

    /**
     * These are the extra keys the widget item intents carry. EXTRA_ITEM_TYPE holds one of the
     * TYPE_ values and selects which of the other extras are read.
     */
    public static final String EXTRA_PHONE_NUMBER = "com.calrevio.gmailwidget.phonenumber";
    public static final String EXTRA_THREAD_ID = "com.calrevio.gmailwidget.threadId_internal";
    public static final String EXTRA_LABEL = "com.calrevio.gmailwidget.label";
    public static final String EXTRA_ITEM_TYPE = "item_type";
    public static final String TYPE_SMS = "type_sms";
    public static final String TYPE_GMAIL = "type_gmail";
    public static final String TYPE_LOAD_MORE = "type_load_more";
    public static final String TYPE_CALL = "type_call";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Intent itemIntent = null;
            try {
                String type = extras.getString(EXTRA_ITEM_TYPE);
                // Load-more is not counted as opening an item. Instead it passes WIDGET_LOAD_MORE
                // to OpenWithActivity.
                if (!TYPE_LOAD_MORE.equals(type)) {
                    MintHelper.logEvent(MintHelper.Events.WIDGET_ITEM_OPEN);
                }
                if (TYPE_SMS.equals(type)) {
                    MintHelper.logEvent(MintHelper.Events.WIDGET_ITEM_OPEN_SMS);
                    String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
                    itemIntent = SmsSource.getOpenSmsThreadIntent(context, phoneNumber);
                } else if (TYPE_GMAIL.equals(type)) {
                    MintHelper.logEvent(MintHelper.Events.WIDGET_ITEM_OPEN_GMAIL);
                    itemIntent = new Intent(context, ConversationActivity.class);
                    // Label and thread id are forwarded under the same keys, so
                    // ConversationActivity reads them with these constants.
                    itemIntent.putExtra(EXTRA_LABEL, extras.getString(EXTRA_LABEL));
                    itemIntent.putExtra(EXTRA_THREAD_ID, extras.getString(EXTRA_THREAD_ID));
                } else if (TYPE_CALL.equals(type)) {
                    MintHelper.logEvent(MintHelper.Events.WIDGET_ITEM_OPEN_CALL);
                    String phoneNumber = extras.getString(EXTRA_PHONE_NUMBER);
                    itemIntent = CallSource.getCallIntent(phoneNumber);
                } else if (TYPE_LOAD_MORE.equals(type)) {
                    // getInt yields 0 if the intent carries no widget id extra.
                    itemIntent = OpenWithActivity.getIntent(context, extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), MintHelper.Events.WIDGET_LOAD_MORE);
                }

                if (itemIntent != null) {
                    // A broadcast receiver's context has no activity task, so
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
                    itemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(itemIntent);
                }
            } catch (ActivityNotFoundException e) {
                MintHelper.logException(e);
                Toast.makeText(context, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
            }


        }
    }


}
