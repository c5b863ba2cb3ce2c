/*
 * Collects the ids of every widget placed from any provider in this app's package. It scans all
 * installed providers and keeps those whose component package matches the context's package. A
 * HashSet merges the ids, so the returned array holds no duplicates and has no set order. It is
 * empty when no widgets are placed.
 */
package com.calrevio.gmailwidget.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WidgetManagerHelper {

    private final static String TAG = WidgetManagerHelper.class.getSimpleName();

    public static int[] getAllIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> providers = manager.getInstalledProviders();

        Set<Integer> appIds = new HashSet<>();

        for (AppWidgetProviderInfo provider : providers) {
            // Compares package names, so every widget provider the app declares is included, not
            // just one.
            if (provider.provider.getPackageName().equals(context.getPackageName())) {
                int ids[] = manager.getAppWidgetIds(provider.provider);
                for (int id : ids) {
                    appIds.add(id);
                }
            }
        }
        // toArray yields boxed Integers, each of which is unboxed into the int array and logged.
        Object[] appIdsArray = appIds.toArray();
        int[] appIdsInteger = new int[appIdsArray.length];
        for (int i = 0; i < appIdsArray.length; i++) {
            appIdsInteger[i] = (int) appIdsArray[i];
            Log.d(TAG, "Widget id found: " + appIdsInteger[i]);
        }
        return appIdsInteger;
    }
}
