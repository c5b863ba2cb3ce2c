/*
 * A GmailSource subtype that adds no behaviour of its own; its constructor passes every argument
 * through unchanged.
 */
package com.calrevio.gmailwidget.source;

import android.content.Context;

public class AggregateGmailSource extends GmailSource {

    public AggregateGmailSource(Context context,
                                boolean isActive,
                                String account,
                                String labelId,
                                int colorResId) {
        super(context, isActive, account, labelId, colorResId);
    }

}
