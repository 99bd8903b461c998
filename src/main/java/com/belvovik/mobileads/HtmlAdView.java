package com.belvovik.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that shows an HTML ad and hands the links it follows to its listener.
 */
@SuppressLint("ViewConstructor")
public class HtmlAdView extends WebView {

    /**
     * Listener of an HTML ad view.
     */
    public interface HtmlAdListener {
        /**
         * A link of the ad was followed; the page stays.
         */
        @Nullable
        String handleUrl(String url);

        /**
         * The page was shown.
         */
        void onOpened();
    }

    @NonNull
    private final HtmlAdListener listener;

    /**
     * Flipped once by the first finished load; all access happens in WebViewClient callbacks.
     */
    private boolean opened = false;

    @SuppressLint("SetJavaScriptEnabled")
    public HtmlAdView(@NonNull Context context, @NonNull HtmlAdListener listener) {
        super(context);
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                HtmlAdView.this.listener.handleUrl(url);
                // Returning true stops the web view from loading the link itself, so the ad page
                // stays on screen whatever the listener does.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first page load opens the ad.
                if (!opened) {
                    opened = true;
                    HtmlAdView.this.listener.onOpened();
                }
            }
        });
    }

    public void loadHtml(@NonNull String html) {
        // A null base URL gives the page no origin of its own (about:blank), so relative links in
        // the markup have nothing to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
