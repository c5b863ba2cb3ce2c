package com.calrevio.gmailclient;

import android.os.Bundle;
import android.os.ResultReceiver;

import co.uk.rushorm.core.RushSearch;

import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailclient.service.DownloadService;
import com.calrevio.gmailwidget.host.Host;
import com.calrevio.standin.GmailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private GmailServer mGmail;
    private final List<Integer> mResults = new ArrayList<>();
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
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
        return new DownloadService.ServiceConfiguration().setEmail(Host.ACCOUNT);
    }

    @Test
    public void loadFetchesProfileLabelsAndThreads() throws Exception {
        DownloadService.load(Host.app(), mReceiver, config());
        Host.runServices();

        assertEquals("[0, 1]", mResults.toString());
        List<ThreadRush> threads = new RushSearch().whereEqual("email", Host.ACCOUNT).orderDesc("date").find(ThreadRush.class);
        assertEquals(4, threads.size());
        assertEquals("t1", threads.get(0).getThreadId());
        MessageRush message = threads.get(0).getMessages().get(0);
        assertEquals("Bob Builder", message.getSender());
        assertTrue(message.getText().contains("<b>Friday morning</b>"));
        assertTrue(new RushSearch().whereEqual("emailAddress", Host.ACCOUNT).count(LabelRush.class) > 10);
    }
}
