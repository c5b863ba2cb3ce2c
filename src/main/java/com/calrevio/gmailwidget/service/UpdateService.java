package com.calrevio.gmailwidget.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.calrevio.gmailclient.service.DownloadService;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.ComposeActivity;
import com.calrevio.gmailwidget.activity.FilterLabelActivity;
import com.calrevio.gmailwidget.activity.OpenWithActivity;
import com.calrevio.gmailwidget.activity.OverflowMenuActivity;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.model.UnifiedInbox;
import com.calrevio.gmailwidget.receiver.UpdateReceiver;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.util.ThemeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import com.calrevio.gmailwidget.util.Constants;

public class UpdateService extends IntentService {
    private static final String TAG = UpdateService.class.getSimpleName();

	public static final String ACTION_UPDATE = "com.calrevio.widget.UPDATE";
	private static final String ACTION_REFRESH = "com.calrevio.widget.REFRESH";
	private static final String ACTION_ITEM_CLICKED ="com.calrevio.widget.ITEM_CLICKED";
	private AppWidgetManager mWidgetManager = null;
	private UnifiedInbox mInbox = null;
	private PersistenceManager mPersistenceManager = null;
	private CountDownLatch mLatch;
	/**
	 * Shared static formatter; DateFormat is not thread-safe, so it must not be used from several
	 * threads at once.
	 */
	public static final DateFormat sLastRefreshDateFormat = SimpleDateFormat.getTimeInstance();

	public UpdateService() {
		super(Constants.TAG);
	}

	/**
	 * Redelivery is turned on only in this constructor; the no-argument one keeps the
	 * IntentService default.
	 */
	public UpdateService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	public static void startRefresh(Context context, int appWidgetId) {
		startRefresh(context, new int[] { appWidgetId });
	}

	public static void startUpdate(Context context, int appWidgetId) {
		startUpdate(context, new int[] { appWidgetId });
	}

	public static void startRefresh(Context context, int[] appWidgetIds) {
		start(context, appWidgetIds, ACTION_REFRESH);
	}

	public static void startUpdate(Context context, int[] appWidgetIds) {
		start(context, appWidgetIds, ACTION_UPDATE);
	}

	/**
	 * Every entry point puts the ids under EXTRA_APPWIDGET_IDS; onHandleIntent ignores an intent
	 * without them or with an empty array.
	 */
	public static void start(Context context, int[] appWidgetIds, String action) {
		final Intent serviceIntent = new Intent(context, UpdateService.class);
		serviceIntent.setAction(action);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				appWidgetIds);
		context.startService(serviceIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The analytics session spans the service's life; IntentService stops itself once its
		// queue drains, so one session can cover several queued intents.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		if (appWidgetIds == null || appWidgetIds.length == 0) {
			return;
		}
		mWidgetManager = AppWidgetManager.getInstance(this);

		for(int appWidgetId : appWidgetIds)
		{
			// Shows the busy indicator before the slow download; updateWidgetView later hides it
			// and restores the update button.
			setUpdateMode(appWidgetId);

			// Create new empty unified inbox
			mInbox = new UnifiedInbox();
			// create persistence manager
			mPersistenceManager = new PersistenceManager(this, appWidgetId);


			AppWidgetProviderInfo info = mWidgetManager.getAppWidgetInfo(appWidgetId);
			// An id the manager has no info for is skipped; the ids after it are still handled.
			if (info == null) {
				continue;
			}

			// Only an update downloads; a refresh goes straight to rebuilding the view from
			// persisted sources.
			if (intent.getAction().equals(ACTION_UPDATE)) {
				Set<String> accounts = mPersistenceManager.getGmailAccounts();

				// wait until every account has reported back
				mLatch = new CountDownLatch(accounts.size());

				for (String account : accounts) {
					DownloadService.load(this, createReceiver(account), createConfiguration(account));
				}

				try {
					// Blocks only this worker thread. The receivers are built with a null handler,
					// so results arrive on the sender's thread and can count down while this
					// waits. Each account must report STATUS_FINISHED or STATUS_ERROR exactly once or this never
					// returns; with no accounts the count is zero and it returns at once.
					mLatch.await();
				} catch (InterruptedException e) {
                    // On interrupt the wait is dropped and the view is built from whatever the
                    // sources hold so far.
                    MintHelper.logException(e);
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(ACTION_REFRESH)) {

			}

			// Only each source's metadata is merged into this widget's fresh inbox; null entries
			// are skipped.
			List<ContentSource> sources = mPersistenceManager.getSources(true);

			for (ContentSource src : sources) {
				if (src != null) {
					Inbox sourceInbox = new Inbox();
					sourceInbox.setMetaData(src.getInfo());
					mInbox.mergeWith(sourceInbox, getApplicationContext());
				}
			}

			updateWidgetView(appWidgetId);

			String currentTimeString = sLastRefreshDateFormat.format(new Date(System.currentTimeMillis()));
			mPersistenceManager.setLastRefreshTime(currentTimeString);
		}
	}

