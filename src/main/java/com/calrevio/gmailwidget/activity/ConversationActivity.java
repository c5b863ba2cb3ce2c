/*
 * Shows one mail thread from the local Rush store in a ViewPager, one page per message, and lets
 * the user change labels, trash, delete, reply, forward and open attachments. onCreate only wires
 * views and records the thread id, label and message index from the intent or saved state;
 * onResume re-reads the thread, rebuilds the pager and picks the starting message in showContent.
 * Label, trash, untrash and delete requests go to DownloadService with a ResultReceiver, and on
 * success every widget is refreshed through UpdateService. The boolean label fields mirror the
 * message on screen: analyseLabels sets them, the menu handlers flip them, and setupToolbar makes
 * onPrepareOptionsMenu redraw titles and icons from them.
 */
package com.calrevio.gmailwidget.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.rushorm.core.RushSearch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailclient.model.AttachmentRush;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailclient.service.DownloadService;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.GAHelper;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.fragment.MessageFragment;
import com.calrevio.gmailwidget.fragment.dialog.RateDialogFragment;
import com.calrevio.gmailwidget.service.UpdateService;
import com.calrevio.gmailwidget.source.AbstractGmailSource;
import com.calrevio.gmailwidget.util.PreferenceHelper;
import com.calrevio.gmailwidget.util.WidgetManagerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.calrevio.gmailwidget.receiver.ItemClickedReceiver;
import com.calrevio.gmailwidget.util.PermissionsHelper;

/**
 * Shows one thread with one pager page per message. The toolbar toggles labels on the message on
 * screen, and the FAB fans out reply, reply-all and forward. Service callbacks use
 * DownloadService.STATUS_FINISHED for success and STATUS_ERROR for failure.
 */
public class ConversationActivity extends AppCompatActivity {
    public static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Keys for the saved index and count. getExtras reads them from whatever bundle it gets, so a
     * launching intent may carry them as well as a restored state.
     */
    private static final String STATE_MESSAGE_INDEX = "currentMessageIndex";
    private static final String STATE_TOTAL_MESSAGES = "totalMessages";

    /**
     * View references looked up once in onCreate and kept for the life of the activity.
     */
    private Toolbar mToolbar;
    private TextView mSubject;
    private FloatingActionButton mFab;
    private FloatingActionButton mReplyButton;
    private FloatingActionButton mReplyAllButton;
    private FloatingActionButton mForwardButton;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private Tracker mTracker;

    /**
     * Id read from the extras; queryThread loads mThread by it on each resume and after each
     * successful label change.
     */
    private String mThreadId;
    private ThreadRush mThread;
    private String mLabelName;
    /**
     * -1 means no message has been chosen yet; showContent then picks the first unread message or
     * the last one. Any other value is used as a pager position.
     */
    private int mCurrentMessageIndex = -1;
    /**
     * Message count recorded when showContent chose the index; it is saved and restored together
     * with the index.
     */
    private int mTotalMessages;

    /**
     * Mirror the labels of the message on screen. analyseLabels derives them, and the menu and
     * trash handlers flip them as soon as a request is sent, before the service answers, so a
     * failed request leaves them showing the requested state.
     */
    private boolean mArchived;
    private boolean mStarred;
    private boolean mImportant;
    private boolean mSpam;
    private boolean mTrash;

    /**
     * Stored as the tag of the subject view to remember whether it is currently showing the long
     * or the short line limit.
     */
    private enum SubjectState {
        COLLAPSED, EXPANDED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only views and listeners are set up here. The thread itself is loaded in onResume, so
        // this method never touches mThread.
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_conversation);

        // Clears the activity title so only the subject view shows the thread's heading.
        setTitle("");

        mToolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mSubject = (TextView) findViewById(R.id.conversation_subject);
        // The tag starts as COLLAPSED, so the first tap allows 10 lines and the next one goes back
        // to 2.
        mSubject.setTag(SubjectState.COLLAPSED);
        mSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSubject.getTag().equals(SubjectState.COLLAPSED)) {
                    mSubject.setMaxLines(10);
                    mSubject.setTag(SubjectState.EXPANDED);
                } else if (mSubject.getTag().equals(SubjectState.EXPANDED)){
                    mSubject.setMaxLines(2);
                    mSubject.setTag(SubjectState.COLLAPSED);
                }
            }
        });
        mFab = (FloatingActionButton) findViewById(R.id.fab_create);
        mReplyButton = (FloatingActionButton) findViewById(R.id.fab_reply);
        mReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_REPLY);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.INITIATE_REPLY)
                        .build());

                // The fan is folded back without animation before the composer opens, so the
                // buttons are not left spread out when the user comes back.
                fanInInstant();

                MessageRush message = getCurrentMessage();

                // The To address comes from getToForReply, which skips back over the account's own
                // messages. The subject gets the reply prefix string and a space, and the current
                // message's text is passed as the quote.
                sendMessage(getToForReply(mCurrentMessageIndex), null,
                        getString(R.string.reply_prefix) + " " + message.getSubject(), message.getText());
            }
        });

        mReplyAllButton = (FloatingActionButton) findViewById(R.id.fab_reply_all);
        mReplyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_REPLY_ALL);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.INITIATE_REPLY_ALL)
                        .build());

                fanInInstant();

                // Reply-all uses the same To as reply, plus a Cc built from the message's
                // recipients and Cc with the account's own address dropped.
                MessageRush message = getCurrentMessage();

                // send
                sendMessage(getToForReply(mCurrentMessageIndex), getCcForReplyAll(message),
                        getString(R.string.reply_prefix) + " " + message.getSubject(), message.getText());
            }
        });

        mForwardButton = (FloatingActionButton) findViewById(R.id.fab_forward);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_FORWARD);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.INITIATE_FORWARD)
                        .build());

                fanInInstant();

                // Forward passes no To and no Cc, so sendMessage adds neither extra and the
                // composer starts with empty recipient fields.
                MessageRush message = getCurrentMessage();

                // send
                sendMessage(null, null,
                        getString(R.string.forward_prefix) + " " + message.getSubject(), message.getText());
            }
        });
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_ADD);

                // Rotation 0 means the fan is closed; fanOut turns the FAB to 225 and fanIn back
                // to 0. A tap while the FAB is still turning reads a non-zero rotation and so
                // folds the fan in.
                if (mFab.getRotation() == 0) {
                    fanOut();
                } else {
                    fanIn();
                }
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // A fresh launch reads the intent extras. A recreated activity reads the bundle written by
        // onSaveInstanceState, which uses the same keys, so both go through getExtras.
        if (savedInstanceState == null) {
            getExtras(getIntent().getExtras());
        } else {
            getExtras(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the keys getExtras reads, so the restored activity reopens the same thread
        // at the same message.
        outState.putString(ItemClickedReceiver.EXTRA_LABEL, mLabelName);
        outState.putString(ItemClickedReceiver.EXTRA_THREAD_ID, mThreadId);
        outState.putInt(STATE_MESSAGE_INDEX, mCurrentMessageIndex);
        outState.putInt(STATE_TOTAL_MESSAGES, mTotalMessages);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the thread id, label and index with those of the new intent. If it carries no
        // index, the index falls back to -1 and showContent picks the starting message again when
        // onResume follows.
        getExtras(intent.getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread is read again on every resume so changes made elsewhere, or the thread being
        // removed, are seen here. No row or no message list ends the activity with a toast.
        queryThread();
        if (mThread == null || mThread.getMessages() == null) {
            GAHelper.trackScreenView(mTracker, GAHelper.Screens.CONVERSATION_DELETED);
            Toast.makeText(this, R.string.error_thread_not_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            GAHelper.trackScreenView(mTracker, GAHelper.Screens.CONVERSATION_VIEW);
            // A new adapter is set on each resume, so the pages are built from the freshly loaded
            // thread.
            setupViewPager();
            showContent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getCurrentMessage gives null while no thread is loaded, and then the menu is left as
        // inflated.
        MessageRush message = getCurrentMessage();
        if (message != null) {
            menu.findItem(R.id.action_attachments)
                    .setVisible(message.getAttachments() != null && message.getAttachments().size() != 0);

            // An archived message offers Move to inbox in the overflow only; otherwise Archive
            // sits in the toolbar when there is room.
            if (mArchived) {
                menu.findItem(R.id.action_archive)
                        .setTitle(R.string.action_move_to_inbox)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.findItem(R.id.action_archive)
                        .setTitle(R.string.action_archive)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (mStarred) {
                menu.findItem(R.id.action_star)
                        .setIcon(getResources().getDrawable(R.drawable.ic_action_toggle_star_white))
                        .setTitle(R.string.action_star_remove);
            } else {
                menu.findItem(R.id.action_star)
                        .setIcon(getResources().getDrawable(R.drawable.ic_action_toggle_star_outline_white))
                        .setTitle(R.string.action_star_add);
            }
            if (mImportant) {
                menu.findItem(R.id.action_important)
                        .setIcon(getResources().getDrawable(R.drawable.ic_action_action_label_white))
                        .setTitle(R.string.mark_not_important);
            } else {
                menu.findItem(R.id.action_important)
                        .setIcon(getResources().getDrawable(R.drawable.ic_action_action_label_outline_white))
                        .setTitle(R.string.mark_important);
            }
            if (mTrash) {
                menu.findItem(R.id.action_trash)
                        .setTitle(R.string.action_untrash)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.findItem(R.id.action_trash)
                        .setTitle(R.string.action_trash)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (mSpam) {
                menu.findItem(R.id.action_report_spam)
                        .setTitle(R.string.report_not_spam);
            } else {
                menu.findItem(R.id.action_report_spam)
                        .setTitle(R.string.report_spam);
            }
            // Permanent delete is offered only for a message that is in trash or in spam.
            if (mTrash || mSpam) {
                menu.findItem(R.id.action_delete).setVisible(true);
            } else {
                menu.findItem(R.id.action_delete).setVisible(false);
            }
            // Shown only when the message has a non-empty unsubscribe value, which the handler
            // opens as a URI.
            menu.findItem(R.id.action_unsubscribe).setVisible(
                    !TextUtils.isEmpty(message.getUnsubscribe())
            );
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read straight by index, so this handler expects the thread loaded in onResume to still
        // be present.
        MessageRush currentMessage = mThread.getMessages().get(mCurrentMessageIndex);

        // Each case fills these lists as needed and passes them to modifyLabels; empty lists mean
        // nothing to add or remove.
        List<String> labelsToAdd     = new ArrayList<>();
        List<String> labelsToRemove  = new ArrayList<>();

        switch (item.getItemId()) {
            case android.R.id.home:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_UP);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.UP)
                        .build());
                // Up opens the mail app at this account and label through getGmailIntent. If no
                // activity can take that intent, this activity simply finishes.
                final Intent intent = AbstractGmailSource.getGmailIntent(mThread.getEmail(), mLabelName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    finish();
                }
                setupToolbar();
                return true;
            case R.id.action_attachments:
                showAttachmentList();
                return true;
            // Archive and move to inbox pass exitImmediately true, so modifyLabels finishes the
            // activity right after sending the request and no snackbar appears on either outcome.
            case R.id.action_archive:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.TOGGLE_INBOX)
                        .build());
                if (mArchived) {
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_MOVE_TO_INBOX);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.ADD_LABEL)
                            .setLabel("INBOX")
                            .build());
                    // Moving to the inbox adds INBOX; the flag is flipped without waiting for the
                    // service.
                    labelsToAdd.add("INBOX");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, null, false, true);
                    mArchived = false;
                } else {
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_ARCHIVE);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.REMOVE_LABEL)
                            .setLabel("INBOX")
                            .build());
                    // Archiving removes only INBOX; all other labels stay.
                    labelsToRemove.add("INBOX");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, null, false, true);
                    mArchived = true;
                }
                setupToolbar();
                return true;
            case R.id.action_trash:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.TOGGLE_TRASH)
                        .build());
                // The trash helpers flip mTrash and refresh the menu themselves, so this case does
                // not call setupToolbar.
                if (mTrash) {
                    unTrashMessage(currentMessage);
                } else {
                    trashMessage(currentMessage);
                }
                return true;
            case R.id.action_star:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_STAR_TOGGLE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.TOGGLE_STAR)
                        .build());
                // Star and important changes keep the activity open: success is silent since no
                // success text or feedback flag is given, and failure shows check_connection with
                // a retry.
                if (mStarred) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.REMOVE_LABEL)
                            .setLabel("STARRED")
                            .build());
                    labelsToRemove.add("STARRED");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mStarred = false;
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.ADD_LABEL)
                            .setLabel("STARRED")
                            .build());
                    labelsToAdd.add("STARRED");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mStarred = true;
                }
                setupToolbar();
                return true;
            case R.id.action_important:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_TOGGLE_IMPORTANCE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.TOGGLE_IMPORTANT)
                        .build());
                if (mImportant) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.REMOVE_LABEL)
                            .setLabel("IMPORTANT")
                            .build());
                    labelsToRemove.add("IMPORTANT");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mImportant = false;
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.ADD_LABEL)
                            .setLabel("IMPORTANT")
                            .build());
                    labelsToAdd.add("IMPORTANT");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mImportant = true;
                }
                setupToolbar();
                return true;
            case R.id.action_mark_unread:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_UNREAD);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.MARK_UNREAD)
                        .build());
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                        .setAction(GAHelper.Actions.ADD_LABEL)
                        .setLabel("UNREAD")
                        .build());
                // Mark unread adds UNREAD and finishes at once. Staying would leave the message on
                // screen, and markAsRead would remove UNREAD again the next time showContent or a
                // page change runs for it.
                labelsToAdd.add("UNREAD");
                modifyLabels(currentMessage, labelsToAdd, new ArrayList<String>(), null, null, false, true);
                setupToolbar();
                return true;
            case R.id.action_unsubscribe:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_UNSUBSCRIBE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.UNSUBSCRIBE)
                        .build());
                // The unsubscribe value is parsed as a URI and handed to whichever app handles
                // ACTION_VIEW for it.
                Intent unsubscribe = new Intent(Intent.ACTION_VIEW);
                unsubscribe.setData(Uri.parse(currentMessage.getUnsubscribe()));
                startActivity(unsubscribe);
                setupToolbar();
                return true;
            case R.id.action_report_spam:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.TOGGLE_SPAM)
                        .build());
                // Leaving spam removes SPAM and adds INBOX back; reporting spam adds SPAM and
                // removes INBOX, so the message also leaves the inbox.
                if (mSpam) {
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_SPAM);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.REMOVE_LABEL)
                            .setLabel("SPAM")
                            .build());
                    labelsToRemove.add("SPAM");
                    labelsToAdd.add("INBOX");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mSpam = false;
                } else {
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_UNSPAM);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                            .setAction(GAHelper.Actions.ADD_LABEL)
                            .setLabel("SPAM")
                            .build());
                    labelsToAdd.add("SPAM");
                    labelsToRemove.add("INBOX");
                    modifyLabels(currentMessage, labelsToAdd, labelsToRemove, null, getString(R.string.check_connection), false, false);
                    mSpam = true;
                }
                setupToolbar();
                return true;
            case R.id.action_delete:
                MintHelper.logEvent(MintHelper.Events.MESSAGE_DELETE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.DELETE)
                        .build());
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                        .setAction(GAHelper.Actions.DELETE)
                        .build());
                // deleteMessage finishes the activity right after sending the request, so nothing
                // here waits for the result.
                deleteMessage(currentMessage);
                setupToolbar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // This is the request code passed in showAttachmentList. Only that request is handled,
            // and a cancelled one gives empty arrays and nothing to do.
            case PermissionsHelper.REQUEST_PERMISSION_CODE:
                if (grantResults.length == 0) {
                    break;
                }
                // Only the first result is checked, matching the single storage permission
                // requested. On grant the list is shown again so the user can pick the attachment
                // once more.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showAttachmentList();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(GAHelper.Categories.INFO)
                            .setAction(GAHelper.Actions.ERROR_PERMISSION_DENIED)
                            .setLabel(permissions[0])
                            .build());
                    Toast.makeText(this, R.string.error_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * A null bundle leaves every field as it was. A missing index gives -1 and a missing count
     * gives 0; missing strings give null.
     */
    private void getExtras(Bundle extras) {
        if (extras != null) {
            mLabelName = extras.getString(ItemClickedReceiver.EXTRA_LABEL);
            mThreadId = extras.getString(ItemClickedReceiver.EXTRA_THREAD_ID);
            mCurrentMessageIndex = extras.getInt(STATE_MESSAGE_INDEX, -1);
            mTotalMessages = extras.getInt(STATE_TOTAL_MESSAGES, 0);
        }
    }

    private void setupViewPager() {
        // Pages are built by MessageFragment from the thread id and position, so each fragment
        // finds its own message rather than being handed one.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return MessageFragment.newInstance(ConversationActivity.this, mThread.getId(), position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                MessageRush message = mThread.getMessages().get(position);
                // Messages sent by the account itself are titled with the sender_self string,
                // capitalised; others show the sender's name.
                return (message.getSenderEmail().equals(message.getEmail()))?
                        capital(getString(R.string.sender_self)) : message.getSender();
            }

            @Override
            public int getCount() {
                return mThread.getMessages().size();
            }

            @Override
            public long getItemId(int position) {
                // FragmentPagerAdapter names and finds its fragments by this id, so a fragment
                // stays tied to its message id rather than to its position in the list.
                return mThread.getMessages().get(position).getId().hashCode();
            }

            // Upper-cases only the first character, so for example me becomes Me.
            private String capital(String str) {
                return str.substring(0, 1).toUpperCase() + str.substring(1);
            }
        });

        // The listeners of the last resume go first, so each swipe is handled once.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_SWIPED);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(GAHelper.Categories.USER_ACTION)
                        .setAction(GAHelper.Actions.SELECT_MESSAGE_IN_CONVERSATION)
                        .build());
                // The index must change first, because markAsRead, analyseLabels and the menu all
                // read the message at mCurrentMessageIndex.
                mCurrentMessageIndex = position;
                markAsRead();
                analyseLabels();
                setupToolbar();
            }
        });

        // The tab strip is hidden for a single message, since there is nothing to switch between.
        if (mThread.getMessages().size() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        } else {
            mTabLayout.setVisibility(View.VISIBLE);
        }
        // Tab titles come from getPageTitle of the adapter set above.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void showContent() {
        List<MessageRush> messages = mThread.getMessages();
        if (messages != null && messages.size() != 0) {
            // An index is picked only when none was restored or passed in, or the restored one is
            // past a list that got shorter. It is the first message carrying UNREAD, or the last
            // one if none does. Example: with 5 messages unread at 2 and 4, the index is 2. With
            // none unread, it is 4.
            if (mCurrentMessageIndex == -1 || mCurrentMessageIndex >= messages.size()) {
                mTotalMessages = messages.size();
                mCurrentMessageIndex = mTotalMessages - 1;
                int index = 0;
                for (MessageRush message : messages) {
                    if (message.getLabels().contains("UNREAD")) {
                        mCurrentMessageIndex = index;
                        break;
                    }
                    index++;
                }
            }
            // The page is selected before marking read and reading labels, so all three steps act
            // on the same chosen message.
            showMessage(mCurrentMessageIndex);
            markAsRead();
            analyseLabels();
            setupToolbar();

            // The subject shown is always that of the first message in the thread, whichever page
            // is on screen.
            mSubject.setText(mThread.getMessages().get(0).getSubject());
            // Runs once per resume that finds a loaded thread with messages, so each such resume
            // counts as one start.
            showRatingDialog();
        }
    }

    private void showRatingDialog() {
        PreferenceHelper preferences = new PreferenceHelper(this);
        // The count is read before it is incremented. The dialog shows when the old count is 4, 8,
        // 12 and so on, and never once the user has rated: counts 0 to 3 show nothing, 4 shows it,
        // 5 to 7 do not, 8 does.
        int counter = preferences.getStartCount();
        preferences.incrementStartCount();
        if (counter > 3 && counter%4 == 0 &&
                !preferences.userHasRated()) {
            DialogFragment rateFragment = new RateDialogFragment();
            rateFragment.show(getFragmentManager(), RateDialogFragment.TAG);
        }
    }

    private void showMessage(int messageIndex) {
        mViewPager.setCurrentItem(messageIndex);
    }

    /**
     *  Assuming that message is valid and not null
     */
    private void markAsRead() {
        // A request is sent only when UNREAD is present, so repeated calls for a message that is
        // already read cost nothing. The local label list is not changed here; a successful reply
        // re-reads the thread. With showPositiveFeedback false, the success text is never shown.
        MessageRush message = getCurrentMessage();

        if (message.getLabels().contains("UNREAD")) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                    .setAction(GAHelper.Actions.MARK_READ)
                    .build());

            List<String> labelsToRemove = new ArrayList<>();
            labelsToRemove.add("UNREAD");
            modifyLabels(message, new ArrayList<String>(), labelsToRemove,
                    getString(R.string.mark_as_read_success), getString(R.string.mark_as_read_failed),
                    false, false);
        }
    }

    /**
     * A missing INBOX label counts as archived, so messages in trash or spam also read as
     * archived. Example: labels STARRED and TRASH give archived, starred and trash true, important
     * and spam false.
     */
    private void analyseLabels() {
        List<String> labels = getCurrentMessage().getLabels();
        mArchived = !labels.contains("INBOX");
        mStarred = labels.contains("STARRED");
        mImportant = labels.contains("IMPORTANT");
        mSpam = labels.contains("SPAM");
        mTrash = labels.contains("TRASH");
    }

    /**
     * Sends one label change through DownloadService. STATUS_FINISHED is success: all widgets are
     * refreshed, and unless the activity is exiting the thread is re-read and, if
     * showPositiveFeedback is set, an undo snackbar is shown. STATUS_ERROR is failure: unless
     * exiting, an indefinite snackbar offers a retry with exactly the same arguments.
     */
    private void modifyLabels(final MessageRush message,
                              final List<String> labelsToAdd,
                              final List<String> labelsToRemove,
                              final String messageSuccess,
                              final String messageFailed,
                              final boolean showPositiveFeedback,
                              final boolean exitImmediately) {
        // The request is keyed by the thread's account email and the message id. With a null
        // Handler, ResultReceiver runs onReceiveResult on the thread that sends the result instead
        // of posting it to the main thread.
        DownloadService.modifyMessage(this, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case DownloadService.STATUS_FINISHED:
                        // Every widget id is refreshed, not only the widget that opened this
                        // thread.
                        UpdateService.startRefresh(getApplicationContext(),
                                WidgetManagerHelper.getAllIds(getApplicationContext()));
                        if (!exitImmediately) {
                            // The thread is read again so getCurrentMessage and later label checks
                            // see the labels as the service left them.
                            queryThread();
                            if (showPositiveFeedback) {
                                showSnackbar(messageSuccess, Snackbar.LENGTH_LONG, R.string.action_undo,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Undo swaps the two lists. Example: a change that
                                                // removed UNREAD is undone by adding UNREAD and
                                                // removing nothing.
                                                modifyLabels(message, labelsToRemove, labelsToAdd,
                                                        getString(R.string.undo_success), getString(R.string.undo_failed),
                                                        false, false);
                                            }
                                        });
                            }
                        }
                        break;
                    case DownloadService.STATUS_ERROR:
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.INFO)
                                .setAction(GAHelper.Actions.ERROR_OPERATION_FAILED)
                                .build());
                        if (!exitImmediately) {
                            MintHelper.logEvent(MintHelper.Events.MESSAGE_NOTIFY_ERROR);
                            showSnackbar(messageFailed, Snackbar.LENGTH_INDEFINITE, R.string.action_retry,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MintHelper.logEvent(MintHelper.Events.MESSAGE_RETRY_ERROR);
                                            // A retry repeats the call with the same arguments, so
                                            // a retry that fails again shows a new retry snackbar.
                                            modifyLabels(message, labelsToAdd, labelsToRemove,
                                                    messageSuccess, messageFailed, showPositiveFeedback, exitImmediately);
                                        }
                                    });
                        }
                        // The service may put the exception under EXTRA_EXCEPTION. It is only printed.
                        Exception e = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                        if (e != null) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, mThread.getEmail(), message.getMessageId(), labelsToAdd, labelsToRemove);
        // The activity finishes as soon as the request is sent, not when the answer comes; the
        // later callback still runs but skips all UI because exitImmediately is set.
        if (exitImmediately) {
            finish();
        }
    }

    /**
     * The flag and menu change before the request goes out, so the toolbar shows the trashed state
     * at once. Success offers an undo that calls unTrashMessage; failure keeps the flag set and
     * offers a retry of this method.
     */
    private void trashMessage(final MessageRush message) {
        MintHelper.logEvent(MintHelper.Events.MESSAGE_TRASH);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                .setAction(GAHelper.Actions.ADD_LABEL)
                .setLabel("TRASH")
                .build());
        mTrash = true;
        setupToolbar();

        // The configuration carries only the account email and message id the service needs to
        // find the message.
        DownloadService.ServiceConfiguration config = new DownloadService.ServiceConfiguration();
        config.setEmail(mThread.getEmail()).setId(message.getMessageId());

        DownloadService.trashMessage(this, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case DownloadService.STATUS_FINISHED:
                        showSnackbar(getString(R.string.confirm_trash), Snackbar.LENGTH_LONG,
                                R.string.action_undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        unTrashMessage(message);
                                    }
                                });
                        UpdateService.startRefresh(getApplicationContext(),
                                WidgetManagerHelper.getAllIds(getApplicationContext()));
                        break;
                    case DownloadService.STATUS_ERROR:
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.INFO)
                                .setAction(GAHelper.Actions.ERROR_OPERATION_FAILED)
                                .build());
                        showSnackbar(getString(R.string.check_connection), Snackbar.LENGTH_INDEFINITE,
                                R.string.action_retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MintHelper.logEvent(MintHelper.Events.MESSAGE_RETRY_ERROR);
                                        trashMessage(message);
                                    }
                                });
                        Exception e = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                        if (e != null) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, config);
    }

    /**
     * Mirror of trashMessage. Success only refreshes the widgets, with no snackbar; failure offers
     * a retry of this method.
     */
    private void unTrashMessage(final MessageRush message) {
        MintHelper.logEvent(MintHelper.Events.MESSAGE_UNTRASH);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.MESSAGE_LABEL_ACTION)
                .setAction(GAHelper.Actions.REMOVE_LABEL)
                .setLabel("TRASH")
                .build());
        mTrash = false;
        setupToolbar();

        DownloadService.ServiceConfiguration config = new DownloadService.ServiceConfiguration();
        config.setEmail(mThread.getEmail()).setId(message.getMessageId());

        DownloadService.untrashMessage(this, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case DownloadService.STATUS_FINISHED:
                        UpdateService.startRefresh(getApplicationContext(),
                                WidgetManagerHelper.getAllIds(getApplicationContext()));
                        break;
                    case DownloadService.STATUS_ERROR:
                        MintHelper.logEvent(MintHelper.Events.MESSAGE_NOTIFY_ERROR);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.INFO)
                                .setAction(GAHelper.Actions.ERROR_OPERATION_FAILED)
                                .build());
                        showSnackbar(getString(R.string.check_connection), Snackbar.LENGTH_INDEFINITE,
                                R.string.action_retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MintHelper.logEvent(MintHelper.Events.MESSAGE_RETRY_ERROR);
                                        unTrashMessage(message);
                                    }
                                });
                        Exception e = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                        if (e != null) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, config);
    }

    /**
     * Unlike the label and trash actions, the activity finishes right after the request is sent,
     * so a failure is only tracked and printed, with no snackbar or retry.
     */
    private void deleteMessage(final MessageRush message) {
        DownloadService.ServiceConfiguration config = new DownloadService.ServiceConfiguration();
        config.setEmail(mThread.getEmail()).setId(message.getMessageId());

        DownloadService.deleteMessage(this, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case DownloadService.STATUS_FINISHED:
                        UpdateService.startRefresh(getApplicationContext(),
                                WidgetManagerHelper.getAllIds(getApplicationContext()));
                        break;
                    case DownloadService.STATUS_ERROR:
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(GAHelper.Categories.INFO)
                                .setAction(GAHelper.Actions.ERROR_OPERATION_FAILED)
                                .build());
                        Exception e = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                        if (e != null) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }, config);
        finish();
    }

    private void showAttachmentList() {
        MintHelper.logEvent(MintHelper.Events.MESSAGE_VIEW_ATTACHMENTS);
        GAHelper.trackScreenView(mTracker, GAHelper.Screens.ATTACHMENT_LIST);
        // Attachments are read from the local store by account email and message id, ordered by
        // part id, so dialog positions match this list's indices.
        final List<AttachmentRush> attachments = new RushSearch()
                .whereEqual("email", getCurrentMessage().getEmail())
                .and()
                .whereEqual("messageId", getCurrentMessage().getMessageId())
                .orderAsc("partId")
                .find(AttachmentRush.class);

        String[] items = new String[attachments.size()];
        for (int i = 0; i < items.length; i++) {
            AttachmentRush attachment = attachments.get(i);
            // Files larger than 1 MiB get their size in MiB added through the formatted string,
            // for example 3145728 bytes gives 3. Files up to 1048576 bytes show only the name.
            if (attachment.getSize() > 1024*1024) {
                items[i] = getString(R.string.attachment_info_formatted,
                        attachment.getFileName(), attachment.getSize() / (1024*1024));
            } else {
                items[i] = attachment.getFileName();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_OPEN_ATTACHMENT);
                dialog.dismiss();
                final AttachmentRush attachment = attachments.get(which);
                // Storage permission is checked on every tap. Without it the permission is
                // requested and nothing opens; onRequestPermissionsResult shows the list again on
                // grant.
                if (ContextCompat.checkSelfPermission(ConversationActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ConversationActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PermissionsHelper.REQUEST_PERMISSION_CODE);
                } else if (!attachment.isSaved()) {
                    // An attachment not yet saved is downloaded behind an indeterminate spinner,
                    // and viewed once the service reports success.
                    final ProgressDialog spinner = ProgressDialog.show(ConversationActivity.this, null, getString(R.string.refresh_hint), true);
                    DownloadService.loadAttachment(getApplicationContext(),
                            new ResultReceiver(null) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    super.onReceiveResult(resultCode, resultData);
                                    switch (resultCode) {
                                        case DownloadService.STATUS_FINISHED:
                                            if (spinner != null) {
                                                spinner.dismiss();
                                            }
                                            // Only the id is passed, so viewAttachment reads the
                                            // row again and sees what the download wrote.
                                            viewAttachment(attachment.getId());
                                            break;
                                        case DownloadService.STATUS_ERROR:
                                            if (spinner != null) {
                                                spinner.dismiss();
                                            }
                                            MintHelper.logEvent(MintHelper.Events.MESSAGE_NOTIFY_ERROR);
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory(GAHelper.Categories.INFO)
                                                    .setAction(GAHelper.Actions.ERROR_OPERATION_FAILED)
                                                    .build());
                                            showSnackbar(getString(R.string.check_connection), Snackbar.LENGTH_SHORT);
                                            Exception e = (Exception) resultData.getSerializable(DownloadService.EXTRA_EXCEPTION);
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }
                            }, attachment.getEmail(), attachment.getId());
                } else {
                    // An attachment already saved opens straight away, without the service.
                    viewAttachment(attachment.getId());
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MintHelper.logEvent(MintHelper.Events.MESSAGE_DISMISS_ATTACHMENTS);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void setupToolbar() {
        // Invalidating the menu makes onPrepareOptionsMenu run again with the current flags;
        // without an action bar nothing happens.
        if (getSupportActionBar() != null) {
            getSupportActionBar().invalidateOptionsMenu();
        }
    }


    private MessageRush getCurrentMessage() {
        // Null when no thread or message list is loaded, or when the index is past the end of the
        // list.
        return mThread != null && mThread.getMessages() != null && mThread.getMessages().size() > mCurrentMessageIndex ?
                mThread.getMessages().get(mCurrentMessageIndex) : null;
    }

    private void queryThread() {
        // findSingle by id; a thread removed from the store gives null, which onResume turns into
        // a toast and finish.
        mThread = new RushSearch().whereEqual("id", mThreadId).findSingle(ThreadRush.class);
    }

    /**
     * Builds an ACTION_SEND intent of type text/html. To, Cc and subject are added only when
     * non-empty; the account and quote extras are always added, even when the quote is null. No
     * app to take it gives a toast.
     */
    private void sendMessage(String[] to, String[] cc, String subject, String quote) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.INITIATE_SEND)
                .build());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/html");

        if (to != null && to.length != 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }

        if (cc != null && cc.length != 0) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }

        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // These two keys are not Intent constants; they carry the sending account and the quoted
        // body for a composer that reads them.
        intent.putExtra("fromAccountString", mThread.getEmail());
        intent.putExtra("quotedText", quote);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels for this screen; at a density of 2.0, 125 dp
     * becomes 250 px.
     */
    private float getDp(float p) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p, getResources().getDisplayMetrics());
    }

    /**
     * Resets the fan with no animation. fanOut moves the buttons by relative amounts, so
     * translations must return to 0 or the next fan-out would push them further each time.
     */
    private void fanInInstant() {
        mFab.setRotation(0f);
        mReplyButton.setTranslationX(0f);
        mReplyButton.setVisibility(View.INVISIBLE);
        mReplyAllButton.setTranslationX(0f);
        mReplyAllButton.setTranslationY(0f);
        mReplyAllButton.setVisibility(View.INVISIBLE);
        mForwardButton.setTranslationY(0f);
        mForwardButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Durations of 150, 175 and 200 ms stagger the return, and each button is hidden only when its
     * own animation ends.
     */
    private void fanIn() {
        mFab.animate().rotation(0).setDuration(200).start();
        mReplyButton.animate().translationX(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mReplyButton.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
        mReplyAllButton.animate().translationX(0f).translationY(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(175)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mReplyAllButton.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
        mForwardButton.animate().translationY(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mForwardButton.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * The buttons are made visible before they move so the fan-out can be seen. Clearing the
     * listener matters because a view's animator keeps the last one set, and the hiding listeners
     * from fanIn would otherwise hide the buttons at the end of the fan-out.
     */
    private void fanOut() {
        mReplyButton.setVisibility(View.VISIBLE);
        mReplyAllButton.setVisibility(View.VISIBLE);
        mForwardButton.setVisibility(View.VISIBLE);
        mFab.animate().rotation(225).setDuration(200).start();
        // Reply goes 125 dp left, reply-all 87.5 dp left and up, and forward 125 dp up, all
        // relative to the FAB's own vertical offset.
        mReplyButton.animate().translationXBy(getDp(-125))
                .translationY(mFab.getTranslationY())
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(150)
                .setListener(null)
                .start();
        mReplyAllButton.animate().translationXBy(getDp(-87.5f))
                .translationY(mFab.getTranslationY() + getDp(-87.5f))
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(175)
                .setListener(null)
                .start();
        mForwardButton.animate().translationYBy(mFab.getTranslationY() + getDp(-125))
                .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200)
                .setListener(null)
                .start();
    }

    /**
     * Reply-To wins when present. Otherwise the sender is used, except when the sender is the
     * account itself and an earlier message exists; then the previous message is asked instead.
     * Example: message 2 sent by the account and message 1 from another sender gives that sender.
     * The result always holds one address.
     */
    private String[] getToForReply(int messageIndex) {
        String[] to = new String[1];
        MessageRush message = mThread.getMessages().get(messageIndex);
        if (TextUtils.isEmpty(message.getReplyTo())) {
            if (message.getSenderEmail().equals(message.getEmail()) && messageIndex > 0) {
                to = getToForReply(messageIndex - 1);
            } else {
                to[0] = message.getSenderEmail();
            }
        } else {
            to[0] = message.getReplyTo();
        }

        return to;
    }

    /**
     * Recipients and Cc are split on commas, entries containing the account address are dropped,
     * and a HashSet removes exact duplicates without keeping order. Entries are not trimmed: a Cc
     * of a@x, b@y yields a@x and a second entry with a leading space.
     */
    private String[] getCcForReplyAll(MessageRush message) {
        final String[] EMPTY_ARRAY = {};
        String[] recipients = TextUtils.isEmpty(message.getRecipients()) ? EMPTY_ARRAY : message.getRecipients().split(",");
        String[] originalCc = TextUtils.isEmpty(message.getCc()) ? EMPTY_ARRAY : message.getCc().split(",");
        Set<String> resultSet = new HashSet<>();

        for (String recipient : recipients) {
            if (!recipient.contains(mThread.getEmail())) {
                resultSet.add(recipient);
            }
        }

        for (String cc : originalCc) {
            if (!cc.contains(mThread.getEmail())) {
                resultSet.add(cc);
            }
        }

        String[] result = new String[resultSet.size()];
        resultSet.toArray(result);

        return result;
    }

    /**
     * Registers the stored file with DownloadManager as a finished download, marked scannable and
     * without a notification, then opens its download URI with the attachment's MIME type. An
     * IOException while getting the accessible path is logged and nothing opens.
     */
    private void viewAttachment(String id) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.VIEW_ATTACHMENT)
                .build());
        AttachmentRush attachment = new RushSearch().whereEqual("id", id).findSingle(AttachmentRush.class);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        try {
            String path = attachment.getAccessibleFileName();
            long fileId = dm.addCompletedDownload(attachment.getFileName(), getString(R.string.attachment),
                    true, attachment.getMimeType(), path, attachment.getSize(), false);
            Uri uri = dm.getUriForDownloadedFile(fileId);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, attachment.getMimeType());
            startActivity(viewIntent);
        } catch (IOException e) {
            MintHelper.logException(e);
            e.printStackTrace();
        } catch (ActivityNotFoundException ae) {
            // When no app can view the file, the snackbar's action opens the system Downloads list
            // instead.
            showSnackbar(getString(R.string.error_attachment_cannot_open), Snackbar.LENGTH_INDEFINITE,
                    R.string.action_view, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            startActivity(i);
                        }
                    });
            ae.printStackTrace();
        }
    }

    /**
     * Shorthand for a snackbar whose OK action has no listener.
     */
    private void showSnackbar(String message, int length) {
        showSnackbar(message, length, android.R.string.ok, null);
    }

    /**
     * Anchored to the pager. The fan is folded in when the snackbar appears and again when it
     * goes, so the spread buttons never stay open over it.
     */
    private void showSnackbar(String message, int length, int actionResId, View.OnClickListener listener) {
        Snackbar.make(mViewPager, message, length).setAction(actionResId, listener)
                .setCallback(new Snackbar.Callback(){
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        fanIn();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        fanIn();
                    }
                }).show();
    }
}
