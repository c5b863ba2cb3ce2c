package com.calrevio.gmailclient.model;

import android.content.Context;
import android.text.Html;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushList;

import com.google.api.services.gmail.model.Message;
import com.calrevio.gmailclient.data.GmailContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The model for storing a thread in Rush ORM.
 */
@RushCustomTableName(name = GmailContract.TABLE_THREADS)
public class ThreadRush extends BaseRushObject {
    /**
     * A unique ID.
     */
    private String id;

    /**
     * The email of the user.
     */
    private String email;

    /**
     * The unique Id of the history.
     */
    private String historyId;

    /**
     * The thread ID.
     */
    private String threadId;

    /**
     * The thread snippet.
     */
    private String snippet;

    /**
     * An already unwrapped date in the timestamp format for the thread.
     */
    private long date;

    /**
     * A list of labels in the thread.
     */
    private List<String> labelList;

    /**
     * The messages of the thread.
     */
    @RushList(classType = MessageRush.class)
    private List<MessageRush> messages;

    /**
     * Empty constructor for Rush ORM.
     */
    public ThreadRush() {
    }

    /**
     * Create a new thread.
     *
     * @param context      Context used to wrap html to text.
     * @param emailAccount the email of the user
     * @param thread       a thread to unwrap
     */
    public ThreadRush(Context context, String emailAccount, com.google.api.services.gmail.model.Thread thread) {
        // All fields are filled from the Gmail thread at construction. The no-argument constructor
        // leaves them null for Rush ORM to populate.
        wrap(context, emailAccount, thread);
    }

    /**
     * Wrap Gmail {@code Thread} into the {@code ThreadRush} object.
     *
     * @param context      Context used to wrap html to text.
     * @param emailAccount the email of the user
     * @param thread       a thread to unwrap
     */
    private void wrap(Context context, String emailAccount, com.google.api.services.gmail.model.Thread thread) {
        email = emailAccount;
        if (thread.getHistoryId() != null) {
            historyId = thread.getHistoryId().toString();
        }
        threadId = thread.getId();
        // This must come after email and threadId are set, because generateId reads both and
        // throws on a null value.
        id = generateId();

        // This thread snippet stays only when the thread has no messages or none has a date above
        // zero.
        snippet = thread.getSnippet();

        messages = new ArrayList<>();
        if (thread.getMessages() != null) {
            // The scan starts at 0, so a message dated 0 or earlier never supplies the snippet.
            // The comparison is strict, so on equal dates the earlier message in the list keeps
            // it.
            long mostRecentDate = 0;
            for (Message message : thread.getMessages()) {
                MessageRush messageRush = new MessageRush(context, emailAccount, message);
                messages.add(messageRush);
                long messageDate = messageRush.getDate();
                if (messageDate > mostRecentDate) {
                    mostRecentDate = messageDate;

                    // Use the snippet of the most recent message, converted from html to plain text.
                    snippet = Html.fromHtml(message.getSnippet()).toString();
                }
            }
            // Without messages, date stays 0 and labelList stays null, since this block is
            // skipped.
            date = mostRecentDate;
            extractLabelsFromMessages();
        }
    }

    @Override
    protected void doSave() {
        // The thread and each message are registered under their own computed IDs before being
        // saved. A message is saved only when its thread is.
        RushCore.getInstance().registerObjectWithId(this, getId());

        for (MessageRush message : messages) {
            RushCore.getInstance().registerObjectWithId(message, message.getId());
            message.save();
        }
    }

    /**
     * Combines the hashes of the email and the thread ID.
     *
     * @return unique ID for the rush object.
     */
    private String generateId() {
        // This is the usual 17/31 hash combination. Int overflow wraps silently, so the result can
        // be negative, e.g. "-1204387123".
        int result = 17;
        result = 31 * result + email.hashCode();
        result = 31 * result + threadId.hashCode();

        return "" + result;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(String historyId) {
        this.historyId = historyId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public List<MessageRush> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageRush> messages) {
        this.messages = messages;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public List<String> getLabels() {
        return labelList;
    }

    public void setLabels(List<String> labels) {
        this.labelList = labels;
    }

    /**
     * Labels are merged through a HashSet, so duplicates across messages collapse and the
     * resulting order is not the message order. Messages with null labels are skipped. This needs
     * messages to be non-null.
     */
    public void extractLabelsFromMessages() {
        Set<String> labels = new HashSet<>();
        for (MessageRush message : getMessages()) {
            if (message.getLabels() != null) {
                labels.addAll(message.getLabels());
            }
        }

        labelList = new ArrayList<>(labels);
    }

    /**
     * Each value equals the name of the field it refers to. Renaming a field means changing its
     * constant too.
     */
    public static final class Columns {
        public static final String EMAIL = "email";

        public static final String LABEL_LIST = "labelList";

        public static final String DATE = "date";

        public static final String HISTORY_ID = "historyId";

        public static final String THREAD_ID = "threadId";

        public static final String SNIPPET = "snippet";

        public static final String ID = "id";
    }
}
