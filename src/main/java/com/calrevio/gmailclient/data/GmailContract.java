/*
 * Collects the table names that the model classes pass to @RushCustomTableName, so each persisted
 * type is stored under a fixed, shared table name.
 */
package com.calrevio.gmailclient.data;

public class GmailContract {

    public static final String TABLE_PROFILES = "Profile";
    public static final String TABLE_LABELS = "Labels";
    public static final String TABLE_CLIENTS = "Clients";
    public static final String TABLE_DRAFTS = "Drafts";
    public static final String TABLE_MESSAGES = "Messages";
    public static final String TABLE_THREADS = "Threads";
    public static final String TABLE_ATTACHMENTS = "Attachments";
}
