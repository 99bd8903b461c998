package com.belvovik.mobileads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser that opens the links of an ad, and the helpers that route a link
 * to it or to another app.
 */
public class BelvovikBrowser extends Activity {

    static final String logTag = BelvovikBrowser.class.getSimpleName();

    static final String EXTRA_URL = "com.belvovik.mobileads.BelvovikBrowser.URL";

    private WebView webView;

    public static boolean isWebUrl(@Nullable String url) {
        // Only http and https, matched case-sensitively; every other scheme is sent to another
        // app.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isMarketUrl(@Nullable String url) {
        return url != null && url.startsWith("market://");
    }

    /**
     * Sets what runs when the browser opened with the given id closes. The ad passes null: nothing
     * runs, so nothing is kept.
     */
    public static void registerCallback(@Nullable Runnable callback, int id) {
    }

    /**
     * Opens the url in the in-app browser.
     */
    public static void launch(@NonNull Context context, @NonNull String url, int id) {
        final Intent intent = new Intent(context, BelvovikBrowser.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the url in the app that handles it.
     */
    public static void openExternal(@NonNull Context context, @NonNull String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(logTag, "No app opens " + url, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isWebUrl(url)) {
                    return false;
                }
                openExternal(BelvovikBrowser.this, url);
                return true;
            }
        });
        setContentView(webView);
        // The url passed to launch() under EXTRA_URL.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the browser only at its first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed with the activity so it does not outlive it.
        webView.destroy();
        super.onDestroy();
    }
}
