/*
 * Wraps the app's default SharedPreferences to store a widget id, a start counter and a rated
 * flag. It also reads an initialization flag kept under a key owned by GmailApplication. Every
 * write uses apply(), so it is persisted asynchronously.
 */
package com.calrevio.gmailwidget.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.calrevio.gmailclient.GmailApplication;

public class PreferenceHelper {

    private static final String KEY_APPWIDGET_ID = "config_appWidgetId";
    private static final String KEY_START_COUNT = "conversationStartCounter";
    private static final String KEY_USER_RATED = "ratedNew";

    private SharedPreferences mPreferences;

    public PreferenceHelper(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getAppWidgetId() {
        // Returns INVALID_APPWIDGET_ID until setAppWidgetId has run, and again after clear.
        return mPreferences.getInt(KEY_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    public void setAppWidgetId(int appWidgetId) {
        mPreferences.edit().putInt(KEY_APPWIDGET_ID, appWidgetId).apply();
    }

    public boolean isLibraryInitialized() {
        return mPreferences.getBoolean(GmailApplication.ACTION_INITIALIZED, false);
    }

    public int getStartCount() {
        return mPreferences.getInt(KEY_START_COUNT, 0);
    }

    public void incrementStartCount() {
        // Reads the current count (0 when unset) and stores one more, so the first call stores 1.
        mPreferences.edit().putInt(KEY_START_COUNT, getStartCount() + 1).apply();
    }

    public boolean userHasRated() {
        return mPreferences.getBoolean(KEY_USER_RATED, false);
    }

    public void setUserHasRated() {
        mPreferences.edit().putBoolean(KEY_USER_RATED, true).apply();
    }

    public void clear() {
        // Removes every key in the default preferences, including the initialization flag, so
        // isLibraryInitialized returns false afterwards.
        mPreferences.edit().clear().apply();
    }
}
