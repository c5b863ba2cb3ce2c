/*
 * Styles widget RemoteViews for a dark or light theme key and an opacity given as a percent
 * string. Each theme key maps to a background color resource, a highlighted background color
 * resource and a text color. Backgrounds are drawn as small bitmaps of that color, with the
 * opacity applied as alpha, and set into ImageViews. applyTheme stores the computed background and
 * text color in fields that its private helpers read afterwards. Unknown theme keys fall back to
 * the dark key at the key_opacity_100 value.
 */
package com.calrevio.gmailwidget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.calrevio.gmailwidget.R;

import java.util.HashMap;
import java.util.Map;

public class ThemeHelper {
    private Context mContext;

    /**
     * Values are color resource ids, resolved to ARGB only when a bitmap is drawn.
     */
    private Map<String, Integer> mThemeToBackgroundColorId = new HashMap<>();
    private Map<String, Integer> mThemeToHighlightedBackgroundColorId = new HashMap<>();
    /**
     * Unlike the two maps above, values here are ARGB color ints used directly.
     */
    private Map<String, Integer> mThemeToTextColor = new HashMap<>();

    /**
     * Written by applyTheme and read by applyIconTheme, applyInfoTheme and applyItemTheme.
     */
    private Integer mTextColor = 0;
    private Bitmap mBackground;

    private String mThemeDarkKey;
    private String mThemeLightKey;

    public ThemeHelper(Context context) {
        mContext = context;

        mThemeDarkKey = context.getString(R.string.key_theme_dark);
        mThemeLightKey = context.getString(R.string.key_theme_light);

        mThemeToBackgroundColorId.put(mThemeDarkKey, R.color.oxford_blue);
        mThemeToBackgroundColorId.put(mThemeLightKey, R.color.material_gray);

        mThemeToHighlightedBackgroundColorId.put(mThemeDarkKey, R.color.charcoal);
        mThemeToHighlightedBackgroundColorId.put(mThemeLightKey, android.R.color.white);

        mThemeToTextColor.put(mThemeDarkKey, Color.WHITE);
        mThemeToTextColor.put(mThemeLightKey, Color.BLACK);
    }

    public RemoteViews applyTheme(final RemoteViews rv, final String theme, final String opacity) {
        try {
            Integer intTheme = mThemeToBackgroundColorId.get(theme);
            // An unknown theme gives a null intTheme, which throws NullPointerException when
            // unboxed for this call; the catch retries with the dark key. Opacity "80" becomes
            // alpha 204.
            mBackground = getTintedBitmapForResource(intTheme, opacityToAlpha(opacity));
            mTextColor = mThemeToTextColor.get(theme);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return applyTheme(rv, mContext.getString(R.string.key_theme_dark), mContext.getString(R.string.key_opacity_100));
        }

        // Layouts not listed here return rv unchanged, though the background and text color fields
        // are still updated.
        switch (rv.getLayoutId()) {
            case R.layout.widget_icon_generic:
                return applyIconTheme(rv);
            case R.layout.widget_list_info_item:
            case R.layout.widget_stack_info_item:
                return applyInfoTheme(rv);
            case R.layout.widget_list_item:
            case R.layout.widget_list_item_compact:
                return applyItemTheme(rv, theme);
            case R.layout.widget_stack_item:
                return applyItemTheme(rv, theme);
            default:
        }
        return rv;
    }

    /**
     * Chooses the highlighted or the plain background map. An unknown theme recurses with the dark
     * key, which both maps hold, so the recursion ends after one step.
     */
    public RemoteViews applyListItemColor(RemoteViews rv, String theme, String opacity, boolean highlight) {
        Integer colorRes = null;
        if (highlight) {
            colorRes = mThemeToHighlightedBackgroundColorId.get(theme);
        } else {
            colorRes = mThemeToBackgroundColorId.get(theme);
        }

        if (colorRes == null) {
            return applyListItemColor(rv, mContext.getString(R.string.key_theme_dark), mContext.getString(R.string.key_opacity_100), highlight);
        } else {
            // Unlike the header, list item backgrounds honour the configured opacity.
            rv.setImageViewBitmap(R.id.item_background, getTintedBitmapForResource(colorRes, opacityToAlpha(opacity)));
            return rv;
        }
    }

