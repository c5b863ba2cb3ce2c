/*
 * Stand-in for the Splunk Mint SDK (com.splunk.mint), which no registry serves: a plain stand-in
 * with the members this app calls. It reports nothing anywhere.
 */
package com.splunk.mint;

import android.content.Context;

public final class Mint {

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void transactionStart(String name) {
    }

    public static void transactionStop(String name) {
    }

    public static void transactionCancel(String name, String reason) {
    }

    public static void logEvent(String event) {
    }

    public static void logException(Exception exception) {
    }

    public static void setUserIdentifier(String identifier) {
    }
}
