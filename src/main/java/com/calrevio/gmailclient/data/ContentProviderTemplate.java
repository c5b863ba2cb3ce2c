/*
 * Serves read-only cursors over a fixed set of tables in a local SQLite database, addressed by
 * content URIs whose authority comes from the subclass. Every query first checks the URI through
 * getTable, opens the database on first use and keeps it open, then queries the quoted table and
 * registers the URI for change notifications. getType builds a directory MIME type from the same
 * authority and table. Insert, delete and update all throw, so other apps can only read.
 */
package com.calrevio.gmailclient.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Read access to the stored tables of GmailContract: content://&lt;authority&gt;/&lt;table&gt;.
 * Writing goes through the Gmail client only.
 */
public abstract class ContentProviderTemplate extends ContentProvider {

    /** The database file RushORM keeps the tables in. */
    private static final String DATABASE_NAME = "rush.db";

    /**
     * Null until the first query opens it; after that every query reuses this one handle.
     */
    private SQLiteDatabase mDatabase;

    protected abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Validation runs before the database is opened, so a bad URI throws
        // IllegalArgumentException without creating or touching the database file.
        String table = getTable(uri);
        if (mDatabase == null) {
            mDatabase = getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        // The name is wrapped in double quotes so SQLite takes it as an identifier; only names
        // that getTable accepted reach here, and no grouping or having clause is ever applied.
        Cursor cursor = mDatabase.query("\"" + table + "\"", projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI so a notifyChange on it tells the holder to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For authority "a.b" and a URI naming the messages table, this gives
        // "vnd.android.cursor.dir/vnd.a.b." followed by that table's name.
        return "vnd.android.cursor.dir/vnd." + getAuthority() + "." + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    /** The table the uri names; only the tables of GmailContract are served. */
    private String getTable(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!getAuthority().equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                || !(GmailContract.TABLE_PROFILES.equals(table) || GmailContract.TABLE_LABELS.equals(table)
                || GmailContract.TABLE_CLIENTS.equals(table) || GmailContract.TABLE_DRAFTS.equals(table)
                || GmailContract.TABLE_MESSAGES.equals(table) || GmailContract.TABLE_THREADS.equals(table)
                || GmailContract.TABLE_ATTACHMENTS.equals(table))) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return table;
    }
}
