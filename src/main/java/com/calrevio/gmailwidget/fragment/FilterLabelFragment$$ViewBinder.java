/*
 * Connects FilterLabelFragment to its inflated layout. It assigns the RecyclerView found under
 * R.id.simple_list to mRecyclerView and attaches debounced click listeners on the select-none,
 * select-all and apply buttons, which call the matching fragment methods. Every view is looked up
 * as required, so the layout must contain all four ids. unbind only clears the RecyclerView field.
 */
package com.calrevio.gmailwidget.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calrevio.gmailwidget.R;

public class FilterLabelFragment$$ViewBinder<T extends FilterLabelFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.simple_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.simple_list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.button_select_none, "method 'onSelectNone'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so one tap calls the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectNone();
      }
    });
    view = finder.findRequiredView(source, R.id.button_select_all, "method 'onSelectAll'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectAll();
      }
    });
    view = finder.findRequiredView(source, R.id.button_apply_selection, "method 'onApply'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onApply();
      }
    });
  }

  @Override public void unbind(T target) {
    // Only the field is cleared; the button listeners stay attached to their views.
    target.mRecyclerView = null;
  }
}
