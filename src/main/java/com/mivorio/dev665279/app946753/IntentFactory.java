/*
 * Two static link helpers: prepareUri passes a link through unchanged, and toExternalUri unwraps
 * intent: links into their data.
 */
package com.mivorio.dev665279.app946753;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

public class IntentFactory {

    /** The link as an intent's data; the code names the kind of link and needs no change to it. */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /** The data of an intent: link, else the link itself. */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // Parses the whole intent: link; the data can be null when it names none.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
