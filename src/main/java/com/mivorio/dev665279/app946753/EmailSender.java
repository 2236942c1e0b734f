/*
 * Static helpers that turn links into started intents: sms links become SENDTO intents, app links
 * are matched to a class in this package by reflection, and other links go to ACTION_VIEW or an
 * e-mail app.
 */
package com.mivorio.dev665279.app946753;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Starts the intents of links: messages, e-mails, the app's own screens and other apps. */
public class EmailSender {

    /** An sms:/smsto: link's number as the message's address and its body= parameter as the text. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The limit of 2 keeps any later '?' inside the query part.
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, parts[0], null));
        if (parts.length > 1) {
            // For "sms:123?body=Hi%20there", parts are "123" and "body=Hi%20there", and Uri reads
            // the body parameter from "?body=Hi%20there".
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }

    /**
     * Opens mivorio:ScreenClass[/page]: an activity is started with the page, any other class is created and
     * its runIntent(Context) called. False when that fails.
     */
    public static boolean openLink(Activity activity, Uri appLink) {
        // The lookahead split keeps the slash: "mivorio:NewsActivity/top" gives "NewsActivity" and
        // "/top", so the page extra starts with '/'.
        String[] parts = appLink.getSchemeSpecificPart().split("(?=/)", 2);
        try {
            // The class must be in the same package as EmailSender, named by its simple name.
            Class<?> screen = Class.forName(EmailSender.class.getPackage().getName() + "." + parts[0]);
            if (Activity.class.isAssignableFrom(screen)) {
                activity.startActivity(new Intent(activity, screen)
                        .putExtra("com.mivorio.dev665279.app946753.NAVIGATION_PAGE", parts.length > 1 ? parts[1] : ""));
            } else {
                // Non-activity classes need a no-argument constructor and a public
                // runIntent(Context) method.
                screen.getMethod("runIntent", Context.class).invoke(screen.newInstance(), activity);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openExternally(Context ctx, String url) {
        // Unlike sendEmail, a missing handler app is not caught here and reaches the caller.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context ctx, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // The address goes both into the mailto data and into EXTRA_EMAIL.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an e-mail app, the user gets a short toast instead of a crash.
            Toast.makeText(ctx, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
