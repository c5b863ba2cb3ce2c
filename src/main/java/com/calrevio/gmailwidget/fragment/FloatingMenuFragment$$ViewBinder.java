/*
 * Connects FloatingMenuFragment to its inflated layout. It assigns the TextView under
 * R.id.label_refresh to mRefreshInfo and attaches debounced click listeners on the settings and
 * refresh buttons, which call onSettingsClick and onRefreshClick. All three ids are looked up as
 * required views. unbind clears only the TextView field.
 */
package com.calrevio.gmailwidget.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calrevio.gmailwidget.R;

public class FloatingMenuFragment$$ViewBinder<T extends FloatingMenuFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label_refresh, "field 'mRefreshInfo'");
    target.mRefreshInfo = finder.castView(view, R.id.label_refresh, "field 'mRefreshInfo'");
    view = finder.findRequiredView(source, R.id.button_settings, "method 'onSettingsClick'");
    // Debouncing means a quick double tap opens settings only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = finder.findRequiredView(source, R.id.button_refresh, "method 'onRefreshClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRefreshClick();
      }
    });
  }

  @Override public void unbind(T target) {
    // Listeners are left on the views; only the field reference is dropped.
    target.mRefreshInfo = null;
  }
}
