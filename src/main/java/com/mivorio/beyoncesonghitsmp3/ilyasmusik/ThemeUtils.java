/*
 * Static helpers over Context.getTheme and obtainStyledAttributes. When the theme leaves an
 * attribute unset, each one falls back to 0, to black, or to the colour it was given.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource (such as a theme overlay) that the theme attribute points at, or 0 when the
     * theme does not set it.
     */
    static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId belongs to the final
        // resource.
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // resourceId is 0 when the attribute holds an inline value, not a resource.
        return value.resourceId;
    }

    /**
     * The context with the theme overlay applied on top of its own theme.
     */
    static Context wrapTheme(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, or black when the theme has none.
     */
    static int getTextColor(Context context)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        // recycle hands the array back for reuse, so the colour is read before it.
        a.recycle();
        return color;
    }

    /**
     * The colour dimmed as the theme dims its secondary text: the colour takes the alpha of the
     * theme's secondary text colour. Without one the colour is returned as it is.
     */
    static int getDimmedColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // hasValue tells an unset attribute apart from one that is set to the same colour as the
        // default.
        boolean found = a.hasValue(0);
        int secondary = a.getColor(0, color);
        a.recycle();
        if (!found)
        {
            return color;
        }
        // Keeps the secondary colour's alpha and the given colour's RGB. Example: 0xFF2196F3 with
        // a secondary alpha of 0x8A gives 0x8A2196F3.
        return (Color.alpha(secondary) << 24) | (color & 0x00ffffff);
    }

    /**
     * The colour the theme attribute resolves to, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        // An inline colour sits in data. Otherwise the attribute points at a colour resource,
        // which ContextCompat reads; for a state list that is its default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
