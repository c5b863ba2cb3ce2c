/*
 * Exercises the configure screen, its settings fragments and the permission screen under
 * Robolectric, with GmailServer running and a phone holding account and contacts permissions.
 * Tests place a list widget, open ConfigureActivity for it, open a settings fragment through Host,
 * then act as a user would on preferences, toolbar menus, dialogs and permission answers. Results
 * are read back from shared preferences, from PersistenceManager for the widget id, from the local
 * store and from the widget's drawn rows. answerPermission plays the system dialog's part: it
 * finds the requested permissions, grants them to the app when asked, and hands the results to the
 * fragment or activity that asked.
 */
package com.calrevio.gmailwidget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.support.v14.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.GmailHelper;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailwidget.activity.ConfigureActivity;
import com.calrevio.gmailwidget.activity.PermissionActivity;
import com.calrevio.gmailwidget.activity.TutorialActivity;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.fragment.dialog.GoogleServicesDialogFragment;
import com.calrevio.gmailwidget.fragment.dialog.SyncDialogFragment;
import com.calrevio.gmailwidget.fragment.settings.CallSettingsFragment;
import com.calrevio.gmailwidget.fragment.settings.GmailSettingsFragment;
import com.calrevio.gmailwidget.fragment.settings.SmsSettingsFragment;
import com.calrevio.gmailwidget.fragment.settings.ThemeSettingsFragment;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.gmailwidget.preference.LobsterPickerColor;
import com.calrevio.gmailwidget.preference.LobsterPickerPreference;
import com.calrevio.gmailwidget.receiver.ListWidgetProvider;
import com.calrevio.gmailwidget.util.PreferenceHelper;
import com.calrevio.standin.GmailServer;
import com.larswerkman.lobsterpicker.LobsterPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens and the permission screen, as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private GmailServer mGmail;

    @Before
    public void setUp() throws Exception {
        mGmail = Host.startGmail();
        Host.setUpPhone(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        mGmail.stop();
    }

    /**
     * Builds the headers the screen would show now; calling again after a feature change gives the
     * new list.
     */
    private static List<PreferenceActivity.Header> headers(ConfigureActivity activity) {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        activity.onBuildHeaders(headers);
        return headers;
    }

    /** The toolbar the settings screen puts on top of its list. */
    private static Toolbar toolbar(Activity activity) {
        // Walks up three parents from android.R.id.list to the root whose first child is the
        // toolbar, so this relies on that layout depth.
        return (Toolbar) ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
    }

    /** Taps an entry of the toolbar's menu, as a user does from its overflow. */
    private static void tapMenu(Activity activity, int itemId) {
        // performIdentifierAction runs the item's handler as an overflow tap does, and idling lets
        // started activities and dialogs be recorded.
        toolbar(activity).getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
    }

    /** The system's permission dialog answered for the last request of a screen. */
    private static void answerPermission(Activity activity, Object target, boolean grant) {
        String[] permissions;
        // For a fragment, the names are read from the extra that the system screen's intent
        // carries; for an activity, the shadow records the request directly.
        if (target instanceof Fragment) {
            // a fragment's request goes out as the system's permission screen
            permissions = shadowOf(activity).getNextStartedActivityForResult().intent
                    .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        } else {
            permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        }
        // Every requested permission gets the same answer.
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also updates the app's permission state so later checks pass; a denial leaves
        // that state as it was.
        if (grant) {
            shadowOf(Host.app()).grantPermissions(permissions);
        }
        // A fragment's result goes back with request code 124 and an activity's with the code it
        // recorded; the idle then lets the callback's UI work finish.
        if (target instanceof Fragment) {
            ((Fragment) target).onRequestPermissionsResult(124, permissions, results);
        } else {
            ((Activity) target).onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, results);
        }
        Host.idle();
    }

    @Test
    public void settingsScreenShowsHeadersForThePhoneOrTablet() throws Exception {
        ConfigureActivity phone = (ConfigureActivity) Host.openConfigure(Host.placeWidget(ListWidgetProvider.class)).get();
        // On a phone there are four headers, and the toolbar title is the app name.
        assertEquals(4, headers(phone).size());
        assertEquals(Host.app().getString(R.string.app_name), String.valueOf(toolbar(phone).getTitle()));

        // With telephony turned off, the same screen builds only two headers, the second for
        // themes.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        List<PreferenceActivity.Header> tablet = headers(phone);
        assertEquals(2, tablet.size());
        assertTrue(tablet.get(1).fragment.endsWith("ThemeSettingsFragment"));
    }

    @Test
    public void firstLaunchSetsEveryFilesDefaultsAndPlainLaunchKeepsTheWidget() throws Exception {
        int id = Host.placeWidget(ListWidgetProvider.class);
        Host.openConfigure(id);
        // The first configure launch writes the default values, so the theme key exists in default
        // preferences.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app())
                .contains(Host.app().getString(R.string.key_theme)));

        // from the launcher: no widget id
        Activity plain = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
        // Without a widget id the screen finishes at once, and the id stored by the earlier launch
        // is kept.
        assertTrue(plain.isFinishing());
        assertEquals(id, new PreferenceHelper(Host.app()).getAppWidgetId());
    }

    @Test
    public void onlyHeaderAndAppFragmentsAreValid() throws Exception {
        ConfigureActivity activity = (ConfigureActivity) Host.openConfigure(Host.placeWidget(ListWidgetProvider.class)).get();
        // isValidFragment is not public, so reflection reaches it.
        java.lang.reflect.Method valid = ConfigureActivity.class.getDeclaredMethod("isValidFragment", String.class);
        valid.setAccessible(true);

        // Fragments of the app pass, the label filter included, while a framework fragment and
        // null are refused.
        assertTrue((boolean) valid.invoke(activity, SmsSettingsFragment.class.getName()));
        assertTrue((boolean) valid.invoke(activity, "com.calrevio.gmailwidget.fragment.FilterLabelFragment"));
        assertFalse((boolean) valid.invoke(activity, "android.preference.PreferenceFragment"));
        assertFalse((boolean) valid.invoke(activity, (Object) null));
    }

    @Test
    public void settingsScreenAsksForContactsAndWarnsOfSyncOrPlayServices() throws Exception {
        // Contacts are denied and master sync is off before opening, so the screen both asks for
        // the permission and shows the sync warning.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContentResolver.setMasterSyncAutomatically(false);
        Activity activity = Host.openConfigure(Host.placeWidget(ListWidgetProvider.class)).get();

        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Host.idle();
        DialogFragment sync = (DialogFragment) activity.getFragmentManager().findFragmentByTag("sync");
        assertTrue(sync instanceof SyncDialogFragment);
        // The dialog's positive button turns master sync back on.
        Host.click(((AlertDialog) sync.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ContentResolver.getMasterSyncAutomatically());

        // Denying contacts shows the not-granted toast.
        answerPermission(activity, activity, false);
        assertEquals(Host.app().getString(R.string.error_permission_not_granted), ShadowToast.getTextOfLatestToast());

        // A second configure screen shows the Google services dialog under the tag google.
        Activity again = Host.openConfigure(Host.placeWidget(ListWidgetProvider.class)).get();
        assertTrue(again.getFragmentManager().findFragmentByTag("google") instanceof GoogleServicesDialogFragment);
    }

    @Test
    public void menuRatesAndOpensTutorial() throws Exception {
        Activity activity = Host.openConfigure(Host.placeWidget(ListWidgetProvider.class)).get();
        // The configure toolbar menu holds four items.
        assertEquals(4, toolbar(activity).getMenu().size());

        // Rate opens the app's URL and records the user as having rated.
        tapMenu(activity, R.id.menu_rate);
        assertEquals(Host.app().getString(R.string.appUrl), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(new PreferenceHelper(activity).userHasRated());

        tapMenu(activity, R.id.menu_tutorial);
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.tutorial_pager);
        // The tutorial pager has three pages and moves to page 1.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void gmailSettingsStoreTheChosenLabelsForWidgetAndClient() throws Exception {
        int id = Host.placeWidget(ListWidgetProvider.class);
        Host.openConfigure(id);
        PreferenceFragment gmail = Host.openSettings(GmailSettingsFragment.class);
        // A new widget starts with no labels chosen for the account.
        assertEquals(Host.app().getString(R.string.account_summary_no_labels), String.valueOf(gmail.findPreference(Host.ACCOUNT).getSummary()));

        // Choosing Inbox and Work stores two Gmail sources for the widget and a ClientRush keyed
        // by the widget id with two labels; running the services downloads the threads of both
        // labels.
        Host.chooseLabels(gmail, Host.ACCOUNT, "Inbox", "Work");
        Host.runServices();

        assertTrue(String.valueOf(gmail.findPreference(Host.ACCOUNT).getSummary()).contains("Work"));
        assertEquals(2, new PersistenceManager(Host.app(), id).getGmailSources(true).size());
        ClientRush client = new RushSearch().whereEqual("clientId", "" + id).findSingle(ClientRush.class);
        assertEquals(2, client.getLabelList().size());
        // each chosen label was downloaded
        assertNotNull(new RushSearch().whereEqual("threadId", "t4").findSingle(com.calrevio.gmailclient.model.ThreadRush.class));
    }

    @Test
    public void gmailSettingsWithoutConnectionSayToCheckIt() throws Exception {
        // Points the Gmail client at an unreachable host through the property
        // GmailHelper.ROOT_URL_PROPERTY names, so loading the labels fails.
        System.setProperty(GmailHelper.ROOT_URL_PROPERTY, "http://no-such-host.invalid/");
        Host.openConfigure(Host.placeWidget(ListWidgetProvider.class));
        PreferenceFragment gmail = Host.openSettings(GmailSettingsFragment.class);

        // Clicking the account starts loading its labels, and the failure shows the connection
        // toast.
        gmail.findPreference(Host.ACCOUNT).performClick();
        Host.runServices();

        assertEquals(Host.app().getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());

        // left while the labels load: the answer has no screen to show on and is dropped
        PreferenceFragment left = Host.openSettings(GmailSettingsFragment.class);
        // reset clears the earlier toast, so a null latest toast shows that no new one appeared.
        ShadowToast.reset();
        left.findPreference(Host.ACCOUNT).performClick();
        // The fragment is removed before the services run, so the failed answer has no screen to
        // come back to.
        left.getFragmentManager().beginTransaction().remove(left).commit();
        Host.runServices();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gmailSettingsMenuAddsAccountsAndOpensSync() throws Exception {
        Host.openConfigure(Host.placeWidget(ListWidgetProvider.class));
        PreferenceFragment gmail = Host.openSettings(GmailSettingsFragment.class);

        // The Gmail settings toolbar has six items, two more than the configure screen's four.
        assertEquals(6, toolbar(gmail.getActivity()).getMenu().size());
        tapMenu(gmail.getActivity(), R.id.menu_sync_settings);
        // Sync settings opens the system's sync screen.
        assertEquals(android.provider.Settings.ACTION_SYNC_SETTINGS, shadowOf(gmail.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void smsAndCallSettingsNeedTheirPermission() throws Exception {
        int id = Host.placeWidget(ListWidgetProvider.class);
        Host.openConfigure(id);
        SmsSettingsFragment sms = Host.openSettings(SmsSettingsFragment.class);
        // Until the SMS permission is granted, the fragment has no enable switch.
        assertEquals(null, sms.findPreference(Host.app().getString(R.string.key_sms_enabled)));

        // Granting through the fragment's own request adds the switch; turning it on stores one
        // SMS source for the widget.
        answerPermission(sms.getActivity(), sms, true);
        Host.turnOn(sms, R.string.key_sms_enabled);
        assertEquals(1, new PersistenceManager(Host.app(), id).getSmsSources(true).size());
        sms.findPreference(Host.app().getString(R.string.key_sms_unread)).performClick();
        // Clicking unread-only leaves showUnread false for that source.
        assertFalse(new PersistenceManager(Host.app(), id).getSmsSources(true).get(0).showUnread());

        // a second widget's screen shows its own state: off, with "Unread only" waiting for the switch
        Host.openConfigure(Host.placeWidget(ListWidgetProvider.class));
        SmsSettingsFragment second = Host.openSettings(SmsSettingsFragment.class);
        assertFalse(((TwoStatePreference) second.findPreference(Host.app().getString(R.string.key_sms_enabled))).isChecked());
        assertFalse(second.findPreference(Host.app().getString(R.string.key_sms_unread)).isEnabled());

        // Denying the call permission shows the toast and leaves the call switch out.
        CallSettingsFragment calls = Host.openSettings(CallSettingsFragment.class);
        answerPermission(calls.getActivity(), calls, false);
        assertEquals(Host.app().getString(R.string.error_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(null, calls.findPreference(Host.app().getString(R.string.key_call_enabled)));
    }

    @Test
    public void themeOptionsChangeHowTheWidgetDraws() throws Exception {
        // The SMS permission and one stored message give the widget an SMS row to draw.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_SMS);
        Host.addSms("+15550100", "Running late", 5, false);
        int id = Host.addWidget(ListWidgetProvider.class, true, false, null);
        ThemeSettingsFragment theme = Host.openSettings(ThemeSettingsFragment.class);

        // Picks the theme entry at index 1 and toggles the content preview, then refreshes so the
        // rows are redrawn.
        choose(theme, R.string.key_theme, 1);
        theme.findPreference(Host.app().getString(R.string.key_control_content_preview)).performClick();
        Host.tap(id, R.id.updateIcon);
        Host.runServices();

        View row = Host.draw(Host.rows(id).get(0));
        // In the redrawn row the sender text is black and the snippet is hidden.
        assertEquals(android.graphics.Color.BLACK, ((TextView) row.findViewById(R.id.sender)).getCurrentTextColor());
        assertEquals(View.GONE, row.findViewById(R.id.snippet).getVisibility());
    }

    @Test
    public void headerColourChosenWithOkIsStored() throws Exception {
        int id = Host.placeWidget(ListWidgetProvider.class);
        Host.openConfigure(id);
        ThemeSettingsFragment theme = Host.openSettings(ThemeSettingsFragment.class);
        // A new widget's header colour starts at the colour that the default colours string
        // resolves to.
        assertEquals(LobsterPickerColor.fromString(Host.app().getString(R.string.default_colors)).getResultingColor(),
                new PersistenceManager(Host.app(), id).getHeaderColor());

        // Clicking opens the picker dialog; moving to position 5 and pressing OK stores that
        // colour for the widget and the position on the preference.
        theme.findPreference(Host.app().getString(R.string.key_color_header)).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LobsterPicker picker = (LobsterPicker) dialog.findViewById(R.id.lobsterpicker);
        picker.setColorPosition(5);
        int chosen = picker.getColor();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(chosen, new PersistenceManager(Host.app(), id).getHeaderColor());
        LobsterPickerPreference preference = (LobsterPickerPreference) theme.findPreference(Host.app().getString(R.string.key_color_header));
        assertEquals(5, preference.getColorPosition());
    }

    /** Picks the entry at the index in a list preference's dialog. */
    private static void choose(PreferenceFragment fragment, int keyRes, int index) {
        // Opens the list dialog, picks by index and idles, so the choice is saved before the
        // caller reads it.
        fragment.findPreference(Host.app().getString(keyRes)).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
        Host.idle();
    }

    @Test
    public void permissionNotificationOpensTheAskAndRefreshesWhenGranted() throws Exception {
        // Both permissions start granted so the widget is created with SMS and call sources; both
        // are then revoked before the refresh.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        Host.addSms("+15550100", "Running late", 5, false);
        int id = Host.addWidget(ListWidgetProvider.class, true, true, null);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        Host.tap(id, R.id.updateIcon);
        Host.runServices();
        // After the revoke the refresh leaves one row, and each permission gets its own
        // notification whose id is the hashCode of the permission name.
        assertEquals(1, Host.rows(id).size());

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(Manifest.permission.READ_SMS.hashCode());
        assertEquals(Host.app().getString(R.string.notification_app_permission_title), shadowOf(notification).getContentTitle());
        // The notification's intent opens PermissionActivity with that permission as its extra.
        Intent ask = shadowOf(notification.contentIntent).getSavedIntent();
        // each permission's notification asks for its own
        assertEquals(Manifest.permission.READ_SMS, ask.getStringExtra(PermissionActivity.EXTRA_PERMISSION));
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(shadowOf(notifications).getNotification(
                Manifest.permission.READ_CALL_LOG.hashCode()).contentIntent).getSavedIntent().getStringExtra(PermissionActivity.EXTRA_PERMISSION));

        // the system's permission dialog pauses the screen, which waits for the answer
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class, ask).setup().pause().get();
        assertFalse(granted.isFinishing());
        // Granting starts the refresh service and closes the screen; once the services run, the
        // widget shows two rows again.
        answerPermission(granted, granted, true);
        assertEquals("com.calrevio.widget.REFRESH", shadowOf(Host.app()).peekNextStartedService().getAction());
        assertTrue(granted.isFinishing());
        Host.runServices();
        assertEquals(2, Host.rows(id).size());

        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_SMS);
        // With SMS denied again, a fresh PermissionActivity answered with a denial shows the
        // not-granted toast.
        PermissionActivity denied = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        answerPermission(denied, denied, false);
        assertEquals(Host.app().getString(R.string.error_permission_not_granted), ShadowToast.getTextOfLatestToast());
    }
}
