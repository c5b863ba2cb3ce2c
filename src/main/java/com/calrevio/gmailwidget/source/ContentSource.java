/*
 * Common base for every widget content source. It keeps the context, the active flag and the icon
 * and colour resource ids given at construction, and declares the descriptors, counts, intents and
 * query that each subclass supplies.
 */
package com.calrevio.gmailwidget.source;

import android.content.Context;
import android.content.Intent;

import com.calrevio.gmailwidget.model.Inbox;

public abstract class ContentSource {

    public ContentSource(Context context, boolean isActive, int iconId, int colorResId) {
        mContext = context;
        mIsActive = isActive;
        mIconId = iconId;
        mColorResId = colorResId;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getColorResId() {
        return mColorResId;
    }

    public void setActive(boolean newValue) {
        mIsActive = newValue;
    }

    /**
     * Three lengths of caption; the subclasses here build the longest from the short one plus an
     * unread count.
     */
    public abstract String getDescriptor();
    public abstract String getShortDescriptor();
    public abstract String getShorterDescriptor();


    public abstract String getAccount();
    public abstract String getLabel();
    public abstract int getUnreadCount();

    public abstract void view();
    public abstract Intent getViewIntent(Context context);

    public abstract Inbox query();
    public abstract Inbox.Info getInfo();

    public abstract Intent getComposeIntent();

    public Context getContext() {
        return mContext;
    }

    protected Context mContext;
    protected boolean mIsActive;
    protected int mIconId;
    protected int mColorResId;
}
