/*
 * Shows one stored email message in a WebView, with a menu item that toggles text size.
 * newInstance puts a thread id and a message index into the arguments. onCreateView looks the
 * thread up with RushSearch, picks the message at that index, fills the header and loads the
 * message text as HTML. A custom WebViewClient drives the progress bar and passes tapped links to
 * other apps. The zoom item switches text zoom between 100 and 150 percent, keeps its title in
 * step and reports each switch to GAHelper and MintHelper; the menu methods read mWebView, so they
 * rely on onCreateView having run first.
 */
package com.calrevio.gmailwidget.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import co.uk.rushorm.core.RushSearch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrevio.gmailclient.model.MessageRush;
import com.calrevio.gmailclient.model.ThreadRush;
import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.analytics.MintHelper;
import com.calrevio.gmailwidget.app.AnalyticsApplication;
import com.calrevio.gmailwidget.layout.MessageHeaderLayout;
import com.calrevio.gmailwidget.analytics.GAHelper;

/**
 * Fragment to display the content of a single email message.
 *
 * Fragment performs following things:
 * <ul>
 *     <li>Alters {@link android.webkit.WebSettings} and shows a load progress bar</li>
 *     <li>Provides custom {@link android.webkit.WebViewClient}</li>
 *     <li>Enables Analytics for zoom text capability</li>
 * </ul>
 */
public class MessageFragment extends Fragment {
    private static final String TAG = "MessageFragment";
    /**
     * Text zoom percentages: a value of exactly TEXT_ZOOM_NORMAL counts as normal, and every other
     * value counts as enlarged.
     */
    private static final int TEXT_ZOOM_NORMAL = 100;
    private static final int TEXT_ZOOM_LARGE = 150;

    /**
     * Argument keys written by newInstance and read back in onCreateView; both sides must use the
     * same keys.
     */
    private static final String KEY_THREAD_ID = "ARG_THREAD_ID";
    private static final String KEY_MESSAGE_INDEX = "ARG_MESSAGE_INDEX";

    private WebView mWebView;
    private ContentLoadingProgressBar mLoadingBar;
    private MessageHeaderLayout mHeaderLayout;

    /**
     * Fragment.instantiate attaches args as the fragment's arguments; position is the index into
     * the thread's message list, 0 for its first message.
     */
    public static Fragment newInstance(Context context, String threadId, int position) {
        Bundle args = new Bundle();
        args.putString(KEY_THREAD_ID, threadId);
        args.putInt(KEY_MESSAGE_INDEX, position);
        return instantiate(context, MessageFragment.class.getName(), args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the zoom item never appears.
        setHasOptionsMenu(true);
    }

    /**
     * Loads conversation from database by threadId and position index from arguments and builds View.
     * Provides web view content and applies settings.
     *
     * @param inflater LayoutInflater to inflate view
     * @param container parent ViewGroup
     * @param savedInstanceState bundle
     * @return view representing this {@link android.support.v4.app.Fragment}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String threadId = getArguments().getString(KEY_THREAD_ID);
        // getInt gives 0 when the key is absent, which selects the first message.
        int index = getArguments().getInt(KEY_MESSAGE_INDEX);

        // The thread's message list is indexed by the position given to newInstance. A thread or
        // message gone since, e.g. removed by a sync, gives no message.
        ThreadRush thread = new RushSearch()
                .whereEqual("id", threadId)
                .findSingle(ThreadRush.class);
        // Short-circuiting stops getMessages() being called on a null thread; an index equal to
        // the size, e.g. 3 in a three-message thread, also gives null.
        MessageRush message = thread == null || thread.getMessages() == null || index >= thread.getMessages().size()
                ? null : thread.getMessages().get(index);

        View v = inflater.inflate(R.layout.message_item, container, false);
        mHeaderLayout = (MessageHeaderLayout) v.findViewById(R.id.conversation_message_header);
        mLoadingBar = (ContentLoadingProgressBar) v.findViewById(R.id.message_loading);
        mWebView = (WebView) v.findViewById(R.id.message_viewer);
        // Shows the loading bar while a page loads and opens links outside the embedded view.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadingBar.show();
                // Makes sure the web view is visible once content starts loading.
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadingBar.hide();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each URL the page tries to open goes to an external app through ACTION_VIEW;
                // returning true stops the WebView from loading it itself, so the message stays on
                // screen.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the link, so a short toast is shown instead of crashing.
                    Toast.makeText(getActivity(), R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // Settings are applied before the content loads, so the page opens at normal zoom and the
        // menu title offers enlarge.
        applyWebSettings();

        String content;
        // A missing message, or one without a file id, shows an error text in place of the body;
        // INVISIBLE hides the header but keeps its space in the layout.
        if (message == null || message.getFileId() == null) {
            content = getString(R.string.error_message_not_found);
            mHeaderLayout.setVisibility(View.INVISIBLE);
        } else {
            content = message.getText();
            mHeaderLayout.setMessage(message);
        }

        // A null base URL and null encoding; the message text is rendered directly as HTML.
        mWebView.loadDataWithBaseURL(null, content, "text/html", null, null);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflating only when the item is missing keeps it from appearing twice when the menu is
        // built more than once.
        if (menu.findItem(R.id.action_text_zoom) == null) {
            inflater.inflate(R.menu.menu_zoom, menu);
        }

        updateOptionsItemTitle(menu.findItem(R.id.action_text_zoom));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_text_zoom:
                // The analytics hit is sent on every tap, in both directions.
                tagTextZoom();
                WebSettings settings = mWebView.getSettings();
                // 100 becomes 150; any other value, 150 included, resets to 100.
                if (settings.getTextZoom() == TEXT_ZOOM_NORMAL) {
                    settings.setTextZoom(TEXT_ZOOM_LARGE);
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_ZOOM_LARGE);
                } else {
                    settings.setTextZoom(TEXT_ZOOM_NORMAL);
                    MintHelper.logEvent(MintHelper.Events.MESSAGE_ZOOM_NORMAL);
                }
                // The title is refreshed after the change so it names the next action.
                updateOptionsItemTitle(item);
                result = true;
                break;
            default:
                // Other items go to the default handling, which returns false.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Alters title of the options item depending on the web view text zoom value
     *
     * @param item option menu item to update title
     */
    private void updateOptionsItemTitle(MenuItem item) {
        WebSettings settings = mWebView.getSettings();
        if (settings.getTextZoom() == TEXT_ZOOM_NORMAL) {
            item.setTitle(R.string.action_text_zoom_enlarge);
        } else {
            item.setTitle(R.string.action_text_zoom_reset);
        }
    }

    /**
     * Enables pinch zoom with the built-in controls but hides their on-screen buttons; the page is
     * laid out at its own width, not as a zoomed-out overview, and text zoom starts at normal.
     */
    private void applyWebSettings() {
        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setTextZoom(TEXT_ZOOM_NORMAL);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    private void clearContent() {
        mWebView.loadData("", "text/html", null);
    }

    private void tagTextZoom() {
        // The application must be an AnalyticsApplication, or this cast throws ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(GAHelper.Categories.USER_ACTION)
                .setAction(GAHelper.Actions.TEXT_ZOOM)
                .build());
    }
}
