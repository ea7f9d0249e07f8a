package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Displays HTML content in a WebView and handles mraid communication with JS.
 * <p>
 */
class BannerAd extends WebView {

    private final static String TAG = BannerAd.class.getName();
    /**
     * Held weakly so this view does not keep the listener alive; every use calls get() and skips
     * the callback once it has been collected.
     */
    private WeakReference<Banner.BannerListener> responseListener;
    private Ad ad;
    private Banner banner;
    /**
     * Created inside the constructor's main-looper runnable, so it stays null until that runnable
     * runs; getState reports "loading" meanwhile.
     */
    private TapForTapBannerWebViewClient tapForTapBannerWebViewClient;
    /**
     * Shared by onCreateWindow and handleBreakout: reset for each new pop-up window and set by its
     * first breakout, so one external activity is started per window.
     */
    private boolean handledBreakout;
    /**
     * Width in dp, zero until setMeasuredWidth gets a nonzero pixel width; image ads use it as
     * their max-width.
     */
    private int scaledWidth = 0;

    BannerAd(final Context context, Banner.BannerListener listener, Banner banner) {
        super(context);

        this.banner = banner;

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setLoadWithOverviewMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        //Put things that will be ran on the main thread in a separate block


            Utils.postToMainLooper(new Runnable() {
                @Override
                public void run() {
                    // JavaScript must be on for mraid.js and the signaller interface to work.
                    getSettings().setJavaScriptEnabled(true);
                    getSettings().setUseWideViewPort(false);
                    getSettings().setLoadsImagesAutomatically(true);

                    getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    // The context is cast to Activity, so a non-Activity context throws
                    // ClassCastException here; the client's constructor also installs the JS
                    // interface and chrome client on this view.
                    tapForTapBannerWebViewClient = new TapForTapBannerWebViewClient((Activity) context, BannerAd.this);

                    // Remote WebView debugging is turned on only on KitKat or newer and only when
                    // the host app is built debuggable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                            (((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0))) {
                        setWebContentsDebuggingEnabled(true);
                    }

                    setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    setWebViewClient(tapForTapBannerWebViewClient);
                }
            });

