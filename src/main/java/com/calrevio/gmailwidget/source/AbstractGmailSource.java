/*
 * Shared base for sources that show one Gmail label of one account. The constructor builds a
 * GmailSourceInfo, which looks the label up by id in the Rush store once and keeps its raw name,
 * localised name and unread count. The descriptor, info and view methods all read that snapshot.
 * Opening Gmail goes through getGmailIntent, which turns the raw label name into the last segment
 * of a gmail-ls content URI using the static table filled at class load.
 */
package com.calrevio.gmailwidget.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.util.PreferenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGmailSource extends ContentSource {

    private static final String TAG = "AbstractGmailSource";
    private static Map<String,String> sLabelToCanonicalMap = new HashMap<String,String>();

    /**
     * Looks up a string resource named "label_" plus the lowercased id, so "INBOX" gives
     * "label_inbox". getIdentifier returns 0 when no such resource exists, and then the id itself
     * is returned, as it also is when ctx is null.
     */
    public static String getLocalisedLabelName(Context ctx, String id) {
        String name = id;
        if (ctx != null) {
            int res = ctx.getResources().getIdentifier("label_" + name.toLowerCase(), "string", ctx.getPackageName());
            if (res!=0) {
                name = ctx.getString(res);
            }
        }
        return name;
    }

    public static Intent getGmailIntent(String account, String labelName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClassName("com.google.android.gm", "com.google.android.gm.GmailActivity");
        intent.setData(Uri.parse("content://gmail-ls/account/" + account + "/label/" + mapLabelName(labelName)));

        return intent;
    }

    public AbstractGmailSource(Context context, boolean isActive, String account, String labelId, int colorResId) {
        // Passes icon id 0. The super call must run first because GmailSourceInfo reads mContext
        // while it is being built here.
        super(context, isActive, 0, colorResId);
        mInfo = new GmailSourceInfo(account, labelId);
    }

    @Override
    public String getDescriptor() {
        // The count is the one read when the source was built, not a fresh query.
        return getShortDescriptor() + " " + getContext().getString(R.string.unread_count, mInfo.unreadCount);
    }

    @Override
    public String getShortDescriptor() {
        return mInfo.labelUserFriendly + " - " + mInfo.account;
    }

    @Override
    public String getShorterDescriptor() {
        return getContext().getString(R.string.source_gmail);
    }

    @Override
    public String getAccount() {
        return mInfo.account;
    }

    @Override
    public String getLabel() {
        return mInfo.labelUserFriendly;
    }

    @Override
    public int getUnreadCount() {
        return mInfo.unreadCount;
    }

    @Override
    public void view() {
        getContext().startActivity(getGmailIntent(mInfo.account, mInfo.labelName));
    }

    @Override
    public Inbox.Info getInfo() {
        Inbox.Info inboxInfo = new Inbox.Info();
        inboxInfo.unreadCount = mInfo.unreadCount;
        inboxInfo.detail = getAccountName();
        inboxInfo.title = mInfo.labelUserFriendly;
        return inboxInfo;
    }

    @Override
    public Intent getComposeIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // The body is prefilled with the email_footer string, the subject is left empty and no
        // recipient is given.
        intent.setData(Uri.parse("mailto:?subject=&body=" + mContext.getString(R.string.email_footer)));
        return intent;
    }

    @Override
    public Intent getViewIntent(Context context) {
        return getGmailIntent(mInfo.account, mInfo.labelName);
    }

    public String getAccountName() {
        return mInfo.account;
    }

    public String getLabelId() {
        return mInfo.labelId;
    }

    /**
     * The raw label name from the store, used for the Gmail URI and item extras, unlike the
     * localised labelUserFriendly.
     */
    protected String getLabelName() {
        return mInfo.labelName;
    }

    protected final GmailSourceInfo mInfo;

    /**
     * Inner rather than static so it can reach the outer mContext and getContext. When the label
     * id has no stored record, the fields keep their empty defaults and a zero count.
     */
    public class GmailSourceInfo {
        public String account = "";
        public String labelId = "";
        public String labelName = "";
        public String labelUserFriendly = "";
        public int unreadCount = 0;

        public GmailSourceInfo(String account, String labelId) {
            this.account = account;
            this.labelId = labelId;
            initialise();
        }

        private void initialise() {
            PreferenceHelper helper = new PreferenceHelper(mContext);
            while (!helper.isLibraryInitialized()) {};
            // The search runs only after the library is initialised; when several records match,
            // only the first is used.
            List<LabelRush> labels = new RushSearch().whereEqual("id", labelId).find(LabelRush.class);
            if ((labels != null) && (labels.size() > 0)) {
                LabelRush label = labels.get(0);
                labelName = label.getName();
                labelUserFriendly = getLocalisedLabelName(getContext(), label.getName());
                unreadCount = label.getMessagesUnread();
            } else {
                // Nothing is thrown here, so the source stays usable with an empty label name and
                // a zero unread count.
                Log.d(TAG, "Label " + labelId + " (" + account + ") is null");
            }
        }
    }

    /**
     * Names without an entry, such as user labels, are kept as they are. A null labelName uses the
     * entry registered under the null key.
     */
    private static String mapLabelName(String labelname) {
        return sLabelToCanonicalMap.containsKey(labelname) ? sLabelToCanonicalMap.get(labelname) : labelname;
    }

    static {
        // Filled once at class load. Several names share one target, and a null name has its own
        // entry, which a HashMap allows.
        sLabelToCanonicalMap.put(null, "^i");
        sLabelToCanonicalMap.put("CATEGORY_FORUMS", "^sq_ig_i_group");
        sLabelToCanonicalMap.put("CATEGORY_PERSONAL", "^sq_ig_i_personal");
        sLabelToCanonicalMap.put("CATEGORY_PROMOTIONS", "^sq_ig_i_promo");
        sLabelToCanonicalMap.put("CATEGORY_SOCIAL", "^sq_ig_i_social");
        sLabelToCanonicalMap.put("CATEGORY_UPDATES", "^sq_ig_i_notification");
        sLabelToCanonicalMap.put("CHAT", "^all");
        sLabelToCanonicalMap.put("DRAFT", "^r");
        sLabelToCanonicalMap.put("INBOX", "^all");
        sLabelToCanonicalMap.put("IMPORTANT", "^all");
        sLabelToCanonicalMap.put("SENT", "^f");
        sLabelToCanonicalMap.put("SPAM", "^s");
        sLabelToCanonicalMap.put("STARRED", "^t");
        sLabelToCanonicalMap.put("TRASH", "^k");
        sLabelToCanonicalMap.put("UNREAD", "^all");
    }
}
