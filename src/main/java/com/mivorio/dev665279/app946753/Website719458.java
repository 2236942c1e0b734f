/*
 * Hosts one WebView screen that opens a bundled asset page named in the launching intent, a
 * restored back stack, or a start URL from resources. LinkWebViewClient decides for each URL
 * whether the WebView loads it or an Intent hands it to another app, and it remembers the last URL
 * so that a later about:blank navigation can retry it. ChromeClient answers geolocation prompts
 * and parks the callback and origin in fields until onRequestPermissionsResult delivers the
 * runtime permission result. Page start and finish events set pageLoading and expand or collapse
 * the refresh item's action view, and currentUrl feeds both the Refresh item and the error
 * dialog's Retry button.
 */
package com.mivorio.dev665279.app946753;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website719458 extends MivorioActivity {
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeHelper only while
     * it still holds -1.
     */
    int themeId = -1;

    private int unusedIndex = -1;

    /**
     * Never reassigned in this class, so sms and smsto links always go through launchIntent and
     * the external-handling branch of handleUrl is not reached.
     */
    private boolean externalHandling = false;

    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * created in the middle of a load still shows the loading state.
     */
    private boolean pageLoading = false;

    /**
     * Null until the first page other than about:blank starts. Used by Refresh, by the error check
     * in showErrorDialog and by Retry.
     */
    private String currentUrl;

    /**
     * Private and never reassigned, so setGeolocationEnabled is skipped in onCreate and every
     * geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled=false;

    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled=true;

    /**
     * Holds a geolocation prompt that is still waiting for a permission request or rationale
     * dialog; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback=null;
    private String geoOrigin=null;

    // Calls a no-argument WebView method by name, if this platform has it
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // All three reflection failures are swallowed, so a missing method or one that
                // throws still lets the calling lifecycle method finish normally.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Both permissions are requested together under request code 1, which is the case that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions=new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION};

    final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the size the page estimates it needs, e.g. an estimate of 5,000,000 bytes
         * gives a quota of 10,000,000; the current and total usage figures are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Very basic way to increase quota, could be upgraded and stored somewhere and increased as it is approached
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed at once; the last argument, false, asks the WebView not to retain the
                // decision.
                if (ContextCompat.checkSelfPermission(Website719458.this,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website719458.this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored because the answer arrives later, either from
                    // onRequestPermissionsResult or from the dialog buttons below.
                    geoCallback=callback;
                    geoOrigin=origin;
                    // Handle runtime permissions on Android Marshmallow (6.0) and above
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website719458.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website719458.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // When no rationale is needed, as on a first request, the system prompt is
                        // shown directly; otherwise the explanation dialog comes first.
                        ActivityCompat.requestPermissions(Website719458.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
    
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive goes on to the system request, whose result returns
                                // through onRequestPermissionsResult; negative denies the origin
                                // at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Website719458.this, locationPermissions, 1);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        new AlertDialog.Builder(Website719458.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            } else {
                // Geolocation is turned off for this screen, so the origin is denied without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation either to the WebView or to other apps, and reports page progress and
     * load errors back to the activity.
     */
    final class LinkWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by most branches of handleUrl; the about:blank branch
         * reloads or re-dispatches whatever it holds.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so lastUrl is set even when no app can take it. Any
         * exception becomes a toast unless errorMessage is 0. The boolean result is ignored by
         * handleUrl, which returns true either way.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchActionIntent, but builds the Intent from the URI and scheme through
         * EmailSender and always shows the generic no-app toast on failure.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = EmailSender.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The result follows the shouldOverrideUrlLoading contract: true keeps the WebView from
         * loading the URL, false lets it load. Checks run in a fixed order (app links, specific
         * schemes, the external fallback, then the asset and about:blank cases), so an earlier
         * match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Returns true whether or not the link opened, so the WebView never tries to load an
            // app link itself.
            if (UrlUtils.isAppLink(uri)) {
                if (EmailSender.openLink(Website719458.this, uri)) {
                    // Successfully started new activity (e.g. activity chooser)
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    // There was an error and we weren't able to open this URL
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI first, so the dialer receives a
                // prepared URI rather than the raw link.
                Uri dialUri = IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailto = IntentFactory.prepareUri(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, mailto, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri location = IntentFactory.prepareUri(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, location, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // See if we can open the link anyway.
                Uri newUri = null;
                String newUrl = null;
                try {
                    // Even under external handling, ordinary web links still load inside the
                    // WebView.
                    if (UrlUtils.isWebLink(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        EmailSender.openExternally(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                } catch (Exception e) {
                    if (UrlUtils.isWebLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    // There was an error and we weren't able to open this URL
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last URL, handling it as an external link if its scheme is one of ours
                Uri lastUri = Uri.parse(lastUrl);
                // The schemes below match the ones handled above, so if a blank page follows a
                // link sent to another app, that link is dispatched again rather than loaded.
                // Example: lastUrl "tel:123" goes back through handleUrl to the dialer, while an
                // https URL is loaded with loadUrl.
                boolean valid = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        valid = true;
                    }
                }
                if (valid) {
                    // handle this link as we would normally.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Load it in the internal browser
                lastUrl = url;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and recorded as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; it applies the same rules to the request's URL.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapsing the action view ends the loading indicator that onPageStarted expanded,
            // and the cookie sync saves cookies set by the page.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clears the whole back list once a blank page finishes, so Back no longer walks
                // into the blank page or the pages before it.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // currentUrl follows every page started except about:blank. Refresh and Retry therefore
            // reload the current page, not only the first one.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Sets the flag before expanding, so a menu created later also sees the page as
            // loading.
            pageLoading = true;
            updateRefreshIcon();
        }

        

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
         * are ignored. The blank page replaces the error page, and the dialog appears only while
         * the activity is resumed and not finishing. Because onPageStarted skips about:blank,
         * currentUrl still holds the failed page for Retry.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
              if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    // Show an alert - and reload the home page
                    AlertDialog.Builder alert = new AlertDialog.Builder(Website719458.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        /*
                         * (non-Javadoc)
                         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                         */
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        /*
                         * (non-Javadoc)
                         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                         */
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error code and description are not used; only the failing URL matters to
            // showErrorDialog.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override 
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            int errorCode=error.getErrorCode();
            // An empty description is passed because the older overload ignores it.
            onReceivedError(view,errorCode,"",request.getUrl().toString());
        }
        

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and drops it, and returning true tells the system the app has
            // handled the crash. The later null checks in the key, menu, save-state and reflection
            // paths guard against this.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default handling, so every request loads normally.
            return super.shouldInterceptRequest(view, url);
        }
    }


    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a theme already resolved on this instance instead of looking it up again.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        // Set the title
        setToolbarTitle(R.string.Website719458_activity_title);
 
        // CookieSyncManager must exist before the getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before the first loadUrl below, so the first navigation
        // already goes through them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Web storage support
        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);

        // The database path is built from the package name, e.g. package a.b gives
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        settings.setDatabasePath(databasePath);

        settings.setDomStorageEnabled(true);

        // Cookie support
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        // Mixed content mode and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        

        // Set plugin state to on if possible
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable/disable the zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Additional settings for improved zoom support
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

 
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // A download is first offered to any app that views its MIME type; if none is
                // found, the URL is opened externally instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    EmailSender.openExternally(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev665279.app946753.NAVIGATION_PAGE");
        }
        
        if (url == null || url.equals("")) {
            // With no extra, restored state comes before the start URL, so recreating the activity
            // keeps the WebView's back stack.
            if (savedInstanceState != null) {
                // Start page should already be in the backStack
                webView.restoreState(savedInstanceState);
            } else {
                // Open the start page
                String homeUrl = getString(R.string.Website719458_webview_content);
                webView.loadUrl(homeUrl);
            }
        } else {
            // Open page specified in the intent
            url = "file:///android_asset/Website719458" + url;
            webView.loadUrl(url);
        }

  

        // The same container is filled again by onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.AdPosition.CONTENT);
    }

    /**
     * True between onResume and onPause; showErrorDialog reads it so no dialog is shown while the
     * activity is not in the foreground.
     */
    private boolean resumed;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website719458_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than being fixed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

       
        inflater.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may have run before the menu existed and found refreshItem null, so a page
        // already loading is shown here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
   
        return super.onCreateOptionsMenu(menu);
    }
   

    // Extend the normal behaviour to allow the webview to navigate back
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first; only when there is nothing to go back
        // to, or the WebView is gone, does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is the last page started; reload() is used only before any page has
                // started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

   

    @Override
    protected boolean isToolbarEnabled() {
        
            return true;
        
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        
            return false;
        
    }

    @Override
    protected boolean isDetailActivity() {
        
            return false;
        
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing, and clears resumed so
        // error dialogs stay hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

   

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Request code 1 belongs to the geolocation request. Access is granted only if the results
        // array is non-empty and every entry is granted, e.g. [GRANTED, DENIED] gives false, and
        // an empty array, as on an interrupted request, counts as denied.
        case 1: {
            if (geoCallback != null && geoOrigin != null) {
                boolean permissionGranted=false;
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int grantResult :  grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                geoCallback.invoke(geoOrigin, permissionGranted, false);
                // Clearing the pending prompt means a later result with code 1 and no prompt
                // waiting goes to the superclass.
                geoCallback=null;
                geoOrigin=null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        break;
    
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the loading state; onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshIcon() {
        // refreshItem is null until the options menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView through reflection, then restarts cookie syncing and sets resumed,
        // mirroring onPause.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // The saved state is what onCreate restores when the activity is recreated without a
            // page extra.
            webView.saveState(outState);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev665279.app946753.MivorioActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the same content ad container as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.AdPosition.CONTENT);
    }

    
 
}
