/*
 * Keeps one Gmail attachment as a Rush record and manages its bytes on disk. The constructor
 * copies ids, size, name and type from a message part and derives the record id from the email,
 * message id and part id. setData then writes the downloaded bytes to a private file and marks the
 * record saved. The accessible getters copy that saved file into the public Downloads directory on
 * first request, and both delete methods remove the private file before the row.
 */
package com.calrevio.gmailclient.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import co.uk.rushorm.core.RushCallback;
import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;
import co.uk.rushorm.core.annotations.RushIgnore;

import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.calrevio.gmailclient.GmailPreferenceManager;
import com.calrevio.gmailclient.data.GmailContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RushCustomTableName(name = GmailContract.TABLE_ATTACHMENTS)
public class AttachmentRush extends BaseRushObject {

    /**
     * Used as the part id when the part has none, so generateId has a non-null partId to hash.
     */
    private static final String INVALID_PART_ID = "-1";
    private final static String TAG = AttachmentRush.class.getSimpleName();
    /**
     * Rush does not store this field or the name below, so a record loaded from the database
     * starts with both null and the first getter call copies the file to Downloads again.
     */
    @RushIgnore
    private Uri accessibleFileUri;
    @RushIgnore
    private String accessibleFileName;
    private String id;
    private String email;
    private String messageId;
    private String attachmentId;
    private String partId;
    private String mimeType;
    private String fileName;
    /**
     * Path of the private copy; it stays null until setData or setFullFileName runs, and while it
     * is null file() returns null and delete leaves the disk alone.
     */
    private String fullFileName;
    private Integer size;
    private boolean isSaved;

    public AttachmentRush() {
    }

    public AttachmentRush(String email, Message message, MessagePart messagePart) {
        wrap(email, message, messagePart);
    }

    @Override
    protected void doSave() {
        // Registers this object with Rush under the id from getId before the base save runs, so
        // records built for the same email, message and part carry the same id.
        RushCore.getInstance().registerObjectWithId(this, getId());
    }

    @Override
    public void delete() {
        // The private file is removed first, and its delete result is not checked, so the row is
        // removed even if the file remains.
        deleteInternal();
        super.delete();
    }

    @Override
    public void delete(RushCallback callback) {
        deleteInternal();
        super.delete(callback);
    }

