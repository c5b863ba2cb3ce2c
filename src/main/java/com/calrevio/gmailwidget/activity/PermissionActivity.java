/*
 * Requests the one runtime permission named by the launching intent's extra, then finishes once
 * the answer arrives. onCreate caches the analytics tracker and asks for the permission straight
 * away, and onResume records a screen view. onRequestPermissionsResult sends a granted or denied
 * event for the results, shows a toast on denial, then starts a refresh of every widget id and
 * finishes. onStop also finishes, so the activity does not stay behind after leaving the screen.
 */
package com.calrevio.gmailwidget.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.service.UpdateService;
import com.calrevio.gmailwidget.util.WidgetManagerHelper;

/**
 * Simple helper activity for requesting missing permissions.
 * If the permission is not granted show an error toast to the user.
 */
public class PermissionActivity extends AppCompatActivity {

    public static final String EXTRA_PERMISSION = "permission";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code fall outside the switch and are ignored.
     */
    public static final int REQUEST_PERMISSION_CODE = 123;

    /**
     * Set in onCreate, which the lifecycle runs before onResume, so the screen-view and event
     * tracking methods can rely on it.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        String permission = getIntent().getStringExtra(EXTRA_PERMISSION);

        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }

    /**
     * Finish this activity once it leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The permission dialog only pauses this activity, so its result still arrives; leaving
        // the screen ends the activity, so it does not linger.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // Granted results each send a granted event. The first denied result sends a
                // denied event, shows the toast and leaves the loop. Every event is labelled with
                // the first requested permission, the only one this activity asks for. An empty
                // result array skips the loop entirely.
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        trackDeniedEvent(permissions[0]);
                        Toast.makeText(this, R.string.error_permission_not_granted, Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }

                    trackGrantedEvent(permissions[0]);
                }

                // Asks the update service to refresh every widget id known to the widget manager,
                // so the widgets reload against the current permission state.
                UpdateService.startRefresh(this, WidgetManagerHelper.getAllIds(this));
                finish();
                break;
        }
    }

    private void trackScreenView() {
        MintHelper.logEvent(MintHelper.Events.PERMISSION_REVOKED);
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.REQUEST_PERMISSION);
    }

    private void trackGrantedEvent(String permission) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.PERMISSION_GRANTED)
                .setLabel(permission)
                .build());
    }

    private void trackDeniedEvent(String permission) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.ERROR_PERMISSION_DENIED)
                .setLabel(permission)
                .build());
    }
}
