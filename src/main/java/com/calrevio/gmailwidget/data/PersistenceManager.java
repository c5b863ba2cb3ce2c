/*
 * Saves per-widget source settings (Gmail labels, SMS, calls) and display settings in
 * SharedPreferences files, and rebuilds them from those files. Every file name is derived from the
 * widget id. A base file "config_<id>" holds an on/off flag per source type plus display, color
 * and refresh values. Gmail uses three levels: one file lists accounts as keys, one file per
 * account lists label ids as keys, and one file per label holds its active flag, icon and color.
 * The persistSource methods write these levels and the get...Sources methods walk them back into
 * source objects, so both sides depend on the same naming scheme.
 */
package com.calrevio.gmailwidget.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.preference.LobsterPickerColor;
import com.calrevio.gmailwidget.source.AbstractGmailSource;
import com.calrevio.gmailwidget.source.CallSource;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.source.GmailSource;
import com.calrevio.gmailwidget.source.SmsSource;
import com.calrevio.gmailwidget.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PersistenceManager {
    /**
     * Names join PREFIX, the widget id and source parts with SEPARATOR; for widget 7, account
     * "acc" and label "L1", the label file is "config_7_gmail_acc_L1".
     */
    public static final String PREFIX = "config";
    public static final String SEPARATOR = "_";

    /**
     * Key names used inside the per-source files; the SOURCE_* strings serve both as boolean flags
     * in the base file and as parts of file names.
     */
    private static final String COLOR_RES_ID = "color";
    private static final String ICON_ID = "icon";
    private static final String IS_ACTIVE = "active";
    private static final String UNREAD_ONLY = "unreadOnly";
    private static final String SOURCE_SMS = "sms";
    private static final String SOURCE_CALLS = "calls";
    private static final String SOURCE_GMAIL = "gmail";
    private static final String KEY_LAST_REFRESH = "lastRefresh";

    /**
     * Decides which widget's files every derived name points to; changing it switches all reads
     * and writes to another widget.
     */
    private int mAppWidgetId = 0;
    private final Context mContext;

    /**
     * Palette cycled through by getNextAvailableColor; the entries are color resource ids, not
     * resolved color values.
     */
    private static int[] sLabelColors = new int[]{
            android.R.color.holo_blue_light,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light,
            android.R.color.holo_purple,
            android.R.color.holo_blue_dark,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.darker_gray,
            R.color.yellow,
        };

    /**
     * Reads the widget id most recently stored through PreferenceHelper, which is where
     * setAppWidgetId writes it.
     */
    public PersistenceManager(Context context) {
        mContext = context;
        PreferenceHelper prefsHelper = new PreferenceHelper(context);
        mAppWidgetId = prefsHelper.getAppWidgetId();
    }

    /**
     * Uses the given id for this instance only, without storing it in PreferenceHelper.
     */
    public PersistenceManager(Context context, int appWidgetId) {
        mContext = context;
        mAppWidgetId = appWidgetId;
    }

    /**
     * Opens the widget's base file, e.g. "config_7", where the source flags and display settings
     * live.
     */
    public SharedPreferences getPrivateSharedPreferences() {
        return getPrivateSharedPreferences(getBaseSharedPreferencesName());
    }

    public SharedPreferences getPrivateSharedPreferences(String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getBaseSharedPreferencesName() {
        return PREFIX + SEPARATOR + getAppWidgetId();
    }

    public String getGmailSharedPreferencesName() {
        return getBaseSharedPreferencesName() + SEPARATOR + SOURCE_GMAIL;
    }

    /**
     * Narrows the name to one account's file, whose keys are that account's label ids.
     */
    public String getGmailSharedPreferencesName(String account) {
        return getGmailSharedPreferencesName() + SEPARATOR + account;
    }

    public String getGmailSharedPreferencesName(String account, String label) {
        return getGmailSharedPreferencesName(account) + SEPARATOR + label;
    }

    public String getSmsSharedPreferencesName() {
        return getBaseSharedPreferencesName() + SEPARATOR + SOURCE_SMS;
    }

    public String getCallSharedPreferencesName() {
        return getBaseSharedPreferencesName() + SEPARATOR + SOURCE_CALLS;
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    /**
     * Updates both this instance and PreferenceHelper, so instances later built with the
     * one-argument constructor use the same widget.
     */
    public void setAppWidgetId(int appWidgetId) {
        mAppWidgetId = appWidgetId;
        PreferenceHelper prefsHelper = new PreferenceHelper(mContext);
        prefsHelper.setAppWidgetId(appWidgetId);
    }

    /**
     * Combines the sources in the order Gmail, SMS, calls; each helper returns an empty list when
     * its type's flag is off in the base file.
     */
    public List<ContentSource> getSources(boolean onlyActive) {
        List<ContentSource> sources = new ArrayList<>();
        sources.addAll(getGmailSources(onlyActive));
        sources.addAll(getSmsSources(onlyActive));
        sources.addAll(getCallSources(onlyActive));
        return sources;
    }

    /**
     * Only Gmail and SMS are considered, and for Gmail only the first active label; which label
     * comes first depends on the iteration order of the account and label key sets.
     */
    public List<ContentSource> getSourcesForCompose() {
        List<ContentSource> sources = new ArrayList<>();
        SharedPreferences sp = getPrivateSharedPreferences();
        if (sp.getBoolean(SOURCE_GMAIL, false)) {

            List<AbstractGmailSource> gmailSources = getGmailSources(true);
            if (null != gmailSources && gmailSources.size() > 0) {
                // Add only the first Gmail source
                sources.add(gmailSources.get(0));
            }
        }
        if (sp.getBoolean(SOURCE_SMS, false)) {

            sources.addAll(getSmsSources(true));
        }

         return sources;
    }

    /**
     * Account names are stored as keys with empty values, so the key set of the Gmail list file is
     * the account list.
     */
    public Set<String> getGmailAccounts() {
        SharedPreferences spGmail = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(), Context.MODE_PRIVATE);
        return spGmail.getAll().keySet();
    }

    /**
     * Walks accounts, then each account's label keys, then each label's own file, creating one
     * GmailSource per label that passes the filter.
     */
    public ArrayList<AbstractGmailSource> getGmailSources(boolean onlyActive) {
        ArrayList<AbstractGmailSource> sources = new ArrayList<>();
        if (getPrivateSharedPreferences().getBoolean(SOURCE_GMAIL, false)) {
            for (String accountName : getGmailAccounts()) {

                SharedPreferences spGmail = mContext.
                        getSharedPreferences(getGmailSharedPreferencesName(accountName),
                                Context.MODE_PRIVATE);

                Set<String> labels = spGmail.getAll().keySet();
                for (String labelId : labels) {

                    SharedPreferences persister = mContext.
                            getSharedPreferences(getGmailSharedPreferencesName(accountName, labelId),
                            Context.MODE_PRIVATE);

                    // A label with no saved settings reads as inactive with color 0.
                    boolean isActive = persister.getBoolean(IS_ACTIVE, false);
                    int colorId = persister.getInt(COLOR_RES_ID, 0);
                    // This reduces to isActive || !onlyActive: with onlyActive false every label
                    // is included, otherwise only active ones are.
                    if (onlyActive && isActive || !onlyActive) {
                        sources.add(new GmailSource(mContext, isActive, accountName, labelId, colorId));
                    }
                }
            }
        }
        return sources;
    }

    /**
     * There is at most one SMS source, read from "config_<id>_sms"; unread-only defaults to true
     * when it was never saved.
     */
    public ArrayList<SmsSource> getSmsSources(boolean onlyActive) {
        ArrayList<SmsSource> sources = new ArrayList<>();
        if (getPrivateSharedPreferences().getBoolean(SOURCE_SMS, false)) {

            SharedPreferences persister = mContext.
                    getSharedPreferences(getSmsSharedPreferencesName(), Context.MODE_PRIVATE);

            boolean isActive = persister.getBoolean(IS_ACTIVE, false);
            boolean showUnread = persister.getBoolean(UNREAD_ONLY, true);

            if (onlyActive && isActive || !onlyActive) {
                sources.add(new SmsSource(mContext, isActive, showUnread));
            }
        }
        return sources;
    }

    /**
     * Like SMS, there is at most one call source, and unread-only defaults to true.
     */
    public ArrayList<CallSource> getCallSources(boolean onlyActive) {
        ArrayList<CallSource> sources = new ArrayList<>();
        if (getPrivateSharedPreferences().getBoolean(SOURCE_CALLS, false)) {

            SharedPreferences persister = mContext.
                    getSharedPreferences(getCallSharedPreferencesName(), Context.MODE_PRIVATE);

            boolean isActive = persister.getBoolean(IS_ACTIVE, false);
            boolean unreadOnly = persister.getBoolean(UNREAD_ONLY, true);

            if (onlyActive && isActive || !onlyActive) {
                sources.add(new CallSource(mContext, isActive, unreadOnly));
            }
        }
        return sources;
    }

    /**
     * Dispatches on the runtime type, with AbstractGmailSource checked first; any other
     * ContentSource type is not stored.
     */
    public void persist(ContentSource configItem) {
        if (configItem instanceof AbstractGmailSource) {
            persistSource((AbstractGmailSource)configItem);
        }
        else if (configItem instanceof SmsSource) {
            persistSource((SmsSource)configItem);
        }
        else if (configItem instanceof CallSource) {
            persistSource((CallSource)configItem);
        }
    }

    /**
     * Writes all Gmail levels in turn: the base flag, the account key, the label key in the
     * account file, then the label's settings. getGmailSources finds a label only when every level
     * is present.
     */
    private void persistSource(AbstractGmailSource configItem) {
        getPrivateSharedPreferences().edit().
                putBoolean(SOURCE_GMAIL, true).apply();

        SharedPreferences persister = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(), Context.MODE_PRIVATE);

        String account = configItem.getAccountName();
        // The value is an empty string because only the key is read back, through
        // getAll().keySet().
        persister.edit().
                putString(account, "").apply();

        persister = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(account), Context.MODE_PRIVATE);

        persister.edit().putString(configItem.getLabelId(), "").apply();

        persister = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(account, configItem.getLabelId()),
                        Context.MODE_PRIVATE);

        persister.edit().
                putBoolean(IS_ACTIVE, configItem.isActive()).
                putInt(ICON_ID, configItem.getIconId()).
                putInt(COLOR_RES_ID, configItem.getColorResId()).
                apply();
    }

    /**
     * Turns on the SMS flag in the base file, then stores active, unread-only and icon in the SMS
     * file.
     */
    private void persistSource(SmsSource configItem) {
        getPrivateSharedPreferences().edit().
                putBoolean(SOURCE_SMS, true).apply();

        SharedPreferences persister = mContext.
                getSharedPreferences(getSmsSharedPreferencesName(), Context.MODE_PRIVATE);

        persister.edit().
                putBoolean(IS_ACTIVE, configItem.isActive()).
                putBoolean(UNREAD_ONLY, configItem.showUnread()).
                putInt(ICON_ID, configItem.getIconId()).
                apply();
    }

    /**
     * Same layout as SMS, with unread-only taken from getUnreadOnly.
     */
    private void persistSource(CallSource configItem) {
        getPrivateSharedPreferences().edit().
                putBoolean(SOURCE_CALLS, true).apply();

        SharedPreferences persister = mContext.
                getSharedPreferences(getCallSharedPreferencesName(), Context.MODE_PRIVATE);

        persister.edit().
                putBoolean(IS_ACTIVE, configItem.isActive()).
                putBoolean(UNREAD_ONLY, configItem.getUnreadOnly()).
                putInt(ICON_ID, configItem.getIconId()).
                apply();
    }

    /**
     * Only clears the flag, so getSmsSources returns nothing, while the values in the SMS file
     * stay in place until the source is persisted again.
     */
    public void removeSmsSource() {
        getPrivateSharedPreferences().edit().
                putBoolean(SOURCE_SMS, false).apply();
    }

    public void removeCallSource() {
        getPrivateSharedPreferences().edit().
                putBoolean(SOURCE_CALLS, false).apply();
    }

    /**
     * Dropping the account key makes getGmailSources skip the account, and its label list is
     * cleared; the per-label files and the base Gmail flag are left untouched.
     */
    public void removeGmailAccount(String accountName) {

        SharedPreferences persister = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(), Context.MODE_PRIVATE);
        persister.edit().
                remove(accountName).apply();

        persister = mContext.
                getSharedPreferences(getGmailSharedPreferencesName(accountName), Context.MODE_PRIVATE);
        persister.edit().clear().apply();

    }

    /**
     * Clears only the base file (flags, display settings, color index, last refresh); the
     * per-source files keep their data, but with the flags gone none of it is read.
     */
    public void clear() {
        getPrivateSharedPreferences().edit().
                clear().apply();
    }

    /**
     * Round-robin per widget: returns the color at the stored index and stores the next index,
     * wrapping after the last; with 10 entries, index 9 returns R.color.yellow and stores (9+1)%10
     * = 0.
     */
    public int getNextAvailableColor() {
        SharedPreferences sp = getPrivateSharedPreferences();
        int index = sp.getInt("nextColorIndex", 0);
        int nextIndex = (index + 1) % sLabelColors.length;
        sp.edit().putInt("nextColorIndex", nextIndex).apply();

        return sLabelColors[index];
    }

    /**
     * Returns an empty string when nothing was stored; the format is whatever the caller passed to
     * setLastRefreshTime.
     */
    public String getLastRefreshTime() {
        return getPrivateSharedPreferences().getString(KEY_LAST_REFRESH, "");
    }

    public void setLastRefreshTime(String value) {
        getPrivateSharedPreferences().edit().putString(KEY_LAST_REFRESH, value).apply();
    }

    /**
     * The display toggles read keys taken from string resources and defaults taken from bool
     * resources, so the settings screen must write the same keys for changes to show up here.
     */
    public boolean isPreviewEnabled() {
        return getPrivateSharedPreferences().
            getBoolean(
                mContext.getString(R.string.key_control_content_preview),
                mContext.getResources().
                    getBoolean(R.bool.default_control_content_preview));
    }

    public boolean isUnreadCountEnabled() {
        return getPrivateSharedPreferences().
            getBoolean(
                mContext.getString(R.string.key_control_unread_count),
                mContext.getResources().
                    getBoolean(R.bool.default_control_unread_count));
    }

    public boolean isLabelColorStripEnabled() {
        return getPrivateSharedPreferences().
            getBoolean(
                mContext.getString(R.string.key_control_label_color),
                mContext.getResources().
                    getBoolean(R.bool.default_control_label_color));
    }

    public boolean isContactIconEnabled() {
        return getPrivateSharedPreferences().
            getBoolean(
                mContext.getString(R.string.key_control_contact_icon),
                mContext.getResources().
                    getBoolean(R.bool.default_control_contact_icon));
    }

    /**
     * Unlike the toggles above, list separator and compact mode use fixed defaults of true and
     * false.
     */
    public boolean isListSeparatorEnabled() {
        return getPrivateSharedPreferences().
            getBoolean(mContext.getString(R.string.key_control_list_separator), true);
    }

    public boolean isCompactModeEnabled() {
        return getPrivateSharedPreferences().
                getBoolean(mContext.getString(R.string.key_control_compact_mode), false);
    }

    /**
     * Defaults to the dark theme key when no theme was chosen.
     */
    public String getTheme() {
        return getPrivateSharedPreferences().
            getString(
                mContext.getString(R.string.key_theme),
                mContext.getString(R.string.key_theme_dark));
    }

    /**
     * The color is stored as a string and parsed by LobsterPickerColor.fromString, using the
     * default_colors string resource when unset.
     */
    public int getHeaderColor() {
        String str = getPrivateSharedPreferences().
            getString(
                mContext.getString(R.string.key_color_header),
                mContext.getString(R.string.default_colors));

        LobsterPickerColor lpColor = LobsterPickerColor.fromString(str);
        return lpColor.getResultingColor();
    }

    /**
     * The header theme is stored separately from the main theme but has the same dark default.
     */
    public String getHeaderTheme() {
        return getPrivateSharedPreferences().
            getString(
                mContext.getString(R.string.key_theme_header),
                mContext.getString(R.string.key_theme_dark));
    }

    /**
     * Returns the stored opacity key itself rather than a number, defaulting to the 100 key.
     */
    public String getOpacity() {
        return getPrivateSharedPreferences().
            getString(
                mContext.getString(R.string.key_opacity),
                mContext.getString(R.string.key_opacity_100));
    }
}
