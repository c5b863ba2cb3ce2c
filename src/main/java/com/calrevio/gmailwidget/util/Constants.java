/*
 * Holds two shared string constants: a log tag and a URI prefix.
 */
package com.calrevio.gmailwidget.util;

public final class Constants {

    public static final String TAG = "GmailWidget";

    public static final String URI_PATH = "calrevio://widget/id/";
}
