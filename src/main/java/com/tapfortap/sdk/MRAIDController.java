package com.tapfortap.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Carries out the tapfortap://mraid/... commands that mraid.js sends, and keeps the MRAID state:
 * open/URL, close, expand, expand/WithURL/URL and resize/WIDTH/HEIGHT (in dp).
 */
class MRAIDController {
    private static final String TAG = MRAIDController.class.getName();
    private static final String PREFIX = "tapfortap://mraid/";
    private static final String EXPAND_WITH_URL = "expand/WithURL/";

    private final Activity activity;
    private final String placementType;
    /** True while a second page, opened by expand with a URL, is shown full screen. */
    boolean twoStageExpanded = false;
    /**
     * Changed only by setupMRAID and setState.
     */
    private String state = "loading";
    /**
     * The view that evaluate runs scripts in; each handled command replaces it with the view the
     * command came from.
     */
    private WebView webView;
    private Dialog dialog;
    /**
     * Saved by expand so close can reinsert the ad at its old place; resize also overwrites
     * defaultLayoutParams.
     */
    private ViewGroup parent;
    private int index;
    private ViewGroup.LayoutParams defaultLayoutParams;

    MRAIDController(Activity activity, String placementType) {
        this.activity = activity;
        this.placementType = placementType;
    }

    String getState() {
        return state;
    }

    /**
     * Tells the page its placement type and state, and fires ready.
     */
    void setupMRAID(BannerAd bannerAd, Banner banner) {
        webView = bannerAd;
        webView.setVisibility(View.VISIBLE);
        state = "default";
        // The page hears its placement type and the default state before the ready event fires.
        evaluate("mraid._setPlacementType('" + placementType + "');mraid._setState('default');mraid._fireReady();");
    }

    /**
     * @return true when the URL was an MRAID command and was handled
     */
    boolean handleCommands(String url, WebView view, Banner banner) {
        if (!url.startsWith(PREFIX)) {
            return false;
        }
        webView = view;
        String command = url.substring(PREFIX.length());
        TapForTapLog.d(TAG, "MRAID command: " + command);
        if (command.startsWith("open/")) {
            open(command.substring("open/".length()));
        } else if (command.equals("close")) {
            close();
        } else if (command.startsWith(EXPAND_WITH_URL)) {
            expandWithUrl(command.substring(EXPAND_WITH_URL.length()));
        } else if (command.equals("expand")) {
            expand();
        } else if (command.startsWith("resize/")) {
            // "320/50" splits into {"320","50"}, giving resize(320, 50).
            String[] size = command.substring("resize/".length()).split("/");
            resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        } else {
            // Unknown commands return false, so the caller handles the URL like any other.
            return false;
        }
        return true;
    }

    /**
     * Goes back to the default state from expanded or resized; from default the ad is hidden.
     */
    void close() {
        if (dialog != null) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
            // After a plain expand the ad's WebView sits in the dialog and is moved back to its
            // old parent at its old index and size; after an expand with a URL the ad never moved,
            // so only the dialog goes.
            if (!twoStageExpanded) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                parent.addView(webView, index, defaultLayoutParams);
            }
            twoStageExpanded = false;
            setState("default");
        } else if (state.equals("resized")) {
            webView.setLayoutParams(defaultLayoutParams);
            setState("default");
        } else if (state.equals("default")) {
            webView.setVisibility(View.INVISIBLE);
            setState("hidden");
        }
    }

    private void open(String url) {
        if (!URIUtils.loadUrl(activity, url)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void expand() {
        if (state.equals("default")) {
            // Parent, index and layout params are read before removeView, which drops them; the
            // view also needs to have no parent before the dialog can take it as content.
            parent = (ViewGroup) webView.getParent();
            index = parent.indexOfChild(webView);
            defaultLayoutParams = webView.getLayoutParams();
            parent.removeView(webView);
            showFullScreen(webView);
        }
    }

    private void expandWithUrl(String url) {
        if (state.equals("default")) {
            // The ad's own WebView stays in the layout, yet the state still becomes expanded.
            WebView page = new WebView(activity);
            page.getSettings().setJavaScriptEnabled(true);
            page.loadUrl(url);
            twoStageExpanded = true;
            showFullScreen(page);
        }
    }

    private void resize(int width, int height) {
        if (state.equals("default")) {
            // The page gives dp; for example, resize/320/50 at density 2.0 gives 640 by 100
            // pixels, truncated to whole pixels.
            float density = activity.getResources().getDisplayMetrics().density;
            defaultLayoutParams = webView.getLayoutParams();
            webView.setLayoutParams(new FrameLayout.LayoutParams((int) (width * density), (int) (height * density)));
            setState("resized");
        }
    }

    private void showFullScreen(View content) {
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(content);
        // Back cancels the dialog, and this listener routes that through close, so the ad is put
        // back and the state is reset.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                close();
            }
        });
        dialog.show();
        setState("expanded");
    }

    private void setState(String newState) {
        state = newState;
        // The new state is placed inside single quotes in the script; only fixed state names are
        // passed here.
        evaluate("mraid._setState('" + newState + "');");
    }

    private void evaluate(String script) {
        webView.evaluateJavascript(script, null);
    }
}