    /**
     * The header and counter share one opaque bitmap of the account's ARGB color. A theme other
     * than the two keys leaves the icon resources as they were.
     */
    public RemoteViews applyHeaderTheme(RemoteViews rv, int accountColor, String theme) {
        Bitmap headerBackgroundTint = getTintedBitmapForARGB(accountColor, opacityToAlpha(mContext.getString(R.string.key_opacity_100)));
        rv.setImageViewBitmap(R.id.header_background, headerBackgroundTint);
        rv.setImageViewBitmap(R.id.counter_background, headerBackgroundTint);
        if (theme.equals(mThemeLightKey)) {
            rv.setImageViewResource(R.id.hamburger, R.drawable.ic_action_navigation_menu_light);
            rv.setImageViewResource(R.id.create, R.drawable.ic_action_content_create_light);
            rv.setImageViewResource(R.id.updateIcon, R.drawable.ic_action_navigation_refresh_light);
            rv.setImageViewResource(R.id.overflow, R.drawable.ic_action_navigation_more_vert_light);
        } else if (theme.equals(mThemeDarkKey)) {
            rv.setImageViewResource(R.id.hamburger, R.drawable.ic_action_navigation_menu);
            rv.setImageViewResource(R.id.create, R.drawable.ic_action_content_create);
            rv.setImageViewResource(R.id.updateIcon, R.drawable.ic_action_navigation_refresh);
            rv.setImageViewResource(R.id.overflow, R.drawable.ic_action_navigation_more_vert);
        }
        // Text color comes from the map rather than mTextColor, so this works without an earlier
        // applyTheme call.
        rv.setTextColor(R.id.label, mThemeToTextColor.get(theme));
        rv.setTextColor(R.id.account, mThemeToTextColor.get(theme));
        rv.setTextColor(R.id.counter, mThemeToTextColor.get(theme));
        return rv;
    }

    private RemoteViews applyIconTheme(RemoteViews rv) {
        rv.setTextColor(R.id.label, mTextColor);
        return rv;
    }

    private RemoteViews applyInfoTheme(RemoteViews rv) {
        rv.setTextColor(R.id.info_text, mTextColor);
        return rv;
    }

    /**
     * Relies on mBackground and mTextColor set by the applyTheme call that dispatched here.
     */
    private RemoteViews applyItemTheme(RemoteViews rv, String theme) {
        rv.setImageViewBitmap(R.id.item_background, mBackground);

        if (theme.equals(mThemeDarkKey)) {
            rv.setImageViewResource(R.id.attachment_icon, R.drawable.ic_action_file_attachment_dark);
            rv.setImageViewResource(R.id.star_icon, R.drawable.ic_action_toggle_star_dark);
        } else if (theme.equals(mThemeLightKey)) {
            rv.setImageViewResource(R.id.attachment_icon, R.drawable.ic_action_file_attachment_light);
            rv.setImageViewResource(R.id.star_icon, R.drawable.ic_action_toggle_star_light);
        }

        rv.setTextColor(R.id.sender, mTextColor);
        rv.setTextColor(R.id.message_count, mTextColor);
        rv.setTextColor(R.id.subject, mTextColor);
        rv.setTextColor(R.id.snippet, mTextColor);
        rv.setTextColor(R.id.time, mTextColor);
        return rv;
    }

    /**
     * Resolves the resource to an ARGB int before tinting.
     */
    private Bitmap getTintedBitmapForResource(int colorRes, int opacity) {
        int color = ContextCompat.getColor(mContext, colorRes);
        return getTintedBitmapForARGB(color, opacity);
    }


    private Bitmap getTintedBitmapForARGB(@ColorInt int color, int opacity) {
        Drawable colorBackground = new ColorDrawable(color);
        // The alpha is combined with the color's own alpha, so a color that is already translucent
        // ends up more transparent.
        colorBackground.setAlpha(opacity);
        return drawableToBitmap(colorBackground);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // Both callers pass a ColorDrawable, so this branch is never taken from within this class.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A ColorDrawable has no intrinsic size and reports -1, so both sides fall back to 1,
        // giving a 1x1 bitmap filled with the color.
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private static int opacityToAlpha(String opacity) {
        // Maps a percent to 0–255: "100" gives 255, "80" gives 204 and "0" gives 0. A non-numeric
        // string throws NumberFormatException, which the NullPointerException handler in
        // applyTheme does not catch.
        int intOpacity = Integer.parseInt(opacity);
        float floatOpacity = intOpacity / 100.0f;
        return Math.round(255.0f * floatOpacity);
    }
}
