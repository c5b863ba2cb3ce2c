/*
 * Holds the string constants sent to Google Analytics, plus one call that reports a screen view.
 * trackScreenView sets the screen name on the given tracker and sends a screen-view hit. The
 * nested Categories, Actions and Screens classes supply values for the event category, the event
 * action and the screen name, which callers combine with HitBuilders.EventBuilder as
 * PermissionActivity does.
 */
package com.calrevio.gmailwidget.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Helper class for organising points to report up to Google Analytics. Just be sure to reuse
 * these rather than declaring them inline.
 */
public class GAHelper {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private GAHelper() {
    }

    public static void trackScreenView(Tracker tracker, String label) {
        // The screen name is stored on the tracker, so it stays attached to later hits sent
        // through the same tracker until it is set again.
        tracker.setScreenName(label);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Values for setCategory on an event; USER_ACTION is the category PermissionActivity uses for
     * its permission events.
     */
    public static final class Categories {

        /**
         * Basic user interaction action.
         */
        public static final String USER_ACTION = "User action";

        /**
         * User information event.
         */
        public static final String INFO = "User info";

        public static final String GOAL = "Goal";

        public static final String MESSAGE_LABEL_ACTION = "Message label action";
    }

    /**
     * Values for setAction on an event, each naming one interaction, error or rating choice.
     * PermissionActivity pairs PERMISSION_GRANTED and ERROR_PERMISSION_DENIED with the permission
     * name as the label.
     */
    public static final class Actions {

        public static final String UP = "Up button";

        public static final String ADD_LABEL = "Add message label";
        public static final String REMOVE_LABEL = "Remove message label";
        public static final String TOGGLE_INBOX = "Toggle INBOX label";
        public static final String TOGGLE_STAR = "Toggle STAR label";
        public static final String TOGGLE_IMPORTANT = "Toggle IMPORTANT label";
        public static final String TOGGLE_TRASH = "Toggle TRASH label";
        public static final String TOGGLE_SPAM = "Toggle SPAM label";
        public static final String MARK_READ = "Mark as read";
        public static final String MARK_UNREAD = "Set UNREAD label";

        public static final String INITIATE_FORWARD = "Initiate forward flow";
        public static final String INITIATE_REPLY = "Initiate reply flow";
        public static final String INITIATE_REPLY_ALL = "Initiate reply all flow";
        public static final String INITIATE_SEND = "Initiate send flow";

        public static final String TEXT_ZOOM = "Change message text zoom";
        public static final String SELECT_MESSAGE_IN_CONVERSATION = "Select message in conversation";
        public static final String DELETE = "Delete message";
        public static final String VIEW_ATTACHMENT = "View attachment";
        public static final String UNSUBSCRIBE = "Unsubscribe";
        public static final String PERMISSION_GRANTED = "Permission granted";

        public static final String ERROR_OPERATION_FAILED = "API call failed";
        public static final String ERROR_PERMISSION_DENIED = "Error - permission denied";

        public static final String CONFIGURATION_SUCCESS = "Configuration success";

        public static final String ACCOUNT_PREFERENCE_CLICK = "Select labels for account";

        public static final String SMS_MASTER_SWITCH_CLICK = "SMS master switch click";
        public static final String SMS_UNREAD_ONLY_CLICK = "SMS unread only click";

        public static final String CALLS_MASTER_SWITCH_CLICK = "Calls master switch click";
        public static final String CALLS_UNREAD_ONLY_CLICK = "Calls unread only click";

        /**
         * Each theme setting has its own action value, so reports count clicks per setting rather
         * than for the theme screen as a whole.
         */
        public static final String THEME_OPACITY_CLICK = "Theme opacity click";
        public static final String THEME_THEME_CLICK = "Theme theme click";
        public static final String THEME_HEADER_COLOR_CLICK = "Theme header color click";
        public static final String THEME_HEADER_TEXT_COLOR_CLICK = "Theme header text color click";
        public static final String THEME_CONTENT_PREVIEW_CLICK = "Theme content preview click";
        public static final String THEME_CONTACT_ICON_CLICK = "Theme contact icon click";
        public static final String THEME_LABEL_COLOR_CLICK = "Theme label color click";
        public static final String THEME_UNREAD_COUNT_CLICK = "Theme unread count click";
        public static final String THEME_LIST_SEPARATOR_CLICK = "Theme list separator click";
        public static final String THEME_COMPACT_MODE_CLICK = "Theme compact mode click";

        public static final String RATE_LATER = "Rate later";
        public static final String RATE_NOW = "Rate now";
        public static final String RATE_NEVER = "Rate never";
    }

    /**
     * Screen names for trackScreenView. OverflowMenuActivity reports MORE_OPTIONS and
     * PermissionActivity reports REQUEST_PERMISSION, each from onResume, so a screen is counted
     * every time it returns to the foreground.
     */
    public static final class Screens {

        public static final String CONVERSATION_VIEW = "Conversation";
        public static final String REQUEST_PERMISSION = "Ask for permission from notification";
        public static final String CONFIGURE_WIDGET = "Settings main screen";
        public static final String THEME_SETTINGS = "Theme settings";
        public static final String GMAIL_SETTINGS = "Gmail settings";
        public static final String SMS_SETTINGS = "SMS settings";
        public static final String CALL_SETTINGS = "Call settings";
        public static final String FILTER_LABELS = "Filter labels";
        public static final String OPEN_LABEL = "Open label";

        public static final String MORE_OPTIONS = "More options";

        public static final String COMPOSE_CHOOSER = "Compose choose dialog";
        public static final String COMPOSE_PASSTHROUGH = "Compose passthrough";
        public static final String COMPOSE_ERROR = "Error - source does not allow compose";

        /**
         * The value ends with a space, so any text appended to it stays separated from the word
         * Page.
         */
        public static final String TUTORIAL = "Tutorial Page ";

        public static final String GOOGLE_SERVICES_ERROR = "Google Services Error Dialog";

        public static final String SYNC_SETTINGS_ERROR = "Master Sync Disabled Error Dialog";

        public static final String CONVERSATION_DELETED = "Error - conversation deleted";

        public static final String ATTACHMENT_LIST = "Attachment list";
    }

}
