package com.calrevio.gmailwidget;

import android.Manifest;
import android.provider.CallLog;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calrevio.gmailwidget.host.Host;
import com.calrevio.gmailwidget.receiver.ListWidgetProvider;
import com.calrevio.standin.GmailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (mvn -q -Pstart test): the Gmail stand-in with the sample mailbox, then the app on
 * the host stand-in: a list widget is placed, its settings screen opened and filled in as a user
 * would (Gmail Inbox and Work, SMS, calls), the screen and the widget saved as PNGs under target/,
 * and the widget's rows printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GmailServer gmail = Host.startGmail();
        System.out.println("Gmail stand-in at " + gmail.getRootUrl());
        Host.setUpPhone(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
        Host.addSms("+15550100", "Running ten minutes late", 5, false);
        Host.addCall("+15550199", CallLog.Calls.MISSED_TYPE, 45, false);

        int widgetId = Host.addWidget(ListWidgetProvider.class, true, true, configure -> {
            try {
                Host.saveScreenshot(configure.getWindow().getDecorView(), new File("target/start-settings.png"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }, "Inbox", "Work");

        Host.saveScreenshot(Host.drawWidget(widgetId), new File("target/start-widget.png"));
        System.out.println("Widget " + widgetId + ": " + text(Host.widgetView(widgetId), R.id.label)
                + " / " + text(Host.widgetView(widgetId), R.id.account) + ", unread " + text(Host.widgetView(widgetId), R.id.counter));
        for (RemoteViews rowViews : Host.rows(widgetId)) {
            View row = Host.draw(rowViews);
            System.out.println("  " + (row.findViewById(R.id.info_text) != null ? "[" + text(row, R.id.info_text) + "]"
                    : text(row, R.id.time) + "  " + text(row, R.id.sender) + " - " + text(row, R.id.subject) + " - " + text(row, R.id.snippet)));
        }
        System.out.println("Screens: target/start-settings.png, target/start-widget.png");
        gmail.stop();
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
