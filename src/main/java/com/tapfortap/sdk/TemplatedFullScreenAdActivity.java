/*
 * Shows an image ad full-screen: the ad's first image file is decoded from its local path into a
 * dark-gray, fit-centered ImageView, and lifting a finger anywhere on it reports a tap through
 * onTap with the ad's first URL and the touch point.
 */
package com.tapfortap.sdk;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;

/**
 * Shows an image full-screen ad; tapping the image opens its click URL.
 */
public class TemplatedFullScreenAdActivity extends FullScreenAdActivity {

    @Override
    View createAdView() throws JSONException {
        final String url = ad.getFirstUrl();
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.DKGRAY);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(ad.getFirstImageFileUrl()).getPath()));
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onTap(url, event.getX(), event.getY());
                }
                // Returning true for every event, the down included, is what keeps the view
                // receiving the matching up.
                return true;
            }
        });
        return imageView;
    }
}
