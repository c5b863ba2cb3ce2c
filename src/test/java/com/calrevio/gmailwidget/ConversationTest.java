/*
 * Drives the conversation screen end to end under Robolectric. Each test starts GmailServer, sets
 * up a phone with account and contacts permissions, places a list widget for a label, taps the row
 * whose subject matches and runs the queued services so the thread loads. Assertions then check
 * both sides of each action: the message's label ids as GmailServer reports them through the Gmail
 * API client, and the MessageRush row in the local store. The open helper records the widget id in
 * mWidget, which later steps use to tap that widget's refresh icon, and select and snackbar let
 * queued work run before the test looks.
 */
package com.calrevio.gmailwidget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.DownloadServiceTest;
import com.calrevio.gmailclient.GmailHelper;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailwidget.activity.ConversationActivity;
import com.calrevio.gmailwidget.fragment.dialog.RateDialogFragment;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.gmailwidget.receiver.ListWidgetProvider;
import com.calrevio.gmailwidget.util.PreferenceHelper;
import com.calrevio.standin.GmailServer;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen, opened from a widget row on a thread loaded from the Gmail stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private static final String ME = Host.ACCOUNT;
    /**
     * failedActionOffersRetry replaces this with a fresh start after stopping it, so tearDown
     * stops whichever server is running.
     */
    private GmailServer mGmail;
    /**
     * Set by open; tests that change mail on the server tap this widget's refresh icon to sync it.
     */
    private int mWidget;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops.
        mGmail = Host.startGmail();
        Host.setUpPhone(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        mGmail.stop();
    }

    /** Opens the thread shown with that subject in a widget of the label, as a row tap does. */
    private ConversationActivity open(String label, String subject) throws Exception {
        // Places a widget for the label and keeps its id for later refresh taps.
        mWidget = Host.addWidget(ListWidgetProvider.class, false, false, null, label);
        // Each row is drawn into a view to read its subject text; rows without a subject view are
        // skipped.
        for (RemoteViews row : Host.rows(mWidget)) {
            TextView shown = (TextView) Host.draw(row).findViewById(R.id.subject);
            if (shown != null && subject.equals(String.valueOf(shown.getText()))) {
                // Tapping the row's content view starts ConversationActivity, and runServices lets
                // the thread load and the mark-as-read request finish before the caller checks
                // anything.
                Host.tapRow(mWidget, row, R.id.content);
                ConversationActivity activity = (ConversationActivity) Host.nextActivity();
                Host.runServices();
                return activity;
            }
        }
        // No matching row means the widget never showed the thread, so the test fails here rather
        // than on a null screen.
        throw new AssertionError("no row " + subject);
    }

    /**
     * Builds the options menu as the framework does, create then prepare, so item titles and
     * visibility reflect the screen's current state.
     */
    private static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The click queues a Gmail request; running services first means it has finished before any
     * assertion.
     */
    private static void select(Activity activity, int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        Host.runServices();
    }

    /**
     * Reads label ids from GmailServer through the Gmail API client, independent of the local
     * store.
     */
    private List<String> gmailLabels(String messageId) throws Exception {
        return GmailHelper.getGmailService(Host.app(), ME).users().messages().get(ME, messageId).execute().getLabelIds();
    }

    private static MessageRush stored(String messageId) {
        return new RushSearch().whereEqual("messageId", messageId).findSingle(MessageRush.class);
    }

    /**
     * Idles the main looper first so the snackbar is on screen before its view is looked up by id.
     */
    private static TextView snackbar(Activity activity, int id) {
        Host.idle();
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void openingAThreadShowsItAndMarksItRead() throws Exception {
        ConversationActivity activity = open("Inbox", "Site visit on Friday");

        assertEquals("Site visit on Friday", ((TextView) activity.findViewById(R.id.conversation_subject)).getText().toString());
        // A single-message thread shows no tabs.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("Bob Builder", ((TextView) activity.findViewById(R.id.message_sender_name)).getText().toString());
        WebView body = (WebView) activity.findViewById(R.id.message_viewer);
        // The body is loaded into the WebView with a base URL; the shadow keeps the last data
        // passed.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Friday morning"));
        // Opening marks the message read on both sides: UNREAD leaves the server and the stored
        // copy.
        assertFalse(gmailLabels("m1").contains("UNREAD"));
        assertFalse(stored("m1").getLabels().contains("UNREAD"));

        // The arrow expands the header so the sender's address shows.
        activity.findViewById(R.id.button_arrow).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_sender_email).getVisibility());

        // a link no app on the phone opens
        shadowOf(Host.app()).checkActivities(true);
        // With checkActivities(true), an intent no activity resolves cannot start; the WebView
        // client still claims the URL by returning true and shows the not-found toast.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "nosuchapp://open"));
        assertEquals(Host.app().getString(R.string.error_activity_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threadOpensOnItsFirstUnreadMessageWithTabs() throws Exception {
        // A new unread message n1 joins thread t1 and m1 is marked read, so the only unread
        // message is the second of two.
        mGmail.getMailbox(ME).deliver(DownloadServiceTest.mail("n1", "t1", System.currentTimeMillis(), null, "INBOX", "UNREAD"));
        GmailHelper.getGmailService(Host.app(), ME).users().messages().modify(ME, "m1",
                new com.google.api.services.gmail.model.ModifyMessageRequest().setRemoveLabelIds(Arrays.asList("UNREAD"))).execute();
        // the row shows the thread's last message
        ConversationActivity activity = open("Inbox", "About n1");

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Two messages give two tabs, and the pager starts at index 1, n1, the first unread
        // message.
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // Opening marks n1 read on the server too.
        assertFalse(gmailLabels("n1").contains("UNREAD"));
    }

    @Test
    public void missingThreadClosesWithAToast() throws Exception {
        // Starts the screen directly with a thread id no stored row has, using the extra key the
        // activity reads.
        Intent intent = new Intent(Host.app(), ConversationActivity.class).putExtra("com.calrevio.gmailwidget.threadId_internal", "nope");
        Activity activity = org.robolectric.Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();

        assertEquals(Host.app().getString(R.string.error_thread_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The screen shows the toast and finishes during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesRemovedBySyncWhileTheScreenTurnsShowWhatIsLeft() throws Exception {
        ConversationActivity opened = open("Inbox", "Re: Quarterly report");
        // A second screen on the same intent, driven through its controller so it can be recreated
        // as a rotation does.
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, opened.getIntent()).setup();
        Host.runServices();

        // the shown (last) message goes; the screen turns
        GmailHelper.getGmailService(Host.app(), ME).users().messages().delete(ME, "m3").execute();
        // The refresh tap queues a sync; once it runs, the store no longer holds m3.
        Host.tap(mWidget, R.id.updateIcon);
        Host.runServices();
        screen.recreate();
        Host.idle();
        // After recreation the screen shows Carol's m2, the message that is left.
        assertEquals("Carol", ((TextView) screen.get().findViewById(R.id.message_sender_name)).getText().toString());

        // the whole thread goes
        GmailHelper.getGmailService(Host.app(), ME).users().messages().delete(ME, "m2").execute();
        Host.tap(mWidget, R.id.updateIcon);
        Host.runServices();
        screen.recreate();
        assertEquals(Host.app().getString(R.string.error_thread_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void labelActionsChangeGmailAndTheStore() throws Exception {
        ConversationActivity activity = open("Inbox", "Site visit on Friday");
        // Before starring, the menu item offers to add the star.
        assertEquals(Host.app().getString(R.string.action_star_add), menu(activity).findItem(R.id.action_star).getTitle());

        select(activity, R.id.action_star);
        assertTrue(gmailLabels("m1").contains("STARRED"));
        // Once starred, the same item offers removal, so its title follows the message's labels.
        assertEquals(Host.app().getString(R.string.action_star_remove), menu(activity).findItem(R.id.action_star).getTitle());
        select(activity, R.id.action_important);
        assertFalse(gmailLabels("m1").contains("IMPORTANT"));
        // Report spam toggles: the first select adds SPAM and shows delete, and the second clears
        // SPAM and hides delete again.
        select(activity, R.id.action_report_spam);
        assertTrue(gmailLabels("m1").contains("SPAM"));
        assertTrue(menu(activity).findItem(R.id.action_delete).isVisible());
        select(activity, R.id.action_report_spam);
        assertFalse(gmailLabels("m1").contains("SPAM"));
        assertFalse(menu(activity).findItem(R.id.action_delete).isVisible());

        // Archive drops INBOX on the server and in the store, then closes the screen.
        select(activity, R.id.action_archive);
        assertFalse(gmailLabels("m1").contains("INBOX"));
        assertFalse(stored("m1").getLabels().contains("INBOX"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void markUnreadAndDeleteForever() throws Exception {
        ConversationActivity activity = open("Inbox", "Site visit on Friday");
        // Mark unread adds UNREAD on the server and closes the screen.
        select(activity, R.id.action_mark_unread);
        assertTrue(gmailLabels("m1").contains("UNREAD"));
        assertTrue(activity.isFinishing());

        // From a Trash widget the trash item reads as untrash and delete appears; deleting removes
        // thread t6 from the server and m7 from the store.
        ConversationActivity trash = open("Trash", "Lunch?");
        assertTrue(menu(trash).findItem(R.id.action_delete).isVisible());
        assertEquals(Host.app().getString(R.string.action_untrash), menu(trash).findItem(R.id.action_trash).getTitle());
        select(trash, R.id.action_delete);
        assertEquals(0, mGmail.getMailbox(ME).threadCount("t6"));
        assertNull(stored("m7"));
    }

    @Test
    public void trashOffersUndo() throws Exception {
        ConversationActivity activity = open("Inbox", "Site visit on Friday");

        // Trash adds TRASH on the server and shows a snackbar whose action undoes it.
        select(activity, R.id.action_trash);
        assertTrue(gmailLabels("m1").contains("TRASH"));
        assertEquals(Host.app().getString(R.string.confirm_trash), snackbar(activity, R.id.snackbar_text).getText().toString());

        // The undo restores the message: TRASH leaves the server and the stored labels hold INBOX
        // again.
        Host.click(snackbar(activity, R.id.snackbar_action));
        Host.runServices();
        assertFalse(gmailLabels("m1").contains("TRASH"));
        assertTrue(stored("m1").getLabels().contains("INBOX"));
    }

    @Test
    public void failedActionOffersRetry() throws Exception {
        ConversationActivity activity = open("Inbox", "Site visit on Friday");
        // With the server stopped, the star request fails and the snackbar offers a retry; finally
        // restarts the server so tearDown has one to stop.
        mGmail.stop();
        try {
            select(activity, R.id.action_star);
            assertEquals(Host.app().getString(R.string.check_connection), snackbar(activity, R.id.snackbar_text).getText().toString());
            assertEquals(Host.app().getString(R.string.action_retry), snackbar(activity, R.id.snackbar_action).getText().toString());
        } finally {
            mGmail = Host.startGmail();
        }
    }

    @Test
    public void attachmentsAreDownloadedCopiedAndOpened() throws Exception {
        // Storage is denied first, so picking an attachment has to ask for it.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConversationActivity activity = open("Inbox", "Re: Quarterly report");
        // The screen opens on the last message, m3, which has no attachment; paging to index 0,
        // Carol's m2 with report.txt, shows the attachments item.
        assertFalse(menu(activity).findItem(R.id.action_attachments).isVisible());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        assertTrue(menu(activity).findItem(R.id.action_attachments).isVisible());

        select(activity, R.id.action_attachments);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("report.txt", list.getListView().getAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        // Picking the file requests WRITE_EXTERNAL_STORAGE; the grant is then returned with
        // request code 124 and result 0, PERMISSION_GRANTED.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Host.idle();

        // After the grant the list shows again and the pick repeats; the services download the
        // file and copy it into the public Downloads directory before a viewer is started.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Host.runServices();

        Intent viewer = shadowOf(Host.app()).getNextStartedActivity();
        // The viewer intent carries the text/plain type, and the copy holds the decoded attachment
        // body.
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        java.io.File copy = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "report.txt");
        assertEquals("Revenue up 4 %.\n", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void attachmentsOverOneMibShowTheirSize() throws Exception {
        // Message n1 in a new thread t9 with big.bin: its attachment part gets 3 * 1024 * 1024 / 2
        // = 1572864 zero bytes, 1.5 MiB, encoded as URL-safe base64 as the Gmail API carries part
        // data.
        Message big = DownloadServiceTest.mail("n1", "t9", System.currentTimeMillis(), "big.bin", "INBOX");
        big.getPayload().getParts().get(1).setBody(new MessagePartBody().setData(Base64.encodeBase64URLSafeString(new byte[3 * 1024 * 1024 / 2])));
        mGmail.getMailbox(ME).deliver(big);
        ConversationActivity activity = open("Inbox", "About n1");

        select(activity, R.id.action_attachments);

        // The list gives the size in whole MiB, so 1.5 MiB is shown as 1 MiB.
        assertEquals("big.bin (1 MiB)", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));
    }

    @Test
    public void replyReplyAllAndForwardQuoteTheMessage() throws Exception {
        ConversationActivity activity = open("Inbox", "Re: Quarterly report");
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        // The create button reveals the reply, reply-all and forward buttons.
        activity.findViewById(R.id.fab_create).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_reply).getVisibility());

        // Reply on m2 goes to its Reply-To address rather than the sender, prefixes Re: and passes
        // the body as quotedText.
        activity.findViewById(R.id.fab_reply).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, reply.getAction());
        assertArrayEquals(new String[]{"reports@example.com"}, reply.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Re: Quarterly report", reply.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached is the quarterly report.", reply.getStringExtra("quotedText"));

        activity.findViewById(R.id.fab_reply_all).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        // Reply-all puts the other addresses in Cc, leaving out the account; dave's entry keeps
        // the space that followed the comma in the stored recipients, and sorting fixes the order
        // before comparing.
        assertEquals(Arrays.asList(" dave@example.com", "erin@example.com"),
                Arrays.asList(sorted(all.getStringArrayExtra(Intent.EXTRA_CC))));

        activity.findViewById(R.id.fab_forward).performClick();
        Intent forward = shadowOf(activity).getNextStartedActivity();
        // Forward has no recipients and prefixes Fwd:.
        assertNull(forward.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Fwd: Quarterly report", forward.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Sorts in place and returns the same array.
     */
    private static String[] sorted(String[] values) {
        Arrays.sort(values);
        return values;
    }

    @Test
    public void replyToOwnMessageGoesToTheOneBefore() throws Exception {
        ConversationActivity activity = open("Inbox", "Re: Quarterly report");
        activity.findViewById(R.id.fab_create).performClick();
        activity.findViewById(R.id.fab_reply).performClick();

        assertArrayEquals(new String[]{"reports@example.com"},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void zoomUnsubscribeAndUp() throws Exception {
        ConversationActivity activity = open("Work", "This week in gardening");
        WebView body = (WebView) activity.findViewById(R.id.message_viewer);
        // One menu click steps the text zoom from 100 to 150.
        assertEquals(100, body.getSettings().getTextZoom());
        shadowOf(activity).clickMenuItem(R.id.action_text_zoom);
        assertEquals(150, body.getSettings().getTextZoom());

        // The newsletter's unsubscribe link opens as a started activity with that URL as data.
        assertTrue(menu(activity).findItem(R.id.action_unsubscribe).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_unsubscribe);
        assertEquals("https://example.com/unsubscribe?u=alice", shadowOf(activity).getNextStartedActivity().getDataString());

        // Up leaves for the Gmail app on the widget's label, through a content URI that names the
        // account and the label.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent gmail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", gmail.getComponent().getPackageName());
        assertEquals("content://gmail-ls/account/" + ME + "/label/Work", gmail.getDataString());
    }

    @Test
    public void rateDialogShowsOnEveryFourthStartUntilRated() throws Exception {
        PreferenceHelper preferences = new PreferenceHelper(Host.app());
        // After four counted starts, opening the screen shows the rate dialog.
        for (int i = 0; i < 4; i++) {
            preferences.incrementStartCount();
        }
        ConversationActivity activity = open("Inbox", "Site visit on Friday");
        assertNotNull(activity.getFragmentManager().findFragmentByTag(RateDialogFragment.TAG));

        // Once the rating is stored, the next screen shows no rate dialog even after three more
        // counted starts.
        preferences.setUserHasRated();
        for (int i = 0; i < 3; i++) {
            preferences.incrementStartCount();
        }
        ConversationActivity again = open("Inbox", "Re: Quarterly report");
        assertNull(again.getFragmentManager().findFragmentByTag(RateDialogFragment.TAG));
    }
}
