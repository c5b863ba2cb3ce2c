/*
 * Supplies list widgets with a GenericRemoteViewsFactory. It uses the row layout named in the
 * intent's layoutId extra, or the default list row, plus the list info layout.
 */
package com.calrevio.gmailwidget.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.factory.GenericRemoteViewsFactory;

/**
 * Loads "list" items to display in widget list
 *
 */
public class ListWidgetService extends RemoteViewsService {

    /**
     * Optional intent extra naming the item layout resource. If it is absent, widget_list_item is
     * used.
     */
    public static final String EXTRA_LAYOUT_ID = "layoutId";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GenericRemoteViewsFactory(getApplicationContext(), intent,
                intent.getIntExtra(EXTRA_LAYOUT_ID, R.layout.widget_list_item), R.layout.widget_list_info_item);
    }


}
