/*
 * Removes stored Gmail sources whose Google account is no longer on the device. It checks every
 * placed widget of each provider type in GenericWidgetProvider.sProviders. For each widget id it
 * loads that widget's sources from PersistenceManager and looks up each account name through
 * AccountManager. Any name with no match is removed from that widget's stored accounts.
 */
package com.calrevio.gmailwidget.receiver;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.source.AbstractGmailSource;
import com.calrevio.gmailwidget.util.PermissionsHelper;

import java.util.ArrayList;

public class AccountChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (Class provider : GenericWidgetProvider.sProviders) {
            ComponentName compName = new ComponentName(context, provider);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(compName);
            for (int appWidgetId : appWidgetIds) {
                PersistenceManager persist = new PersistenceManager(context, appWidgetId);
                ArrayList<AbstractGmailSource> sources = persist.getGmailSources(false);
                for (AbstractGmailSource source : sources) {
                    // A null result means no Google account has that name. If the account list
                    // cannot be read, getAccount returns a non-null placeholder, so the source is
                    // kept.
                    if (getAccount(context, source.getAccountName()) == null) {
                        persist.removeGmailAccount(source.getAccountName());
                    }
                }
            }
        }
    }

    /**
     * Finds a Google-type account by exact, case-sensitive name match. It returns null when the
     * device has no Google accounts or none has that name.
     */
    private Account getAccount(Context context, String accountName) {
        Account account = null;
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts == null || accounts.length == 0) {
                return account;
            }
            for (Account element : accounts) {
                if (element.name.equals(accountName)) {
                    account = element;
                    break;
                }
            }
        } catch (SecurityException se) {
            se.printStackTrace();
            MintHelper.logException(se);
            // Without GET_ACCOUNTS the lookup cannot tell whether the account exists. A
            // placeholder Account with the given name is returned so the caller keeps the source.
            PermissionsHelper.requestPermission(context, Manifest.permission.GET_ACCOUNTS);
            account = new Account(accountName, "com.google");
        }

        return account;
    }
}
