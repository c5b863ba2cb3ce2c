/*
 * Supplies stack widgets with a GenericRemoteViewsFactory using fixed stack item and stack info
 * layouts. Unlike the list service, the item layout cannot be chosen through the intent.
 */
package com.calrevio.gmailwidget.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.factory.GenericRemoteViewsFactory;

/**
 * Implements StackView widget items and click actions
 *
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GenericRemoteViewsFactory(getApplicationContext(), intent, R.layout.widget_stack_item, R.layout.widget_stack_info_item);
    }
}
