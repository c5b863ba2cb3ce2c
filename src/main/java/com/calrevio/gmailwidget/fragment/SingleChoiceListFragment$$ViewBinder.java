/*
 * Binds SingleChoiceListFragment's mRecyclerView to the view with id simple_list in source and
 * fails if that view is absent; unbind clears the field so the fragment drops the view.
 */
package com.calrevio.gmailwidget.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.calrevio.gmailwidget.R;

public class SingleChoiceListFragment$$ViewBinder<T extends com.calrevio.gmailwidget.fragment.SingleChoiceListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.simple_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.simple_list, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
  }
}
