/*
 * Lists received text messages from the SMS inbox content provider as widget items and opens the
 * default messaging app. query fills an Inbox with up to twenty of the newest messages, keeping
 * only unread ones when the constructor flag says so. getUnreadCount always counts unread messages
 * with its own query. Both go through getCursor, which yields null without the SMS permission,
 * giving an empty inbox and a zero count.
 */
package com.calrevio.gmailwidget.source;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.model.Item;
import com.calrevio.gmailwidget.util.ContactsHelper;
import com.calrevio.gmailwidget.util.PermissionsHelper;
import com.calrevio.gmailwidget.receiver.ItemClickedReceiver;

public class SmsSource extends ContentSource {

    private final static String SMS_TO_URI_PREFIX = "smsto:";
    private final static String SMS_CONTENT_URI = "content://sms/inbox";
    private static final String TAG = SmsSource.class.getSimpleName();
    /**
     * Set by the constructor; it filters only the list from query, not the unread count.
     */
    private boolean mShowUnread = true;

    private static final int MAX_ITEMS = 20;

    public SmsSource(Context context, boolean isActive, boolean showUnread) {
        super(context, isActive, 0, android.R.color.white);
        mShowUnread = showUnread;
    }

    @Override
    public String getDescriptor() {
        // getUnreadCount queries the provider each time the descriptor is built.
        return getShortDescriptor() +  " " + getContext().getString(R.string.unread_count, getUnreadCount());
    }

    @Override
    public String getShortDescriptor() {
        return getContext().getString(R.string.source_sms);
    }

    @Override
    public String getShorterDescriptor() {
        return getContext().getString(R.string.sms);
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
    public void view() {
        try {
            // A null number opens the messaging app rather than a thread. Only
            // ActivityNotFoundException is caught, and it is shown as the no_sms toast.
            getContext().startActivity(getOpenSmsThreadIntent(getContext(), null));
        } catch (ActivityNotFoundException e) {
            MintHelper.logException(e);
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.no_sms, Toast.LENGTH_LONG).show();
        }
    }


    public Inbox query() {
        Inbox inbox = new Inbox();
        // The metadata must be set before addItems, which copies inbox.getMetaData into each item.
        inbox.setMetaData(getInfo());
        Cursor cursor = getCursor(mShowUnread);

        if (cursor != null) {
            inbox = addItems(cursor, inbox);
            cursor.close();
        }
        return inbox;
    }

    @Override
    public Inbox.Info getInfo() {
        Inbox.Info info = new Inbox.Info();
        info.unreadCount = getUnreadCount();
        info.title = getContext().getString(R.string.source_sms);
        return info;
    }

    public boolean showUnread() {
        return mShowUnread;
    }

    public int getUnreadCount() {
        // Always counts unread messages only; a null cursor counts as zero.
        Cursor cursor = getCursor(true);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private Inbox addItems(Cursor cursor, Inbox inbox) {
        int index_address = cursor.getColumnIndex(SmsColumns.ADDRESS);
        int index_body = cursor.getColumnIndex(SmsColumns.BODY);
        int index_date = cursor.getColumnIndex(SmsColumns.DATE);
        int index_read =  cursor.getColumnIndex(SmsColumns.READ);

        int counter = 0;

        // At most twenty rows become items, and with the DATE DESC sort these are the newest.
        while (cursor.moveToNext() && (counter < MAX_ITEMS)) {
            counter++;

            Item smsItem = new Item(getContext(), mColorResId, mIconId);
            // A read value of 0 marks the message unread.
            smsItem.setUnread(cursor.getInt(index_read)==0);
            smsItem.setTitle(mContext.getString(R.string.sms));
            smsItem.setSummary(cursor.getString(index_body));

            // The sender address is resolved to a contact name for display. The raw address stays
            // the author handle and is also used for the photo lookup.
            smsItem.setAuthorName(ContactsHelper.getNameForNumber(getContext(), cursor.getString(index_address)));

            String number = cursor.getString(index_address);
            smsItem.setAuthorHandle(number);

            smsItem.setDate(cursor.getLong(index_date));
            Uri uri = ContactsHelper.getContactPhotoUri(getContext(), ContactsHelper.getContactIdForNumber(getContext(), number));
            smsItem.setContactPhotoUri(uri);

            Intent intent = new Intent();
            intent.putExtra(ItemClickedReceiver.EXTRA_ITEM_TYPE, ItemClickedReceiver.TYPE_SMS);
            // The fill-in intent holds the SMS item type and the sender address as extras for
            // click handling.
            intent.putExtra(ItemClickedReceiver.EXTRA_PHONE_NUMBER, cursor.getString(index_address));
            smsItem.setFillInIntent(intent);

            smsItem.setInboxInfo(inbox.getMetaData());
            inbox.addItem(smsItem);
        }
        return inbox;
    }

    /**
     * From KitKat on, the default SMS package decides the intent. One specific package gets no
     * action and only its package name. Otherwise a null number opens that package with
     * ACTION_MAIN, and a given number gives ACTION_VIEW on an smsto URI resolved without a
     * package, so "123" gives smsto:123. With no default app, a toast is shown and the intent is
     * returned without action or data. Older versions get ACTION_MAIN on the mms-sms type with
     * new-task, clear-top and single-top flags.
     */
    public static Intent getOpenSmsThreadIntent(Context ctx, String number) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(ctx);
            intent = new Intent ();
            if (defaultSmsApp != null) {
                // FreedomPop messaging app is opened by package only
                if (defaultSmsApp.equals("com.freedompop.phone")) {
                    intent.setAction(null);
                    intent.setPackage(defaultSmsApp);
                } else {
                    if (number == null) { // open the default SMS app
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setPackage(defaultSmsApp);
                    } else {  // open the thread for SMS to the given number
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(SMS_TO_URI_PREFIX + number));
                    }
                }
            } else {
                Toast.makeText(ctx, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setType("vnd.android-dir/mms-sms");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }

    private Cursor getCursor(boolean onlyUnread) {
        String selection = null;  // select all SMS
        if (onlyUnread) {  // select unread SMS
            selection = SmsColumns.READ + " = 0";
        }
        Cursor cursor = null;
        try {
            // A null projection returns all columns, and the DATE DESC order puts the newest
            // first, which the twenty-item cap in addItems depends on.
            cursor = getContext().getContentResolver().query(
                    Uri.parse(SMS_CONTENT_URI),
                    null,
                    selection,
                    null,
                    SmsColumns.DATE + " DESC");
        } catch (SecurityException se) {
            // Without permission, READ_SMS is requested and null is returned, which callers treat
            // as no rows.
            PermissionsHelper.requestPermission(getContext(), Manifest.permission.READ_SMS);
            se.printStackTrace();
        }
        return cursor;
    }

    /**
     * Column names of the SMS content provider
     */
    private static class SmsColumns {
        private final static String ADDRESS = "address";
        private final static String BODY = "body";
        private final static String DATE = "date";
        private final static String READ = "read";

    }

    @Override
    public Intent getComposeIntent() {
        // Views an sms URI whose recipient part is empty.
        return  new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
    }

    @Override
    public Intent getViewIntent(Context context) {
        return SmsSource.getOpenSmsThreadIntent(context, null);
    }

    @Override
    public boolean equals(Object o) {
        // Every SmsSource equals every other one, whatever its unread flag.
        return o instanceof SmsSource;
    }
}
