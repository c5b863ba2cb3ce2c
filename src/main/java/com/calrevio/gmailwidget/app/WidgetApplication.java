/*
 * Turns results sent to one shared ResultReceiver into app-local broadcasts. getResultReceiver
 * creates the receiver on first use and then returns the same instance. Each result is rebroadcast
 * under BROADCAST_ACTION, carrying its status code and bundle. A finished-download status also
 * asks UpdateService to refresh every widget id.
 */
package com.calrevio.gmailwidget.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;

import com.calrevio.gmailwidget.service.UpdateService;
import com.calrevio.gmailwidget.util.WidgetManagerHelper;
import com.calrevio.gmailclient.service.DownloadService;

public class WidgetApplication extends AnalyticsApplication {

    public static final String BROADCAST_ACTION = "WidgetApplication:broadcast";
    public static final String EXTRA_STATUS = "WidgetApplication:status";
    public static final String EXTRA_DATA = "WidgetApplication:data";

    private ResultReceiver mResultReceiver;

    /**
     * Each caller gets the one receiver stored on the application, created lazily on the first
     * request.
     */
    public ResultReceiver getResultReceiver() {
        if (null == mResultReceiver) {
            mResultReceiver = createResultReceiver();
        }

        return mResultReceiver;
    }

    private ResultReceiver createResultReceiver() {
        // With a null Handler, onReceiveResult runs directly on the thread that calls send rather
        // than being posted to a looper.
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // The broadcast is sent before the status switch below, so listeners see every
                // result code, including STATUS_FINISHED.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION);
                intent.putExtra(EXTRA_STATUS, resultCode);
                intent.putExtra(EXTRA_DATA, resultData);
                LocalBroadcastManager.getInstance(getApplicationContext()).
                        sendBroadcast(intent);

                switch (resultCode) {
                    // STATUS_FINISHED also starts a refresh of every widget id.
                    case DownloadService.STATUS_FINISHED:
                        UpdateService.startRefresh(WidgetApplication.this,
                                WidgetManagerHelper.getAllIds(WidgetApplication.this));
                        break;
                }

            }
        };
    }

}
