/*
 * Combines inboxes passed in one at a time into a single Inbox. The first inbox is adopted as it
 * is. Each later one is merged newest first with the accumulated result, with the unread counts
 * added together and the unified title and multiple-accounts detail strings applied. reset clears
 * the counter and starts over.
 */
package com.calrevio.gmailwidget.model;

import android.content.Context;

import com.calrevio.gmailwidget.R;

public class UnifiedInbox {
    /**
     * Counts every mergeWith call, null ones included, so a null first call sends the next inbox
     * down the merge path instead of being adopted.
     */
    private int mNumInboxes = 0;
    private Inbox mInbox = new Inbox();

    public UnifiedInbox() {

    }

    public void reset() {
        mNumInboxes = 0;
        mInbox = new Inbox();
    }

    public int size() {
        return mInbox.size();
    }

    public int getUnreadCount() {
        return mInbox == null ? 0 : mInbox.getUnreadCount();
    }

    public boolean isEmpty() {
        return mInbox.isEmpty();
    }

    public String getDetail() {
        return mInbox.getDetail();
    }

    public String getTitle() {
        return mInbox.getTitle();
    }

    public Item getItemAt(int index) {
        return mInbox.getItemAt(index);
    }

    public Inbox mergeWith(Inbox inbox, Context context) {
        mNumInboxes++;
        if (inbox == null) {
            return mInbox;
        } else if (mNumInboxes <= 1) {
            mInbox = inbox;
            return mInbox;
        } else {


            // Merge lists
            Inbox newUnifiedInbox = new Inbox();
            // Two-pointer merge that expects both lists newest first: dates 5,3 and 4,1 give
            // 5,4,3,1, and on equal dates the accumulated item goes first.
            int a = 0;
            int b = 0;
            for (; a < mInbox.size() && b < inbox.size();) {
                if (mInbox.getItemAt(a).compareTo(inbox.getItemAt(b)) >= 0) {
                    newUnifiedInbox.addItem(mInbox.getItemAt(a++));
                } else {
                    newUnifiedInbox.addItem(inbox.getItemAt(b++));
                }
            }

            for (; a < mInbox.size();) {
                newUnifiedInbox.addItem(mInbox.getItemAt(a++));
            }

            for (; b < inbox.size();) {
                newUnifiedInbox.addItem(inbox.getItemAt(b++));
            }

            // Each side's getUnreadCount falls back to its item count when its stored count is
            // zero.
            newUnifiedInbox.setUnreadCount(mInbox.getUnreadCount() + inbox.getUnreadCount());
            newUnifiedInbox.setDetail(context.getString(R.string.multiple_accounts));
            if (mNumInboxes > 1) {
                newUnifiedInbox.setTitle(context.getString(R.string.unified_inbox));
            } else {
                newUnifiedInbox.setTitle(mInbox.getTitle());
            }
            mInbox = newUnifiedInbox;
            return mInbox;
        }
    }
}
