/*
 * Keeps the last used account name in the default shared preferences and builds a per-account
 * storage directory under the app's private files directory.
 */
package com.calrevio.gmailclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class GmailPreferenceManager {

    private static final String LAST_ACCOUNT_USED = "last_account_used";

    public static void saveAccount(Context context, String accountName){
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        shared.edit().putString(LAST_ACCOUNT_USED, accountName).apply();
    }

    public static String restoreAccount(Context context){
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String result = shared.getString(LAST_ACCOUNT_USED, "");
        // A missing key and an empty string both come back as null, so saving "" reads back as
        // null.
        if("".equals(result)) result = null;
        return result;
    }

    public static String getFilePath(Context context, String accountName){
        String filePath = context.getFilesDir().getAbsolutePath() + File.separator  + accountName + File.separator;

        File fileStore = new File(filePath);
        if(!fileStore.exists()) fileStore.mkdir();
        return filePath;
    }
}
