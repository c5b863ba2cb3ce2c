/*
 * Runs Gmail sync work for one account on the IntentService worker thread. The static helpers pack
 * an action string, a ResultReceiver and a parcelable ServiceConfiguration into an Intent, and
 * onHandleIntent dispatches on that action. Load paths pull the profile, labels, threads, drafts
 * and attachments from the Gmail API and store them as Rush ORM records; later loads replay the
 * history list from the stored history id, applying added, relabelled and deleted messages.
 * Message actions change the message remotely first and then mirror the change in the stored
 * MessageRush and ThreadRush. mConfig, mService and mReceiver are set at the start of each intent
 * and read by the helpers, so the helpers are only meaningful inside onHandleIntent.
 */
package com.calrevio.gmailclient.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Draft;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryLabelAdded;
import com.google.api.services.gmail.model.HistoryLabelRemoved;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.HistoryMessageDeleted;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListDraftsResponse;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Profile;
import com.calrevio.gmailclient.GmailHelper;
import com.calrevio.gmailclient.GmailPreferenceManager;
import com.calrevio.gmailclient.data.StringListSanitizer;
import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailclient.model.ClientRush;
import com.calrevio.gmailclient.model.DraftRush;
import com.calrevio.gmailclient.model.LabelRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ProfileRush;
import com.calrevio.gmailclient.model.ThreadRush;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * the instance fields below hold per-request state that the next intent overwrites.
 */
public class DownloadService extends IntentService
{

	/**
	 * EXTRA_ACTION is the key that reports the action in the finished bundle. The ACTION_ values
	 * serve both as Intent action strings and as switch cases, so each must stay distinct.
	 */
	public static final String EXTRA_ACTION = "ACTION";
	public static final String ACTION_LOAD = "0";
	public static final String ACTION_LOAD_MORE = "1";
	public static final String ACTION_DELETE = "2";
	public static final String ACTION_LOAD_LABELS = "3";
	public static final String ACTION_MODIFY_MESSAGE = "4";
	public static final String ACTION_TRASH_MESSAGE = "5";
	public static final String ACTION_UNTRASH_MESSAGE = "6";
	public static final String ACTION_DELETE_MESSAGE = "7";
	public static final String ACTION_LOAD_ATTACHMENT = "8";
	/**
	 * Result codes passed to ResultReceiver.send; STATUS_PROGRESS bundles carry
	 * EXTRA_PROGRESS_NUMERIC and EXTRA_PROGRESS_TEXT.
	 */
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_PROGRESS = 3;
	public static final String EXTRA_PROGRESS = "PROGRESS";
	public static final String EXTRA_PROGRESS_NUMERIC = "PROGRESS_NUMBER";
	public static final String EXTRA_PROGRESS_TEXT = "PROGRESS_TEXT";
	/**
	 * EXTRA_RECEIVER and EXTRA_CONFIGURATION are the intent extras read in onHandleIntent.
	 * EXTRA_CONFIGURATION also keys the config in the finished bundle, and EXTRA_EXCEPTION keys
	 * the error in the error bundle.
	 */
	public static final String EXTRA_RECEIVER = "RECEIVER";
	public static final String EXTRA_CONFIGURATION = "CONFIGURATION";
	public static final String EXTRA_EXCEPTION = "EXCEPTION";
	private static final boolean VERBOSE = false;
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Configuration of the intent being handled; almost every helper reads the account email and
	 * options from it.
	 */
	private ServiceConfiguration mConfig;
	/**
	 * Gmail client built for mConfig's email at the start of each intent.
	 */
	private Gmail mService;
	/**
	 * Status callback target; onHandleIntent replaces a missing receiver with a handler-less one,
	 * so helpers call send without null checks.
	 */
	private ResultReceiver mReceiver;
	/**
	 * Cleans the list of deleted message ids before it is used in the IN query in processHistory.
	 */
	private StringListSanitizer mSanitizer = new StringListSanitizer();
	/**
	 * Start of the current intent, used to report elapsed whole seconds to updateNotification.
	 */
	private long mStartTimeMillis;

