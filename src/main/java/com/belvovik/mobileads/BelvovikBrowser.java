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
import android.util.SparseArray;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser that opens the links of an ad, and the helpers that route a link
 * to it or to another app.
 */
public class BelvovikBrowser extends Activity {

    static final String logTag = BelvovikBrowser.class.getSimpleName();

    static final String EXTRA_URL = "com.belvovik.mobileads.BelvovikBrowser.URL";
    static final String EXTRA_ID = "com.belvovik.mobileads.BelvovikBrowser.ID";

    /**
     * Told when the browser opened for an ad id closes.
     */
    public interface Callback {
        void onBrowserClosed();
    }

    private static final SparseArray<Callback> callbacks = new SparseArray<Callback>();

    private WebView webView;

    public static boolean isWebUrl(@Nullable String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isMarketUrl(@Nullable String url) {
        return url != null && url.startsWith("market://");
    }

    /**
     * Sets the callback for the browser opened with the given id; null removes it.
     */
    public static void registerCallback(@Nullable Callback callback, int id) {
        if (callback == null) {
            callbacks.remove(id);
        } else {
            callbacks.put(id, callback);
        }
    }

    /**
     * Opens the url in the in-app browser.
     */
    public static void launch(@NonNull Context context, @NonNull String url, int id) {
        final Intent intent = new Intent(context, BelvovikBrowser.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_ID, id);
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
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
        final int id = getIntent().getIntExtra(EXTRA_ID, 0);
        final Callback callback = callbacks.get(id);
        if (callback != null) {
            callbacks.remove(id);
            callback.onBrowserClosed();
        }
    }
}
