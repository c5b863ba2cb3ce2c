/*
 * Builds the widget list for one Gmail label from threads held in the local Rush store. query
 * finds the label record by id and fetches the account's newest threads, narrowed to that label
 * when the record exists. Each thread becomes an Item summarising its messages. Spam and trash
 * threads outside their own label are skipped, as are threads with no messages. getSenders joins
 * the distinct sender names for the item's author line.
 */
package com.calrevio.gmailwidget.source;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.model.Item;
import com.calrevio.gmailwidget.util.ContactsHelper;
import com.calrevio.gmailwidget.util.PermissionsHelper;
import com.calrevio.gmailwidget.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import com.calrevio.gmailwidget.receiver.ItemClickedReceiver;

public class GmailSource extends AbstractGmailSource {

    public GmailSource(Context context,
                       boolean isActive,
                       String account,
                       String labelId,
                       int colorResId) {
        super(context, isActive, account, labelId, colorResId);
    }

    public Inbox query() {
        PermissionsHelper.requestPermission(getContext(), Manifest.permission.GET_ACCOUNTS);

        PreferenceHelper prefsHelper = new PreferenceHelper(mContext);
        while (!prefsHelper.isLibraryInitialized()) {};

        // Looks up by the stored record id. When no record is found the search is not narrowed, so
        // threads from every label of the account are listed.
        LabelRush label = new RushSearch().whereEqual("id", getLabelId()).findSingle(LabelRush.class);
        RushSearch search = new RushSearch().whereEqual("email", getAccountName());

        if (label != null) {
            // Matches the label's own id against each thread's label list; this is the same id
            // later compared with SPAM and TRASH.
            search.and().whereContains("labelList", label.getLabelId());
        }

        // The twenty-thread limit applies before filtering, so the inbox can hold fewer items: if
        // 20 threads are fetched and 3 are in SPAM, an inbox label shows 17.
        List<ThreadRush> threadList = search
                .orderDesc("date")
                .limit(MAX_ITEMS)
                .find(ThreadRush.class);

        Inbox inbox = new Inbox();
        inbox.setMetaData(getInfo());

        for (ThreadRush thread : threadList) {
           List<String> labelsList = thread.getLabels();

            // Spam and trash threads are shown only in their own label
            if ((label == null) || ((labelsList == null) ||
                    (((label.getLabelId().equals("SPAM")) || (!labelsList.contains("SPAM")))
                    &&
                    ((label.getLabelId().equals("TRASH")) || (!labelsList.contains("TRASH")))))) {
                List<MessageRush> messageList = thread.getMessages();
                if ((messageList == null) || (messageList.size() == 0)) {
                    continue;
                }
                // The last message in the list supplies the reply-to handle, subject and sender
                // photo, while the date and snippet come from the thread.
                MessageRush message = messageList.get(messageList.size() - 1);
                Item gmailItem = new Item(getContext(), mColorResId, mIconId);
                gmailItem.setInboxInfo(getInfo());
                gmailItem.setDate(thread.getDate());

                gmailItem.setAuthorHandle(message.getReplyTo());
                gmailItem.setAuthorName(getSenders(messageList));
                // The count shown is the number of messages in the thread.
                gmailItem.setMessageCount(messageList.size());
                gmailItem.setSummary(thread.getSnippet());
                gmailItem.setTitle(message.getSubject());

                gmailItem.setUnread(labelsList != null && labelsList.contains("UNREAD"));

                // One message with attachments is enough to flag the whole thread.
                for (MessageRush msg: messageList) {
                    if (msg.getAttachments() != null && msg.getAttachments().size() > 0) {
                        gmailItem.setHasAttachment(true);
                    }
                }
                gmailItem.setStarred(labelsList != null && labelsList.contains("STARRED"));
                Uri uri = ContactsHelper.getContactPhotoUri(getContext(), ContactsHelper.getContactIdForEmail(getContext(), message.getSenderEmail()));
                gmailItem.setContactPhotoUri(uri);
                Intent intent = new Intent();
                intent.putExtra(ItemClickedReceiver.EXTRA_ITEM_TYPE,  ItemClickedReceiver.TYPE_GMAIL);
                // The extras hold the raw label name and thread id for handling a click on the
                // item.
                intent.putExtra(ItemClickedReceiver.EXTRA_LABEL,  getLabelName());
                intent.putExtra(ItemClickedReceiver.EXTRA_THREAD_ID,  thread.getId());
                gmailItem.setFillInIntent(intent);
                inbox.addItem(gmailItem);
            }
        }

        return inbox;
    }

    /**
     * Walks the messages in order and uses the sender_self string where the sender email equals
     * the message's email. Each name is kept once and the names are joined with commas, so senders
     * A, self, A, B give "A, <self>, B".
     */
    private String getSenders (List<MessageRush> messages) {
        List<String> senders = new ArrayList<String>();
        for (MessageRush message: messages) {
            String sender;
            if (message.getSenderEmail().equals(message.getEmail())) {
                sender = mContext.getString(R.string.sender_self);
            } else {
                sender = message.getSender();
            }
            if (!senders.contains(sender)) {
                senders.add(sender);
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for(int k = 0; k < senders.size(); k++){
            stringBuilder.append(senders.get(k));
            if (k != senders.size()-1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();

    }

    private static final int MAX_ITEMS = 20;
}
