/*
 * Reads the ad's JSON from the intent and shows it in a black FrameLayout, with the subclass's
 * view under a top-right Close button. On first creation it reports impressions for every creative
 * and broadcasts show; the flag is kept in the saved instance state, so a recreated activity does
 * not report twice. Taps, errors, Back and Close each broadcast an event carrying the first
 * creative's impression id, limited to this app's package; error and dismiss then finish the
 * activity.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the ad that FullScreenAd passes in FULL_SCREEN_AD, with a close button, and broadcasts its
 * show, tap, dismiss and error events back to FullScreenAd.
 */
abstract class FullScreenAdActivity extends Activity {
    private static final String TAG = FullScreenAdActivity.class.getName();
    /**
     * Set in onCreate before createAdView is called, so subclasses can read it there.
     */
    protected Ad ad;
    private String impressionId;
    private boolean impressionLogged;

    /**
     * @return the view that shows the ad
     */
    abstract View createAdView() throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity takes the flag from its saved state, and a first launch takes it
        // from the intent extras; the ad itself is always read from the intent.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        impressionLogged = state.getBoolean(FullScreenAd.IMPRESSION_LOGGED, false);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        try {
            // Any JSON error from here on, including a missing impression_id or one thrown inside
            // createAdView, ends the activity without broadcasting anything.
            ad = new Ad(new JSONObject(getIntent().getStringExtra(FullScreenAd.FULL_SCREEN_AD)));
            impressionId = ad.getFirstImpressionId();
            root.addView(createAdView());
        } catch (JSONException e) {
            TapForTapLog.e(TAG, "Failed to read the ad.", e);
            finish();
            return;
        }

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);

        if (!impressionLogged) {
            // Set before the request is sent, so the saved state says logged even when sending
            // fails.
            impressionLogged = true;
            try {
                ImpressionRequest.start(ad.getImpressionIds());
            } catch (JSONException e) {
                TapForTapLog.e(TAG, "Failed to log impression.", e);
            }
            broadcast("show", null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FullScreenAd.IMPRESSION_LOGGED, impressionLogged);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Reports a tap at x, y and opens the URL.
     */
    void onTap(String url, float x, float y) {
        // The tap is reported and broadcast before the URL opens; URIUtils gets the first chance,
        // and ACTION_VIEW is used only when it returns false.
        TapRequest.start(impressionId, x, y);
        broadcast("tap", null);
        if (!URIUtils.loadUrl(this, url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    void onError(String message) {
        broadcast("error", message);
        finish();
    }

    private void dismiss() {
        broadcast("dismiss", null);
        finish();
    }

    private void broadcast(String event, String message) {
        Intent intent = new Intent(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER);
        // Restricting the broadcast to this package keeps other apps' receivers from getting it.
        intent.setPackage(getPackageName());
        intent.putExtra("impression_id", impressionId);
        intent.putExtra("event", event);
        if (message != null) {
            intent.putExtra("message", message);
        }
        sendBroadcast(intent);
    }
}
