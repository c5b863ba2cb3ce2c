package com.calrevio.gmailwidget;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailwidget.activity.ComposeActivity;
import com.calrevio.gmailwidget.activity.ConversationActivity;
import com.calrevio.gmailwidget.activity.FilterLabelActivity;
import com.calrevio.gmailwidget.activity.OpenWithActivity;
import com.calrevio.gmailwidget.activity.OverflowMenuActivity;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.fragment.settings.CallSettingsFragment;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.gmailwidget.receiver.IconWidgetProvider;
import com.calrevio.gmailwidget.receiver.ListWidgetProvider;
import com.calrevio.gmailwidget.receiver.StackWidgetProvider;
import com.calrevio.standin.GmailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget's jobs, run from the host stand-in as a launcher would. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private GmailServer mGmail;

    @Before
    public void setUp() throws Exception {
        // startGmail also points the app at this server's root URL through a system property, so
        // it has to run before any widget is added.
        mGmail = Host.startGmail();
        Host.setUpPhone(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        // Of these rows, only the unread SMS from 5 minutes ago and the unseen missed call from 45
        // minutes ago count as new. The read SMS, the incoming call and the seen missed call are
        // there so that filtering shows in the expected lists.
        Host.addSms("+15550100", "Running late", 5, false);
        Host.addSms("+15550111", "Old news", 50, true);
        Host.addCall("+15550199", CallLog.Calls.MISSED_TYPE, 45, false);
        Host.addCall("+15550122", CallLog.Calls.INCOMING_TYPE, 20, false);
        Host.addCall("+15550177", CallLog.Calls.MISSED_TYPE, 90, true);
    }

    @After
    public void tearDown() {
        mGmail.stop();
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Lists a widget's rows in the order the app's RemoteViewsFactory returns them. A row with a
     * subject view gives its subject, and any other row gives its info text, so the "Load more"
     * row shows up by that text.
     */
    private static List<String> subjects(int widgetId) throws Exception {
        List<String> subjects = new ArrayList<>();
        for (RemoteViews row : Host.rows(widgetId)) {
            View view = Host.draw(row);
            subjects.add(view.findViewById(R.id.subject) != null ? text(view, R.id.subject) : text(view, R.id.info_text));
        }
        return subjects;
    }

    @Test
    public void leavingSettingsWithoutSourcesCancelsTheWidget() throws Exception {
        int id = Host.placeWidget(ListWidgetProvider.class);
        Activity configure = Host.openConfigure(id).get();

        // Nothing has been turned on yet, so backing out is the case with no sources.
        // Host.configureResult then removes the widget, which is why its info reads back as null.
        configure.onBackPressed();

        assertEquals(Host.app().getString(R.string.no_content_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.configureResult(configure, id));
        assertNull(AppWidgetManager.getInstance(Host.app()).getAppWidgetInfo(id));
    }

    @Test
    public void callsOnlyWidgetIsAddedAndShowsSeenCallsWithUnreadOnlyOff() throws Exception {
        // Calls only, with no labels and no SMS. Of the two missed calls, only the unseen one from
        // 45 minutes ago is listed at first.
        int id = Host.addWidget(ListWidgetProvider.class, false, true, null);

        assertNotNull(AppWidgetManager.getInstance(Host.app()).getAppWidgetInfo(id));
        assertEquals("[Missed call, Load more]", subjects(id).toString());

        CallSettingsFragment calls = Host.openSettings(CallSettingsFragment.class);
        // The click flips the unread-only setting. The update icon and runServices then redraw the
        // rows, and the seen missed call from 90 minutes ago joins the list.
        calls.findPreference(Host.app().getString(R.string.key_call_unread)).performClick();
        Host.tap(id, R.id.updateIcon);
        Host.runServices();
        assertEquals("[Missed call, Missed call, Load more]", subjects(id).toString());
    }

    @Test
    public void listWidgetDrawsSourcesNewestFirstWithLoadMoreLast() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, true, null, "Inbox");

        View widget = Host.widgetView(id);
        assertEquals(Host.app().getString(R.string.unified_inbox), text(widget, R.id.label));
        assertEquals(Host.app().getString(R.string.multiple_accounts), text(widget, R.id.account));
        // Inbox 2 unread, one unread SMS, one missed call
        assertEquals("4", text(widget, R.id.counter));
        // The rows are mixed newest first across sources: the SMS from 5 minutes ago falls between
        // two mails, and the missed call from 45 minutes ago comes after the quarterly report
        // thread. "Load more" is always last.
        assertEquals("[Site visit on Friday, SMS, Re: Quarterly report, Missed call, This week in gardening, Load more]",
                subjects(id).toString());
        View first = Host.draw(Host.rows(id).get(0));
        assertEquals("Bob Builder", text(first, R.id.sender));
        assertEquals(View.VISIBLE, first.findViewById(R.id.snippet).getVisibility());
        // Row 2 is the quarterly report thread, which has an attachment and two messages.
        View carol = Host.draw(Host.rows(id).get(2));
        assertEquals(View.VISIBLE, carol.findViewById(R.id.attachment_icon).getVisibility());
        assertEquals("2", text(carol, R.id.message_count));
    }

    @Test
    public void spamAndTrashThreadsShowOnlyInTheirOwnLabel() throws Exception {
        int spam = Host.addWidget(ListWidgetProvider.class, false, false, null, "Spam");
        assertEquals("[You have won, Load more]", subjects(spam).toString());

        int inbox = Host.addWidget(ListWidgetProvider.class, false, false, null, "Inbox");
        assertFalse(subjects(inbox).contains("You have won"));
    }

    @Test
    public void stackAndIconWidgetsDraw() throws Exception {
        int stack = Host.addWidget(StackWidgetProvider.class, true, false, null);
        // The stack shows only the unread SMS from 5 minutes ago. The read SMS from 50 minutes ago
        // is left out.
        assertEquals("[SMS, Load more]", subjects(stack).toString());

        int icon = Host.addWidget(IconWidgetProvider.class, true, false, null);
        View widget = Host.widgetView(icon);
        assertEquals(Host.app().getString(R.string.source_sms), text(widget, R.id.label));
        // A counter of 1 is the single unread SMS.
        assertEquals("1", text(widget, R.id.counter));
    }

    @Test
    public void refreshIconAndEndOfCallUpdateTheWidget() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, false, false, null, "Inbox");
        // The new unread mail is stamped now, so after the update it sorts above every other row.
        mGmail.getMailbox(Host.ACCOUNT).deliver(com.calrevio.gmailclient.DownloadServiceTest.mail("n1", "t9", System.currentTimeMillis(), null, "INBOX", "UNREAD"));

        Host.tap(id, R.id.updateIcon);
        Host.runServices();
        assertEquals("About n1", subjects(id).get(0));

        mGmail.getMailbox(Host.ACCOUNT).deliver(com.calrevio.gmailclient.DownloadServiceTest.mail("n2", "t10", System.currentTimeMillis(), null, "INBOX", "UNREAD"));
        // A phone state of IDLE means a call has ended. It is broadcast to show that this alone
        // triggers an update, without tapping anything.
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Host.runServices();
        assertEquals("About n2", subjects(id).get(0));
        // The two unread Inbox mails plus n1 and n2 give 4.
        assertEquals("4", text(Host.widgetView(id), R.id.counter));
    }

    @Test
    public void tappingRowsOpensThreadSmsCallAndMore() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, true, null, "Inbox");
        List<RemoteViews> rows = Host.rows(id);

        // tapRow sends the list's pending intent template filled in with the row's own intent, so
        // each row type shows what the template grows into.
        Host.tapRow(id, rows.get(0), R.id.content);
        Intent thread = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), thread.getComponent().getClassName());
        assertNotNull(thread.getStringExtra("com.calrevio.gmailwidget.threadId_internal"));

        Host.tapRow(id, rows.get(1), R.id.content);
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().getData().toString().contains("15550100"));

        // Row 3 is the missed call, and it opens the dialer on that number instead of calling it.
        Host.tapRow(id, rows.get(3), R.id.content);
        Intent dial = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550199", dial.getDataString());

        Host.tapRow(id, rows.get(rows.size() - 1), R.id.item_background);
        assertEquals(OpenWithActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerOpensTheSourceOrAChooser() throws Exception {
        int one = Host.addWidget(ListWidgetProvider.class, false, true, null);
        Host.tap(one, R.id.header);
        // The header's pending intent starts an activity of the app, and only launching it through
        // nextActivity lets that activity start the source it picks.
        Host.nextActivity();
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());

        // Work, SMS and calls make three sources, so the header shows a chooser with three entries
        // instead of opening one source.
        int several = Host.addWidget(ListWidgetProvider.class, true, true, null, "Work");
        Host.tap(several, R.id.header);
        Activity chooser = Host.nextActivity();
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.simple_list);
        assertEquals(3, list.getAdapter().getItemCount());
        // Before measure and layout the RecyclerView has bound no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        Host.click(list.findViewHolderForAdapterPosition(0).itemView);
        Intent gmail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.google.android.gm", gmail.getComponent().getPackageName());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void composeWithNoneOneOrSeveralSources() throws Exception {
        // A calls-only widget has nothing to write with, so compose shows the error toast and
        // finishes.
        int none = Host.addWidget(ListWidgetProvider.class, false, true, null);
        Host.tap(none, R.id.create);
        Activity compose = Host.nextActivity();
        assertEquals(Host.app().getString(R.string.error_compose_not_possible), ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());

        int one = Host.addWidget(ListWidgetProvider.class, true, false, null);
        Host.tap(one, R.id.create);
        Host.nextActivity();
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());

        // With SMS and Gmail, compose offers a choice of two. The first entry starts an
        // ACTION_SENDTO.
        int several = Host.addWidget(ListWidgetProvider.class, true, false, null, "Inbox");
        Host.tap(several, R.id.create);
        assertTrue(Host.nextActivity() instanceof ComposeActivity);
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser.getListView()).performItemClick(0);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void overflowShowsRefreshTimeAndRefreshes() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, false, null);
        Host.tap(id, R.id.overflow);
        Activity overflow = Host.nextActivity();
        assertTrue(overflow instanceof OverflowMenuActivity);
        // The overflow label must contain the refresh time the widget's own PersistenceManager has
        // stored.
        assertTrue(text(overflow.getWindow().getDecorView(), R.id.label_refresh)
                .contains(new PersistenceManager(Host.app(), id).getLastRefreshTime()));

        Host.click(overflow.findViewById(R.id.button_refresh));
        // peek leaves the UPDATE intent queued, so runServices still runs it.
        assertEquals("com.calrevio.widget.UPDATE", shadowOf(Host.app()).peekNextStartedService().getAction());
        Host.runServices();

        Host.tap(id, R.id.overflow);
        Host.click(Host.nextActivity().findViewById(R.id.button_settings));
        assertEquals("com.calrevio.gmailwidget.activity.ConfigureActivity",
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hamburgerFiltersSources() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, true, null, "Inbox");
        Host.tap(id, R.id.hamburger);
        Activity filter = Host.nextActivity();
        assertTrue(filter instanceof FilterLabelActivity);

        // Clearing every source and applying leaves nothing to list but "Load more".
        Host.click(filter.findViewById(R.id.button_select_none));
        Host.click(filter.findViewById(R.id.button_apply_selection));
        Host.runServices();

        assertEquals(0, new PersistenceManager(Host.app(), id).getSources(true).size());
        assertEquals("[Load more]", subjects(id).toString());
    }

    @Test
    public void removingTheWidgetDropsItsSettingsAndClient() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, false, null, "Inbox");
        // Adding a widget with a Gmail label stores a client row keyed by the widget id as text.
        // Removal must delete that row along with the widget's sources.
        assertNotNull(new RushSearch().whereEqual("clientId", "" + id).findSingle(ClientRush.class));

        Host.removeWidget(id);

        assertNull(new RushSearch().whereEqual("clientId", "" + id).findSingle(ClientRush.class));
        assertEquals(0, new PersistenceManager(Host.app(), id).getSources(false).size());
    }

    @Test
    public void removedAccountLeavesEveryWidget() throws Exception {
        int id = Host.addWidget(ListWidgetProvider.class, true, false, null, "Inbox");
        // Only the account is removed here. The broadcast below is what makes the app notice, and
        // idle delivers it on the main looper.
        AccountManager.get(Host.app()).removeAccountExplicitly(new Account(Host.ACCOUNT, "com.google"));

        Host.app().sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Host.idle();

        assertTrue(new PersistenceManager(Host.app(), id).getGmailSources(false).isEmpty());
        // The one source left is SMS. The Inbox label went with the account, and the SMS source
        // stays.
        assertEquals(1, new PersistenceManager(Host.app(), id).getSources(false).size());
    }

    @Test
    public void authFailureDuringUpdatePostsRecoveryNotification() throws Exception {
        // No broadcast for the account change is sent here, so the widget still lists the Inbox
        // label when the update runs and its Gmail access fails.
        Host.addWidget(IconWidgetProvider.class, false, false, null, "Inbox");
        AccountManager.get(Host.app()).removeAccountExplicitly(new Account(Host.ACCOUNT, "com.google"));

        // a call ends: the widget updates
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Host.runServices();

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The recovery notification offers to add an account again through the system's
        // add-account screen.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Host.app().getString(R.string.notification_api_permission_title), shadowOf(notification).getContentTitle());
        assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT,
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }
}
