/*
 * Connects MessageHeaderLayout's view fields to the views of its inflated layout and releases them
 * again. bind finds each view by id in the source, fails if one is missing, and casts it to the
 * field's type. unbind clears the same ten fields. ButterKnife.bind(this, this) in
 * MessageHeaderLayout.initialise runs this binder, so the fields are set before the layout
 * attaches its arrow listener or fills any text.
 */
package com.calrevio.gmailwidget.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;

public class MessageHeaderLayout$$ViewBinder<T extends MessageHeaderLayout> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field needs a lookup followed by a cast; the quoted field description appears in the
   * error message when the id is absent or the view has the wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.message_contact_badge, "field 'mContactBadge'");
    target.mContactBadge = finder.castView(view, R.id.message_contact_badge, "field 'mContactBadge'");
    view = finder.findRequiredView(source, R.id.message_sender_name, "field 'mSenderName'");
    target.mSenderName = finder.castView(view, R.id.message_sender_name, "field 'mSenderName'");
    view = finder.findRequiredView(source, R.id.message_date_short, "field 'mDateShort'");
    target.mDateShort = finder.castView(view, R.id.message_date_short, "field 'mDateShort'");
    view = finder.findRequiredView(source, R.id.message_date_long, "field 'mDateLong'");
    target.mDateLong = finder.castView(view, R.id.message_date_long, "field 'mDateLong'");
    view = finder.findRequiredView(source, R.id.message_sender_email, "field 'mSenderEmail'");
    target.mSenderEmail = finder.castView(view, R.id.message_sender_email, "field 'mSenderEmail'");
    view = finder.findRequiredView(source, R.id.message_reply_to, "field 'mReplyTo'");
    target.mReplyTo = finder.castView(view, R.id.message_reply_to, "field 'mReplyTo'");
    view = finder.findRequiredView(source, R.id.message_to, "field 'mTo'");
    target.mTo = finder.castView(view, R.id.message_to, "field 'mTo'");
    view = finder.findRequiredView(source, R.id.message_cc, "field 'mCc'");
    target.mCc = finder.castView(view, R.id.message_cc, "field 'mCc'");
    view = finder.findRequiredView(source, R.id.message_bcc, "field 'mBcc'");
    target.mBcc = finder.castView(view, R.id.message_bcc, "field 'mBcc'");
    view = finder.findRequiredView(source, R.id.button_arrow, "field 'mArrowButton'");
    target.mArrowButton = finder.castView(view, R.id.button_arrow, "field 'mArrowButton'");
  }

  /**
   * Drops every view reference so the target no longer holds its views; the fields cannot be used
   * again until bind runs.
   */
  @Override public void unbind(T target) {
    target.mContactBadge = null;
    target.mSenderName = null;
    target.mDateShort = null;
    target.mDateLong = null;
    target.mSenderEmail = null;
    target.mReplyTo = null;
    target.mTo = null;
    target.mCc = null;
    target.mBcc = null;
    target.mArrowButton = null;
  }
}
