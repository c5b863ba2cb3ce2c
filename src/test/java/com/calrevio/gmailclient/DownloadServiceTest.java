package com.calrevio.gmailclient;

import android.os.Bundle;
import android.os.ResultReceiver;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ProfileRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailclient.service.DownloadService;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.standin.GmailServer;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Gmail client's public calls, against the Gmail stand-in, as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String ME = Host.ACCOUNT;
    private GmailServer mGmail;
    /**
     * A new list for each test, because JUnit makes a new instance per test method.
     */
    private final List<Integer> mResults = new ArrayList<>();
    /**
     * With a null handler, the result is handled right away on the sending thread, so the codes
     * are in the list by the time runServices returns.
     */
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Progress codes are left out so that the expected sequences do not depend on how many
            // progress steps a load sends.
            if (resultCode != DownloadService.STATUS_PROGRESS) {
                mResults.add(resultCode);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        mGmail = Host.startGmail();
        Host.setUpPhone();
    }

    @After
    public void tearDown() {
        mGmail.stop();
    }

    private DownloadService.ServiceConfiguration config() {
        return new DownloadService.ServiceConfiguration().setEmail(ME);
    }

    /**
     * Queues the load and runs it, so the store and mResults reflect it when this returns.
     */
    private void load(DownloadService.ServiceConfiguration config) throws Exception {
        DownloadService.load(Host.app(), mReceiver, config);
        Host.runServices();
    }

    /**
     * Threads and messages are keyed by an "email" column, labels and profiles by "emailAddress";
     * each lookup returns null when no row matches.
     */
    private static ThreadRush thread(String threadId) {
        return new RushSearch().whereEqual("email", ME).and().whereEqual("threadId", threadId).findSingle(ThreadRush.class);
    }

    private static MessageRush message(String messageId) {
        return new RushSearch().whereEqual("email", ME).and().whereEqual("messageId", messageId).findSingle(MessageRush.class);
    }

    private static LabelRush label(String labelId) {
        return new RushSearch().whereEqual("emailAddress", ME).and().whereEqual("labelId", labelId).findSingle(LabelRush.class);
    }

    private static Gmail gmail() throws Exception {
        return GmailHelper.getGmailService(Host.app(), ME);
    }

    /** New mail as Gmail has it: a text body and, when named, an attachment. */
    public static Message mail(String id, String threadId, long date, String attachmentName, String... labels) {
        List<MessagePart> parts = new ArrayList<>();
        parts.add(new MessagePart().setPartId("0").setMimeType("text/plain").setFilename("")
                .setBody(new MessagePartBody().setData(Base64.encodeBase64URLSafeString("Body of ".concat(id).getBytes()))));
        if (attachmentName != null) {
            parts.add(new MessagePart().setPartId("1").setMimeType("text/plain").setFilename(attachmentName)
                    .setBody(new MessagePartBody().setData(Base64.encodeBase64URLSafeString("attached".getBytes()))));
        }
        return new Message().setId(id).setThreadId(threadId).setInternalDate(date).setSnippet("Body of " + id)
                .setLabelIds(new ArrayList<>(Arrays.asList(labels)))
                .setPayload(new MessagePart().setMimeType("multipart/mixed").setParts(parts).setHeaders(Arrays.asList(
                        new MessagePartHeader().setName("From").setValue("Zed <zed@example.com>"),
                        new MessagePartHeader().setName("Subject").setValue("About " + id))));
    }

    @Test
    public void loadFetchesProfileLabelsThreadsAndDrafts() throws Exception {
        load(config().setIncludeDrafts(true));

        // One full load sends exactly two non-progress codes.
        assertEquals("[0, 1]", mResults.toString());
        List<ThreadRush> threads = new RushSearch().whereEqual("email", ME).orderDesc("date").find(ThreadRush.class);
        // spam and trash stay out of the account-wide list
        assertEquals(4, threads.size());
        // Ordered newest first, so t1 holds the latest date.
        assertEquals("t1", threads.get(0).getThreadId());
        MessageRush first = threads.get(0).getMessages().get(0);
        assertEquals("Bob Builder", first.getSender());
        assertEquals("bob@example.com", first.getSenderEmail());
        assertTrue(first.getText().contains("<b>Friday morning</b>"));
        assertEquals(2, thread("t2").getMessages().size());
        assertNotNull(new RushSearch().whereEqual("email", ME).findSingle(com.calrevio.gmailclient.model.DraftRush.class));
        assertNotNull(label("Label_1"));
        assertNotNull(new RushSearch().whereEqual("emailAddress", ME).findSingle(ProfileRush.class));
    }

    @Test
    public void loadOfLabelFetchesItsThreadsOnly() throws Exception {
        DownloadService.loadLabels(Host.app(), mReceiver, config());
        Host.runServices();
        // Fetching only the labels already stores a profile, with history id "0".
        assertEquals("0", new RushSearch().whereEqual("emailAddress", ME).findSingle(ProfileRush.class).getHistoryId());

        // A label-scoped load brings in t6, which the TRASH label holds, and leaves out t5.
        load(config().setLabelId("TRASH"));

        assertNotNull(thread("t6"));
        assertNull(thread("t5"));
    }

    @Test
    public void secondLoadAppliesTheServersChanges() throws Exception {
        load(config());
        // Three server changes between loads (a new message, UNREAD removed from m4, m5 deleted)
        // must all show up after the second load; the asserts tie m4 to t3 and m5 to t4.
        mGmail.getMailbox(ME).deliver(mail("n1", "t9", System.currentTimeMillis(), null, "INBOX", "UNREAD"));
        gmail().users().messages().modify(ME, "m4", new ModifyMessageRequest().setRemoveLabelIds(Collections.singletonList("UNREAD"))).execute();
        gmail().users().messages().delete(ME, "m5").execute();

        load(config());

        assertEquals("About n1", thread("t9").getMessages().get(0).getSubject());
        assertFalse(message("m4").getLabels().contains("UNREAD"));
        assertFalse(thread("t3").getLabels().contains("UNREAD"));
        assertNull(thread("t4"));
    }

    @Test
    public void expiredHistoryGivesFullReload() throws Exception {
        load(config());
        mGmail.getMailbox(ME).deliver(mail("n1", "t9", System.currentTimeMillis(), null, "INBOX"));
        // With the history expired, the second load gives the same two codes again and still
        // brings in t9.
        mGmail.getMailbox(ME).expireHistory();

        load(config());

        assertEquals("[0, 1, 0, 1]", mResults.toString());
        assertNotNull(thread("t9"));
    }

    @Test
    public void pagingTokensAreKeptOnProfileAndLabel() throws Exception {
        // With two results per page the profile keeps token "2" and t3 stays unloaded; loadMore
        // uses the token, brings t3 in and clears it, while a label-scoped load keeps its token on
        // the label row instead.
        load(config().setMaxResults(2));
        assertEquals("2", new RushSearch().whereEqual("emailAddress", ME).findSingle(ProfileRush.class).getThreadNextPageToken());
        assertNull(thread("t3"));

        DownloadService.loadMore(Host.app(), mReceiver, config().setMaxResults(2));
        Host.runServices();

        assertNotNull(thread("t3"));
        assertNull(new RushSearch().whereEqual("emailAddress", ME).findSingle(ProfileRush.class).getThreadNextPageToken());

        load(config().setLabelId("INBOX").setMaxResults(1));
        assertEquals("1", label("INBOX").getNextPageToken());
    }

    @Test
    public void deleteRemovesAllOfTheAccount() throws Exception {
        // Attachments are fetched so the account's file folder has content; the delete must then
        // empty it, drop every text file row and remove the account's threads, messages, labels
        // and profile.
        load(config().setIncludeAttachments(true));
        File files = new File(GmailPreferenceManager.getFilePath(Host.app(), ME));
        assertTrue(files.list().length > 0);

        DownloadService.delete(Host.app(), mReceiver, config());
        Host.runServices();

        assertEquals(0, new RushSearch().whereEqual("email", ME).count(ThreadRush.class));
        assertEquals(0, new RushSearch().whereEqual("email", ME).count(MessageRush.class));
        assertEquals(0, new RushSearch().whereEqual("emailAddress", ME).count(LabelRush.class));
        assertNull(new RushSearch().whereEqual("emailAddress", ME).findSingle(ProfileRush.class));
        assertEquals(0, new RushSearch().count(co.uk.rushorm.core.RushTextFile.class));
        assertEquals(0, files.list().length);
    }

    @Test
    public void modifyChangesLabelsOnGmailAndLocallyWithUnreadCounts() throws Exception {
        DownloadService.loadLabels(Host.app(), mReceiver, config());
        Host.runServices();
        // A ClientRush holding INBOX is saved before the load; the unread count on INBOX starts at
        // 2 and moves by one with each modify.
        new ClientRush("7", new ArrayList<>(Collections.singletonList(label("INBOX")))).save();
        load(config());
        assertEquals(2, label("INBOX").getMessagesUnread());

        // The fourth argument lists labels to add and the fifth labels to remove: this call
        // removes UNREAD from m1 and the next one adds it back.
        DownloadService.modifyMessage(Host.app(), mReceiver, ME, "m1", new ArrayList<String>(), Collections.singletonList("UNREAD"));
        Host.runServices();

        assertFalse(gmail().users().messages().get(ME, "m1").execute().getLabelIds().contains("UNREAD"));
        assertFalse(message("m1").getLabels().contains("UNREAD"));
        assertEquals(1, label("INBOX").getMessagesUnread());

        DownloadService.modifyMessage(Host.app(), mReceiver, ME, "m1", Collections.singletonList("UNREAD"), new ArrayList<String>());
        Host.runServices();
        assertEquals(2, label("INBOX").getMessagesUnread());
    }

    @Test
    public void trashUntrashAndDeleteMessage() throws Exception {
        load(config());

        // Trash sets TRASH on Gmail and locally and takes INBOX off thread t1; untrash swaps them
        // back; delete removes m1 locally and leaves t1 empty on the server.
        DownloadService.trashMessage(Host.app(), mReceiver, config().setId("m1"));
        Host.runServices();
        assertTrue(gmail().users().messages().get(ME, "m1").execute().getLabelIds().contains("TRASH"));
        assertTrue(message("m1").getLabels().contains("TRASH"));
        assertFalse(thread("t1").getLabels().contains("INBOX"));

        DownloadService.untrashMessage(Host.app(), mReceiver, config().setId("m1"));
        Host.runServices();
        assertTrue(message("m1").getLabels().contains("INBOX"));
        assertFalse(message("m1").getLabels().contains("TRASH"));

        DownloadService.deleteMessage(Host.app(), mReceiver, config().setId("m1"));
        Host.runServices();
        assertNull(message("m1"));
        assertEquals(0, mGmail.getMailbox(ME).threadCount("t1"));
    }

    @Test
    public void trashOfMessageGoneFromGmailDeletesLocalCopy() throws Exception {
        load(config());
        // The message is gone from Gmail before the trash, yet the trash still ends with
        // STATUS_FINISHED and removes the local copy.
        gmail().users().messages().delete(ME, "m1").execute();

        DownloadService.trashMessage(Host.app(), mReceiver, config().setId("m1"));
        Host.runServices();

        assertNull(message("m1"));
        assertEquals(Integer.valueOf(DownloadService.STATUS_FINISHED), mResults.get(mResults.size() - 1));
    }

    @Test
    public void serverErrorFailsTheLoadAndTheTrash() throws Exception {
        load(config());
        mGmail.getMailbox(ME).deliver(mail("n1", "t9", System.currentTimeMillis(), null, "INBOX"));
        // A 503 outage makes the second load end with a different last code and keeps n1 out; the
        // trash that follows ends with STATUS_ERROR and leaves m1's local labels unchanged.
        mGmail.getMailbox(ME).setOutage(503);

        load(config());
        assertEquals("[0, 1, 0, 2]", mResults.toString());
        assertNull(thread("t9"));

        DownloadService.trashMessage(Host.app(), mReceiver, config().setId("m1"));
        Host.runServices();
        assertEquals(Integer.valueOf(DownloadService.STATUS_ERROR), mResults.get(mResults.size() - 1));
        assertFalse(message("m1").getLabels().contains("TRASH"));
    }

    @Test
    public void labelFetchKeepsOtherAccountsLabels() throws Exception {
        // Another account's label flagged for deletion must survive a label fetch for ME, so the
        // cleanup only touches the fetching account.
        LabelRush other = new LabelRush("bob@example.com", new com.google.api.services.gmail.model.Label().setId("INBOX").setName("INBOX"));
        // left flagged by an interrupted label fetch of that account
        other.setDeleteFlag(true);
        other.save();

        DownloadService.loadLabels(Host.app(), mReceiver, config());
        Host.runServices();

        assertNotNull(label("INBOX"));
        assertNotNull(new RushSearch().whereEqual("emailAddress", "bob@example.com").findSingle(LabelRush.class));
    }

    @Test
    public void loadAttachmentSavesItsBytes() throws Exception {
        load(config());
        AttachmentRush attachment = new RushSearch().whereEqual("messageId", "m2").findSingle(AttachmentRush.class);
        // A plain load stores the attachment row without its bytes; loadAttachment by id then
        // writes the file, checked byte for byte.
        assertFalse(attachment.isSaved());

        DownloadService.loadAttachment(Host.app(), mReceiver, ME, attachment.getId());
        Host.runServices();

        attachment = new RushSearch().whereEqual("messageId", "m2").findSingle(AttachmentRush.class);
        assertTrue(attachment.isSaved());
        assertEquals("report.txt", attachment.getFileName());
        assertArrayEquals("Revenue up 4 %.\n".getBytes(), java.nio.file.Files.readAllBytes(new File(attachment.getFullFileName()).toPath()));
    }

    @Test
    public void loadWithAttachmentsFetchesOnlyThoseUnderTheLimit() throws Exception {
        mGmail.getMailbox(ME).deliver(mail("n1", "t9", System.currentTimeMillis(), "big.txt", "INBOX"));
        // n1's attachment holds the 8 bytes of "attached", under the limit of 10, so it is saved;
        // m2's report.txt holds 16 bytes and is not.
        load(config().setIncludeAttachments(true).setMaxAttachmentSizeInBytes(10));

        assertFalse(new RushSearch().whereEqual("messageId", "m2").findSingle(AttachmentRush.class).isSaved());
        assertTrue(new RushSearch().whereEqual("messageId", "n1").findSingle(AttachmentRush.class).isSaved());
    }

    @Test
    public void loadPrunesMessagesAndAttachmentsOlderThanAWeek() throws Exception {
        load(config());
        // 8 * 24 * 3600 is 691,200 as an int and only then becomes long, giving 691,200,000 ms.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        mGmail.getMailbox(ME).deliver(mail("old", "t8", eightDaysAgo, "old.txt", "INBOX"));

        load(config());

        // The second load drops the eight-day-old message, its thread and its attachment, while m1
        // stays.
        assertNull(message("old"));
        assertNull(thread("t8"));
        assertEquals(0, new RushSearch().whereEqual("messageId", "old").count(AttachmentRush.class));
        assertNotNull(message("m1"));
    }
}
