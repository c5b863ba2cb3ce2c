/*
 * Supplies the fixed authority string "com.calrevio.gmailwidget" to the shared content provider
 * template.
 */
package com.calrevio.gmailwidget.data;

import com.calrevio.gmailclient.data.ContentProviderTemplate;

public class GmailContentProvider extends ContentProviderTemplate {

    private static final String AUTHORITY = "com.calrevio.gmailwidget";

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }
}
