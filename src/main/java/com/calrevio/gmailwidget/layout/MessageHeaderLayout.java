/*
 * Shows the header of one email message: the sender with a contact photo, short and long dates,
 * and the To, Reply-To, Cc and Bcc lines. An arrow toggles the header between a compact and an
 * expanded form. Each constructor inflates the message_header layout into this view and binds the
 * fields through ButterKnife; setMessage then stores the message and fills the text views. expand
 * and contract only change visibility, line limits and the arrow rotation, so the texts are
 * already in place when the form switches. expand reads the stored message, so setMessage has to
 * be called before the arrow is tapped.
 */
package com.calrevio.gmailwidget.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.util.ContactsHelper;
import com.calrevio.gmailwidget.util.DateUtils;

/**
 * The class represents email message preview header section of Gmail client.
 */
public class MessageHeaderLayout extends FrameLayout {

    @Bind(R.id.message_contact_badge) QuickContactBadge mContactBadge;
    @Bind(R.id.message_sender_name) TextView mSenderName;
    @Bind(R.id.message_date_short) TextView mDateShort;
    @Bind(R.id.message_date_long) TextView mDateLong;
    @Bind(R.id.message_sender_email) TextView mSenderEmail;
    @Bind(R.id.message_reply_to) TextView mReplyTo;
    @Bind(R.id.message_to) TextView mTo;
    @Bind(R.id.message_cc) TextView mCc;
    @Bind(R.id.message_bcc) TextView mBcc;
    @Bind(R.id.button_arrow) ImageView mArrowButton;

    /**
     * Starts false, so the first tap on the arrow expands the header.
     */
    private boolean mIsExpanded;
    private DateUtils mDateUtils;
    /**
     * Holds the message last passed to setMessage; expand reads its Cc, Bcc and Reply-To values to
     * decide which lines to show.
     */
    private MessageRush mMessage;

    public MessageHeaderLayout(Context context) {
        super(context);
        initialise(context);
    }

    public MessageHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

    public MessageHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialise(context);
    }

    public void setMessage(MessageRush message) {
        mMessage = message;
        bindMessageData();
    }

    private void bindMessageData() {

        // Passing true asks for a lazy lookup, which defers the contacts query until the badge is
        // tapped.
        mContactBadge.assignContactFromEmail(mMessage.getSenderEmail(), true);

        // The photo comes from the device contacts; when no photo URI is found for the sender, the
        // badge falls back to its default image.
        long contactId = ContactsHelper.getContactIdForEmail(getContext(), mMessage.getSenderEmail());
        Uri contactUri = ContactsHelper.getContactPhotoUri(getContext(), contactId);
        if (contactUri != null) {
            mContactBadge.setImageBitmap(ContactsHelper.loadContactPhotoThumbnail(getContext(), contactUri));
        } else {
            mContactBadge.setImageToDefault();
        }

        mSenderName.setText(mMessage.getSender());
        mSenderEmail.setText(getContext().getString(R.string.sender_formatted, mMessage.getSender(), mMessage.getSenderEmail()));
        // Address lists pass through removeSpecialChars before they are formatted; Reply-To and
        // the sender email are used as they are.
        mTo.setText(getContext().getString(R.string.recipient, removeSpecialChars(mMessage.getRecipients())));
        mReplyTo.setText(getContext().getString(R.string.reply_to_formatted, mMessage.getReplyTo()));

        // A date of 0 is treated as unknown, and in that case both date views keep whatever text
        // they had.
        if (mMessage.getDate() != 0) {
            mDateShort.setText(mDateUtils.getShortDate(mMessage.getDate()));
            mDateLong.setText(getContext().getString(R.string.date_formatted, mDateUtils.getLongDate(mMessage.getDate())));
        }

        mCc.setText(getContext().getString(R.string.carbon_copy, removeSpecialChars(mMessage.getCc())));
        mBcc.setText(getContext().getString(R.string.blind_carbon_copy, removeSpecialChars(mMessage.getBcc())));
    }

    /**
     * All four constructors share this method. inflate attaches the layout to this view, so
     * binding must follow it and must come before the listener, which uses mArrowButton.
     */
    private void initialise(Context context) {

        LayoutInflater.from(context).inflate(R.layout.message_header, this);
        ButterKnife.bind(this, this);

        mArrowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips after the call, so it always records the state that was just
                // applied.
                if (mIsExpanded) contract();
                else expand();
                mIsExpanded = !mIsExpanded;
            }
        });

        mDateUtils = new DateUtils(context);
    }

    private void contract() {
        mSenderEmail.setVisibility(GONE);
        mDateLong.setVisibility(GONE);
        mDateShort.setVisibility(VISIBLE);
        mTo.setMaxLines(1);
        // Cc, Bcc and Reply-To are hidden whether or not they are empty; expand shows again only
        // the ones that have text.
        mReplyTo.setVisibility(GONE);
        mCc.setVisibility(GONE);
        mBcc.setVisibility(GONE);
        mArrowButton.animate().rotation(0).start();
    }

    private void expand() {
        mSenderEmail.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the short date's space in the layout while the long
        // date is shown.
        mDateShort.setVisibility(INVISIBLE);
        mDateLong.setVisibility(VISIBLE);
        // Lifts the one-line limit set by contract so long recipient lists wrap in full.
        mTo.setMaxLines(Integer.MAX_VALUE);
        if (!TextUtils.isEmpty(mMessage.getCc())) mCc.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(mMessage.getBcc())) mBcc.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(mMessage.getReplyTo())) mReplyTo.setVisibility(VISIBLE);
        // Rotates the arrow half a turn so it points the other way; contract turns it back to 0.
        mArrowButton.animate().rotation(180).start();
    }

    /**
     * Deletes every <, >, (, ), double quote and single quote; for example, the input "Ann" (work)
     * becomes Ann work, with the space kept.
     */
    private String removeSpecialChars(String str) {
        //There are illegal characters inside the names like <name> or (name)
        return str.replaceAll("<|>|\\(|\\)|\"|'", "");
    }

}