        // Also set directly in the constructor so the view is transparent without waiting for the
        // posted block.
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        responseListener = new WeakReference<Banner.BannerListener>(listener);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);
        TapForTapLog.d(TAG, "WebView height: " + getHeight() + ", width: " + getWidth() + ", original height: " + oldh + " and original width:" + oldw);
    }

    /**
     * Returns "loading" before the WebView client exists, "expanded" while the controller is in
     * its two-stage expansion, and otherwise the controller's own state.
     */
    public String getState(){
        return (tapForTapBannerWebViewClient == null) ? "loading" :  tapForTapBannerWebViewClient.mraidController.twoStageExpanded ? "expanded" : tapForTapBannerWebViewClient.mraidController.getState();
    }

    int getScaledWidth() {
        return scaledWidth;
    }

    /**
     * Zero is ignored so an unmeasured layout does not wipe a stored width. Example: 480 px at
     * density 1.5 gives 320 dp; the cast truncates, so 481 px also gives 320.
     */
    void setMeasuredWidth(int width) {
        // Convert and store the width in dp so that it can be used when loading HTML.
        if (width != 0) {
            scaledWidth = (int)(width/this.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Stores the ad, then picks one source in order: inline HTML, else the first file URL, else
     * the first image URL. Each load is posted to the main looper and records pageUrl, which
     * onPageFinished compares against. A null ad only clears the stored ad.
     */
    void setAd(final Ad ad) {
        try {
            this.ad = ad;
            if (ad != null) {
                if(ad.getHTML() != null) {
                    TapForTapLog.d("BannerAd","Got an HTML ad!");

                    //Run the following code on the main thread
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            // pageUrl is set to the same base URL that the load uses.
                            tapForTapBannerWebViewClient.pageUrl = "fake://not/needed";
                            loadDataWithBaseURL("fake://not/needed", ad.getHTML(), "text/html", "utf-8", "");
                        }
                    });

                } else if (ad.getFirstFileUrl() != null) {
                    TapForTapLog.d("BannerAd","Got a file_url ad!");

                    //Run the following code on the main thread
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            tapForTapBannerWebViewClient.pageUrl = ad.getFirstFileUrl();
                            loadUrl(ad.getFirstFileUrl());
                        }
                    });
                } else {
                    TapForTapLog.d("BannerAd","Got a image_url ad!");
                    // String.valueOf turns a null URL into the text "null" instead of throwing,
                    // and htmlEncode escapes quotes and angle brackets inside the src attribute.
                    // The max-width is read now; before setMeasuredWidth it is 0px.
                    final String url = ad.getFirstImageFileUrl();
                    final String dataString = "<head><style type='text/css'>body{margin:auto;text-align:center} img{max-width:" + getScaledWidth() + "px}</style></head><body><img src=\"" + TextUtils.htmlEncode(String.valueOf(url)) + "\"></body>";
                    //Run the following code on the main thread
                    Utils.postToMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            tapForTapBannerWebViewClient.pageUrl = "fake://not/needed";
                            loadDataWithBaseURL("fake://not/needed", dataString, "text/html", "utf-8", "");
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // A JSON failure in any of the getters above drops the stored ad and reports the
            // failure to the listener.
            this.ad = null;

            Banner.BannerListener listener = responseListener.get();
            if (listener != null) {
                listener.bannerOnFail((Banner) getParent(), "Failed to get URL from json.", e);
            }
        }
    }

    /**
     * Does nothing without an ad. Records the tap with the impression id and coordinates, notifies
     * the listener, then lets URIUtils try the click URL; when that returns false, a VIEW intent
     * opens it instead.
     */
    void onTap(float x, float y) {
        if (ad != null) {
            try {
                TapRequest.start(ad.getFirstImpressionId(), x, y);
                postOnTap();
                if (!URIUtils.loadUrl(getContext(), ad.getFirstUrl())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getFirstUrl()));
                    getContext().startActivity(browserIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Banner.BannerListener listener = responseListener.get();
                if (listener != null) {
                    listener.bannerOnFail((Banner) getParent(), "Failed to parse json.", e);
                }
            }
        }
    }

    void postOnTap() {
        // Posted to this view's queue, so the callback runs on the UI thread after the current tap
        // handling returns.
        post(new Runnable() {
            public void run() {
                Banner.BannerListener listener = responseListener.get();
                if (listener != null) {
                    listener.bannerOnTap((Banner) getParent());
                }
            }
        });
    }

    void setResponseListener(Banner.BannerListener listener) {
        responseListener = new WeakReference<Banner.BannerListener>(listener);
    }

    /**
     * Owns the inline MRAID controller plus the pageUrl and failed state that the load callbacks
     * share.
     */
    private class TapForTapBannerWebViewClient extends WebViewClient {
        private MRAIDController mraidController;
        private String pageUrl;
        private boolean failed;

        public TapForTapBannerWebViewClient(Activity activity, WebView webView) {
            mraidController = new MRAIDController(activity, "inline");
            // Page script reaches JavascriptSignalListener as the global named signaller.
            webView.addJavascriptInterface(new JavascriptSignalListener(), "signaller");

            // With multiple windows enabled, pop-ups go to onCreateWindow below, which turns them
            // into external links.
            webView.getSettings().setSupportMultipleWindows(true);

            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    TapForTapLog.e(TAG + " ", String.format("%s @ %d: %s",
                            cm.message(), cm.lineNumber(), cm.sourceId()));
                    // Returning true marks the message as handled once it is logged.
                    return true;
                }

                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                    // The alert is only logged; confirming it lets the page's script go on.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Reset so the first URL the new window starts is opened externally.
                    handledBreakout = false;

                    final WebView mainView = view;

                    // A throwaway WebView receives the pop-up; as soon as it starts a page, its
                    // URL goes to handleBreakout and the view is stopped, detached and destroyed,
                    // so the content never shows in the banner.
                    final WebView targetWebView = new WebView(view.getContext());

                    targetWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            handleBreakout(url, view);
                            view.stopLoading();
                            mainView.removeView(view);
                            mainView.removeView(targetWebView);
                            targetWebView.removeAllViews();
                            targetWebView.destroy();
                        }
                    });
                    // The transport hands the new WebView back to the requesting WebView; sending
                    // the message completes the window request.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(targetWebView);
                    resultMsg.sendToTarget();

                    return true;
                }

            });


            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
        }

        private void handleBreakout(String url, WebView view) {
            if (!handledBreakout) {
                handledBreakout = true;
                TapForTapLog.d("BannerAd", "Handeling Breakingout with URL: " + url);
                try {
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    TapForTapLog.d(TAG, "Uri being opened: " + url);
                    context.startActivity(browserIntent);
                } catch (Exception ex) {
                    TapForTapLog.d(TAG, "Exception thrown is " + ex);
                    TapForTapLog.d(TAG, "Google Play Services not installed, trying to open link in browser");
                    if (!url.startsWith("market://")) {
                        // Only a store link has a web fallback; retrying any other URL fails again.
                        TapForTapLog.d(TAG, "Invalid Url, doesn't start with market://");
                        return;
                    }

                    url = url.replace("market://", "https://play.google.com/store/apps/");
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    TapForTapLog.d(TAG, "Uri being opened: " + url);
                    context.startActivity(browserIntent);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse webrr;
            // Any request ending in mraid.js, from any host, is answered with the bundled raw
            // resource rather than fetched from the network.
            if (url.endsWith("mraid.js")) {
                InputStream mraidFile = getResources().openRawResource(R.raw.mraid);
                webrr = new WebResourceResponse("text/javascript", "UTF-8", mraidFile);
            } else {
                webrr = super.shouldInterceptRequest(view, url);
            }
            return webrr;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TapForTapLog.d("BannerAd", "shouldOverrideUrlLoading - url: " + url);
            // For an expand-with-URL command, the rest of the URL becomes pageUrl, so
            // onPageFinished recognizes the expanded page too.
            if (url.startsWith("tapfortap://mraid/expand/WithURL/")) {
                pageUrl = url.replace("tapfortap://mraid/expand/WithURL/", "");
            }

            return (url.startsWith("tapfortap://")) ? mraidController.handleCommands(url, view, banner) : false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the tracked page clears the WebView cache.
            if (url.equals(pageUrl)) {
                view.clearCache(true);
                TapForTapLog.d("BannerAd", "onPageFinished, url:" + url);
            }
            // Every finished load advances the banner and reports a receive, not just the tracked
            // page, unless onReceivedError has already reported that load as failed.
            if (failed) {
                failed = false;
            } else {
                banner.showNext();
                banner.postOnReceive();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TapForTapLog.e(TAG, description + ":" + failingUrl);
            failed = true;
            banner.postOnFailureToReceive(description + ":" + failingUrl, null);
        }

        public void closeEvent() {
            mraidController.close();
        }

        public class JavascriptSignalListener {

            @JavascriptInterface
            public void scriptLoaded() {

                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable mraidLoaded = new Runnable() {
                    @Override
                    public void run() {
                        TapForTapLog.d(TAG,"MRAID got loaded.");
                        tapForTapBannerWebViewClient.mraidController.setupMRAID(BannerAd.this, banner);
                    }
                };

                mainHandler.post(mraidLoaded);
            }
        }
    }

}
