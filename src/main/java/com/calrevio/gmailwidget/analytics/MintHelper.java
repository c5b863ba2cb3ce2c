/*
 * Thin static wrapper around Splunk Mint event and error reporting. initAndStartSession reads the
 * API key from string resources and starts the Mint session. Transactions are started and then
 * stopped or cancelled under the same name, events and exceptions are logged, and setIdentifier
 * tags reports with the accounts involved. The nested Transactions and Events classes hold the
 * names to pass in.
 */
package com.calrevio.gmailwidget.analytics;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.calrevio.gmailwidget.R;
import com.splunk.mint.Mint;

public class MintHelper {

    /**
     * Private so the class is never instantiated, since every member is static.
     */
    private MintHelper() {
    }

    /**
     * Resolves the key through the given Context and passes it straight to Mint along with that
     * Context.
     */
    public static void initAndStartSession(Context context) {
        String apiKey = context.getString(R.string.splunk_mint_api_key);

        Mint.initAndStartSession(context, apiKey);
    }

    /**
     * The name passed here is the key that transactionStop or transactionCancel must repeat to
     * close the same transaction, as with Transactions.CONFIGURE_WIDGET.
     */
    public static void transactionStart(String transactionName) {
        Mint.transactionStart(transactionName);
    }

    public static void transactionStop(String transactionName) {
        Mint.transactionStop(transactionName);
    }

    /**
     * Cancelling also hands the given reason to Mint along with the transaction name.
     */
    public static void transactionCancel(String transactionName, String reason) {
        Mint.transactionCancel(transactionName, reason);
    }

    /**
     * Helper method to log arbitrary events in Splunk Mint. Empty events are ignored.
     *
     * @param event A string identifier for the event.
     */
    public static void logEvent(String event) {
        // TextUtils.isEmpty is true for null as well as an empty string, so both are dropped
        // without reaching Mint.
        if (!TextUtils.isEmpty(event)) {
            Mint.logEvent(event);
        }
    }

    public static void logException(Exception exception) {
        Mint.logException(exception);
    }

    /**
     * Helper method for reporting which account(s) are involved in any potential errors.
     *
     * @param accounts The account(s) to associate as the current user for any future actions.
     */
    public static void setIdentifier(Account[] accounts) {
        // A null or empty array returns before Mint is called, leaving any identifier set earlier
        // in place.
        if (accounts == null || accounts.length == 0) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        // Joins the account names with a comma and a space, with no separator after the last one.
        // For accounts named alpha and beta the identifier becomes "alpha, beta", and a single
        // account gives just its name.
        for (int x = 0; x < accounts.length; x++) {
            Account acct = accounts[x];
            builder.append(acct.name);
            if (x != accounts.length - 1) {
                builder.append(", ");
            }
        }

        // trim removes whitespace only from the two ends of the joined string, so spaces inside a
        // name stay.
        Mint.setUserIdentifier(builder.toString().trim());
    }

    /**
     * Names to pass to transactionStart, transactionStop and transactionCancel.
     */
    public static final class Transactions {
        public static final String CONFIGURE_WIDGET = "Configure widget";
    }

    /**
     * Event names for logEvent. An empty or null name would be dropped there, so each value here
     * is a non-empty string.
     */
    public static final class Events {
        // Tutorial
        public static final String TUTORIAL_REMOVE_ICON = "Tutorial remove from launcher dialog";
        public static final String TUTORIAL_REMOVE_ICON_CONFIRMED = "Tutorial removed from launcher";
        public static final String TUTORIAL_HOME = "Tutorial go homescreen";
        public static final String TUTORIAL_STARTED = "Tutorial started";
        public static final String TUTORIAL_VIEW_PAGE = "Tutorial view page";

        // Widget
        public static final String WIDGET_EMPTY = "Widget empty click";
        public static final String WIDGET_COMPOSE = "Widget compose";
        public static final String WIDGET_NAVIGATION = "Widget navigation menu";
        public static final String WIDGET_REFRESH = "Widget refresh";
        public static final String WIDGET_OVERFLOW_REFRESH = "Widget refresh (from overflow)";
        public static final String WIDGET_OVERFLOW_SETTINGS = "Widget settings action";
        public static final String WIDGET_ICON = "Widget icon click";
        public static final String WIDGET_HEADER = "Widget header";
        public static final String WIDGET_LOAD_MORE = "Widget item show more";

        /**
         * Logged by OverflowMenuActivity each time it resumes.
         */
        public static final String WIDGET_OVERFLOW = "Widget overflow menu";

        // Opening conversation
        public static final String WIDGET_ITEM_OPEN = "Widget open item";

        public static final String WIDGET_ITEM_OPEN_GMAIL = "Widget open item - Gmail";
        public static final String WIDGET_ITEM_OPEN_SMS = "Widget open item - SMS";
        public static final String WIDGET_ITEM_OPEN_CALL = "Widget open item - Call";

        // Message item interactions
        public static final String MESSAGE_UP = "Message <- action";
        public static final String MESSAGE_MOVE_TO_INBOX = "Message move to inbox";
        public static final String MESSAGE_ARCHIVE = "Message archive";
        public static final String MESSAGE_DELETE = "Message delete";
        public static final String MESSAGE_TRASH = "Message trash";
        public static final String MESSAGE_UNTRASH = "Message untrash";
        public static final String MESSAGE_SPAM = "Message report spam";
        public static final String MESSAGE_UNSPAM = "Message report not spam";
        public static final String MESSAGE_ZOOM_NORMAL = "Message text size reset";
        public static final String MESSAGE_ZOOM_LARGE = "Message text size enlarged";
        public static final String MESSAGE_OPEN_ATTACHMENT = "Message attachment open";
        public static final String MESSAGE_VIEW_ATTACHMENTS = "Message view attachment list";
        public static final String MESSAGE_DISMISS_ATTACHMENTS = "Message dismiss attachment list";
        public static final String MESSAGE_UNSUBSCRIBE = "Message unsubscribe";

        public static final String MESSAGE_STAR_TOGGLE = "Message star toggle";
        public static final String MESSAGE_UNREAD = "Message mark unread";
        public static final String MESSAGE_TOGGLE_IMPORTANCE = "Message important toggle";
        public static final String MESSAGE_REPLY = "Message reply";
        public static final String MESSAGE_REPLY_ALL = "Message reply all";
        public static final String MESSAGE_FORWARD = "Message forward";

        public static final String MESSAGE_SWIPED = "Message swiped";

        // Create/Send
        public static final String MESSAGE_ADD = "Message create";
        public static final String MESSAGE_NOTIFY_ERROR = "Message operation error";
        public static final String MESSAGE_RETRY_ERROR = "Message operation retry";

        /**
         * Logged by PermissionActivity each time it resumes.
         */
        public static final String PERMISSION_REVOKED = "Permission revoked by user - notification clicked";
        public static final String SETTINGS = "Settings";
    }
}
