/*
 * Placing a list widget opens ConfigureActivity, and on a phone with account and contacts
 * permissions its settings list starts with the Gmail header.
 */
package com.calrevio.gmailwidget;

import android.Manifest;
import android.app.Activity;
import android.preference.PreferenceActivity;

import com.calrevio.gmailwidget.activity.ConfigureActivity;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.gmailwidget.receiver.ListWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaceWidgetTest {

    @Before
    public void setUp() {
        Host.setUpPhone(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void placingListWidgetOpensConfigureWithHeaders() throws Exception {
        // placeWidget returns the new widget id, and openConfigure starts the configure screen for
        // it; get yields the screen.
        int id = Host.placeWidget(ListWidgetProvider.class);
        Activity activity = Host.openConfigure(id).get();

        assertTrue(activity instanceof ConfigureActivity);
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        ((ConfigureActivity) activity).onBuildHeaders(headers);
        // A phone lists four headers, with Gmail settings first.
        assertEquals(4, headers.size());
        assertTrue(headers.get(0).fragment.endsWith("GmailSettingsFragment"));
    }
}
