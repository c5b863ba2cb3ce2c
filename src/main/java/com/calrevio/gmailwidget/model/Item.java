/*
 * Represents one message row: text fields, unread, attachment and star flags, a creation date,
 * fixed icon and color resource ids, an optional contact photo and a fill-in intent. Items compare
 * by creation date, and the short date text comes from a DateUtils built from the constructor's
 * Context.
 */
package com.calrevio.gmailwidget.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.calrevio.gmailwidget.util.DateUtils;

import java.util.Date;

public class Item implements Comparable<Item> {
    /**
     * Starts as its own empty Info and is tied to no Inbox until setInboxInfo supplies one.
     */
    private Inbox.Info mInboxInfo = new Inbox.Info();
    private String mTitle = "";
    private String mAuthorName = "";
    private String mAuthorHandle = "";
    protected String mSummary = "";
    protected boolean mIsUnread;
    protected boolean mHasAttachment;
    protected boolean mIsStarred;
    /**
     * Null until setDate runs; compareTo and getShortDate dereference it, so each item needs a
     * date before it is sorted, merged or displayed.
     */
    private Date mCreationDate;
    /**
     * Both resource ids are set once at construction and cannot change afterwards.
     */
    private final int mIconResId;
    private final int mColorResId;
    protected Uri mContactPhotoUri = null;
    protected Intent mFillInIntent;
    private final DateUtils mDateUtils;
    private int mMessageCount;

    public Item(Context context, int stripColor, int iconResId) {
        this.mColorResId = stripColor;
        this.mIconResId = iconResId;
        this.mDateUtils = new DateUtils(context);
    }

    /**
     * Orders oldest first by creation date: an item at 1000 ms sorts before one at 2000 ms, and
     * equal dates compare as 0.
     */
    @Override
    public int compareTo(@NonNull Item another) {
        return this.getDate().compareTo(another.getDate());
    }

    public Inbox.Info getInboxInfo() {
        return this.mInboxInfo;
    }

    public void setInboxInfo(Inbox.Info inboxInfo) {
        this.mInboxInfo = inboxInfo;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSummary() {
        return this.mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public boolean isUnread() {
        return this.mIsUnread;
    }

    public void setUnread(boolean unread) {
        this.mIsUnread = unread;
    }

    public boolean hasAttachment() {
        return this.mHasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.mHasAttachment = hasAttachment;
    }

    public boolean isStarred() {
        return this.mIsStarred;
    }

    public void setStarred(boolean starred) {
        this.mIsStarred = starred;
    }

    public Date getDate() {
        return this.mCreationDate;
    }

    /**
     * Passes the stored date's epoch milliseconds to DateUtils for formatting.
     */
    public String getShortDate() {
        return this.mDateUtils.getShortDate(this.mCreationDate.getTime());
    }

    /**
     * Takes epoch milliseconds and wraps them in a new Date, replacing any earlier date.
     */
    public void setDate(long dateMs) {
        this.mCreationDate = new Date(dateMs);
    }

    public String getAuthorName() {
        return this.mAuthorName;
    }

    public int getMessageCount() {
        return this.mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        this.mMessageCount = messageCount;
    }

    public void setAuthorName(String authorName) {
        this.mAuthorName = authorName;
    }

    public String getAuthorHandle() {
        return this.mAuthorHandle;
    }

    public void setAuthorHandle(String authorHandle) {
        this.mAuthorHandle = authorHandle;
    }

    public int getIconResId() {
        return this.mIconResId;
    }

    public int getColorResId() {
        return this.mColorResId;
    }

    public void setContactPhotoUri(Uri uri) {
        this.mContactPhotoUri = uri;
    }

    public Uri getContactPhotoUri() {
        return this.mContactPhotoUri;
    }

    public Intent getFillInIntent() {
        return this.mFillInIntent;
    }

    public void setFillInIntent(Intent fillInIntent) {
        this.mFillInIntent = fillInIntent;
    }
}
