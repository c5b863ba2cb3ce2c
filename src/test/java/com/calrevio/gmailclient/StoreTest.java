/*
 * Checks the local mail store under Robolectric: model objects built from Gmail API objects are
 * saved, then read back through RushSearch queries, and the content provider serves the same rows.
 * Each test builds data with the thread and label helpers, saves it, queries it and compares
 * fields. The thread helper takes its messages from DownloadServiceTest.mail and leaves saving to
 * the caller. The label helper saves at once, so labels exist before any ClientRush that lists
 * them is saved.
 */
package com.calrevio.gmailclient;

import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.RushTextFile;

import com.calrevio.gmailclient.data.GmailContract;
import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailwidget.host.Host;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Thread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local store: the model classes on the RushORM stand-in, and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Both helpers tie their objects to this account, so searches on the email field match them.
     */
    private static final String ME = Host.ACCOUNT;

    /**
     * Builds an unsaved two-message thread with the given labels on both messages: id+"a" is dated
     * one second before date and has an attachment named a.txt, and id+"b" is dated exactly date
     * and has none. For thread("t1", 5000, "INBOX") that gives t1a at 4000 and t1b at 5000, and
     * the thread's date reads back as 5000.
     */
    private static ThreadRush thread(String id, long date, String... labels) {
        Thread thread = new Thread().setId(id).setSnippet("s")
                .setMessages(Arrays.asList(DownloadServiceTest.mail(id + "a", id, date - 1000, "a.txt", labels),
                        DownloadServiceTest.mail(id + "b", id, date, null, labels)));
        return new ThreadRush(Host.app(), ME, thread);
    }

    /**
     * Label id and name are both the given id; saving here lets list fields of later objects refer
     * to the stored row.
     */
    private static LabelRush label(String id) {
        LabelRush label = new LabelRush(ME, new Label().setId(id).setName(id).setType("user"));
        label.save();
        return label;
    }

    @Test
    public void applicationStartsTheStore() {
        // The flag falls back to false, so the assertion holds only if application startup wrote
        // it into default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean(GmailApplication.ACTION_INITIALIZED, false));
    }

    @Test
    public void threadRoundTripKeepsMessagesBodiesAndAttachments() {
        thread("t1", 5000, "INBOX", "UNREAD").save();

        // Reloading by threadId checks that the nested messages, bodies and attachments come back
        // with the thread row, not just the row itself.
        ThreadRush loaded = new RushSearch().whereEqual("threadId", "t1").findSingle(ThreadRush.class);
        assertEquals(5000, loaded.getDate());
        assertEquals(2, loaded.getMessages().size());
        // Index 0 follows the helper's order: t1a, the earlier message and the only one with an
        // attachment.
        MessageRush first = loaded.getMessages().get(0);
        assertEquals("t1a", first.getMessageId());
        assertEquals("Zed", first.getSender());
        assertEquals("zed@example.com", first.getSenderEmail());
        assertEquals("About t1a", first.getSubject());
        // A message without Cc reads back as an empty string, not null.
        assertEquals("", first.getCc());
        assertEquals("Body of t1a", first.getText());
        assertEquals(Arrays.asList("INBOX", "UNREAD"), first.getLabels());
        assertEquals("a.txt", first.getAttachments().get(0).getFileName());
        // The thread's labels gather those of its messages; containsAll leaves room for further
        // entries.
        assertTrue(loaded.getLabels().containsAll(Arrays.asList("INBOX", "UNREAD")));
    }

    @Test
    public void messageFromMultipartPrefersHtmlAndReadsHeaders() throws Exception {
        // Reads the JSON mailbox file that GmailServer serves and takes the message at index 1,
        // which has Reply-To, Cc and an attached report.
        com.google.api.services.gmail.model.Message message = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance()
                .fromInputStream(new java.io.FileInputStream("stubs/sample-mailbox.json"), com.calrevio.standin.GmailServer.MailboxFile.class)
                .messages.get(1);

        // Construction parses headers, body and attachments from the API message; nothing is saved
        // here.
        MessageRush rush = new MessageRush(Host.app(), ME, message);

        assertEquals("Carol", rush.getSender());
        assertEquals("reports@example.com", rush.getReplyTo());
        // Recipients come back as one string joined with comma and space, the account first.
        assertEquals(ME + ", dave@example.com", rush.getRecipients());
        assertEquals("erin@example.com", rush.getCc());
        assertEquals("Attached is the quarterly report.", rush.getText());
        assertEquals(1, rush.getAttachments().size());
        assertEquals("report.txt", rush.getAttachments().get(0).getFileName());

        // Index 3 of the same file is a newsletter: its text is the HTML part, as the leading h1
        // shows, and it carries an unsubscribe link.
        MessageRush newsletter = new MessageRush(Host.app(), ME, com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance()
                .fromInputStream(new java.io.FileInputStream("stubs/sample-mailbox.json"), com.calrevio.standin.GmailServer.MailboxFile.class)
                .messages.get(3));
        assertTrue(newsletter.getText().startsWith("<h1>Gardening</h1>"));
        assertEquals("https://example.com/unsubscribe?u=alice", newsletter.getUnsubscribe());
    }

    @Test
    public void saveWithRegisteredIdUpdatesTheRow() {
        // The second save has the same threadId, so it replaces the row: the count stays 1 and the
        // later date 9000 wins over 5000.
        thread("t1", 5000, "INBOX", "UNREAD").save();
        thread("t1", 9000, "INBOX").save();

        List<ThreadRush> threads = new RushSearch().whereEqual("threadId", "t1").find(ThreadRush.class);
        assertEquals(1, threads.size());
        assertEquals(9000, threads.get(0).getDate());
        // Two messages hold INBOX, not four, so the first save's messages were replaced rather
        // than kept beside the new ones.
        assertEquals(2, new RushSearch().whereContains("labels", "INBOX").count(MessageRush.class));
    }

    @Test
    public void messageBodyGoesWithAFreshCopyAndWithTheMessage() {
        thread("t1", 5000, "INBOX").save();
        thread("t1", 9000, "INBOX").save();
        // There is one body file per message: two saves of a two-message thread still leave two
        // files, so the earlier bodies go when fresh copies are written.
        assertEquals(2, new RushSearch().count(RushTextFile.class));

        new RushSearch().whereEqual("threadId", "t1").findSingle(ThreadRush.class).delete();
        // Deleting the thread takes its messages and with them every body file.
        assertEquals(0, new RushSearch().count(RushTextFile.class));
    }

    @Test
    public void deleteTakesChildrenUnlessAutodeleteIsOff() {
        thread("t1", 5000, "INBOX").save();
        // The label helper saves both labels before the client that lists them is saved.
        ClientRush client = new ClientRush("7", new ArrayList<>(Arrays.asList(label("Label_1"), label("Label_2"))));
        client.save();

        new RushSearch().whereEqual("threadId", "t1").findSingle(ThreadRush.class).delete();
        new RushSearch().whereEqual("clientId", "7").findSingle(ClientRush.class).delete();

        // The thread delete carried through to its messages and their attachments.
        assertEquals(0, new RushSearch().count(MessageRush.class));
        assertEquals(0, new RushSearch().count(AttachmentRush.class));
        assertNull(new RushSearch().whereEqual("clientId", "7").findSingle(ClientRush.class));
        // Both labels outlive the client's deletion, which is the case the test name calls
        // autodelete being off.
        assertEquals(2, new RushSearch().count(LabelRush.class));
    }

    @Test
    public void searchFindsObjectsInListFieldsInOrderAndLimit() {
        LabelRush work = label("Label_1");
        new ClientRush("7", new ArrayList<>(Arrays.asList(label("Label_0"), work))).save();
        new ClientRush("8", new ArrayList<>(Arrays.asList(label("Label_2")))).save();
        thread("t1", 1000, "INBOX").save();
        thread("t2", 3000, "Label_1").save();
        thread("t3", 2000, "INBOX").save();

        // whereEqual on a list field matches objects whose list holds that saved object: only
        // client 7 lists Label_1, and its list keeps insertion order, Label_0 then Label_1.
        List<ClientRush> clients = new RushSearch().whereEqual("labelList", work).find(ClientRush.class);
        assertEquals(1, clients.size());
        assertEquals("7", clients.get(0).getClientId());
        assertEquals("Label_1", clients.get(0).getLabelList().get(1).getLabelId());

        // All three threads belong to ME; t1 at 1000 and t3 at 2000 hold INBOX while t2 does not,
        // so descending date with limit 1 leaves t3.
        List<ThreadRush> inbox = new RushSearch().whereEqual("email", ME).and().whereContains("labelList", "INBOX")
                .orderDesc("date").limit(1).find(ThreadRush.class);
        assertEquals(1, inbox.size());
        assertEquals("t3", inbox.get(0).getThreadId());
        // The id x matches nothing, so whereIN counts only t1 and t2.
        assertEquals(2, new RushSearch().whereIN("threadId", Arrays.asList("t1", "t2", "x")).count(ThreadRush.class));
    }

    @Test
    public void providerAnswersQueriesOnTheStoredTables() {
        thread("t1", 5000, "INBOX").save();

        // Queries the threads table through the content resolver with a projection, so column 0 is
        // the thread id and column 1 the date.
        Cursor cursor = Host.app().getContentResolver().query(
                Uri.parse("content://com.calrevio.gmailwidget/" + GmailContract.TABLE_THREADS),
                new String[]{ThreadRush.Columns.THREAD_ID, ThreadRush.Columns.DATE}, null, null, null);

        assertTrue(cursor.moveToFirst());
        assertEquals("t1", cursor.getString(0));
        assertEquals(5000, cursor.getLong(1));
        cursor.close();
    }
}
