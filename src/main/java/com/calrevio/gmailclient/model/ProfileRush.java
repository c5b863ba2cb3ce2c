/*
 * Stores the Gmail profile of one account, built from the API Profile. The record id is derived
 * from the email address alone, so each account maps to one id, and doSave registers it before
 * each save. Totals are kept as Integers but read back as strings, and the two page tokens are
 * filled only through setters.
 */
package com.calrevio.gmailclient.model;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;

import com.google.api.services.gmail.model.Profile;
import com.calrevio.gmailclient.data.GmailContract;

@RushCustomTableName(name = GmailContract.TABLE_PROFILES)
public class ProfileRush extends BaseRushObject {

    private final static String TAG = ProfileRush.class.getSimpleName();
    public static final String FIRST_HISTORY_ID = "0";

    private String id;
    /**
     * This is the only input to the record id, and changing it after construction does not change
     * getId.
     */
    private String emailAddress;
    private String historyId;
    private Integer messagesTotal;
    private Integer threadsTotal;
    private String messageNextPageToken;
    private String threadNextPageToken;

    public ProfileRush() {
        // needed by rushorm
    }

    public ProfileRush(Profile profile) {
        wrap(profile);
    }

    private void wrap(Profile profile) {
        emailAddress = profile.getEmailAddress();
        // A null email address gives a null id, because generateId returns null for it.
        id = generateId();
        // getHistoryId returns a BigInteger, so a profile without one throws here.
        historyId = profile.getHistoryId().toString();
        messagesTotal = profile.getMessagesTotal();
        threadsTotal = profile.getThreadsTotal();
    }

    @Override
    protected void doSave() {
        RushCore.getInstance().registerObjectWithId(this, getId());
    }

    @Override
    public String getId() {
        return id;
    }

    private String generateId() {
        // Example: "a" (hash 97) gives 97*17*31 = 51119, which is stored as "51119". Large hashes
        // wrap and can turn negative.
        return emailAddress != null ? "" + (emailAddress.hashCode() * 17 * 31) : null;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    /**
     * String concatenation turns a null total into the text "null" rather than failing.
     */
    public String getMessagesTotal() {
        return "" + messagesTotal;
    }

    public void setMessagesTotal(Integer messagesTotal) {
        this.messagesTotal = messagesTotal;
    }

    public String getThreadsTotal() {
        return "" + threadsTotal;
    }

    public void setThreadsTotal(Integer threadsTotal) {
        this.threadsTotal = threadsTotal;
    }

    public String getMessageNextPageToken() {
        return messageNextPageToken;
    }

    public void setMessageNextPageToken(String messageNextPageToken) {
        this.messageNextPageToken = messageNextPageToken;
    }

    public String getThreadNextPageToken() {
        return threadNextPageToken;
    }

    public void setThreadNextPageToken(String threadNextPageToken) {
        this.threadNextPageToken = threadNextPageToken;
    }

    public static final class Columns {
        public static final String ID = "id";
        public static final String EMAIL = "emailAddress";
        public static final String HISTORYID = "historyId";
        public static final String MESSAGES_TOTAL = "messagesTotal";
        public static final String THREADS_TOTAL = "threadsTotal";
        public static final String MESSAGE_NEXTPAGETOKEN = "messageNextPageToken";
        public static final String THREAD_NEXTPAGETOKEN = "threadNextPageToken";
        /**
         * Every column name, in declaration order, for use where all columns are needed.
         */
        public static final String[] ALL = new String[]{ID,EMAIL,HISTORYID,MESSAGES_TOTAL,THREADS_TOTAL,MESSAGE_NEXTPAGETOKEN,THREAD_NEXTPAGETOKEN};

    }
}