	private ResultReceiver createReceiver(final String account) {
		ResultReceiver receiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				// The receiver reads mLatch when a result arrives, not when it was created, so
				// each batch must finish before the next widget replaces the field.
				switch (resultCode) {
				case DownloadService.STATUS_FINISHED:
					mLatch.countDown();
					break;
				// A failure still counts down so one account cannot hold up the others; any other
				// code leaves the count unchanged.
				case DownloadService.STATUS_ERROR:
					Exception exception = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
					if (exception != null) {
						exception.printStackTrace();

						Intent intent = null;

						// Handle authentication exceptions gracefully.
						if (exception instanceof UserRecoverableAuthException) {
							intent = ((UserRecoverableAuthException) exception).getIntent();
						} else if (exception instanceof UserRecoverableAuthIOException) {
							intent = ((UserRecoverableAuthIOException) exception).getIntent();
						}

						// Only user-recoverable auth failures carry an intent; posting it lets the
						// user grant access from the notification. Other exceptions are only
						// printed.
						if (intent != null) {
							postNotification(intent, account);
						}
					}
					mLatch.countDown();
					break;
				default:
					break;
				}
			}
		};

		return receiver;
	}

	private DownloadService.ServiceConfiguration createConfiguration(String account) {
		final DownloadService.ServiceConfiguration config = new DownloadService.ServiceConfiguration();
		// Attachments are not requested for widget loads.
		config.setEmail(account).setIncludeAttachments(false);
		return config;
	}

	private void updateWidgetView(int appWidgetId) {

		final AppWidgetProviderInfo info = mWidgetManager
				.getAppWidgetInfo(appWidgetId);

		if(info == null)
			return ;

		RemoteViews mainWidget = new RemoteViews(getPackageName(),
					info.initialLayout);

		// The icon layout is rebuilt from scratch; stack and list fill in the initial layout; any
		// other layout is pushed with only theme, counter and update views set.
		if (info.initialLayout == R.layout.widget_icon_initial) {
			mainWidget = updateIconWidget(appWidgetId);
		} else if (info.initialLayout == R.layout.widget_stack_initial) {
			mainWidget = updateStackWidget(mainWidget, appWidgetId);
		} else if (info.initialLayout == R.layout.widget_list_initial) {
			mainWidget = updateListWidget(mainWidget, appWidgetId);

		}

		//theme it
		ThemeHelper theme = new ThemeHelper(this);
		mainWidget = theme.applyHeaderTheme(mainWidget,
                mPersistenceManager.getHeaderColor(),
                mPersistenceManager.getHeaderTheme());
		mainWidget = theme.applyTheme(mainWidget,
                mPersistenceManager.getTheme(),
                mPersistenceManager.getOpacity());

		// The counter shows only when enabled and the inbox has content; INVISIBLE rather than
		// GONE keeps its space in the layout.
		if(mPersistenceManager.isUnreadCountEnabled() && !mInbox.isEmpty()) {
			mainWidget.setViewVisibility(R.id.counter, View.VISIBLE);
			mainWidget.setViewVisibility(R.id.counter_background, View.VISIBLE);
			mainWidget.setTextViewText(R.id.counter, "" + mInbox.getUnreadCount());
		} else {
			mainWidget.setViewVisibility(R.id.counter, View.INVISIBLE);
			mainWidget.setViewVisibility(R.id.counter_background, View.INVISIBLE);
		}

		//change update indicator
		mainWidget.setViewVisibility(R.id.updateIcon, View.VISIBLE);
		mainWidget.setViewVisibility(R.id.updateIndicator, View.GONE);

		//resume update click
		setPendingIntent(mainWidget, R.id.updateIcon, UpdateReceiver.getUpdatePendingIntent(this, appWidgetId));

		mWidgetManager.updateAppWidget(appWidgetId, mainWidget);
	}

	private RemoteViews updateIconWidget(int appWidgetId) {
		RemoteViews iconWidget = new RemoteViews(getPackageName(), R.layout.widget_icon_generic);
		iconWidget.setTextViewText(R.id.label, mInbox.getTitle());

		setPendingIntent(iconWidget, R.id.header,
                PendingIntent.getActivity(this, 0, OpenWithActivity.getIntent(this, appWidgetId, MintHelper.Events.WIDGET_ICON), PendingIntent.FLAG_UPDATE_CURRENT));
		setPendingIntent(iconWidget, R.id.counter, OverflowMenuActivity.getPendingIntent(this, appWidgetId));

		return iconWidget;
	}

	private RemoteViews updateStackWidget(RemoteViews mainWidget, int appWidgetId) {

		// Here we setup the intent which points to the StackWidgetService which
		// will
		// provide the views for this collection.
		Intent serviceIntent = new Intent(this, StackWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// When intents are compared, the extras are ignored, so we need to
		// embed the extras
		// into the data so that the extras will not be ignored.
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
		mainWidget.setRemoteAdapter(R.id.stack_view, serviceIntent);

		// The empty view is displayed when the collection has no items. It
		// should be a sibling
		// of the collection view.
		mainWidget.setEmptyView(R.id.stack_view, R.id.empty_view);

		// Here we setup the a pending intent template. Individuals items of a
		// collection
		// cannot setup their own pending intents, instead, the collection as a
		// whole can
		// setup a pending intent template, and the individual items can set a
		// fillInIntent
		// to create unique behaviour on an item to item basis.
		mainWidget.setPendingIntentTemplate(R.id.stack_view, getItemClickPendingIntent());
		updateCommonViews(mainWidget, appWidgetId);
		// Makes the collection's factory reload its data for this widget.
		mWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);

		return mainWidget;
	}

	private RemoteViews updateListWidget(RemoteViews mainWidget, int appWidgetId) {

		// Here we setup the intent which points to the ListWidgetService which
		// will
		// provide the views for this collection.
		Intent serviceIntent = new Intent(this, ListWidgetService.class);
		serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //pass here compact or usual layout
        serviceIntent.putExtra(ListWidgetService.EXTRA_LAYOUT_ID, mPersistenceManager.isCompactModeEnabled() ?
                R.layout.widget_list_item_compact : R.layout.widget_list_item);
		// When intents are compared, the extras are ignored, so we need to
		// embed the extras
		// into the data so that the extras will not be ignored.
		serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
		mainWidget.setRemoteAdapter(R.id.list_view, serviceIntent);

		// The empty view is displayed when the collection has no items. It
		// should be a sibling
		// of the collection view.
		mainWidget.setEmptyView(R.id.list_view, R.id.empty_view);

		// Here we setup the a pending intent template. Individuals items of a
		// collection
		// cannot setup their own pending intents, instead, the collection as a
		// whole can
		// setup a pending intent template, and the individual items can set a
		// fillInIntent
		// to create unique behaviour on an item to item basis.
		mainWidget.setPendingIntentTemplate(R.id.list_view, getItemClickPendingIntent());
		updateCommonViews(mainWidget, appWidgetId);
		mWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);

		return mainWidget;
	}

	private void updateCommonViews(RemoteViews remoteView, int appWidgetId) {
		remoteView.setTextViewText(R.id.account, mInbox.getDetail());
		remoteView.setTextViewText(R.id.label, mInbox.getTitle());
		// These activity intents all use request code 0; if they differ only in extras they share
		// one PendingIntent and FLAG_UPDATE_CURRENT overwrites the extras, across widgets too.
		setPendingIntent(remoteView, R.id.header,
				PendingIntent.getActivity(this, 0, OpenWithActivity.getIntent(this, appWidgetId, MintHelper.Events.WIDGET_HEADER), PendingIntent.FLAG_UPDATE_CURRENT));
		setPendingIntent(remoteView, R.id.empty_view,
				PendingIntent.getActivity(this, 0, OpenWithActivity.getIntent(this, appWidgetId, MintHelper.Events.WIDGET_EMPTY), PendingIntent.FLAG_UPDATE_CURRENT));
		setPendingIntent(remoteView, R.id.create, ComposeActivity.getPendingIntent(this, appWidgetId));
        setPendingIntent(remoteView, R.id.overflow, OverflowMenuActivity.getPendingIntent(this, appWidgetId));

		// The label picker is hidden only when there is exactly one source; zero or several
		// sources show it.
		if (mPersistenceManager.getSources(false).size() == 1) {
			remoteView.setViewVisibility(R.id.hamburger, View.GONE);
		} else {
			remoteView.setViewVisibility(R.id.hamburger, View.VISIBLE);
			setPendingIntent(remoteView, R.id.hamburger,
                    PendingIntent.getActivity(this, 0, FilterLabelActivity.getIntent(this, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	private void setUpdateMode(int appWidgetId)
	{
		final AppWidgetProviderInfo info = mWidgetManager
				.getAppWidgetInfo(appWidgetId);

		if(info == null)
			return;

		RemoteViews mainWidget = new RemoteViews(getPackageName(), info.initialLayout);

		switch (info.initialLayout) {
			case R.layout.widget_icon_initial:
				mainWidget = new RemoteViews(getPackageName(), R.layout.widget_icon_generic);
				mainWidget.setTextViewText(R.id.counter, "   "); //reset counter value
				//remove all pending notifications, before this update posts its own
				clearNotifications(this);
			break;
			case R.layout.widget_list_initial:
			case R.layout.widget_stack_initial:
				//hide update button
				mainWidget.setViewVisibility(R.id.updateIcon, View.INVISIBLE);
			break;
		}

		//change update indicator
		mainWidget.setViewVisibility(R.id.updateIndicator, View.VISIBLE);

		mWidgetManager.updateAppWidget(appWidgetId, mainWidget);
	}

	private void postNotification(Intent intent, String account) {
		// The request code keeps one PendingIntent per account; with FLAG_UPDATE_CURRENT, an
		// account's newer auth intent replaces its older extras.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, account.hashCode(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		final int icon = android.R.drawable.stat_sys_warning;
		String msg = getString(R.string.notification_api_permission_text, account);
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		builder.setSmallIcon(icon);
		builder.setContentTitle(getString(R.string.notification_api_permission_title));
		builder.setContentText(msg);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(resultPendingIntent);
		builder.setStyle(new Notification.BigTextStyle().bigText(msg));
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The id is the account's hash, so a later failure for the same account replaces its
		// notification instead of adding one. Accounts with equal hashes would share a slot.
		notificationManager.notify(account.hashCode(), notification);
	}

	private PendingIntent getItemClickPendingIntent() {
		// Broadcast intent used as the template for item clicks in the collection.
		final Intent onItemClickIntent = new Intent(ACTION_ITEM_CLICKED);

		// A fixed action with request code 0 means every widget gets the same PendingIntent; items
		// add their own details through fill-in intents.
		return PendingIntent.getBroadcast(this, 0, onItemClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

    private void setPendingIntent(RemoteViews remoteViews, int viewId, PendingIntent pendingIntent)
    {
        // A null PendingIntent leaves the view without a click handler instead of failing.
        if(remoteViews == null || pendingIntent == null)
            return;

        remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
    }
    /**
     * Cancel all pending notifications generated by GmailWidget
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // Drops every notification this app posted, including account permission prompts; each
        // icon widget update calls this before it downloads.
        notificationManager.cancelAll();
    }

}
