package com.calrevio.gmailwidget.app;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailclient.GmailApplication;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.MintHelper;

/**
 * Starts the store (through GmailApplication) and the Mint session, and hands out the one Google
 * Analytics tracker every screen reports to.
 */
public class AnalyticsApplication extends GmailApplication {

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        MintHelper.initAndStartSession(this);
    }

    /**
     * Created on first use. Debug builds build hits without sending them.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(AppConfig.DEBUG);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
