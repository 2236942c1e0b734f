/*
 * Reads the app's label and theme from its ApplicationInfo and resolves a string id.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;

/** The app's label and theme as the manifest sets them. */
public class ThemeHelper {

    /** The string id of the app's label. */
    public static int getAppLabelId(Context ctx) {
        // labelRes is 0 when the label is not given as a string resource.
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context ctx, int id) {
        // Context.getString throws Resources.NotFoundException for an id that names no string.
        return ctx.getString(id);
    }

    /** The app's theme resource id. */
    public static int getThemeId(Context ctx) {
        return ctx.getApplicationInfo().theme;
    }
}
