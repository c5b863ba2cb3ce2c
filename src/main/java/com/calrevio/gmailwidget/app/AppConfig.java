/*
 * Holds a single compile-time debug switch, currently set to true.
 */
package com.calrevio.gmailwidget.app;

public class AppConfig {
    public static final boolean DEBUG = true;
}