	/**
	 * Queues ACTION_LOAD: a full or delta sync of the whole account when the config has no
	 * labelId, otherwise a sync of that label; both end by pruning data older than a week.
	 */
	public static void load(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_LOAD, context, receiver, configuration);
	}

	/**
	 * Queues the next page of account-wide threads, starting from the thread page token stored in
	 * the profile.
	 */
	public static void loadMore(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_LOAD_MORE, context, receiver, configuration);
	}

	/**
	 * Queues removal of every stored record and data file for the config's account.
	 */
	public static void delete(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_DELETE, context, receiver, configuration);
	}

	/**
	 * Queues a refresh of the label list only, creating the profile first if it is missing.
	 */
	public static void loadLabels(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_LOAD_LABELS, context, receiver, configuration);
	}

	/**
	 * The config must carry the message id in id and the label id lists to add and remove.
	 */
	public static void modifyMessage(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_MODIFY_MESSAGE, context, receiver, configuration);
	}

	/**
	 * Trashes the message whose id is in the config; a 404 from the API drops the local copy
	 * instead.
	 */
	public static void trashMessage(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_TRASH_MESSAGE, context, receiver, configuration);
	}

	/**
	 * Untrashes the message whose id is in the config, remotely and then locally.
	 */
	public static void untrashMessage(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_UNTRASH_MESSAGE, context, receiver, configuration);
	}

	/**
	 * Deletes the message whose id is in the config; the local record is removed even when the API
	 * call fails with a Gmail error.
	 */
	public static void deleteMessage(Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		startService(ACTION_DELETE_MESSAGE, context, receiver, configuration);
	}

	/**
	 * The attachment's record id travels in the config's id field, and fetchAttachment(String)
	 * looks it up in the "id" column.
	 */
	public static void loadAttachment(Context context, ResultReceiver receiver, String email, String attachmentId) {
		ServiceConfiguration configuration = new ServiceConfiguration();
		configuration.setEmail(email).setIncludeAttachments(true).setId(attachmentId);
		startService(ACTION_LOAD_ATTACHMENT, context, receiver, configuration);
	}

	/**
	 * Convenience overload that builds the config from the message id and the two label lists,
	 * then delegates to the config-based modifyMessage.
	 */
	public static void modifyMessage(Context context, ResultReceiver receiver, String email, String messageId, List<String> addLabels, List<String> removeLabels) {
		ServiceConfiguration configuration = new ServiceConfiguration();
		configuration.setEmail(email);
		configuration.setId(messageId);
		configuration.setLabelsToAdd(addLabels);
		configuration.setLabelsToRemove(removeLabels);
		modifyMessage(context, receiver, configuration);
	}

	/**
	 * The ACTION constant becomes the Intent action and both extras are Parcelables. Repeated
	 * calls queue intents that the service handles in order, one after another.
	 */
	private static void startService(String action, Context context, ResultReceiver receiver, ServiceConfiguration configuration) {
		Intent intent = new Intent(action, null, context, DownloadService.class);
		intent.putExtra(EXTRA_RECEIVER, receiver);
		intent.putExtra(EXTRA_CONFIGURATION, configuration);
		context.startService(intent);
	}

	/**
	 * Names the worker thread after the class.
	 */
	public DownloadService() {
		super(TAG);
	}

	/**
	 * Intent redelivery makes the system resend the last intent if the process dies while handling
	 * it; only this constructor turns it on.
	 */
	public DownloadService(String name) {
		super(name);
		setIntentRedelivery(true);
	}

	/**
	 * IntentService stops itself once its queue is empty. The reported time is measured from the
	 * start of the last handled intent, not from service creation.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		updateNotification("Destroyed after " + ((System.currentTimeMillis() - mStartTimeMillis) / 1000) + "s");
	}

	/**
	 * The config is read first because the Gmail client, the notification and every action depend
	 * on its email. An unknown or null action is handled inside the try: a null string in the
	 * switch throws, and the catch reports it as STATUS_ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		mStartTimeMillis = System.currentTimeMillis();
		Log.d(TAG, "Service started");
		mConfig = intent.getParcelableExtra(EXTRA_CONFIGURATION);
		prepareNotification();
		updateNotification("Started");
		try {
			mService = GmailHelper.getGmailService(getApplicationContext(), mConfig.getEmail());
		} catch (IOException e) {
			e.printStackTrace();
		}

		mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		if (mReceiver == null) {
			// A ResultReceiver built with a null handler runs onReceiveResult on the calling
			// thread, and the base implementation ignores the result, so sends become no-ops.
			mReceiver = new ResultReceiver(null);
		}

		String action = intent.getAction();

		try {
			mReceiver.send(STATUS_RUNNING, Bundle.EMPTY);

			switch (action) {
				case ACTION_LOAD:
					// An empty or null labelId means the whole account.
					if (TextUtils.isEmpty(mConfig.getLabelId())) {
						fetchEverything();
					}
					else {
						fetchThreadsForLabel(mConfig.getLabelId());
					}
					// Runs after either load path. With a one-week grace period, a message dated
					// eight days ago is deleted and one dated six days ago is kept.
					deleteOldData(DateUtils.WEEK_IN_MILLIS);
					break;
				case ACTION_LOAD_MORE:
					fetchMoreThreads();
					break;
				case ACTION_DELETE:
					deleteAllData();
					break;
				case ACTION_LOAD_LABELS:
					fetchLabelsOnly();
					break;
				case ACTION_MODIFY_MESSAGE:
					modifyMessage();
					break;
				case ACTION_TRASH_MESSAGE:
					trashMessage();
					break;
				case ACTION_UNTRASH_MESSAGE:
					untrashMessage();
					break;
				case ACTION_DELETE_MESSAGE:
					deleteMessage();
					break;
				case ACTION_LOAD_ATTACHMENT:
					fetchAttachment(mConfig.getId());
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				// An unrecognised action is only logged, so the receiver still gets
				// STATUS_FINISHED for it.
				default:
					Log.e(TAG, "Unrecognized action: " + action + " - aborting");
					break;
			}
			// The config is returned so the caller can tell which request completed.
			Bundle resultBundle = new Bundle();
			resultBundle.putParcelable(EXTRA_CONFIGURATION, mConfig);
			resultBundle.putString(EXTRA_ACTION, action);
			mReceiver.send(STATUS_FINISHED, resultBundle);
		} catch (Exception e) {
			e.printStackTrace();
			Bundle resultBundle = new Bundle();
			resultBundle.putSerializable(EXTRA_EXCEPTION, e);
			mReceiver.send(STATUS_ERROR, resultBundle);
		}
		Log.d(TAG, "Service stopping");
		updateNotification("Stopped after " + ((System.currentTimeMillis() - mStartTimeMillis) / 1000) + "s");
	}

	/**
	 * A full load is needed when no profile is stored for this account, or when its history id is
	 * the marker FIRST_HISTORY_ID written by fetchLabelsOnly.
	 */
	private boolean needsFullLoad() {
		ProfileRush profileRush = getProfile();
		return profileRush == null || profileRush.getHistoryId().equals(ProfileRush.FIRST_HISTORY_ID);
	}

	/**
	 * The profile is stored first because getProfile, which is read by prepareHistoryList and the
	 * page-token savers, needs that record. After the full load, or on its own when the stored
	 * history id is usable, fetchDelta catches up and fetchAttachments downloads pending files.
	 */
	private void fetchEverything() throws IOException {
		Log.d(TAG, "fetchEverything()");

		if (needsFullLoad()) {
			updateNotification("Full fetch");
			fetchProfile();
			fetchLabels();
			fetchThreads();
			fetchDrafts();
			// fetchThreadsForLabel calls back into fetchEverything whenever needsFullLoad is true,
			// so fetchProfile must already have replaced any missing or marker profile by this
			// point.
			fetchThreadsForClientLabels();
		}
		fetchDelta();
		fetchAttachments();
	}

	/**
	 * Walks every stored client and loads threads for each of its labels that belong to this
	 * account. A label listed by several clients is visited once per client.
	 */
	private void fetchThreadsForClientLabels() throws IOException {
		Log.d(TAG, "fetchThreadsForClientLabels()");
		List<ClientRush> allClients = new RushSearch().find(ClientRush.class);
		for (ClientRush client : allClients) {
			List<LabelRush> labels = client.getLabelList();
			for (LabelRush label : labels) {
				if (label.getEmailAddress().equals(mConfig.getEmail())) {
					updateNotification("Get label " + label.getName() + " for client " + client.getClientId());
					fetchThreadsForLabel(label.getLabelId());
				}
			}
		}
	}

	/**
	 * A label with an empty stored page token counts as never loaded: the labels are refreshed and
	 * its first page is fetched, which stores the token. Otherwise only that label's history is
	 * applied. A label whose threads fit in one page gets no token and takes the first-page path
	 * on every call.
	 */
	private void fetchThreadsForLabel(String labelId) throws IOException {
		Log.d(TAG, "fetchThreadsForLabel(" + labelId + ")");

		if (needsFullLoad()) {
			fetchEverything();
		}

		if (labelNotLoaded(labelId)) {
			fetchLabels();
			fetchThreads(labelId);
		}
		else {
			fetchDelta(labelId);
		}

		fetchAttachments();
	}

	/**
	 * Expects the label record to exist locally; the check is only on its next page token.
	 */
	private boolean labelNotLoaded(String labelId) {
		return TextUtils.isEmpty(getLabel(labelId).getNextPageToken());
	}

	/**
	 * Pages through the account-wide list and ignores the config's labelId. The profile token is
	 * replaced by the response's token before the threads are stored, so the next call continues
	 * from the following page.
	 */
	private void fetchMoreThreads() throws IOException {
		Log.d(TAG, "fetchMoreThreads()");
		ListThreadsResponse threadsResponse = mService.users().threads().list(mConfig.getEmail())
				.setMaxResults(mConfig.getMaxResults())
				.setPageToken(getProfile().getThreadNextPageToken())
				.execute();

		saveNextPageTokenToProfile(threadsResponse.getNextPageToken());
		fetchThreadsForResponse(threadsResponse);
		fetchAttachments();
	}

	/**
	 * When the profile is missing it is stored with the marker history id, so a later ACTION_LOAD
	 * still performs the full load that this path skips.
	 */
	private void fetchLabelsOnly() throws IOException {
		Log.d(TAG, "fetchLabelsOnly()");
		if (needsFullLoad()) {
			fetchProfile();
			saveHistoryId(ProfileRush.FIRST_HISTORY_ID); // marks the profile as still needing a full load
		}
		fetchLabels();
	}

	/**
	 * Called from the full-load and labels-only paths. The stored record is rebuilt from the API
	 * profile each time.
	 */
	private void fetchProfile() throws IOException {
		Log.d(TAG, "fetchProfile()");
		updateNotification("Fetch profile");
		Profile profile = mService.users().getProfile(mConfig.getEmail()).execute();
		ProfileRush profileRush = new ProfileRush(profile);
		ProfileRush existingProfileRush = getProfile();
		if (existingProfileRush != null) {
			// make sure to store page token if it already exists
			profileRush.setThreadNextPageToken(existingProfileRush.getThreadNextPageToken());
			profileRush.setMessageNextPageToken(existingProfileRush.getMessageNextPageToken());
		}
		profileRush.save();
	}

	/**
	 * Mark and sweep: every stored label of the account is flagged, each label the API returns is
	 * saved unflagged, and whatever is still flagged is deleted. For example, if A, B and C are
	 * stored and the API returns A and C, then B is deleted.
	 */
	private void fetchLabels() throws IOException {
		Log.d(TAG, "fetchLabels() for " + mConfig.getEmail());
		List<LabelRush> existingLabels = new RushSearch()
				.whereEqual("emailAddress", mConfig.getEmail())
				.find(LabelRush.class);
		for (LabelRush existingLabel : existingLabels) {
			existingLabel.setDeleteFlag(true);
			existingLabel.save();
		}

		ListLabelsResponse labelsResponse = mService.users().labels().list(mConfig.getEmail()).execute();
		List<Label> labels = labelsResponse.getLabels();
		// Counts only the labels that needed a full labels.get call, for the notification text.
		int counter = 1;
		for (Label label : labels) {
			// Numeric progress -1 tells the receiver that only the label name is meaningful.
			mReceiver.send(STATUS_PROGRESS, buildProgressBundle(-1, label.getName()));
			LabelRush labelRush = new LabelRush(mConfig.getEmail(), label);
			// only fetch full label for clients
			List<ClientRush> clients = new RushSearch().whereEqual("labelList", labelRush).find(ClientRush.class);
			// Only labels linked to a client get the extra labels.get call; the others are stored
			// as returned by the list response.
			if (clients != null && clients.size() != 0) {
				updateNotification("Get label " + counter++ + " (" + label.getName() + ")");
				Log.d(TAG, "Getting full label: " + label.getName());
				label = mService.users().labels().get(mConfig.getEmail(), label.getId()).execute();
				labelRush = new LabelRush(mConfig.getEmail(), label);
			}
			// see if we have local version for this label, and copy over next page token
			LabelRush existingLabel = new RushSearch()
					.whereEqual("emailAddress", mConfig.getEmail())
					.and()
					.whereEqual("labelId", labelRush.getLabelId())
					.findSingle(LabelRush.class);
			if (existingLabel != null) {
				labelRush.setNextPageToken(existingLabel.getNextPageToken());
			}

			// Clearing the flag keeps this label out of the sweep below.
			labelRush.setDeleteFlag(false);
			labelRush.save();
		}

		// delete all labels that are still flagged as deleted
		List<LabelRush> toDeleteLabels = new RushSearch().whereEqual("deleteFlag", true)
				.and()
				.whereEqual("emailAddress", mConfig.getEmail())
				.find(LabelRush.class);
		if (toDeleteLabels != null && toDeleteLabels.size() != 0) {
			for (LabelRush toDeleteLabel : toDeleteLabels) {
				Log.d(TAG, "Deleting label: " + toDeleteLabel.getName());
				toDeleteLabel.delete();
			}
		}
	}

	private void fetchThreads() throws IOException {
		fetchThreads(null);
	}

	/**
	 * With a null labelId, the first account-wide page, without spam or trash, is listed and its
	 * next token goes to the profile. Otherwise the first page of that label is listed and the
	 * token goes to the label record. Both paths then store each thread in full.
	 */
	private void fetchThreads(String labelId) throws IOException {
		Log.d(TAG, "fetchThreads(" + labelId + ")");
		Gmail.Users.Threads.List threadsList = mService.users().threads().list(mConfig.getEmail()).setMaxResults(mConfig.getMaxResults());
		ListThreadsResponse threadsResponse;
		if (labelId == null) {
			threadsResponse = threadsList.setIncludeSpamTrash(false).execute();
			saveNextPageTokenToProfile(threadsResponse.getNextPageToken());
		}
		else {
			ArrayList<String> labelIds = new ArrayList<>();
			labelIds.add(labelId);
			threadsResponse = threadsList.setLabelIds(labelIds).execute();
			saveNextPageTokenToLabel(labelId, threadsResponse.getNextPageToken());
		}
		fetchThreadsForResponse(threadsResponse);
	}

	private void fetchDelta() throws IOException {
		fetchDelta(null);
	}

	/**
	 * Applies history since the stored history id, either account-wide or limited to one label.
	 */
	private void fetchDelta(String labelId) throws IOException {
		Log.d(TAG, "fetchDelta(" + labelId + ")");
		try {
			processHistoryList(labelId);
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			// A 404 from the history list means the stored start id can no longer be used.
			// Deleting the profile makes needsFullLoad true, so the reload below starts from
			// scratch. Any other error fails the load.
			if (e.getDetails().getCode() == 404) {
				// history not found, so reload in full
				if (getProfile() != null) {
					getProfile().delete();
				}
				if (labelId == null) {
					fetchEverything();
				}
				else {
					// Clearing the page token makes labelNotLoaded true, so fetchThreadsForLabel
					// refetches the label's first page instead of retrying history.
					LabelRush labelRush = getLabel(labelId);
					labelRush.setNextPageToken(null);
					labelRush.save();
					fetchThreadsForLabel(labelId);
				}
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * The first history page is requested before labels are refreshed, so a 404 surfaces before
	 * any local change. The history id is saved after each applied page. The loop ends on a page
	 * with no history list or no next token, and an empty first response leaves the stored id
	 * unchanged.
	 */
	private void processHistoryList(String labelId) throws IOException {
		ListHistoryResponse response = prepareHistoryList(labelId).execute();
		fetchLabels();
		String pageToken = null;
		while (response.getHistory() != null) {
			Log.d(TAG, "Processing history of size " + response.getHistory().size());
			processHistory(response.getHistory());
			saveHistoryId(response.getHistoryId().toString());
			if (response.getNextPageToken() == null) {
				break;
			}
			pageToken = response.getNextPageToken();
			response = prepareHistoryList(labelId).setPageToken(pageToken).execute();
		}
	}

	/**
	 * Does nothing unless attachments are enabled. It picks this account's attachment records that
	 * have a file name and an attachment id, are not saved yet, and are strictly below the size
	 * limit; with the default of 10240 bytes, a 10240-byte attachment is skipped.
	 */
	private void fetchAttachments() throws IOException {
		Log.d(TAG, "fetchAttachments()");
		if (!mConfig.isIncludeAttachments()) {
			return;
		}
		List<AttachmentRush> attachments = new RushSearch()
				.whereEqual("email", mConfig.getEmail())
				.and()
				.whereIsNotNull("fileName")
				.and()
				.whereIsNotNull("attachmentId")
				.and()
				.whereEqual("isSaved", false)
				.and()
				.whereLessThan("size", mConfig.getMaxAttachmentSizeInBytes())
				.find(AttachmentRush.class);
		for (AttachmentRush attachment : attachments) {
			fetchAttachment(attachment);
		}
	}

	/**
	 * Looks up the record by its "id" column, the value passed through the config's id by
	 * loadAttachment.
	 */
	private void fetchAttachment(String attachmentId) throws IOException {
		AttachmentRush attachment = new RushSearch().whereEqual("id", attachmentId).findSingle(AttachmentRush.class);
		fetchAttachment(attachment);
	}

	/**
	 * Downloads the attachment body through the Gmail API, decodes the base64 text it returns, and
	 * hands the bytes to setData with the application context before saving the record.
	 */
	private void fetchAttachment(AttachmentRush attachment) throws IOException {
		Log.d(TAG, "Fetching attachment ...");
		updateNotification("Fetching attachment");
		String attId = attachment.getAttachmentId();
		String messageId = attachment.getMessageId();
		MessagePartBody attachPart = mService.users().messages().attachments().
				get(mConfig.getEmail(), messageId, attId).execute();
		byte[] fileByteArray = Base64.decodeBase64(attachPart.getData());
		attachment.setData(getApplicationContext(), fileByteArray);
		attachment.save();
	}

	/**
	 * Collects every page before saving anything, so a failure partway through saves no drafts.
	 * The loop stops on a page with no drafts or no next token; two pages of drafts take two list
	 * calls.
	 */
	private void fetchDrafts() throws IOException {
		if (!mConfig.shouldIncludeDrafts()) {
			Log.d(TAG, "Skipping drafts");
			return;
		}
		Log.d(TAG, "Fetching drafts");
		ListDraftsResponse response = mService.users().drafts().list(mConfig.getEmail()).execute();

		List<Draft> drafts = new ArrayList<>();
		String pageToken = null;
		while (response.getDrafts() != null) {
			drafts.addAll(response.getDrafts());
			if (response.getNextPageToken() == null) {
				break;
			}
			pageToken = response.getNextPageToken();
			response = mService.users().drafts().list(mConfig.getEmail()).setPageToken(pageToken).execute();
		}

		for (Draft draft : drafts) {
			DraftRush draftRush = new DraftRush(getApplicationContext(), mConfig.getEmail(), draft);
			draftRush.save();
		}
	}

	/**
	 * Clears the label's page token so the next load treats the label as never loaded, then
	 * deletes this account's messages carrying the label.
	 */
	private void deleteLabelData(String labelId) {
		Log.d(TAG, "deleteLabelData(" + labelId + ")");
		LabelRush labelRush = getLabel(labelId);
		labelRush.setNextPageToken(null);
		labelRush.save();

		List<MessageRush> messagesToDelete = new RushSearch()
				.whereEqual("email", mConfig.getEmail())
				.and()
				.whereEqual("labels", labelRush)
				.find(MessageRush.class);
		for (MessageRush message : messagesToDelete) {
			message.delete();
		}

		// delete threads that are left without messages
		List<ThreadRush> threadsToDelete = new RushSearch().find(ThreadRush.class);
		for (ThreadRush threadRush : threadsToDelete) {
			if (threadRush.getMessages() == null ||
					threadRush.getMessages().size() == 0) {
				threadRush.delete();
			}
		}
	}

	/**
	 * The profile goes first, so the next load sees needsFullLoad as true. Labels, attachments,
	 * messages, drafts and threads of the account follow, with the threads removed in one batch
	 * call through RushCore.
	 */
	private void deleteAllData() {
		Log.d(TAG, "deleteAllData()");
		if (getProfile() != null) {
			getProfile().delete();
		}

		RushSearch search = new RushSearch().whereEqual("emailAddress", mConfig.getEmail());
		List<LabelRush> labels = search.find(LabelRush.class);
		for (LabelRush label : labels) {
			label.delete();
		}

		List<AttachmentRush> attachments = new RushSearch().whereEqual("email", mConfig.getEmail()).find(AttachmentRush.class);
		for (AttachmentRush attachment : attachments) {
			attachment.delete();
		}

		List<MessageRush> messages = new RushSearch().whereEqual("email", mConfig.getEmail()).find(MessageRush.class);
		for (MessageRush message : messages) {
			message.delete();
		}

		List<DraftRush> drafts = new RushSearch().whereEqual("email", mConfig.getEmail()).find(DraftRush.class);
		for (DraftRush draft : drafts) {
			draft.delete();
		}

		List<ThreadRush> threadsToDelete = new RushSearch().whereEqual("email", mConfig.getEmail()).find(ThreadRush.class);
		RushCore.getInstance().delete(threadsToDelete);

		// A zero grace period deletes every file in the account directory that was modified before
		// now.
		deleteFiles(0L);
	}

	/**
	 * Deletes files in the account's data directory whose last change is more than gracePeriod
	 * ago. With a one-week grace period, a file modified eight days ago is deleted and one
	 * modified six days ago is kept.
	 */
	private void deleteFiles(long gracePeriod) {
		long now = System.currentTimeMillis();
		Log.d(TAG, "deleteFiles(" + gracePeriod + ")");
		String filePath = GmailPreferenceManager.getFilePath(getApplicationContext(), mConfig.getEmail());
		File dataDir = new File(filePath);
		for (String fileName : dataDir.list()) {
			File file = new File(dataDir, fileName);
			if (file.lastModified() < (now - gracePeriod)) {
				Log.d(TAG, "Deleting " + filePath + fileName);
				file.delete();
			}
		}
	}

	/**
	 * Message and thread dates are compared with an epoch-millisecond cutoff. Each expired message
	 * also takes its attachment records. Threads are judged by their own date, independently of
	 * their messages.
	 */
	private void deleteOldData(long gracePeriod) {
		long expires = System.currentTimeMillis() - gracePeriod;
		List<MessageRush> messages = new RushSearch().whereEqual("email", mConfig.getEmail()).find(MessageRush.class);
		for (MessageRush message : messages) {
			if (message.getDate() < expires) {
				Log.d(TAG, "Deleting message: " + message.getMessageId());
				message.delete();
				List<AttachmentRush> attachments = new RushSearch()
						.whereEqual("email", mConfig.getEmail())
						.and()
						.whereEqual("messageId", message.getMessageId())
						.find(AttachmentRush.class);
				for (AttachmentRush attachment : attachments) {
					Log.d(TAG, "Deleting attachment for: " + attachment.getMessageId());
					attachment.delete();
				}
			}
		}

		List<ThreadRush> threads = new RushSearch().whereEqual("email", mConfig.getEmail()).find(ThreadRush.class);
		for (ThreadRush thread : threads) {
			if (thread.getDate() < expires) {
				Log.d(TAG, "Deleting thread: " + thread.getThreadId());
				thread.delete();
			}
		}

		deleteFiles(gracePeriod);
	}

	/**
	 * Returns the account's profile record, or null when none is stored, as the callers' null
	 * checks expect.
	 */
	private ProfileRush getProfile() {
		return new RushSearch()
				.whereEqual("emailAddress", mConfig.getEmail())
				.findSingle(ProfileRush.class);
	}

	/**
	 * Returns the account's record for labelId, or null when the label is not stored.
	 */
	private LabelRush getLabel(String labelId) {
		return new RushSearch()
				.whereEqual("emailAddress", mConfig.getEmail())
				.and()
				.whereEqual("labelId", labelId)
				.findSingle(LabelRush.class);
	}

	/**
	 * Looks up the stored message named by the config's id for this account.
	 */
	private MessageRush getMessage() {
		return new RushSearch()
				.whereEqual("email", mConfig.getEmail())
				.and()
				.whereEqual("messageId", mConfig.getId())
				.findSingle(MessageRush.class);
	}

	/**
	 * The stored history id string is parsed as a BigInteger start id, so the profile must exist
	 * and hold a numeric id. The label filter is added only for label syncs.
	 */
	private Gmail.Users.History.List prepareHistoryList(String labelId) throws IOException {
		BigInteger startHistoryId = new BigInteger(getProfile().getHistoryId());
		Gmail.Users.History.List request = mService.users().history().list(mConfig.getEmail()).setStartHistoryId(startHistoryId);
		if (labelId != null) {
			request.setLabelId(labelId);
		}
		return request;
	}

	/**
	 * With at least one record, drafts are refreshed and each record is applied in order. Added
	 * messages are collected in a set, label changes are applied to the stored copies, and
	 * deletions are handled immediately. Threads for the added messages are fetched once, after
	 * all records.
	 */
	private void processHistory(List<History> histories) throws IOException {
		if (histories.size() > 0) {
			fetchDrafts();
			Set<Message> messagesToFetch = new HashSet<>();
			int counter = 1;
			for (History history : histories) {
				Log.d(TAG, "Processing history " + counter++ + " of " + histories.size());
				List<HistoryMessageAdded> messagesAdded = history.getMessagesAdded();
				if (messagesAdded != null) {
					for (HistoryMessageAdded messageAdded : messagesAdded) {
						messagesToFetch.add(messageAdded.getMessage());
					}
					Log.d(TAG, "Messages added " + messagesAdded.size());
				}
				List<HistoryLabelAdded> messagesLabelsAdded = history.getLabelsAdded();
				if (messagesLabelsAdded != null) {
					for (HistoryLabelAdded historyLabelAdded : messagesLabelsAdded) {
						Log.d(TAG, "Labels added: " + historyLabelAdded.getLabelIds());
						addLabels(historyLabelAdded.getMessage().getId(), historyLabelAdded.getLabelIds());
					}
				}
				List<HistoryLabelRemoved> messagesLabelsRemoved = history.getLabelsRemoved();
				if (messagesLabelsRemoved != null) {
					for (HistoryLabelRemoved historyLabelRemoved : messagesLabelsRemoved) {
						Log.d(TAG, "Labels removed: " + historyLabelRemoved.getLabelIds());
						removeLabels(historyLabelRemoved.getMessage().getId(), historyLabelRemoved.getLabelIds());
					}
				}
				List<HistoryMessageDeleted> messagesDeleted = history.getMessagesDeleted();
				if (messagesDeleted != null) {
					Log.d(TAG, "Deleting " + messagesDeleted.size());
					List<String> messageIds = new ArrayList<>();
					for (HistoryMessageDeleted historyMessageDeleted : messagesDeleted) {
						messageIds.add(historyMessageDeleted.getMessage().getId());
					}
					List<MessageRush> messagesToDelete = new RushSearch()
							.whereIN("messageId", mSanitizer.sanitizeList(messageIds))
							.and()
							.whereEqual("email", mConfig.getEmail())
							.find(MessageRush.class);
					for (MessageRush message : messagesToDelete) {
						ThreadRush messageThread = new RushSearch()
								.whereEqual("threadId", message.getThreadId())
								.and()
								.whereEqual("email", mConfig.getEmail())
								.findSingle(ThreadRush.class);

						// A thread whose only stored message is deleted is removed as a whole.
						// With two or more messages, only the message is deleted and the thread is
						// refetched; a Gmail error during that refetch is logged and skipped.
						if (messageThread != null && messageThread.getMessages().size() == 1) {
							Log.d(TAG, "Deleted thread " + messageThread.getSnippet());
							messageThread.delete();
						}
						else {
							Log.d(TAG, "Deleted message " + message.getSnippet());
							message.delete();
							try {
								fetchThread(message.getThreadId());
							} catch (GoogleJsonResponseException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Added messages are reduced to distinct thread ids: three added messages in two
			// threads cause two thread fetches.
			fetchFullMessages(new ArrayList<>(messagesToFetch));
		}
	}

	/**
	 * Each listed thread is refetched with threads.get, so the stored ThreadRush is built from the
	 * full thread rather than the list entry.
	 */
	private void fetchThreadsForResponse(ListThreadsResponse threadsResponse) throws IOException {
		List<com.google.api.services.gmail.model.Thread> threads = threadsResponse.getThreads();
		if (threads != null && threads.size() > 0) {
			int counter = 1;
			for (com.google.api.services.gmail.model.Thread thread : threads) {
				Log.d(TAG, "processThreads(" + thread.getId() + ")");
				updateNotification("Processing thread " + counter++ + " of " + threads.size());
				thread = mService.users().threads().get(mConfig.getEmail(), thread.getId()).execute();
				ThreadRush threadRush = new ThreadRush(getApplicationContext(), mConfig.getEmail(), thread);
				threadRush.save();
			}
		}
	}

	/**
	 * The server is changed first, and the stored message takes the label list the API returns, so
	 * local labels match the server even if they had drifted.
	 */
	private void modifyMessage() throws IOException {
		ModifyMessageRequest modifyMessageRequest = new ModifyMessageRequest()
				.setAddLabelIds(mConfig.getLabelsToAdd())
				.setRemoveLabelIds(mConfig.getLabelsToRemove());
		Message message = mService.users().messages().modify(mConfig.getEmail(), mConfig.getId(), modifyMessageRequest).execute();
		modifySavedMessage(message);
		modifyLabelUnreadCount(message);
	}

	/**
	 * When UNREAD is added, the returned label list already contains it, so every label on the
	 * message, UNREAD included, goes up by one. On removal, UNREAD is no longer in that list, so
	 * it is decremented explicitly: marking an inbox message read takes UNREAD from 5 to 4 and
	 * INBOX from 3 to 2. If both lists name UNREAD, only the add branch runs.
	 */
	private void modifyLabelUnreadCount(Message message) {
		if (mConfig.getLabelsToAdd().contains("UNREAD")) {
			for (String id : message.getLabelIds()) {
				incrementUnreadCount(getLabel(id));
			}
		}
		else if (mConfig.getLabelsToRemove().contains("UNREAD")) {
			decrementUnreadCount(getLabel("UNREAD"));
			for (String id : message.getLabelIds()) {
				decrementUnreadCount(getLabel(id));
			}
		}
	}

	/**
	 * A label that is not stored locally comes in as null and is skipped.
	 */
	private void incrementUnreadCount(LabelRush labelRush) {
		if (labelRush != null) {
			labelRush.setMessagesUnread(labelRush.getMessagesUnread() + 1);
			labelRush.save();
		}
	}

	/**
	 * The count never drops below zero: 0 stays 0.
	 */
	private void decrementUnreadCount(LabelRush labelRush) {
		if (labelRush != null) {
			labelRush.setMessagesUnread(Math.max(0, labelRush.getMessagesUnread() - 1));
			labelRush.save();
		}
	}

	private void modifySavedMessage(Message message) {
		modifySavedMessage(message.getId(), message.getLabelIds());
	}

	/**
	 * Replaces the stored label list wholesale, then recomputes the thread's labels. The message
	 * and its thread must already be stored.
	 */
	private void modifySavedMessage(String id, List<String> labels) {
		MessageRush messageRush =
				new RushSearch()
						.whereEqual("email", mConfig.getEmail())
						.and()
						.whereEqual("messageId", id)
						.findSingle(MessageRush.class);
		messageRush.setLabels(labels);
		messageRush.save();
		updateThread(messageRush.getThreadId());
	}

	/**
	 * Merges the added ids into the stored labels through a set, so duplicates collapse and order
	 * is not kept. A message that is not stored locally is ignored.
	 */
	private void addLabels(String id, List<String> addLabelIds) {
		MessageRush messageRush =
				new RushSearch()
						.whereEqual("email", mConfig.getEmail())
						.and()
						.whereEqual("messageId", id)
						.findSingle(MessageRush.class);
		if (messageRush != null) {
			Set<String> labelIdSet = new HashSet<>();
			if (messageRush.getLabels() != null) {
				labelIdSet.addAll(messageRush.getLabels());
			}
			labelIdSet.addAll(addLabelIds);
			List<String> labelIds = new ArrayList<>(labelIdSet);
			messageRush.setLabels(labelIds);
			messageRush.save();
			updateThread(messageRush.getThreadId());
		}
	}

	/**
	 * Removes the given ids from the stored labels through a set; ids the message never had are
	 * ignored, as are messages that are not stored.
	 */
	private void removeLabels(String id, List<String> removedLabelIds) {
		MessageRush messageRush =
				new RushSearch()
						.whereEqual("email", mConfig.getEmail())
						.and()
						.whereEqual("messageId", id)
						.findSingle(MessageRush.class);
		if (messageRush != null) {
			Set<String> labelIdSet = new HashSet<>();
			if (messageRush.getLabels() != null) {
				labelIdSet.addAll(messageRush.getLabels());
			}
			labelIdSet.removeAll(removedLabelIds);
			List<String> labelIds = new ArrayList<>(labelIdSet);
			messageRush.setLabels(labelIds);
			messageRush.save();
			updateThread(messageRush.getThreadId());
		}
	}

	/**
	 * Recomputes the thread's labels from its messages; the thread record must exist.
	 */
	private void updateThread(String threadId) {
		ThreadRush threadRush =
				new RushSearch()
						.whereEqual("email", mConfig.getEmail())
						.and()
						.whereEqual("threadId", threadId)
						.findSingle(ThreadRush.class);
		threadRush.extractLabelsFromMessages();
		threadRush.save();
	}

	/**
	 * Recounts each label as the number of this account's messages whose labels contain both
	 * UNREAD and that label; for UNREAD itself, this is every unread message. The UNREAD label
	 * must be stored.
	 */
	private void updateUnreadCounts() {
		LabelRush unread = getLabel("UNREAD");
		List<LabelRush> labels = new RushSearch().whereEqual("emailAddress", mConfig.getEmail()).find(LabelRush.class);
		for (LabelRush labelRush : labels) {
			long unreadCount =
					new RushSearch()
							.whereEqual("email", mConfig.getEmail())
							.and()
							.whereContains("labels", unread.getLabelId())
							.and()
							.whereContains("labels", labelRush.getLabelId())
							.count(MessageRush.class);
			labelRush.setMessagesUnread((int) unreadCount);
			labelRush.save();
		}
	}

	/**
	 * The local copy is changed only after the remote trash call succeeds.
	 */
	private void trashMessage() throws IOException {
		try {
			mService.users().messages().trash(mConfig.getEmail(), mConfig.getId()).execute();
			trashLocalMessage();
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			// A 404 means the message is already gone remotely, so deleteMessage just drops the
			// local copy. Any other error fails the request.
			if (e.getDetails().getCode() == 404) {
				// message no longer exists remotely
				deleteMessage();
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Edits the stored list in place and saves it through modifySavedMessage: [INBOX, UNREAD]
	 * becomes [UNREAD, TRASH].
	 */
	private void trashLocalMessage() {
		List<String> labels = getMessage().getLabels();
		labels.add("TRASH");
		labels.remove("INBOX");
		modifySavedMessage(mConfig.getId(), labels);
	}

	private void untrashMessage() throws IOException {
		mService.users().messages().untrash(mConfig.getEmail(), mConfig.getId()).execute();
		untrashLocalMessage();
	}

	/**
	 * Reverses trashing: [UNREAD, TRASH] becomes [UNREAD, INBOX]. INBOX is added whether or not
	 * the message was in the inbox before it was trashed.
	 */
	private void untrashLocalMessage() {
		List<String> labels = getMessage().getLabels();
		labels.remove("TRASH");
		labels.add("INBOX");
		modifySavedMessage(mConfig.getId(), labels);
	}

	/**
	 * Gmail errors are logged rather than rethrown, so the request still finishes. Other
	 * IOExceptions propagate after the finally block has removed the local copy.
	 */
	private void deleteMessage() throws IOException {
		try {
			mService.users().messages().delete(mConfig.getEmail(), mConfig.getId()).execute();
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} finally {
			// whether successful or not, remove locally
			MessageRush messageRush = getMessage();
			if (messageRush != null) {
				messageRush.delete();
			}
		}
	}

	/**
	 * Stores each affected thread in full rather than storing messages one by one.
	 */
	private void fetchFullMessages(List<Message> messages) throws IOException {
		Log.d(TAG, "Fetching " + messages.size() + " messages");
		List<String> threadIds = getUniqueThreadIds(messages);
		for (String threadId : threadIds) {
			fetchThread(threadId);
		}
	}

	/**
	 * A set removes duplicate thread ids; the order of the result is unspecified.
	 */
	private List<String> getUniqueThreadIds(List<Message> messages) {
		Set<String> threadIdSet = new HashSet<>();
		for (Message message : messages) {
			threadIdSet.add(message.getThreadId());
		}
		return new ArrayList<>(threadIdSet);
	}

	/**
	 * Refetches the whole thread and stores it, so its messages and labels reflect the server.
	 */
	private void fetchThread(String threadId) throws IOException {
		Log.d(TAG, "Fetching thread " + threadId);
		com.google.api.services.gmail.model.Thread thread = mService.users().threads().get(mConfig.getEmail(), threadId).execute();
		ThreadRush threadRush = new ThreadRush(getApplicationContext(), mConfig.getEmail(), thread);
		threadRush.save();
	}

	/**
	 * In debug mode the stored id never advances, so the same history is replayed on every load.
	 * Outside debug mode the profile must exist.
	 */
	private void saveHistoryId(String historyId) {
		if (!mConfig.isDebugMode()) {
			ProfileRush profileRush = getProfile();
			profileRush.setHistoryId(historyId);
			profileRush.save();
		}
	}

	/**
	 * The token is dropped when no profile is stored.
	 */
	private void saveNextPageTokenToProfile(String nextPageToken) {
		ProfileRush profileRush = getProfile();
		if (profileRush != null) {
			profileRush.setThreadNextPageToken(nextPageToken);
			profileRush.save();
		}
	}

	/**
	 * The token is dropped when the label is not stored.
	 */
	private void saveNextPageTokenToLabel(String labelId, String nextPageToken) {
		LabelRush labelRush = getLabel(labelId);
		if (labelRush != null) {
			labelRush.setNextPageToken(nextPageToken);
			labelRush.save();
		}
	}


	/**
	 * Progress payload for STATUS_PROGRESS; fetchLabels passes -1 when only the text is
	 * meaningful.
	 */
	private Bundle buildProgressBundle(int numericProgress, String textualProgress) {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PROGRESS_NUMERIC, numericProgress);
		bundle.putString(EXTRA_PROGRESS_TEXT, textualProgress);
		return bundle;
	}

	/**
	 * Collapses labels shared by several clients according to LabelRush equality; clients with
	 * null or empty label lists add nothing.
	 */
	private Set<LabelRush> getUniqueClientLabels(@NonNull List<ClientRush> clients) {
		Set<LabelRush> labelRushSet = new HashSet<>();
		for (ClientRush client : clients) {
			List<LabelRush> labels = client.getLabelList();
			if (labels != null && labels.size() != 0) {
				for (LabelRush label : labels) {
					labelRushSet.add(label);
				}
			}
		}

		return labelRushSet;
	}

	/**
	 * Request parameters carried through the Intent as a Parcelable. Setters return this so calls
	 * can chain. Defaults: 10 results per page, attachments and drafts off, debug off, and a
	 * 10240-byte attachment limit.
	 */
	public static class ServiceConfiguration implements Parcelable
	{
		private String email;
		private String labelId; // for fetching threads specific to this label
		private long maxResults = 10;
		private boolean includeAttachments = false;
		private int maxAttachmentSizeInBytes = 10240;
		private boolean includeDrafts = false;
		private boolean debugMode = false;
		private String id;
		private List<String> labelsToAdd = new ArrayList<>();
		private List<String> labelsToRemove = new ArrayList<>();

		public ServiceConfiguration() {
		}

		/**
		 * Must read fields in exactly the order writeToParcel writes them. The boolean order is
		 * attachments, debug, drafts, which differs from the declaration order, so both methods
		 * must change together. The string lists are read into the lists created by the field
		 * initialisers.
		 */
		protected ServiceConfiguration(Parcel in) {
			this.email = in.readString();
			this.labelId = in.readString();
			this.maxResults = in.readLong();
			this.includeAttachments = in.readByte() != 0;
			this.debugMode = in.readByte() != 0;
			this.includeDrafts = in.readByte() != 0;
			this.maxAttachmentSizeInBytes = in.readInt();
			this.id = in.readString();
			in.readStringList(this.labelsToAdd);
			in.readStringList(this.labelsToRemove);
		}

		public String getEmail() {
			return email;
		}

		public ServiceConfiguration setEmail(String email) {
			this.email = email;
			return this;
		}

		public String getLabelId() {
			return labelId;
		}

		public ServiceConfiguration setLabelId(String labelId) {
			this.labelId = labelId;
			return this;
		}

		public long getMaxResults() {
			return maxResults;
		}

		public ServiceConfiguration setMaxResults(long maxResults) {
			this.maxResults = maxResults;
			return this;
		}


		public boolean isIncludeAttachments() {
			return includeAttachments;
		}

		public ServiceConfiguration setIncludeAttachments(boolean includeAttachments) {
			this.includeAttachments = includeAttachments;
			return this;
		}

		public int getMaxAttachmentSizeInBytes() {
			return maxAttachmentSizeInBytes;
		}

		public ServiceConfiguration setMaxAttachmentSizeInBytes(int maxAttachmentSizeInBytes) {
			this.maxAttachmentSizeInBytes = maxAttachmentSizeInBytes;
			return this;
		}

		public boolean shouldIncludeDrafts() {
			return includeDrafts;
		}

		public ServiceConfiguration setIncludeDrafts(boolean includeDrafts) {
			this.includeDrafts = includeDrafts;
			return this;
		}

		public boolean isDebugMode() {
			return debugMode;
		}

		public ServiceConfiguration setDebugMode(boolean debugMode) {
			this.debugMode = debugMode;
			return this;
		}

		public String getId() {
			return id;
		}

		public ServiceConfiguration setId(String id) {
			this.id = id;
			return this;
		}

		public List<String> getLabelsToAdd() {
			return labelsToAdd;
		}

		/**
		 * Stores the given list itself; modifyLabelUnreadCount later calls contains on it.
		 */
		public ServiceConfiguration setLabelsToAdd(List<String> labelsToAdd) {
			this.labelsToAdd = labelsToAdd;
			return this;
		}

		public List<String> getLabelsToRemove() {
			return labelsToRemove;
		}

		public ServiceConfiguration setLabelsToRemove(List<String> labelsToRemove) {
			this.labelsToRemove = labelsToRemove;
			return this;
		}
		/**
		 * The parcel holds no file descriptors, hence 0.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write order defines the parcel layout that the Parcel constructor reads back.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.email);
			dest.writeString(this.labelId);
			dest.writeLong(this.maxResults);
			dest.writeByte(this.includeAttachments ? (byte) 1 : (byte) 0);
			dest.writeByte(this.debugMode ? (byte) 1 : (byte) 0);
			dest.writeByte(this.includeDrafts ? (byte) 1 : (byte) 0);
			dest.writeInt(this.maxAttachmentSizeInBytes);
			dest.writeString(this.id);
			dest.writeStringList(this.labelsToAdd);
			dest.writeStringList(this.labelsToRemove);
		}

		/**
		 * Android uses this creator when getParcelableExtra rebuilds the config from the Intent.
		 */
		public static final Parcelable.Creator<ServiceConfiguration> CREATOR = new Parcelable.Creator<ServiceConfiguration>()
		{
			@Override
			public ServiceConfiguration createFromParcel(Parcel source) {
				return new ServiceConfiguration(source);
			}

			@Override
			public ServiceConfiguration[] newArray(int size) {
				return new ServiceConfiguration[size];
			}
		};
	}

	private void prepareNotification() {
	}

	private void updateNotification(String contentText) {
	}

	/**
	 * Uses a system warning icon, and the title pairs the account email with the config's labelId.
	 */
	private Notification.Builder prepareNotificationBuilder() {
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		int icon = android.R.drawable.stat_sys_warning;
		builder.setSmallIcon(icon);
		builder.setContentTitle(mConfig.getEmail() + " - " + mConfig.getLabelId());
		return builder;
	}

	/**
	 * The notification id is this service object's hashCode, so each post from the same instance
	 * replaces the previous notification.
	 */
	private void postNotification(Notification.Builder builder) {
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(hashCode(), notification);
	}

	private void cancelNotification() {
	}
}
