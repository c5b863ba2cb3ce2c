/*
 * Looks up device contacts through the ContentResolver. It maps a phone number to a display name
 * and maps a phone number or email address to a contact id. It turns a contact id into its photo
 * thumbnail URI and decodes that URI into a Bitmap. The id, URI and Bitmap methods chain, each
 * result feeding the next call. The three query methods catch any exception and return a fallback:
 * the input number, INVALID_CONTACT_ID or null.
 */
package com.calrevio.gmailwidget.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactsHelper {

    /**
     * Sentinel returned by getContactId when the address is null, no row matches, or the query
     * throws.
     */
    public static final int INVALID_CONTACT_ID = -1;

    public static String getNameForNumber(Context context, String phoneNumber) {
        // Starts as the number itself, so callers get the raw number back when no contact matches,
        // the cursor is null or the query throws.
        String name = phoneNumber;
        try {
            // Encoding keeps characters such as '#' or '/' in the number from being read as URI
            // syntax before the filter URI matches it against stored numbers.
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor c =
                    context.getContentResolver().query(lookupUri, new String[]{Data.DISPLAY_NAME}, null, null, null);
            // Only the first row is used when several contacts share the number.
            if (c != null && c.moveToFirst()) {
                name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    public static long getContactIdForNumber(Context context, String phoneNumber) {
        return getContactId(context, phoneNumber, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    }

    public static long getContactIdForEmail(Context context, String email) {
        return getContactId(context, email, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    }

    /**
     * Matches DATA1 by exact string equality together with the mime type, so a number written
     * differently from the stored form, say with or without spaces, finds no contact.
     */
    public static long getContactId(Context context, String from, String mimeType) {
        long id = INVALID_CONTACT_ID;
        // A null address returns the sentinel without running a query.
        if (from == null) {
            return id;
        }
        try {
            Cursor c = context.getContentResolver()
                              .query(Data.CONTENT_URI,
                                     new String[]{Data.CONTACT_ID, Data.DATA1, Data.MIMETYPE},
                                     Data.DATA1 + "=? AND " + Data.MIMETYPE + "=?",
                                     new String[]{from, mimeType}, null);

            if (c != null) {
                if (!c.moveToFirst()) {
                    c.close();
                    return id;
                }

                // Reads the column through Phone.CONTACT_ID, which names the same contact_id
                // column as Data.CONTACT_ID, so email rows resolve too.
                id = c.getLong(c.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that an exception thrown after a value was read still yields the sentinel.
            id = INVALID_CONTACT_ID;
        }

        return id;
    }

    /**
     * Returns null when no contact row has this id, the thumbnail column is empty, or the query
     * throws; for example INVALID_CONTACT_ID (-1) matches no row and gives null.
     */
    public static Uri getContactPhotoUri(Context context, long contactId) {
        Uri contactPhotoUri = null;
        try {
            Cursor c = context.getContentResolver()
                              .query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.LOOKUP_KEY,
                                                                        Contacts.PHOTO_THUMBNAIL_URI}, Contacts._ID +
                                                                                                       "=?",
                                     new String[]{"" + contactId}, null);
            if (c != null) {
                if (!c.moveToFirst()) {
                    c.close();
                    return null;
                }

                int idx = c.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
                String uriStr = c.getString(idx);
                // An empty or null column means the contact has no thumbnail, so the result stays
                // null.
                if (!TextUtils.isEmpty(uriStr)) {
                    contactPhotoUri = Uri.parse(uriStr);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactPhotoUri;
    }

    /**
     * Only FileNotFoundException is caught here, and the result is null when the descriptor cannot
     * be opened or the decoder cannot read the image. The descriptor is closed in the finally
     * block on every path.
     */
    public static Bitmap loadContactPhotoThumbnail(Context context, Uri contactPhotoUri) {

        Bitmap photo = null;
        AssetFileDescriptor afd = null;

        // Open photo AssetFileDescriptor
        try {
            ContentResolver resolver = context.getContentResolver();
            afd = resolver.openAssetFileDescriptor(contactPhotoUri, "r");
            FileDescriptor fileDescriptor = afd.getFileDescriptor();

            if (fileDescriptor != null) {
                photo = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e) {
            // Do nothing - photo will be null
        } finally {
            // Close the Asset File Descriptor
            try {
                // afd is still null when opening threw, so there is nothing to close.
                if (afd != null) {
                    afd.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        return photo;
    }
}
