/*
 * Connects a ContentSourceAdapter.ViewHolder to the views of its row: bind looks up each view by
 * id, casts it and stores it in the holder's matching field, and unbind clears those fields again.
 * The colour indicator and checkbox are looked up as optional and may end up null. The three
 * labels are required, and the lookup fails with the field's description if the row lacks them.
 */
package com.calrevio.gmailwidget.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;

public class ContentSourceAdapter$ViewHolder$$ViewBinder<T extends ContentSourceAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.colorIndicator, null);
    target.colorIndicator = finder.castView(view, R.id.colorIndicator, "field 'colorIndicator'");
    view = finder.findOptionalView(source, R.id.checkBox, null);
    target.checkbox = finder.castView(view, R.id.checkBox, "field 'checkbox'");
    // Only a row that has a checkbox gets a listener, and it passes the new checked state on to
    // the holder's handler.
    if (view != null) {
      ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton p0, boolean p1) {
            target.onCheckedChanged(p1);
          }
        });
    }
    view = finder.findRequiredView(source, R.id.label_primary, "field 'primaryText'");
    target.primaryText = finder.castView(view, R.id.label_primary, "field 'primaryText'");
    view = finder.findRequiredView(source, R.id.label_secondary, "field 'secondaryText'");
    target.secondaryText = finder.castView(view, R.id.label_secondary, "field 'secondaryText'");
    view = finder.findRequiredView(source, R.id.label_unread_count, "field 'unreadCount'");
    target.unreadCount = finder.castView(view, R.id.label_unread_count, "field 'unreadCount'");
  }

  /**
   * Clearing the fields drops the holder's references to the row views.
   */
  @Override public void unbind(T target) {
    target.colorIndicator = null;
    target.checkbox = null;
    target.primaryText = null;
    target.secondaryText = null;
    target.unreadCount = null;
  }
}
