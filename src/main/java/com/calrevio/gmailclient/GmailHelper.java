/*
 * Builds Gmail API clients authorized for a chosen device account. authorize makes an OAuth2
 * credential covering every Gmail scope and selects the account by email. getGmailService wraps
 * that credential in a client that shares one static HTTP transport and JSON factory, names itself
 * with the app_name string resource, and takes its root URL from a system property when set.
 */
package com.calrevio.gmailclient;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;

import java.io.IOException;

public class GmailHelper {

    private final static JsonFactory JSON_FACTORY = AndroidJsonFactory.getDefaultInstance();
    private static HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();

    /** System property holding the root URL of the Gmail API, e.g. "http://127.0.0.1:8080/". */
    public static final String ROOT_URL_PROPERTY = "gmail.rootUrl";


    /**
     * Context and email are only forwarded to the credential, and no request is made here; email
     * picks which account the credential signs in as.
     */
    public static GoogleAccountCredential authorize(final Context context, final String email) throws IOException {

        return GoogleAccountCredential.
                usingOAuth2(context, GmailScopes.all()).setSelectedAccountName(email);

    }

    public static Gmail getGmailService(final Context context, final String email) throws IOException {

        // build a new authorized API client service
        final GoogleAccountCredential credential = authorize(context, email);
        Gmail.Builder builder = new Gmail.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName(context.getString(R.string.app_name));
        // Where Gmail is: the system property, else the client's own default.
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        return (rootUrl == null ? builder : builder.setRootUrl(rootUrl)).build();
    }
}
