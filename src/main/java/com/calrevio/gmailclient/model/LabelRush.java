/*
 * Stores one Gmail label for one account, built from an API Label. wrap derives a record id from
 * the email address and the label id, turns the type and visibility strings into Booleans, and
 * turns missing counts into zero. doSave registers that id before each save. The page token and
 * the delete flag are not filled from the API and are set through setters.
 */
package com.calrevio.gmailclient.model;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushIgnore;

import com.google.api.services.gmail.model.Label;
import com.calrevio.gmailclient.data.GmailContract;

@RushCustomTableName(name = GmailContract.TABLE_LABELS)
public class LabelRush extends BaseRushObject {

    private static final String TAG = LabelRush.class.getSimpleName();
    /**
     * These are compared against the API strings ignoring case, and a null API value never
     * matches, which gives FALSE.
     */
    @RushIgnore
    private static final String TYPE_USER = "user";
    @RushIgnore
    private static final String LABEL_LIST_SHOW = "labelShow";
    @RushIgnore
    private static final String MESSAGE_LIST_SHOW = "show";

    /**
     * Record id built by generateId from both emailAddress and labelId, not from labelId alone.
     */
    private String id;
    private String labelId;
    private String name;
    /**
     * Boolean objects, so a record can hold null here; wrap sets each of them to TRUE or FALSE.
     */
    private Boolean labelListVisible;
    private Boolean messageListVisible;
    /**
     * Plain ints; wrap stores 0 wherever the API leaves a count out.
     */
    private int messagesTotal;
    private int messagesUnread;
    private int threadsTotal;
    private int threadsUnread;
    private Boolean typeUser;
    /**
     * Not set by wrap; it is filled through setNextPageToken.
     */
    private String nextPageToken;
    private String emailAddress;
    /**
     * Starts as false for both constructors and is not touched by wrap.
     */
    private Boolean deleteFlag = false;


    public LabelRush() {
    }

    public LabelRush(String emailAddress, Label label) {
        wrap(emailAddress, label);
    }

    @Override
    protected void doSave() {
        RushCore.getInstance().registerObjectWithId(this, getId());
    }

    private void wrap(String emailAddress, Label label) {
        this.emailAddress = emailAddress;
        // labelId and emailAddress must be set before generateId runs, because it hashes both and
        // throws on null.
        labelId = label.getId();
        id = generateId();
        name = label.getName();
        // Only the type "user", in any case, gives TRUE; "system" or a null type gives FALSE.
        typeUser = TYPE_USER.equalsIgnoreCase(label.getType()) ? Boolean.TRUE : Boolean.FALSE;
        // Only "labelShow" counts as visible, so "labelShowIfUnread" and "labelHide" both give
        // FALSE.
        labelListVisible = LABEL_LIST_SHOW.equalsIgnoreCase(label.getLabelListVisibility()) ? Boolean.TRUE : Boolean.FALSE;
        // Only "show" counts as visible in the message list; "hide" or null gives FALSE.
        messageListVisible = MESSAGE_LIST_SHOW.equalsIgnoreCase(label.getMessageListVisibility()) ? Boolean.TRUE : Boolean.FALSE;
        // Counts missing from the API response become 0 through toInt, instead of failing when
        // unboxed.
        messagesTotal = toInt(label.getMessagesTotal());
        messagesUnread = toInt(label.getMessagesUnread());
        threadsTotal = toInt(label.getThreadsTotal());
        threadsUnread = toInt(label.getThreadsUnread());
    }

    private int toInt(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Example: emailAddress "a" (97) and labelId "b" (98) give 624, then "19442". Int overflow
     * wraps, so ids can be negative.
     */
    private String generateId() {
        int result = 17;
        result = 31 * result + emailAddress.hashCode();
        result = 31 * result + labelId.hashCode();
        return "" + result;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getLabelListVisible() {
        return labelListVisible;
    }

    public void setLabelListVisible(Boolean labelListVisible) {
        this.labelListVisible = labelListVisible;
    }

    public Boolean getMessageListVisible() {
        return messageListVisible;
    }

    public void setMessageListVisible(Boolean messageListVisible) {
        this.messageListVisible = messageListVisible;
    }

    public int getMessagesTotal() {
        return messagesTotal;
    }

    public void setMessagesTotal(int messagesTotal) {
        this.messagesTotal = messagesTotal;
    }

    public int getMessagesUnread() {
        return messagesUnread;
    }

    public void setMessagesUnread(int messagesUnread) {
        this.messagesUnread = messagesUnread;
    }

    public int getThreadsTotal() {
        return threadsTotal;
    }

    public void setThreadsTotal(int threadsTotal) {
        this.threadsTotal = threadsTotal;
    }

    public int getThreadsUnread() {
        return threadsUnread;
    }

    public void setThreadsUnread(int threadsUnread) {
        this.threadsUnread = threadsUnread;
    }

    public Boolean getTypeUser() {
        return typeUser;
    }

    public void setTypeUser(Boolean typeUser) {
        this.typeUser = typeUser;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public Boolean getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    /**
     * The column names match the field names, so they can be used in Rush queries against this
     * table.
     */
    public static final class Columns {
        public static final String ID = "id";
        public static final String LABEL_ID = "labelId";
        public static final String EMAIL = "emailAddress";
        public static final String NEXT_PAGE_TOKEN = "nextPageToken";
        public static final String NAME = "name";
        public static final String LABEL_LIST_VISIBLE = "labelListVisible";
        public static final String MESSAGE_LIST_VISIBLE = "messageListVisible";
        public static final String MESSAGES_TOTAL = "messagesTotal";
        public static final String MESSAGES_UNREAD = "messagesUnread";
        public static final String THREADS_TOTAL = "threadsTotal";
        public static final String THREADS_UNREAD = "threadsUnread";
        public static final String COLUMN_DELETE_FLAG = "deleteFlag";
        public static final String TYPE_USER = "typeUser";
    }

    /**
     * Ids of Gmail's built-in system labels, for comparison with labelId.
     */
    public static final class LabelsSystem {
        public final static String INBOX = "INBOX";
        public final static String SPAM = "SPAM";
        public final static String TRASH = "TRASH";
        public final static String UNREAD = "UNREAD";
        public final static String STARRED = "STARRED";
        public final static String IMPORTANT = "IMPORTANT";
        public final static String DRAFT = "DRAFT";
        public final static String SENT = "SENT";
        public final static String CHAT = "CHAT";
        public final static String CATEGORY_FORUMS = "CATEGORY_FORUMS";
        public final static String CATEGORY_UPDATES = "CATEGORY_UPDATES";
        public final static String CATEGORY_PERSONAL = "CATEGORY_PERSONAL";
        public final static String CATEGORY_PROMOTIONS = "CATEGORY_PROMOTIONS";
        public final static String CATEGORY_SOCIAL = "CATEGORY_SOCIAL";
    }
}
