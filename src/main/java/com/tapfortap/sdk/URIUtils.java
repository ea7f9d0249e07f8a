package com.tapfortap.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class URIUtils {
    private static final String TAG = URIUtils.class.getName();

    /**
     * Opens store links itself: a market:// URL goes to the store app, or to its web form where no
     * app takes it.
     *
     * @return true when the URL was opened here, false when the caller should open it
     */
    static boolean loadUrl(Context context, String url) {
        // Null and every non-market URL are left to the caller.
        if (url == null || !url.startsWith("market://")) {
            return false;
        }
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            TapForTapLog.d(TAG, "No store app, opening the store in a browser.");
            context.startActivity(viewIntent(url.replace("market://", "https://play.google.com/store/apps/")));
        }
        return true;
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
