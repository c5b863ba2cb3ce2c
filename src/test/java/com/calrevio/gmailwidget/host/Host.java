package com.calrevio.gmailwidget.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceActivity;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calrevio.gmailclient.GmailHelper;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.ConfigureActivity;
import com.calrevio.gmailwidget.fragment.settings.CallSettingsFragment;
import com.calrevio.gmailwidget.fragment.settings.GmailSettingsFragment;
import com.calrevio.gmailwidget.fragment.settings.SmsSettingsFragment;
import com.calrevio.standin.GmailServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, used by the start and the tests: Google accounts, master
 * sync, the SMS, call log and contacts providers answering from rows it is given, a launcher that
 * places widgets and opens their configure activity, the running of the services and broadcasts
 * the app starts or sends, widget drawing with list rows from the app's RemoteViewsService, and
 * PNGs of screens.
 */
public class Host {

    public static final String ACCOUNT = "alice@example.com";
    private static int sNextWidgetId = 1;
    private static final Map<Class<?>, Thread> sLastWorkers = new java.util.HashMap<>();

    /** Starts the Gmail stand-in with the sample mailbox and points the app at it. */
    public static GmailServer startGmail() throws IOException {
        GmailServer server = new GmailServer(new File("stubs/sample-mailbox.json"));
        System.setProperty(GmailHelper.ROOT_URL_PROPERTY, server.getRootUrl());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with the account, auto-sync on, and the phone's providers (empty). */
    public static void setUpPhone(String... permissions) {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app()));
        accounts.addAccount(new Account(ACCOUNT, "com.google"));
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(app()).grantPermissions(permissions);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        PhoneProvider.install();
    }

    /** A message in the SMS inbox (content://sms/inbox). */
    public static void addSms(String address, String body, int minutesAgo, boolean read) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
        row.put("read", read ? 1 : 0);
        PhoneProvider.insertRow("sms_inbox", row);
    }

    /** A call in the call log (content://call_log/calls), of a CallLog.Calls type, seen or not. */
    public static void addCall(String number, int type, int minutesAgo, boolean seen) {
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("type", type);
        row.put("date", System.currentTimeMillis() - minutesAgo * 60000L);
        row.put("is_read", seen ? 1 : 0);
        PhoneProvider.insertRow("call_log_calls", row);
    }

    /**
     * Places a widget and fills in its settings as a user would: the Gmail labels named (by their
     * shown names), SMS and missed calls; then leaves the settings and lets the app's services
     * run. The configure screen is handed to onShown first. Returns the widget's id.
     */
    public static int addWidget(Class<? extends AppWidgetProvider> provider, boolean sms, boolean calls,
                                java.util.function.Consumer<Activity> onShown, String... labels) throws Exception {
        int widgetId = placeWidget(provider);
        ActivityController<? extends Activity> configure = openConfigure(widgetId);
        if (onShown != null) {
            onShown.accept(configure.get());
        }
        if (labels.length > 0) {
            chooseLabels(openSettings(GmailSettingsFragment.class), ACCOUNT, labels);
        }
        if (sms) {
            turnOn(openSettings(SmsSettingsFragment.class), R.string.key_sms_enabled);
        }
        if (calls) {
            turnOn(openSettings(CallSettingsFragment.class), R.string.key_call_enabled);
        }
        configure.get().onBackPressed();
        configureResult(configure.get(), widgetId);
        runServices();
        return widgetId;
    }

    /** Places a widget of the provider's kind as a launcher does and returns its id. */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app(), provider);
        ActivityInfo receiver = app().getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        try (XmlResourceParser parser = receiver.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            String ns = "http://schemas.android.com/apk/res/android";
            info.initialLayout = parser.getAttributeResourceValue(ns, "initialLayout", 0);
            info.configure = new ComponentName(app(), parser.getAttributeValue(ns, "configure"));
        }
        int id = sNextWidgetId++;
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(id, info);
        return id;
    }

    /** Opens the widget's configure activity as the launcher does after placing it. */
    public static ActivityController<? extends Activity> openConfigure(int appWidgetId) throws Exception {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(app()).getAppWidgetInfo(appWidgetId);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.configure.getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Opens one settings header of the configure screen, as tapping it does on a phone, and
     * returns its fragment.
     */
    @SuppressWarnings("unchecked")
    public static <F extends android.app.Fragment> F openSettings(Class<F> fragment) {
        Intent intent = new Intent(app(), ConfigureActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity activity = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
        idle();
        return (F) activity.getFragmentManager().getFragments().get(0);
    }

    /** Turns a switch or check box of a settings fragment on for this widget. */
    public static void turnOn(PreferenceFragment fragment, int keyRes) {
        TwoStatePreference preference = (TwoStatePreference) fragment.findPreference(app().getString(keyRes));
        if (!preference.isChecked()) {
            preference.performClick();
        }
        idle();
    }

    /** Taps a view of a screen, and lets what it posts run. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps the account's entry in the Gmail settings and ticks the named labels, then OK. */
    public static void chooseLabels(PreferenceFragment gmailSettings, String account, String... labels) throws Exception {
        gmailSettings.findPreference(account).performClick();
        runServices();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (label.equals(list.getAdapter().getItem(i).toString())) {
                    shadowOf(list).performItemClick(i);
                }
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What the launcher does once the configure activity is left: keeps the widget or removes it. */
    public static boolean configureResult(Activity activity, int appWidgetId) {
        boolean added = shadowOf(activity).getResultCode() == Activity.RESULT_OK;
        if (!added) {
            removeWidget(appWidgetId);
        }
        return added;
    }

    /** Removes the widget as the launcher does: the provider hears APPWIDGET_DELETED. */
    public static void removeWidget(int appWidgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(app()).getAppWidgetInfo(appWidgetId);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        idle();
        try {
            ((Map<?, ?>) field(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos")).remove(appWidgetId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs every service the app has started as the phone does: each service on its own worker
     * thread, which handles its intents one after another in the order started (an update waits
     * for the downloads it starts), and delivers the broadcasts sent meanwhile, until nothing is
     * left to run.
     */
    public static void runServices() throws Exception {
        List<Thread> running = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                running.add(start(intent));
                continue;
            }
            running.removeIf(thread -> !thread.isAlive());
            if (running.isEmpty()) {
                idle();
                if (shadowOf(app()).peekNextStartedService() == null) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("services still running");
    }

    private static Thread start(final Intent intent) throws Exception {
        // A result receiver made with a handler hears its results on that handler's thread.
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                final Handler handler = value instanceof ResultReceiver ? (Handler) field(value, "mHandler") : null;
                if (handler != null) {
                    final ResultReceiver receiver = (ResultReceiver) value;
                    intent.putExtra(key, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                            handler.post(() -> receiver.send(resultCode, resultData));
                        }
                    });
                }
            }
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        final IntentService service = Robolectric.buildService((Class<? extends IntentService>) type, intent).create().get();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Thread previous = sLastWorkers.get(type);
        Thread thread = new Thread(() -> {
            try {
                if (previous != null) {
                    previous.join();
                }
                handle.invoke(service, intent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sLastWorkers.put(type, thread);
        thread.start();
        return thread;
    }

    /** Delivers what is queued on the main thread: broadcasts, posted results. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget as the home screen shows it. */
    public static View widgetView(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(appWidgetId);
    }

    /** The RemoteViews the app last gave the widget. */
    public static RemoteViews remoteViews(int appWidgetId) throws Exception {
        Map<?, ?> widgets = (Map<?, ?>) field(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        return (RemoteViews) field(widgets.get(appWidgetId), "lastRemoteViews");
    }

    /**
     * The rows of a list or stack widget as the home screen gets them: from the app's own
     * RemoteViewsService named by the widget's remote adapter.
     */
    public static List<RemoteViews> rows(int appWidgetId) throws Exception {
        Intent intent = (Intent) field(action(remoteViews(appWidgetId), "SetRemoteViewsAdapterIntent", 0), "mIntent");
        @SuppressWarnings("unchecked")
        Class<? extends RemoteViewsService> type = (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
        RemoteViewsService service = Robolectric.buildService(type, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        return rows;
    }

    /** The widget as the home screen shows it, with its list or stack rows in place. */
    public static View drawWidget(int appWidgetId) throws Exception {
        View widget = widgetView(appWidgetId);
        View list = widget.findViewById(R.id.list_view) != null ? widget.findViewById(R.id.list_view) : widget.findViewById(R.id.stack_view);
        if (list != null) {
            LinearLayout rows = new LinearLayout(app());
            rows.setOrientation(LinearLayout.VERTICAL);
            for (RemoteViews row : rows(appWidgetId)) {
                rows.addView(draw(row));
            }
            widget.findViewById(R.id.empty_view).setVisibility(View.GONE);
            ((ViewGroup) list.getParent()).addView(rows);
        }
        return widget;
    }

    /** A row drawn as the home screen draws it. */
    public static View draw(RemoteViews row) {
        return row.apply(app(), new FrameLayout(app()));
    }

    /** Taps a row: the list's pending intent template, filled in with the row's intent, is sent. */
    public static void tapRow(int appWidgetId, RemoteViews row, int clickableId) throws Exception {
        PendingIntent template = (PendingIntent) field(action(remoteViews(appWidgetId), "SetPendingIntentTemplate", 0), "mPendingIntentTemplate");
        Intent fillIn = (Intent) field(field(action(row, "SetOnClickResponse", clickableId), "mResponse"), "mFillIntent");
        template.send(app(), 0, fillIn);
        idle();
    }

    /** Taps a view of the widget: its click pending intent is sent. */
    public static void tap(int appWidgetId, int viewId) throws Exception {
        PendingIntent intent = (PendingIntent) field(field(action(remoteViews(appWidgetId), "SetOnClickResponse", viewId), "mResponse"), "mPendingIntent");
        intent.send();
        idle();
    }

    /** Starts the activity the app (or a tapped pending intent) asked for last, as the phone does. */
    public static Activity nextActivity() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Object action(RemoteViews views, String kind, int viewId) throws Exception {
        for (Object action : (List<?>) field(views, "mActions")) {
            if (action.getClass().getSimpleName().equals(kind) && (viewId == 0 || (int) field(action, "mViewId") == viewId)) {
                return action;
            }
        }
        throw new AssertionError("no " + kind + " for " + viewId);
    }

    private static Object field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void saveScreenshot(View view, File png) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The SMS, call log and contacts providers of the phone: each table answers the app's queries
     * (projection, selection, order) from the rows the test or the start gives it, and refuses
     * them (SecurityException) while the app lacks the table's read permission.
     */
    public static class PhoneProvider extends ContentProvider {
        private static SQLiteDatabase sDatabase;

        static void install() {
            if (sDatabase != null) {
                sDatabase.close();
            }
            sDatabase = SQLiteDatabase.create(null);
            sDatabase.execSQL("CREATE TABLE sms_inbox (_id INTEGER PRIMARY KEY, address, body, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1, thread_id INTEGER, person)");
            sDatabase.execSQL("CREATE TABLE call_log_calls (_id INTEGER PRIMARY KEY, number, name, geocoded_location, date INTEGER, type INTEGER, is_read INTEGER DEFAULT 0, new INTEGER DEFAULT 1, duration INTEGER DEFAULT 0)");
            sDatabase.execSQL("CREATE TABLE com_android_contacts_data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1, mimetype, display_name)");
            sDatabase.execSQL("CREATE TABLE com_android_contacts_contacts (_id INTEGER PRIMARY KEY, lookup, photo_thumb_uri, display_name)");
            for (String authority : new String[]{"sms", "call_log", "com.android.contacts"}) {
                Robolectric.setupContentProvider(PhoneProvider.class, authority);
            }
        }

        static void insertRow(String table, ContentValues row) {
            sDatabase.insert(table, null, row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String permission = "sms".equals(uri.getAuthority()) ? Manifest.permission.READ_SMS
                    : "call_log".equals(uri.getAuthority()) ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CONTACTS;
            if (app().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: " + uri + " requires " + permission);
            }
            List<String> path = uri.getPathSegments();
            if ("phone_lookup".equals(path.get(0))) {
                Cursor cursor = sDatabase.query("com_android_contacts_data", new String[]{"display_name"},
                        "data1 = ?", new String[]{path.get(1)}, null, null, null);
                return cursor;
            }
            String table = (uri.getAuthority() + "_" + path.get(0)).replace('.', '_');
            return sDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
