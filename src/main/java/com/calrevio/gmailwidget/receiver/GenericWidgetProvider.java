/*
 * Shared base for the icon, list and stack widget providers. System update requests, and enabling
 * the first widget, are routed to UpdateService. Deleting widgets clears each widget's saved
 * settings and deletes the client records tied to its id.
 */
package com.calrevio.gmailwidget.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.service.UpdateService;

import java.util.ArrayList;
import java.util.List;

public class GenericWidgetProvider extends AppWidgetProvider {


    /**
     * Lists every concrete widget provider type. updateAll and AccountChangeReceiver reach all
     * widgets by iterating this array, so a provider left out of it is skipped by both.
     */
    public static final Class[] sProviders = new Class[]{IconWidgetProvider.class, ListWidgetProvider.class, StackWidgetProvider.class};


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        List<ClientRush> allClients = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            PersistenceManager manager = new PersistenceManager(context, appWidgetId);
            manager.clear();
            // ClientRush rows store the widget id as a string in clientId, hence the
            // concatenation. Matches for all deleted ids are collected and removed in one delete
            // call.
            List<ClientRush> clients = new RushSearch().whereEqual("clientId", "" + appWidgetId).find(ClientRush.class);
            allClients.addAll(clients);
        }
        RushCore.getInstance().delete(allClients);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        updateAll(context);
    }

    /**
     *  Update all widgets of all kinds
     *
     * @param context
     */
    public static void updateAll(Context context) {
        for(Class provider:sProviders) {
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
            // A provider with no placed widgets yields an empty array. Such providers are skipped
            // so UpdateService is only started with real ids.
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                update(context, appWidgetIds);
            }
        }

    }

    private static void update(Context context, int[] appWidgetIds) {

        UpdateService.startUpdate(context, appWidgetIds);
    }
}
