/*
 * Tells the kinds of links apart and turns them into display text or a dialable tel: URI.
 */
package com.mivorio.dev665279.app946753;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class UrlUtils {

    /** A link to one of the app's own screens: mivorio:ScreenClass[/page]. */
    public static boolean isAppLink(Uri uri) {
        // The comparison is case-sensitive on the scheme as written.
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent escapes are decoded for display, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme and trailing slash. */
    public static String formatDisplayUrl(String url) {
        // Only a lower-case http or https prefix and a single trailing slash are removed.
        return url.replaceFirst("^https?://", "").replaceFirst("/$", "");
    }

    /** The tel: link with the number's separators left out. */
    public static Uri getPhoneNumber(Uri telUri) {
        // stripSeparators drops spaces, dashes and brackets: "(12) 34-56" gives "123456".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(telUri.getSchemeSpecificPart()), null);
    }

    public static boolean isWebLink(Uri uri) {
        // Case-sensitive, like isAppLink.
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }
}
