/*
 * Stand-in for UserRecoverableAuthIOException of google-api-client-android (see
 * GoogleAccountCredential): an IOException that carries the intent that lets the user recover.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
