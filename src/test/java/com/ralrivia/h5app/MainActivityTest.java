/*
 * Robolectric tests that launch MainActivity through Launch.start and drive its WebView through
 * ShadowWebView. They check the WebView settings, the action and back buttons, system back, script
 * injection, the JavaScript alert dialog, URL routing, asset-backed request interception and the
 * CcJs bridge. Each test configures the static WebConfig lists before launching, because the
 * activity reads them at start, and the @After hook empties them again. Intents the activity
 * starts are read back from the shadow application's queue.
 */
package com.ralrivia.h5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import web.WebConfig;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the action button and the bridge's toCCplay are both expected to open outside the app.
     */
    private static final String MARKET_APK = "https://downloads.example/packages/market.apk";

    /**
     * WebConfig's collections are static and live for the whole test JVM, so without this a list
     * filled in one test would still shape the activity in the next.
     */
    @After
    public void clearConfig() {
        WebConfig.entries.clear();
        WebConfig.assetMap.clear();
        WebConfig.allowedUrls.clear();
    }

    /**
     * Pops the oldest intent started since the last call; it returns null when nothing was
     * started, which the routing test relies on.
     */
    private static Intent nextStarted(MainActivity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private static void assertOpened(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        // FLAG_ACTIVITY_NEW_TASK is tested as one bit so other flags the activity may add do not
        // fail the check.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchLoadsTheGivenUrlOrTheDefaultPage() throws Exception {
        MainActivity activity = Launch.start("https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(activity.webView).getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        assertEquals(100, settings.getTextZoom());

        // With no WEB_URL extra the activity must still load a default page, and that page is
        // https.
        String missing = shadowOf(Launch.<MainActivity>start(null).webView).getLastLoadedUrl();
        assertTrue(missing.startsWith("https://"));
        // Launch.start puts an empty string into the extra, so the activity must treat "" the same
        // as a missing URL.
        assertEquals(missing, shadowOf(Launch.<MainActivity>start("").webView).getLastLoadedUrl());
    }

    @Test
    public void actionButtonShowsOnTheRightAndOpensTheMarketApk() throws Exception {
        MainActivity activity = Launch.start(null);
        ImageView action = activity.findViewById(com.yxgj.mcjsyctjq.R.id.activity_main_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) action.getLayoutParams();
        // getRules holds RelativeLayout.TRUE at the ALIGN_PARENT_RIGHT index only when the view is
        // pinned to the right edge.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

        action.performClick();
        assertOpened(nextStarted(activity), MARKET_APK);
    }

    @Test
    public void backButtonGoesBackAndHidesWhenAPageFinishes() throws Exception {
        MainActivity activity = Launch.start(null);
        ShadowWebView web = shadowOf(activity.webView);
        // The shadow reports no history at first, so this click must not call goBack.
        activity.backButton.performClick();
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        activity.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());

        // Firing onPageFinished directly stands in for a real load and must leave the back button
        // hidden.
        web.getWebViewClient().onPageFinished(activity.webView, "https://example.org/");
        assertEquals(View.GONE, activity.backButton.getVisibility());
    }

    @Test
    public void systemBackGoesBackInTheHistoryElseLeaves() throws Exception {
        MainActivity activity = Launch.start(null);
        ShadowWebView web = shadowOf(activity.webView);
        web.setCanGoBack(true);
        // With history the first back press moves the WebView back once and keeps the activity
        // open; without it the second press finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scriptsRunOnProgressResourceLoadAndPageFinish() throws Exception {
        WebConfig.entries.add("document.body.dataset.app = 1;");
        MainActivity activity = Launch.start(null);
        ShadowWebView web = shadowOf(activity.webView);
        // Each entry is wrapped in an immediately invoked function inside a javascript: URL and
        // loaded into the page.
        String script = "javascript:(function() { document.body.dataset.app = 1; })()";

        web.getWebChromeClient().onProgressChanged(activity.webView, 50);
        assertEquals(script, web.getLastLoadedUrl());
        // Loading about:blank between steps resets the last loaded URL, so each assertion shows
        // that this particular callback injected the script again.
        activity.webView.loadUrl("about:blank");
        web.getWebViewClient().onLoadResource(activity.webView, "https://example.org/a.png");
        assertEquals(script, web.getLastLoadedUrl());
        activity.webView.loadUrl("about:blank");
        web.getWebViewClient().onPageFinished(activity.webView, "https://example.org/");
        assertEquals(script, web.getLastLoadedUrl());
    }

    @Test
    public void jsAlertShowsTheMessageAndOkConfirms() throws Exception {
        MainActivity activity = Launch.start(null);
        // A JsResult with an empty receiver; getResult reports whether confirm was called.
        JsResult result = new JsResult(r -> { });
        // onJsAlert must return true, meaning the app shows its own dialog instead of the
        // WebView's default one.
        assertTrue(shadowOf(activity.webView).getWebChromeClient()
                .onJsAlert(activity.webView, "https://example.org/", "Saved", result));

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The title is a fixed string, while the message is the text the page passed to alert.
        assertEquals("提示", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Saved", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click work posted by the dialog before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.getResult());
    }

    @Test
    public void allowedLinksLoadAndOtherSchemesGoToTheirApp() throws Exception {
        WebConfig.allowedUrls.add("https://allowed.example/");
        MainActivity activity = Launch.start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false lets the WebView load the URL itself; only an exact entry in allowedUrls gets
        // this.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://allowed.example/"));
        // An http(s) URL not on the list is swallowed: true is returned and no other app is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/"));
        assertNull(nextStarted(activity));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tbopen://item"));
        assertNull(nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "demo://open"));
        assertEquals(Uri.parse("demo://open"), nextStarted(activity).getData());

        // With no activity able to handle the ftp URL nothing is started, and once a handler is
        // registered in the shadow package manager the same URL opens through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "ftp://files.example/a"));
        assertNull(nextStarted(activity));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/a"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.demo";
        handler.activityInfo.name = "com.example.demo.Open";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, handler);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "ftp://files.example/a"));
        assertOpened(nextStarted(activity), "ftp://files.example/a");
    }

    @Test
    public void mappedRequestsAreAnsweredFromAssets() throws Exception {
        WebConfig.assetMap.put("app.js", "web/app.js");
        WebConfig.assetMap.put("app.css", "web/app.css");
        MainActivity activity = Launch.start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // The key app.js is found inside the path even with a directory and a query string around
        // it, and the answer is built from the mapped asset with status 200.
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView, "https://example.org/static/app.js?v=2");
        assertEquals("text/javascript", response.getMimeType());
        assertEquals(200, response.getStatusCode());
        // The wildcard CORS header lets scripts on any origin read the asset-served response.
        assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("document.title = \"local\";\n", read(response.getData()));

        assertEquals("text/css", client.shouldInterceptRequest(activity.webView, "https://example.org/app.css").getMimeType());
        // Returning null leaves the request to the WebView's normal network loading; index.html
        // has no map entry.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://example.org/index.html"));
    }

    @Test
    public void mappedRequestsWithoutATypeOrAssetGoToTheNetwork() throws Exception {
        // logo has no extension from which to pick a MIME type, and missing.css maps to an asset
        // that cannot be opened, so both requests stay on the network.
        WebConfig.assetMap.put("logo", "web/logo");
        WebConfig.assetMap.put("missing.css", "web/missing.css");
        MainActivity activity = Launch.start(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(activity.webView, "https://example.org/logo"));
        assertNull(client.shouldInterceptRequest(activity.webView, "https://example.org/missing.css"));
    }

    @Test
    public void bridgeOpensUrlsOutside() throws Exception {
        MainActivity activity = Launch.start(null);
        // The bridge is looked up under its JavaScript name and its methods are called by
        // reflection, as a page would call them, so the test never depends on the bridge's class.
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("CcJs");
        assertNotNull(bridge);
        bridge.getClass().getMethod("openUrl", String.class).invoke(bridge, "https://example.org/offer");
        assertOpened(nextStarted(activity), "https://example.org/offer");
        bridge.getClass().getMethod("toCCplay").invoke(bridge);
        assertOpened(nextStarted(activity), MARKET_APK);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the stream to its end, and the bytes are then decoded as UTF-8 for
        // exact comparison.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
