/*
 * Stores a Gmail draft for one account and wraps the draft's message as a MessageRush. The record
 * id comes from the email and the draft id. Each save first registers this draft's id, then
 * registers and saves the nested message, and only after that writes the draft row itself.
 */
package com.calrevio.gmailclient.model;

import android.content.Context;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.annotations.RushCustomTableName;

import com.google.api.services.gmail.model.Draft;
import com.calrevio.gmailclient.data.GmailContract;

@RushCustomTableName(name = GmailContract.TABLE_DRAFTS)
public class DraftRush extends BaseRushObject {

    public final static String TAG = DraftRush.class.getSimpleName();

    private String id;

    private String email;

    private String draftId;

    private MessageRush message;

    public DraftRush() {
    }

    public DraftRush(Context context, String email, Draft draft) {
        this.email = email;
        this.draftId = draft.getId();
        // generateId needs email and draftId set first, so a draft without an id throws here.
        this.id = generateId();
        this.message = new MessageRush(context, email, draft.getMessage());
    }

    @Override
    protected void doSave() {
        RushCore.getInstance().registerObjectWithId(this, getId());
        // A draft built with the no-argument constructor may have no message, in which case the
        // nested save is skipped.
        if (message != null) {
            RushCore.getInstance().registerObjectWithId(message, message.getId());
            message.save();
        }
    }

    private String generateId() {
        int result = 17;
        // Example: email "a" (97) and draftId "b" (98) give 31*17+97 = 624, then 31*624+98 =
        // "19442".
        result = 31 * result + email.hashCode();
        result = 31 * result + draftId.hashCode();
        return "" + result;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDraftId() {
        return draftId;
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    public MessageRush getMessage() {
        return message;
    }

    public void setMessage(MessageRush message) {
        this.message = message;
    }

    public static final class Columns {
        public static final String ID = "id";
        public static final String DRAFT_ID = "draftId";
        public static final String EMAIL = "email";
        public static final String MESSAGE = "message";
    }
}
