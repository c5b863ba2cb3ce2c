/*
 * Turns missed calls from the platform call log into widget items. query builds an Inbox of at
 * most twenty of the newest missed calls, limited to unread ones when the constructor flag asks
 * for it. getUnreadCount, and through it the descriptor and info, always runs a fresh unread-only
 * query. Both paths share getCursor, which returns null when the call log permission is missing,
 * so the inbox is then empty and the count zero.
 */
package com.calrevio.gmailwidget.source;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.widget.Toast;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.model.Item;
import com.calrevio.gmailwidget.util.ContactsHelper;
import com.calrevio.gmailwidget.util.PermissionsHelper;
import com.calrevio.gmailwidget.receiver.ItemClickedReceiver;

public class CallSource extends ContentSource {

    private final static String TAG = CallSource.class.getSimpleName();
    /**
     * Set by the constructor; it narrows only the list built by query, not the unread count.
     */
    private boolean mUnreadOnly = true;
    private final static int MAX_ITEMS = 20;

    public CallSource(Context context, boolean isActive, boolean unreadOnly) {
        super(context, isActive, 0, android.R.color.holo_red_dark);
        mUnreadOnly = unreadOnly;
    }

    /**
     * The missed-call filter extra is added only from Lollipop on; earlier versions get the plain
     * call log view.
     */
    public static Intent getCallLogIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra(CallLog.Calls.EXTRA_CALL_TYPE_FILTER, CallLog.Calls.MISSED_TYPE);
        }
        return intent;
    }

    /**
     * ACTION_DIAL fills in the dialer without placing the call; "123" gives the URI tel:123.
     */
    public static Intent getCallIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));

        return intent;
    }

    @Override
    public Intent getComposeIntent() {
        return new Intent(Intent.ACTION_DIAL);
    }

    @Override
    public String getDescriptor() {
        return getShortDescriptor() + " " +  getContext().getString(R.string.unread_count, getUnreadCount());
    }

    @Override
    public String getShortDescriptor() {
        return getContext().getString(R.string.source_calls);
    }

    @Override
    public String getShorterDescriptor() {
        return getShortDescriptor();
    }

    @Override
    public String getAccount() {
        return null;
    }

    @Override
    public String getLabel() {
        return getShortDescriptor();
    }

    @Override
    public int getUnreadCount() {
        // Passes true whatever mUnreadOnly is, so only unread missed calls are counted. A null
        // cursor counts as zero, and each call queries the provider.
        Cursor cursor = getCursor(true);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    @Override
    public void view() {
        try {
            // Any exception while starting the activity is logged and shown as a toast instead of
            // reaching the caller.
            getContext().startActivity(getViewIntent(getContext()));
        } catch (Exception e) {
            MintHelper.logException(e);
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.not_ok, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Intent getViewIntent(Context context) {
        return getCallLogIntent();
    }

    @Override
    public Inbox query() {
        Inbox newInbox = initialiseInbox();
        Cursor cursor = getCursor(mUnreadOnly);

        if (cursor != null) {
            newInbox = addItems(cursor, newInbox);
            cursor.close();
        }
        return newInbox;
    }

    @Override
    public Inbox.Info getInfo() {
        Inbox.Info info = new Inbox.Info();
        info.title = getContext().getString(R.string.source_calls);
        // Runs its own provider query through getUnreadCount, separate from query.
        info.unreadCount = getUnreadCount();
        return info;
    }

    public boolean getUnreadOnly() {
        return mUnreadOnly;
    }

    private Inbox addItems(Cursor cursor, Inbox inbox) {
        // Column indexes are resolved once before the loop and match the projection chosen in
        // getCursor.
        int index_name = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        int index_location = cursor.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION);
        int index_number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int index_date = cursor.getColumnIndex(CallLog.Calls.DATE);
        int index_read = cursor.getColumnIndex(CallLog.Calls.IS_READ);

        int counter = 0;

        // The loop stops after twenty rows even when more exist. With 35 matching calls, 20 items
        // are added, newest first because of the DATE DESC sort.
        while (cursor.moveToNext() && (counter < MAX_ITEMS)) {
            counter++;

            Item callItem = new Item(getContext(), mColorResId, mIconId);

            String name = cursor.getString(index_name);
            // Without a cached contact name, the number becomes the shown name and the geocoded
            // location, or an empty string, becomes the summary. Named callers get no summary.
            if (name == null) {
                name = cursor.getString(index_number);
                String summary = cursor.getString(index_location);
                if  (summary==null) {
                    summary = "";
                }
                callItem.setSummary( summary);
            }
            // A name equal to "-2" is shown as empty.
            if (name.equals("-2")) {
                name = "";
            }
            callItem.setAuthorName(name);

            String number = cursor.getString(index_number);
            callItem.setAuthorHandle(number);

            callItem.setDate(cursor.getLong(index_date));
            callItem.setTitle(mContext.getString(R.string.missed_call));

            // An IS_READ value of 0 marks the item unread.
            callItem.setUnread(cursor.getInt(index_read)==0);

            Uri uri = ContactsHelper.getContactPhotoUri(getContext(), ContactsHelper.getContactIdForNumber(getContext(), number));
            callItem.setContactPhotoUri(uri);

            // The fill-in intent carries the call item type and the number as extras for click
            // handling.
            Intent intent = new Intent();
            intent.putExtra(ItemClickedReceiver.EXTRA_ITEM_TYPE, ItemClickedReceiver.TYPE_CALL);
            intent.putExtra(ItemClickedReceiver.EXTRA_PHONE_NUMBER, number);
            callItem.setFillInIntent(intent);

            callItem.setInboxInfo(inbox.getMetaData());

            inbox.addItem(callItem);
        }
        return inbox;
    }

    private Inbox initialiseInbox() {
        Inbox newInbox = new Inbox();
        newInbox.setDetail("");
        newInbox.setTitle(getContext().getString(R.string.source_calls));
        return newInbox;
    }

    /**
     * Returns a cursor for missed call query.
     *
     * @param unreadOnly true to select only unread calls, false to select all
     * @return list of call details of all missed calls or of just unread ones, or null without permission
     */
    private Cursor getCursor(boolean unreadOnly) {
        // Every query keeps only missed calls; the unread flag appends an IS_READ = 0 condition to
        // that.
        String selection = CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE;

        if (unreadOnly) {
            selection += " AND " + CallLog.Calls.IS_READ + " = 0";
        }
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.TYPE, CallLog.Calls.IS_READ, CallLog.Calls.CACHED_NAME, CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.NUMBER, CallLog.Calls.DATE},
                    selection,
                    null,
                    CallLog.Calls.DATE + " DESC");
        } catch (SecurityException se) {
            // On a SecurityException the READ_CALL_LOG permission is requested, the exception is
            // logged and null is returned, which callers treat as no rows.
            PermissionsHelper.requestPermission(getContext(), Manifest.permission.READ_CALL_LOG);
            se.printStackTrace();
            MintHelper.logException(se);
        }
        return cursor;
    }

    @Override
    public boolean equals(Object o) {
        // Every CallSource equals every other one, whatever its unread-only flag.
        return o instanceof CallSource;
    }
}
