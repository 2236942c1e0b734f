/*
 * Resolves theme attributes to resource ids and colours. Callers wrap a context in a theme with
 * createThemeContext and pass it to the colour getters, which all go through getColor.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours of a theme, e.g. of the toolbar's theme overlay. */
public class ThemeUtils {

    /** The resource a theme attribute points at, 0 when the theme lacks it. */
    public static int getAttributeResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemeContext(Context ctx, int themeResId) {
        // The wrapper lays themeResId over the theme of ctx, so attributes it does not set come
        // from ctx's theme.
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themedCtx) {
        // The fallback -1 is the colour int 0xFFFFFFFF, opaque white, returned when the theme
        // lacks the attribute.
        return getColor(themedCtx, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's accent colour, else the fallback. */
    public static int getAccentColor(Context themedCtx, int fallback) {
        return getColor(themedCtx, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context ctx, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A literal colour carries its ARGB value in data. Anything else is treated as a colour
        // resource reference and loaded by resourceId; for a colour state list that gives its
        // default colour.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : ContextCompat.getColor(ctx, value.resourceId);
    }
}
