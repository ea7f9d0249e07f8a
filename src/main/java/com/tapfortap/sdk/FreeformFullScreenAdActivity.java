/*
 * Builds the WebView for a full-screen ad with JavaScript on, loading the ad's inline HTML when
 * present and otherwise the first creative's file_url. Every navigation the page starts is handed
 * to onTap and kept out of the WebView, and load errors go to onError, which broadcasts the error
 * and ends the activity.
 */
package com.tapfortap.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an HTML or file-URL full-screen ad in a WebView; a link the page opens counts as a tap.
 */
public class FreeformFullScreenAdActivity extends FullScreenAdActivity {

    @Override
    View createAdView() {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onTap(url, 0, 0);
                // Returning true stops the WebView from loading the URL itself; x and y are 0
                // because a link gives no touch point.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                onError(description + ":" + failingUrl);
            }
        });
        if (ad.getHTML() != null) {
            webView.loadDataWithBaseURL("fake://not/needed", ad.getHTML(), "text/html", "utf-8", "");
        } else {
            webView.loadUrl(ad.getFirstFileUrl());
        }
        return webView;
    }
}
