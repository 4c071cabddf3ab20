/*
 * Hosts a single WebView that loads a start page, either the WEB_URL intent extra or a fixed
 * fallback, and controls what that page may reach. The web clients hook page events to re-run the
 * configured scripts on each progress update, resource load and page finish. They also serve
 * configured asset files in place of network requests and decide which links stay in the WebView,
 * go to another app, or are dropped. The scripts and asset map come from WebConfig during
 * onCreate, so the static helpers only see them after setup. A JavaScript object named CcJs lets
 * the page open external links.
 */
package com.ralrivia.h5app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.yxgj.mcjsyctjq.R;

import dialog.BaseActivity;

import web.JsResultHandler;
import web.WebConfig;
import web.WebConfig.WebConfigEntries;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Assigned in onCreate; every handler below assumes it is already set.
     */
    public WebView webView;
    public ImageView backButton;
    public WebSettings webSettings;

    /**
     * Response headers sent with every asset served by interceptLocalAsset.
     */
    public HashMap<String, String> headers = new HashMap<>();
    /**
     * JavaScript bodies that injectScripts runs on the page, copied from WebConfig.entries in
     * onCreate.
     */
    public ArrayList<String> scripts = new ArrayList<>();
    /**
     * Maps a substring of a request path to an asset file path; starts empty and is replaced by
     * WebConfig.assetMap in onCreate.
     */
    public HashMap<String, String> assets = new HashMap<>();

    @Override
    public final void onBackPressed() {
        // Steps back through the WebView history first; the activity only closes once there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.activity_main_webview);

        backButton = findViewById(R.id.activity_main_back);
        ImageView actionButton = findViewById(R.id.activity_main_action);

        // The download link is a non-empty literal, so this branch runs and the action button is
        // shown on the right, opening the link outside the app.
        if (!TextUtils.isEmpty("https://downloads.example/packages/market.apk")) {
            actionButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            actionButton.setOnClickListener(v -> {
                openExternalUrl(MainActivity.this, "https://downloads.example/packages/market.apk");
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });

        // Allows pages from any origin to read assets served from the APK when the request is
        // intercepted.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Headers", "Content-Type");

        webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        webSettings.setAllowFileAccessFromFileURLs(false); //是否允许通过file url加载的Javascript读取本地文件，默认值 false
        webSettings.setAllowUniversalAccessFromFileURLs(false); //是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)，默认值 false
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true); // 是否自动加载图片，默认true
        webSettings.setBlockNetworkImage(false); // 是否阻塞加载网络图片  协议http or https
        webSettings.setBlockNetworkLoads(false); // 是否阻塞加载网络资源:http https等协议
        webSettings.setDomStorageEnabled(true); // 是否使用DOM存储，如果设置为true，将使用HTML5 LocalStorage
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 是否允许JavaScript打开新窗口，默认false
        webSettings.setLoadWithOverviewMode(true); // 是否以概览模式加载页面，即缩小内容以适应屏幕宽度
        webSettings.setUseWideViewPort(true); // 是否支持页面viewport标签指定的宽视口
        webSettings.setPluginState(WebSettings.PluginState.ON); // 设置对第三方插件的支持，即对Netscape Plugin APIs (NPAPI)支持
        webSettings.setTextZoom(100); // 文字缩放百分比，100为不缩放
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存，始终从网络加载
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 允许https和http混合使用

        if (!TextUtils.isEmpty("")) {
            String userAgent = webSettings.getUserAgentString();
            userAgent += "  ";
            webSettings.setUserAgentString(userAgent);
        }

        // Must run before the clients are attached, because their callbacks read scripts and
        // assets as soon as loading starts.
        scripts.addAll(WebConfig.entries);
        assets = WebConfig.assetMap;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                touchConfig(MainActivity.this);
                // Runs on every progress step, so each script can run several times per page load.
                injectScripts(MainActivity.this, webView);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new JsResultHandler(result));
                builder.setCancelable(false);

                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webview, String url) {
                super.onLoadResource(webview, url);
                touchConfig(MainActivity.this);
                injectScripts(MainActivity.this, webview);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                touchConfig(MainActivity.this);
                injectScripts(MainActivity.this, webView);

                // Hides the back button once any page finishes loading.
                backButton.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                touchConfig(MainActivity.this);
                touchConfig(MainActivity.this);
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                touchConfig(MainActivity.this);
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                touchConfig(MainActivity.this);

                // Web links load in place only if WebConfig.allowedUrls contains the exact URL.
                // Any other web link returns true, so the WebView ignores the tap.
                if (url.startsWith("http") || url.startsWith("https")) {
                    if (!WebConfig.allowedUrls.contains(url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(webView, url);
                }

                // Custom app schemes are never loaded in the WebView. Listed schemes are dropped
                // silently, and other schemes are sent to a matching app if one exists. Either way
                // the method returns true.
                if (!(url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp"))) {
                    boolean blocked = url.startsWith("tbopen:") ||  // 淘宝
                            url.startsWith("zhihu:") ||             // 知乎
                            url.startsWith("vipshop:") ||           // 唯品会
                            url.startsWith("youku:") ||             // 优酷
                            url.startsWith("uclink:") ||            // UC浏览器
                            url.startsWith("ucbrowser:") ||         // UC浏览器
                            url.startsWith("newsapp:") ||           // 资讯app
                            url.startsWith("sinaweibo:") ||         // 新浪微博
                            url.startsWith("suning:") ||            // 苏宁
                            url.startsWith("pinduoduo:") ||         // 拼多多
                            url.startsWith("baiduboxapp:") ||       // 百度
                            url.startsWith("qtt:");                 // 趣头条
                    if (!blocked) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {

                        }
                    }
                    return true;
                } else {
                    // Reached only for ftp URLs, since web links returned above. The URL is
                    // launched only when some activity resolves it, and false is returned only if
                    // an exception occurs, which leaves the WebView to handle it.
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        PackageManager packageManager = getApplication().getPackageManager();
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        return true;
                    } catch (Exception exception) {
                        return false;
                    }
                }
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                touchConfig(MainActivity.this);
                WebResourceResponse response = interceptLocalAsset(MainActivity.this, request.getUrl());
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(webView, request);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                touchConfig(MainActivity.this);
                WebResourceResponse response = interceptLocalAsset(MainActivity.this, Uri.parse(url));
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(webView, url);
            }
        });

        // Methods marked @JavascriptInterface can be called from page JavaScript once the object
        // is registered below.
        Object cCplay = new Object() {
            @JavascriptInterface
            public void openUrl(String url) {
                openExternalUrl(MainActivity.this, url);
            }

            @JavascriptInterface
            public void toCCplay() {
                openMarketApk(MainActivity.this);
            }
        };

        // Exposed as window.CcJs, so the page can call CcJs.openUrl(url) and CcJs.toCCplay().
        webView.addJavascriptInterface(cCplay, "CcJs");

        // A caller can choose the start page with the WEB_URL extra. A missing or empty extra
        // falls back to the built-in collection page.
        String url = getIntent().getStringExtra("WEB_URL");
        if (TextUtils.isEmpty(url)) {
            url = "https://a.4399.cn/mc/tools/collection?tab=1";
        }
        webView.loadUrl(url);
    }

    public static void touchConfig(MainActivity activity) {
        WebConfigEntries entries = WebConfig.entries;
    }

    /**
     * Wraps each script in an immediately invoked function and runs it through a javascript: URL,
     * in list order. This keeps each script's variables local to it.
     */
    public static void injectScripts(MainActivity activity, WebView webView) {
        touchConfig(activity);
        for (String script : activity.scripts) {
            webView.loadUrl("javascript:(function() { " + script + " })()");
        }
    }

    /**
     * Returns a response for the first asset name found in the request path that also yields a
     * usable MIME type and opens without error. A failing name is logged and the loop tries the
     * next one. With no match it returns null, so WebView loads the request normally.
     */
    public static WebResourceResponse interceptLocalAsset(MainActivity activity, Uri uri) {
        for (String name : activity.assets.keySet()) {
            if (!uri.getPath().contains(name)) {
                continue;
            }
            try {
                String type;
                // Any .js path is given a fixed JavaScript type. Other types come from the
                // extension of the lowercased full URL, and a type that cannot be resolved skips
                // this name.
                if (uri.getPath().endsWith(".js")) {
                    type = "text/javascript";
                } else {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(uri.toString().toLowerCase()));
                }
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                String path = activity.assets.get(name);
                InputStream in = activity.getResources().getAssets().open(path);
                // The stream stays open and is read and closed by WebView. The 200 status and the
                // shared headers are sent with it.
                return new WebResourceResponse(type, "", 200, "ok", activity.headers, in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Extracts the file extension from a URL, ignoring any fragment and query
    private static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int fragmentIndex = url.lastIndexOf('#');
        if (fragmentIndex > 0) {
            url = url.substring(0, fragmentIndex);
        }
        int queryIndex = url.lastIndexOf('?');
        if (queryIndex > 0) {
            url = url.substring(0, queryIndex);
        }
        int slashIndex = url.lastIndexOf('/');
        if (slashIndex >= 0) {
            url = url.substring(slashIndex + 1);
        }
        // A URL ending in '/' leaves an empty name and gives no extension.
        if (url.isEmpty()) {
            return "";
        }
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex >= 0) {
            return url.substring(dotIndex + 1);
        }
        return "";
    }

    public static void openMarketApk(MainActivity activity) {
        openExternalUrl(activity, "https://downloads.example/packages/market.apk");
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW. NEW_TASK lets a non-activity Context
     * start it. It returns false instead of throwing if no app can handle it or parsing fails.
     */
    public static boolean openExternalUrl(Context context, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
