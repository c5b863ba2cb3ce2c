/*
 * Supplies the rows of a home-screen collection widget from one merged inbox. onDataSetChanged
 * copies this widget's display settings into fields and rebuilds mInbox from the query result of
 * each active content source. getCount and getViewAt then read that state. The list always has one
 * extra trailing row that renders as a "load more" entry. Each message row gets its texts, with
 * bold for unread items, plus an optional snippet, icons, a contact photo and a label strip, and
 * is then styled by ThemeHelper. Contact photos are decoded at reduced size from a content URI and
 * masked to a circle, and the generic fallback image is built once and cached.
 */
package com.calrevio.gmailwidget.factory;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.data.PersistenceManager;
import com.calrevio.gmailwidget.model.Inbox;
import com.calrevio.gmailwidget.model.Item;
import com.calrevio.gmailwidget.model.UnifiedInbox;
import com.calrevio.gmailwidget.source.ContentSource;
import com.calrevio.gmailwidget.util.ThemeHelper;

import java.io.InputStream;
import java.util.List;
import com.calrevio.gmailwidget.receiver.ItemClickedReceiver;

public class GenericRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = GenericRemoteViewsFactory.class.getSimpleName();

    /**
     * Context used for resources, the content resolver and the package name of every RemoteViews
     * built here.
     */
    private Context mContext;
    private int mAppWidgetId;
    /**
     * Layout for message rows; mInfoLayoutId is the single-text layout shared by the loading and
     * load-more rows.
     */
    private int mLayoutId;
    private int mInfoLayoutId;

    /**
     * Display flags and theme values copied from PersistenceManager in onDataSetChanged; until the
     * first call they hold Java defaults (false / null).
     */
    private boolean mPreview;
    private boolean mLabelColor;
    private boolean mContactIcon;
    private boolean mSeparator;
    private String mTheme;
    private String mOpacity;
    /**
     * Circular generic contact image, created on first need and reused for every row without a
     * usable photo.
     */
    private Bitmap mDefaultContact;

    /**
     * Emptied and refilled on each data change; row positions 0 to size()-1 index into it.
     */
    private UnifiedInbox mInbox = new UnifiedInbox();

    public GenericRemoteViewsFactory(Context context, Intent intent, int layoutId, int infoLayoutId) {
        mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        mLayoutId = layoutId;
        mInfoLayoutId = infoLayoutId;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The last position equals mInbox.size(), e.g. with 3 items positions 0-2 are messages and
        // 3 is load more; an empty inbox yields only the load-more row.
        if (position == getCount() - 1) {
            // load more button
            return getLoadMoreView();
        } else {
            RemoteViews views = new RemoteViews(mContext.getPackageName(), mLayoutId);

            final Item item = mInbox.getItemAt(position);
            // A position with no item falls back to the info-layout loading row instead of a
            // half-filled message row.
            if (item == null) {
                return getLoadingView();
            } else {
                // The count badge appears only for conversations of two or more messages; a single
                // message clears and hides it.
                if (item.getMessageCount() > 1) {
                    views.setTextViewText(R.id.message_count, "" + item.getMessageCount());
                    views.setViewVisibility(R.id.message_count, View.VISIBLE);
                } else {
                    views.setTextViewText(R.id.message_count, "");
                    views.setViewVisibility(R.id.message_count, View.GONE);
                }

                // Unread items get sender, subject and time wrapped in bold spans; read items use
                // the plain strings.
                if (item.isUnread()) {
                    views.setTextViewText(R.id.sender, makeBold(item.getAuthorName()));
                    views.setTextViewText(R.id.subject, makeBold(item.getTitle()));
                    views.setTextViewText(R.id.time, makeBold(item.getShortDate()));
                } else {
                    views.setTextViewText(R.id.sender, item.getAuthorName());
                    views.setTextViewText(R.id.subject, item.getTitle());
                    views.setTextViewText(R.id.time, item.getShortDate());
                }

                if (mPreview) {
                    views.setViewVisibility(R.id.snippet, View.VISIBLE);
                    views.setTextViewText(R.id.snippet, item.getSummary());
                } else {
                    views.setViewVisibility(R.id.snippet, View.GONE);
                }

                if (item.hasAttachment()) {
                    views.setViewVisibility(R.id.attachment_icon, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.attachment_icon, View.GONE);
                }
                if (item.isStarred()) {
                    views.setViewVisibility(R.id.star_icon, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.star_icon, View.GONE);
                }

                // The fill-in intent is merged by the platform into the collection's
                // pending-intent template when the row is tapped.
                views.setOnClickFillInIntent(R.id.content, item.getFillInIntent());

                if (mContactIcon) {
                    Bitmap contactBitmap;
                    // A photo URI that fails to decode falls back to the same cached default image
                    // as an item with no URI.
                    if (item.getContactPhotoUri() != null) {
                        Bitmap source = uriToBitmap(item.getContactPhotoUri());
                        if (source != null) {
                            contactBitmap = getCroppedBitmap(source);
                        } else {
                            // photo could not be decoded
                            contactBitmap = getDefaultContactBitmap();
                        }

                    } else {
                        contactBitmap = getDefaultContactBitmap();
                    }
                    views.setImageViewBitmap(R.id.contact_icon, contactBitmap);
                } else {
                    views.setViewVisibility(R.id.contact_icon, View.GONE);
                }

                if (mLabelColor) {
                    views.setImageViewResource(R.id.label_color, item.getColorResId());
                } else {
                    // INVISIBLE rather than GONE keeps the strip's space, so row text stays
                    // aligned whether or not the strip is shown.
                    views.setViewVisibility(R.id.label_color, View.INVISIBLE);
                }

                if (mSeparator) {
                    views.setViewVisibility(R.id.list_separator, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.list_separator, View.INVISIBLE);
                }
                // The unread flag is passed so the theme can colour unread rows differently from
                // read ones.
                return applyTheme(views, item.isUnread());
            }
        }
    }

    /**
     * Called on a worker thread
     */
    @Override
    public void onDataSetChanged() {
        // Settings are read before the inbox is rebuilt, so rows built after this call reflect
        // current preferences.
        PersistenceManager pm = new PersistenceManager(mContext, mAppWidgetId);
        mPreview = pm.isPreviewEnabled();
        mLabelColor = pm.isLabelColorStripEnabled();
        mContactIcon = pm.isContactIconEnabled();
        mSeparator = pm.isListSeparatorEnabled();
        mTheme = pm.getTheme();
        mOpacity = pm.getOpacity();

        // Resetting first keeps items from accumulating across refreshes; getSources(true) asks
        // only for active sources, and null entries are skipped.
        mInbox.reset();
        final List<ContentSource> activeSourceList = new PersistenceManager(mContext, mAppWidgetId).getSources(true);
        for (ContentSource source : activeSourceList) {
            if (source != null) {
                final Inbox newItems = source.query();
                mInbox.mergeWith(newItems, mContext);
            }
        }
    }

    @Override
    public int getCount() {
        // The +1 is the trailing load-more row, which getViewAt serves for position getCount() -
        // 1.
        return mInbox.size() + 1;
    }


    @Override
    public int getViewTypeCount() {
        // Two layouts are returned: the message row layout and the info layout used by the loading
        // and load-more rows.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Shown while a row is not ready; it reuses the info layout with the refresh hint text.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), mInfoLayoutId);
        rv.setTextViewText(R.id.info_text, mContext.getString(R.string.refresh_hint));
        return applyTheme(rv);
    }

    @Override
    public void onCreate() {
        // intentionally empty
    }

    @Override
    public void onDestroy() {
        // intentionally empty
    }


    private RemoteViews getLoadMoreView() {
        // The extras mark a tap on this row as TYPE_LOAD_MORE for this widget id, which
        // ItemClickedReceiver reads.
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtra(ItemClickedReceiver.EXTRA_ITEM_TYPE, ItemClickedReceiver.TYPE_LOAD_MORE);
        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), mInfoLayoutId);
        rv.setOnClickFillInIntent(R.id.item_background, fillInIntent);
        rv.setTextViewText(R.id.info_text, mContext.getString(R.string.action_load_more));

        return applyTheme(rv);
    }


    private RemoteViews applyTheme(RemoteViews views) {
        // Rows themed this way get the read-item colouring.
        return applyTheme(views, false);
    }

    private RemoteViews applyTheme(RemoteViews views, boolean itemUnread) {
        ThemeHelper themeHelper = new ThemeHelper(mContext);
        // The general theme is applied first and its result then gets the list item colour for the
        // given unread state.
        return themeHelper.applyListItemColor(themeHelper.applyTheme(views, mTheme, mOpacity), mTheme, mOpacity, itemUnread);
    }

    private Spanned makeBold(String in) {
        // escape the text so that characters like '<' are shown instead of parsed as markup
        return Html.fromHtml("<b>" + (in == null ? "" : TextUtils.htmlEncode(in)) + "</b>");
    }


    /**
     * Returns a new ARGB bitmap of the same size in which only a circle centred in the source
     * keeps its pixels and the rest is transparent. The radius is half the width, so for a 96x64
     * source the 48-px circle is clipped at top and bottom by the canvas.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // With SRC_IN only the circle's coverage (alpha) decides which source pixels survive; its
        // colour does not reach the output.
        int color = mContext.getResources().getColor(R.color.mysterious);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the drawn bitmap only where the circle already painted the destination.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Decodes the image in two passes, first bounds only and then pixels with a sample size aiming
     * near 48 px. It returns null if the bounds are unknown or anything throws.
     */
    private Bitmap uriToBitmap(Uri selectedFileUri) {
        Bitmap bitmap = null;
        try {
            InputStream input = mContext.getContentResolver().openInputStream(selectedFileUri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
            // allocated.
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            if (input != null) {
                input.close();
            }

            // -1 dimensions mean the stream could not be read as an image, so null is returned.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return bitmap;

            // The longer side decides the downscale.
            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // Integer division truncates before the double conversion: a 200-px image gives 4.0, a
            // 100-px image 2.0, and anything up to 48 px gives 1.0.
            double ratio = (originalSize > 48) ? (originalSize / 48) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // For example a 250-px image gives ratio 5 and sample size 4, so it decodes at about
            // 63 px.
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The stream is reopened because the bounds pass already consumed the first one.
            input = mContext.getContentResolver().openInputStream(selectedFileUri);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds the ratio down to a power of two (5 becomes 4, 3 becomes 2); a zero result maps
        // to 1, meaning no subsampling.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        return (k == 0) ? 1 : k;
    }


    private Bitmap getDefaultContactBitmap() {
        // Built lazily on first use and cached for every later row without a photo.
        if (mDefaultContact == null)
            mDefaultContact = generateDefaultContactBitmap();
        return mDefaultContact;
    }

    private Bitmap generateDefaultContactBitmap() {
        // Decodes the generic contact drawable and applies the same circular mask used for real
        // photos.
        return getCroppedBitmap(
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_generic));
    }
}
