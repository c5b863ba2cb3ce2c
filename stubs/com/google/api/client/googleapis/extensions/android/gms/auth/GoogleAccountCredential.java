/*
 * Stand-in for GoogleAccountCredential of google-api-client-android, whose tokens come from the
 * phone's Google Play services, which this machine has not: a plain sign-in stand-in. It
 * authorizes requests as the selected account when that Google account is on the phone, with no
 * real token; otherwise the user has to recover by adding the account.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private final Context context;
    private String accountName;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                request.getHeaders().setAuthorization("Bearer stand-in-token-for-" + accountName);
                return;
            }
        }
        throw new UserRecoverableAuthIOException("No Google account " + accountName + " on this phone",
                new Intent(Settings.ACTION_ADD_ACCOUNT).putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"}));
    }
}
