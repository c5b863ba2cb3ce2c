/*
 * Turns a Gmail API Message into a stored row for one account: it copies the ids, snippet, date
 * and labels, splits the From header into name and address, keeps the other headers as text,
 * writes the HTML body (or the plain one when there is no HTML) to a text file, and collects every
 * named part as an attachment child. The row id is derived from the account and the message ID, so
 * fetching the same message again for the same account maps to the same row. Saving replaces the
 * stored copy's body file when the new one differs and saves each attachment with its own id;
 * deleting removes the body file before the row.
 */
package com.calrevio.gmailclient.model;

import android.content.Context;
import android.text.TextUtils;

import co.uk.rushorm.core.RushCallback;
import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.RushTextFile;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushList;

import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.calrevio.gmailclient.data.GmailContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The model for storing a message in Rush ORM. The body text lives in a RushTextFile, the
 * attachments are child rows.
 */
@RushCustomTableName(name = GmailContract.TABLE_MESSAGES)
public class MessageRush extends FileRushObject {

    /**
     * Decimal string built by generateId from email and messageId; getId returns it as the row id.
     */
    private String id;
    private String email;
    private String messageId;
    private String threadId;
    private String snippet;
    /**
     * Milliseconds from the message's internal date, or 0 when Gmail gave none.
     */
    private long date;
    private List<String> labels;
    private String subject;
    private String sender;
    private String senderEmail;
    private String replyTo;
    private String recipients;
    private String cc;
    private String bcc;
    private String unsubscribe;
    /**
     * Id of the text file that holds the body; stays null when storeStringInFile returns null, and
     * getText then returns null.
     */
    private String fileId;

    @RushList(classType = AttachmentRush.class)
    private List<AttachmentRush> attachments;

    public MessageRush() {
    }

    public MessageRush(Context context, String email, Message message) {
        wrap(context, email, message);
    }

    /**
     * Order matters: email and messageId must be set before generateId runs, because it calls
     * hashCode on both and would throw on null.
     */
    private void wrap(Context context, String emailAccount, Message message) {
        email = emailAccount;
        messageId = message.getId();
        threadId = message.getThreadId();
        id = generateId();
        snippet = message.getSnippet();
        date = message.getInternalDate() != null ? message.getInternalDate() : 0;
        // The labels are copied into a new list, so later changes to the Message's list do not
        // reach this row; a message without labels gets an empty list, not null.
        labels = message.getLabelIds() != null ? new ArrayList<>(message.getLabelIds()) : new ArrayList<String>();
        attachments = new ArrayList<>();

        MessagePart payload = message.getPayload();
        String from = header(payload, "From");
        int open = from.lastIndexOf('<');
        if (open >= 0 && from.indexOf('>', open) > open) {
            senderEmail = from.substring(open + 1, from.indexOf('>', open)).trim();
            sender = from.substring(0, open).replace("\"", "").trim();
        } else {
            senderEmail = from.trim();
        }
        if (TextUtils.isEmpty(sender)) {
            sender = senderEmail;
        }
        subject = header(payload, "Subject");
        replyTo = header(payload, "Reply-To");
        recipients = header(payload, "To");
        cc = header(payload, "Cc");
        bcc = header(payload, "Bcc");
        unsubscribe = header(payload, "List-Unsubscribe").replaceAll("^<|>.*$", "");

        String html = body(payload, AttachmentRush.MimeTypes.HTML_TEXT);
        // When neither an HTML nor a plain-text inline part exists, null is passed on as the
        // content.
        RushTextFile textFile = storeStringInFile(context, html != null ? html : body(payload, AttachmentRush.MimeTypes.PLAIN_TEXT), email);
        if (textFile != null) {
            fileId = textFile.getId();
        }
        addAttachments(message, payload);
    }

    /** The value of the first header of that name, or "" when the message has none. */
    private static String header(MessagePart payload, String name) {
        if (payload != null && payload.getHeaders() != null) {
            for (MessagePartHeader header : payload.getHeaders()) {
                if (name.equalsIgnoreCase(header.getName()) && header.getValue() != null) {
                    return header.getValue();
                }
            }
        }
        return "";
    }

    /** The base64url data of the first inline part of that type, searched depth first. */
    private static String body(MessagePart part, String mimeType) {
        if (part == null) {
            return null;
        }
        // A part matches only if its type is exactly the one asked for, it has no filename (so a
        // named attached HTML file is not taken as the body), and its data is inline; the search
        // is pre-order, so a parent is checked before its children.
        if (mimeType.equals(part.getMimeType()) && TextUtils.isEmpty(part.getFilename())
                && part.getBody() != null && part.getBody().getData() != null) {
            return part.getBody().getData();
        }
        if (part.getParts() != null) {
            for (MessagePart child : part.getParts()) {
                String data = body(child, mimeType);
                if (data != null) {
                    return data;
                }
            }
        }
        return null;
    }

    /**
     * Walks every part at any depth, the payload included; each part with a non-empty filename and
     * a body becomes one AttachmentRush, even when it is also text.
     */
    private void addAttachments(Message message, MessagePart part) {
        if (part == null) {
            return;
        }
        if (!TextUtils.isEmpty(part.getFilename()) && part.getBody() != null) {
            attachments.add(new AttachmentRush(email, message, part));
        }
        if (part.getParts() != null) {
            for (MessagePart child : part.getParts()) {
                addAttachments(message, child);
            }
        }
    }

    @Override
    protected void doSave() {
        // A fresh copy of a stored message brings its own body file: the stored copy's goes.
        MessageRush stored = new RushSearch().whereId(getId()).findSingle(MessageRush.class);
        // Nothing is deleted when the stored copy has no file or points to the same file; a new
        // copy with no body file still removes the stored copy's one.
        if (stored != null && stored.fileId != null && !stored.fileId.equals(fileId)) {
            deleteFile(stored.fileId);
        }
        // Ties this object to its derived id before saving, so a refetched message goes to the
        // existing row; each attachment is tied to its own id and saved by itself.
        RushCore.getInstance().registerObjectWithId(this, getId());
        if (attachments != null) {
            for (AttachmentRush attachment : attachments) {
                RushCore.getInstance().registerObjectWithId(attachment, attachment.getId());
                attachment.save();
            }
        }
    }

    @Override
    public void delete() {
        // The body file is removed first because fileId is read from this object, which must still
        // hold it.
        deleteBody();
        super.delete();
    }

    @Override
    public void delete(RushCallback callback) {
        deleteBody();
        super.delete(callback);
    }

    /** Removes the body's file and its row. */
    private void deleteBody() {
        if (fileId != null) {
            deleteFile(fileId);
        }
    }

    /**
     * Combines the hashes of the email and the message ID.
     */
    private String generateId() {
        // Computes 31 * (31 * 17 + email.hashCode()) + messageId.hashCode() with int wrap-around,
        // so the id can be negative, such as "-12345", and two different pairs can share an id.
        int result = 17;
        result = 31 * result + email.hashCode();
        result = 31 * result + messageId.hashCode();
        return "" + result;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getSnippet() {
        return snippet;
    }

    public long getDate() {
        return date;
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Only swaps the list reference; the change is stored only on the next save.
     */
    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public String getSubject() {
        return subject;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getRecipients() {
        return recipients;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getUnsubscribe() {
        return unsubscribe;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * The body text, read from its file; null when the message has none.
     */
    public String getText() {
        // Reads the file again on each call; nothing is cached.
        return fileId == null ? null : getDataFromFile(fileId);
    }

    public List<AttachmentRush> getAttachments() {
        return attachments;
    }
}
