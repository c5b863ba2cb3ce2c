/*
 * Holds one mailbox's items in insertion order plus an Info record with unread count, title and
 * detail. The title and detail accessors read and write that shared record, and the emptiness and
 * unread answers both come from its unread count.
 */
package com.calrevio.gmailwidget.model;

import java.util.ArrayList;

public class Inbox {
    private ArrayList<Item> itemsList = new ArrayList<>();
    /**
     * setMetaData replaces this whole object, so the per-field setters below write into whichever
     * Info instance is current.
     */
    private Inbox.Info metaData = new Inbox.Info();

    public Inbox() {
    }

    /**
     * Returns null for an index at or past the end; a negative index still reaches ArrayList.get
     * and throws IndexOutOfBoundsException.
     */
    public Item getItemAt(int index) {
        return this.itemsList.size() > index?this.itemsList.get(index):null;
    }

    public int size() {
        return this.itemsList.size();
    }

    public boolean isEmpty() {
        return this.metaData.unreadCount == 0;
    }

    /**
     * When the stored unread count is zero this falls back to the item count, e.g. 0 unread with 3
     * items reports 3.
     */
    public int getUnreadCount() {
        return this.isEmpty()?this.size():this.metaData.unreadCount;
    }

    public Inbox.Info getMetaData() {
        return this.metaData;
    }

    public void setMetaData(Inbox.Info metaData) {
        this.metaData = metaData;
    }

    public String getCount() {
        return "" + this.getUnreadCount();
    }

    public String getDetail() {
        return this.metaData.detail;
    }

    public String getTitle() {
        return this.metaData.title;
    }

    public void setDetail(String detail) {
        this.metaData.detail = detail;
    }

    public void addItem(Item item) {
        this.itemsList.add(item);
    }

    public void setUnreadCount(int count) {
        this.metaData.unreadCount = count;
    }

    public void setTitle(String title) {
        this.metaData.title = title;
    }

    public static class Info {
        public int unreadCount = 0;
        public String title = "";
        public String detail = "";

        public Info() {
        }
    }
}