    private void deleteInternal() {
        if (file() != null) {
            file().delete();
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    public void setData(Context context, byte[] data) throws IOException {
        // Example: messageId "m1", partId "2" and fileName "docs/a.pdf" give the account's file
        // path followed by "m1_2_a.pdf". The path is stored before the write, so delete still
        // targets it if the write fails.
        fullFileName = GmailPreferenceManager.getFilePath(context, email) + messageId + "_" + partId + "_" + localFileName();
        FileOutputStream outputStream = null;
        try {
            // FileOutputStream truncates any earlier file at this path, so saving twice keeps only
            // the latest bytes.
            outputStream = new FileOutputStream(file());
            outputStream.write(data);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        // Reached only when opening, writing and closing succeeded.
        isSaved = true;
    }

    /**
     * The file is copied on the first call only; this returns null while isSaved is false, because
     * writeAccessibleFile then does nothing.
     */
    public Uri getAccessibleFileUri() throws IOException {
        if (accessibleFileUri == null) {
            writeAccessibleFile();
        }
        return accessibleFileUri;
    }

    public String getAccessibleFileName() throws IOException {
        if (accessibleFileName == null) {
            writeAccessibleFile();
        }
        return accessibleFileName;
    }

    /**
     * Does nothing until isSaved is true. The copy overwrites any Downloads file of the same name.
     * The URI and name are set once the copy is done, so a failed copy is tried again next time.
     */
    private void writeAccessibleFile() throws IOException {
        if (isSaved) {
            // The Downloads copy uses the same sanitized name as the private file but without the
            // message and part prefix.
            File accessibleFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), localFileName());
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                outputStream = new FileOutputStream(accessibleFile);
                byte[] byteBuffer = new byte[4096];
                inputStream = readFromFile();
                int bytesRead;
                while ((bytesRead = inputStream.read(byteBuffer)) != -1) {
                    outputStream.write(byteBuffer, 0, bytesRead);
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            accessibleFileUri = Uri.fromFile(accessibleFile);
            accessibleFileName = accessibleFile.getAbsolutePath();
        }
    }

    private InputStream readFromFile() throws IOException {
        return new FileInputStream(getFullFileName());
    }

    private File file() {
        return fullFileName == null ? null : new File(fullFileName);
    }

    private String localFileName() {
        // Only the last path segment of fileName is kept, and an empty name, "." or ".." falls
        // back to id. Example: "../x/b.txt" becomes "b.txt", so the name carries no directory
        // part.
        String name = fileName == null ? null : new File(fileName).getName();
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return id;
        }
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    private void wrap(String email, Message message, MessagePart messagePart) {
        // With a null message or part nothing is set and the object stays empty.
        if (message != null && messagePart != null) {
            this.email = email;
            messageId = message.getId();
            if (TextUtils.isEmpty(messagePart.getPartId())) {
                partId = INVALID_PART_ID;
            } else {
                partId = messagePart.getPartId();
            }
            // A part without a body throws here, since getBody is dereferenced directly.
            MessagePartBody body = messagePart.getBody();
            attachmentId = body.getAttachmentId();
            size = body.getSize();
            // The id is computed after partId is normalised and needs a non-null email and message
            // id, because generateId calls hashCode on both.
            id = generateId();
            fileName = messagePart.getFilename();
            // A part without a file name takes the id as its name, so resolveMimeType and
            // localFileName get a non-empty string.
            if (TextUtils.isEmpty(fileName)) {
                fileName = id;
            }
            mimeType = messagePart.getMimeType();
            // Only the generic octet-stream type is refined from the extension; any other type is
            // kept as the part reports it.
            if (MimeTypes.OCTET_STREAM.equals(mimeType)) {
                mimeType = resolveMimeType(fileName);
            }
        }
    }

    private String generateId() {
        // Computes 31*(31*(31*17+e)+m)+p with int overflow wrapping, so the id can be negative.
        // Example: email "a" (hash 97), message "b" (98) and part "c" (99) give 624, then 19442,
        // then "602801".
        int result = 17;
        result = 31 * result + email.hashCode();
        result = 31 * result + messageId.hashCode();
        result = 31 * result + partId.hashCode();
        return "" + result;
    }

    private String resolveMimeType(String fileName) {
        // Suffix matches are case-sensitive, so "a.PDF" or "a.jpeg" fall through and stay
        // octet-stream.
        if (fileName.endsWith(".pdf")) {
            return MimeTypes.PDF;
        } else if (fileName.endsWith(".png")) {
            return MimeTypes.IMAGE_PNG;
        } else if (fileName.endsWith(".jpg")) {
            return MimeTypes.IMAGE_JPEG;
        } else {
            return MimeTypes.OCTET_STREAM;
        }
    }

    public static final class MimeTypes {
        public final static String HTML_TEXT = "text/html";
        public final static String PLAIN_TEXT = "text/plain";
        public final static String PDF = "application/pdf";
        public final static String IMAGE_JPEG = "image/jpeg";
        public final static String IMAGE_PNG = "image/png";
        public final static String OCTET_STREAM = "application/octet-stream";

    }

    public static final class Columns {
        public static final String ID = "id";
        public static final String MESSAGE_ID = "messageId";
        public static final String FILE_NAME = "fileName";
        public static final String FULL_FILE_NAME = "fullFileName";
        public static final String PART_ID = "partId";
        public static final String MIME_TYPE = "mimeType";
        public static final String EMAIL = "email";
        public static final String ATTACHMENT_ID = "attachmentId";
        public static final String SIZE = "size";
        public static final String IS_SAVED = "isSaved";
    }
}
