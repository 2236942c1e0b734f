/*
 * Tests the Website719458 screen under Robolectric: the navigation drawer, how links are routed to
 * other apps or screens, the retry dialog when the main page fails, refresh and back through
 * history, and leaving after the WebView's renderer is gone. Robolectric's WebView fetches
 * nothing, so load plays the WebViewClient callbacks itself around a real HTTP request to the
 * local test port. open builds the activity up to resumed, and next pops the activity intents the
 * screen has started.
 */
package com.mivorio.dev665279.app946753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Website719458Test {
    /**
     * These URLs use the same loopback port as TestHttpServer, so a test either serves them from
     * there or, with no server running, gets a refused connection.
     */
    static final String HOME = "http://127.0.0.1:18631/index.html";
    static final String PAGE2 = "http://127.0.0.1:18631/page2.html";

    static Website719458 open(Intent intent) {
        return Robolectric.buildActivity(Website719458.class, intent).setup().get();
    }

    /** Loads a page the way the WebView does: started, fetched from the server, then finished or failed. */
    static void load(Website719458 activity, String url) {
        // The activity's webView field is read directly; after a renderer loss it becomes null.
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        // Pushing the URL into the shadow history is what makes canGoBack and goBack work later,
        // since nothing else records the pages.
        shadowOf(web).pushEntryToHistory(url);
        try {
            // Any HTTP status, 404 included, counts as a finished page; only an IOException, such
            // as a refused connection, is reported as ERROR_CONNECT.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            connection.disconnect();
            client.onPageFinished(web, url);
        } catch (IOException e) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Idling runs whatever the callbacks posted, such as showing an error dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Website719458 activity) {
        // Each call removes one intent from the queue and gives null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerListsTheScreensAndOpensWebsiteAndEmail() {
        Website719458 activity = open(null);
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // The adapter items are compared with strings, so the adapter holds the titles themselves.
        String[] titles = {"Radio One", "Radio Two", "Radio Three", "Website", "Email"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
        assertEquals("Website", activity.getSupportActionBar().getTitle());

        // Position 3, "Website", starts a new instance of this same screen, and that instance
        // opens the home page.
        list.performItemClick(null, 3, 3);
        Intent website = next(activity);
        assertEquals(Website719458.class.getName(), website.getComponent().getClassName());
        Website719458 opened = open(website);
        assertEquals(HOME, shadowOf(opened.webView).getLastLoadedUrl());

        list.performItemClick(null, 4, 4);
        Intent email = next(activity);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:radio@example.com", email.getDataString());
        assertEquals("radio@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("About the radio app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,\n\n", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksStartTheIntentsTheyName() {
        Website719458 activity = open(null);
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Columns: the clicked link, the expected action and the expected data after Uri.decode.
        // The tel number loses its spaces and brackets, and sms moves the body query into the
        // sms_body extra. Only the last intent's extra is checked, so the sms case must stay last.
        String[][] cases = {
            {"tel:+1 (555) 123-4567", Intent.ACTION_DIAL, "tel:+15551234567"},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
            {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
            {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
            {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
            {"sms:5551234?body=Hello", Intent.ACTION_SENDTO, "sms:5551234"},
        };
        Intent intent = null;
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(web, c[0]));
            intent = next(activity);
            assertEquals(c[0], c[1], intent.getAction());
            assertEquals(c[0], c[2], Uri.decode(intent.getDataString()));
        }
        assertEquals("Hello", intent.getStringExtra("sms_body"));

        // An app link opens the screen it names on the page it names
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio:Website719458/about.html"));
        Website719458 page = open(next(activity));
        assertEquals("file:///android_asset/Website719458/about.html", shadowOf(page.webView).getLastLoadedUrl());

        // A web link stays in the WebView
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE2));
        assertEquals(null, next(activity));
    }

    @Test
    public void failingMainPageOffersRetry() {
        Website719458 activity = open(null);
        // The connection fails, the page is replaced with about:blank, and a dialog offers Retry,
        // which loads HOME again.
        load(activity, HOME); // nothing serves the port
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistory() throws IOException {
        // Try-with-resources frees the fixed port even when an assertion fails, so later tests can
        // bind it.
        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/index.html", "text/html", "<a href=\"page2.html\">Page 2</a>");
            server.serve("/page2.html", "text/html", "Page 2");
            Website719458 activity = open(null);
            load(activity, HOME);
            load(activity, PAGE2);
            // No dialog was shown because both loads succeeded against the served pages.
            assertEquals(null, ShadowDialog.getLatestDialog());

            // Refresh reloads the current page, so the last loaded URL stays PAGE2.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertEquals(PAGE2, shadowOf(activity.webView).getLastLoadedUrl());

            // Back is consumed while there is history and steps to HOME, which has no earlier
            // entry.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(HOME, activity.webView.getUrl());
            assertFalse(activity.webView.canGoBack());
        }
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        Website719458 activity = open(null);
        WebView web = activity.webView;
        // Returning true tells the system the loss is handled; the screen drops its WebView, and a
        // full back press then finishes the activity.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertEquals(null, activity.webView);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
