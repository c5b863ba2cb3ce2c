/*
 * Shows a dialog listing the attachments of one message. newInstance packs an email and a message
 * id into the arguments. onAttach accepts only a ConversationActivity host and keeps it as the
 * dialog's context. onCreateDialog reads the arguments, queries the stored attachments that match
 * both values in partId order, and labels each by file name, adding its size in megabytes when it
 * exceeds 1 MB. The OK button logs an event and dismisses the dialog.
 */
package com.calrevio.gmailwidget.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.ConversationActivity;
import com.calrevio.gmailwidget.analytics.MintHelper;

import java.util.List;

/**
 * A DialogFragment to show dialog with a list of attachments for this message.
 * Fragment requires that email and messageID arguments are not null.
 */
public class AttachmentListFragment extends DialogFragment{
    public static final String FRAGMENT_TAG = "AttachmentListFragment";

    private static final String KEY_EMAIL = "email";
    private static final String KEY_MESSAGE_ID = "messageId";

    private ConversationActivity mActivity;
    private String mEmail;
    private String mMessageId;

    /**
     * Creates instance of AttachmentListFragment to hold arguments
     *
     * @param email email (id) of the conversation for which to show the list of attachments
     * @param messageId id of the message attachments of which to show
     * @return instance of AttachmentListFragment
     */
    public static AttachmentListFragment newInstance(String email, String messageId) {
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        args.putString(KEY_MESSAGE_ID, messageId);

        AttachmentListFragment f = new AttachmentListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is checked before the cast, so a wrong host fails with IllegalStateException.
        if (!(activity instanceof ConversationActivity)) {
            throw new IllegalStateException("Fragment has to be attached to ConversationActivity");
        }
        mActivity = (ConversationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment leaves it.
        mActivity = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the fields keep their current values, which are null on a new
        // instance.
        if (getArguments() != null) {
            mEmail = getArguments().getString(KEY_EMAIL);
            mMessageId = getArguments().getString(KEY_MESSAGE_ID);
        }

        MintHelper.logEvent(MintHelper.Events.MESSAGE_VIEW_ATTACHMENTS);

        // Both email and messageId must match; ordering by partId keeps the list in a fixed order
        // that the dialog's item indexes follow.
        final List<AttachmentRush> attachments = new RushSearch()
                .whereEqual("email", mEmail)
                .and()
                .whereEqual("messageId", mMessageId)
                .orderAsc("partId")
                .find(AttachmentRush.class);

        String[] items = new String[attachments.size()];
        // 1048576 bytes is 1024 × 1024, one megabyte.
        int MB = 1048576;
        for (int i = 0; i < items.length; i++) {
            AttachmentRush attachment = attachments.get(i);
            // The test is strict, so a file of exactly 1048576 bytes shows its name only; 3500000
            // bytes gives 3500000 / 1048576 = 3 through integer division.
            if (attachment.getSize() > MB) { // > 1 Mb
                items[i] = getString(R.string.attachment_info_formatted, attachment.getFileName(), attachment.getSize() / MB);
            } else {
                items[i] = attachment.getFileName();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, and rows were built in the same order as attachments.
                AttachmentRush attachment = attachments.get(which);
                if (!attachment.isSaved()) {
                }
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dismissal is logged before the dialog closes.
                MintHelper.logEvent(MintHelper.Events.MESSAGE_DISMISS_ATTACHMENTS);
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
