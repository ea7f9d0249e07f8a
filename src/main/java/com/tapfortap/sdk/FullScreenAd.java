/*
 * Loads and shows one full-screen ad at a time and relays its lifecycle to a ResponseListener. A
 * load asks AdRequest for an ad, and the success callback parks it in nextAd and sets readyToShow.
 * A show moves it into ad, registers the broadcast receiver and launches a full-screen activity
 * with the ad as a string extra. The activity's broadcasts come back through FullScreenAdReceiver,
 * which forwards show, tap, dismiss and error for the current ad through the main looper. The
 * loading, showing and showWhenReady flags decide whether a call starts a request, launches now or
 * waits for the next successful load.
 */
package com.tapfortap.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

class FullScreenAd {

	/**
	 * Action the receiver is registered for; a matching broadcast is read for impression_id and
	 * event extras, plus message on error.
	 */
	static final String FULL_SCREEN_AD_EVENT_FILTER = "com.tapfortap.full_screen_ad_event";
	static final String FULL_SCREEN_AD_TYPE = "com.tapfortap.full_screen_ad_type";
	/**
	 * Extra key under which the launch intent carries the ad as produced by getAdAsString.
	 */
	static final String FULL_SCREEN_AD = "com.tapfortap.full_screen_ad";
	static final String IMPRESSION_LOGGED = "com.tapfortap.full_screen_impression_logged";

	enum FullScreenAdType {
		APP_WALL("app-wall"),
		INTERSTITIAL("interstitial"),
		;

		private final String type;

		private FullScreenAdType(String type) {
			this.type = type;
		}
		String getType() {
			return type;
		}
	}

	interface ResponseListener {
		void fullScreenOnReceive();
		void fullScreenOnFail(String message, Throwable throwable);
		void fullScreenOnShow();
		void fullScreenOnTap();
		void fullScreenOnDismiss();
	}

	private static final String TAG = FullScreenAd.class.getName();

	public static final String AD_NOT_LOADED_WARNING = "You have called show before a " +
			"new ad is ready. This will cause an ad to show as soon as it is downloaded. " +
			"This may cause ads to show at an undesirable time if the user has poor network " +
			"connectivity. Check isReadyToShow or use the InterstitialAd.ResponseListener" +
			" to make sure you are showing ads when you intend to.";

	public static final String AD_NOT_DISMISSED_WARNING = "You have called show before the " +
			"previous ad was dismissed. This will cause a new ad to be shown as soon as it soon " +
			"it is downloaded and the previous ad is dismissed. Use the InterstitialAd.ResponseListener to make sure " +
			"you are showing ads when you intend to.";

	private final String path;
	private final String type;
	private final ResponseListener responseListener;
	private final Context context;
	/**
	 * ad is the one being shown and nextAd the latest loaded one. Keeping them apart lets
	 * showAndLoadNext fetch a replacement without changing the ad whose impression id the receiver
	 * matches.
	 */
	private Ad ad;
	private Ad nextAd;
	/**
	 * Sent with every request; setParams replaces the map, and getFullScreenAd writes
	 * container_width and container_height into whichever map is current.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	private boolean readyToShow = false;
	/**
	 * Set when a show finds nothing launchable; the next successful load then calls showAd itself.
	 * A failed load leaves it set, so a later success still shows.
	 */
	private boolean showWhenReady = false;
	/**
	 * True from launch until a dismiss or error broadcast, or until the ad is found expired; while
	 * true, further shows only defer.
	 */
	private boolean showing = false;
	/**
	 * Guards against overlapping requests: a load during an in-flight request is dropped, not
	 * queued.
	 */
	private boolean loading = false;
	/**
	 * Read by the next showAd that actually launches, including a deferred one started from
	 * onSuccess.
	 */
	private boolean loadNext = false;

	private final BroadcastReceiver receiver;
	private final IntentFilter filter;

	private FullScreenAd(Context context, String path, String type, ResponseListener responseListener) {
		this.responseListener = responseListener;
		// The application context is kept because this object outlives any one screen and uses it
		// for receiver registration and activity launches.
		this.context = context.getApplicationContext();
		this.path = path;
		this.type = type;
		receiver = new FullScreenAdReceiver();
		filter = new IntentFilter();
		filter.addAction(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER);

	}

	/**
	 * The only way to build an instance; it throws when TapForTap reports the full-screen activity
	 * missing from the manifest, so the problem surfaces at creation rather than at show time.
	 */
	static FullScreenAd create(Context context, String path, String type, ResponseListener responseListener) {
		if (TapForTap.androidManifestIsMissingFullScreenActivity(context)) {
			throw new RuntimeException("missing com.tapfortap.FullScreenAdActivity");
		}
		return new FullScreenAd(context, path, type, responseListener);
    }
	
    void load() {
    	getFullScreenAd();
    }
    
    void show() {
    	loadNext = false;
    	showAd();
    }

	void showAndLoadNext() {
		loadNext = true;
		showAd();
	}

    boolean isReadyToShow() {
    	return readyToShow;
    }

	void setParams(HashMap<String, Object> params) {
		this.params = params;
	}

	/**
	 * Launches the loaded ad only when one is ready and none is on screen; otherwise it logs which
	 * case applies and sets showWhenReady.
	 */
	void showAd() {
		TapForTapLog.d(TAG, "Starting to show a full screen ad.");
		
		if (readyToShow && !showing) {
			TapForTapLog.d(TAG, "Showing a full screen ad.");
            showing = true;
			// nextAd is consumed before the expiry check, so an expired ad is dropped and a new
			// load is needed unless loadNext already started one.
			readyToShow = false;
			ad = nextAd;
			if (loadNext) {
				load();
			}

			Date now = new Date();
			
			// Expiry is download time plus Ad.getTimeout(): with a 60000 ms timeout, an ad
			// downloaded 61 s ago fails with fullScreenOnFail and clears showing.
			if (ad != null &&
				now.after(new Date(ad.getTimeDownloaded().getTime() + Ad.getTimeout()))) {
				TapForTapLog.d(TAG, "Not showing ad due to timeout, milliseconds download: " + (now.getTime() - ad.getTimeDownloaded().getTime()));
				responseListener.fullScreenOnFail("The interstitial was loaded too long ago and has expired", new Exception());
                showing = false;
			} else {
				Class<?> activityToUse;
				// Ads with HTML or a first file URL use the freeform activity, all others the
				// templated one; a NullPointerException raised while checking falls back to
				// templated.
				try {
					if (ad.getHTML() != null) {
						activityToUse = FreeformFullScreenAdActivity.class;
					} else if (ad.getFirstFileUrl() != null) {
						activityToUse = FreeformFullScreenAdActivity.class;
					} else {
						activityToUse = TemplatedFullScreenAdActivity.class;
					}
				} catch (NullPointerException e) {
					activityToUse = TemplatedFullScreenAdActivity.class;
				}

				// Registered before startActivity so the new activity's first broadcast is not
				// missed; the receiver unregisters itself on dismiss or error.
				context.registerReceiver(receiver, filter);

                Intent intent = new Intent(context, activityToUse);
                intent.putExtra(FULL_SCREEN_AD_TYPE, type);
                intent.putExtra(FULL_SCREEN_AD, ad.getAdAsString());
				intent.putExtra(IMPRESSION_LOGGED, false);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // NEW_TASK is required because the launch comes from the application context, not
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
			}

		} else {
			TapForTapLog.d(TAG, "No full screen ad ready to show.");

			if (showing) {
				TapForTapLog.w(TAG, AD_NOT_DISMISSED_WARNING);
			} else {
				TapForTapLog.w(TAG, AD_NOT_LOADED_WARNING);
			}

			showWhenReady = true;
		}
	}

    /**
     * Starts one AdRequest unless one is already running; the outcome comes back asynchronously
     * through the anonymous listener below.
     */
    void getFullScreenAd() {
		TapForTapLog.d(TAG, "Getting a full screen ad.");
		
		if (loading) {
			TapForTapLog.d(TAG, "Already loading a full screen ad.");
			
		} else {			
			// A resolution such as "720x1280" yields width 720 and height 1280; a string without x
			// has one part, so reading index 1 throws, is caught, and the container keys stay as
			// they were.
			String[] factors = DeviceInfo.getResolution().split("[x]");
			Log.i(TAG, "factors: " + factors);
			try {
				int width = Integer.valueOf(factors[0]);
				int height = Integer.valueOf(factors[1]);
				this.params.put("container_width", width);
				this.params.put("container_height", height);
			} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
			}

			
			// Set before the request starts so a second load arriving meanwhile is rejected.
			loading = true;
			AdRequest.start(path, params,
			new AdRequest.ResponseListener() {
				
				@Override
				public void onSuccess(Ad ad) {
					nextAd = ad;
					loading = false;
					readyToShow = true;
					
					// The listener is told of receipt before a deferred show is launched.
					postOnReceive();
					
					if (showWhenReady) {
						showWhenReady = false;
						showAd();
					}					
				}
				
				@Override
				public void onFailure(String message, Throwable throwable) {
					TapForTapLog.e(TAG, "Failed to get a full screen ad: " + message);
					loading = false;
					// showWhenReady is left untouched, so a pending show waits for a later
					// successful load.
					readyToShow = false;
					
					postOnFail(message, throwable);
				}
			});
		}
	}
	
	private void postOnReceive() {
		Utils.postToMainLooper(new Runnable() {
			public void run() {
				responseListener.fullScreenOnReceive();
			}
		});
	}

	private void postOnFail(final String message, final Throwable throwable) {
		Utils.postToMainLooper(new Runnable() {
			public void run() {
				responseListener.fullScreenOnFail(message, throwable);
			}
		});
	}

	private void postOnShow() {
		Utils.postToMainLooper(new Runnable() {
			public void run() {
				responseListener.fullScreenOnShow();
			}
		});
	}

	private void postOnTap() {
		Utils.postToMainLooper(new Runnable() {
			public void run() {
				responseListener.fullScreenOnTap();
			}
		});
	}

	private void postOnDismiss() {
		Utils.postToMainLooper(new Runnable() {
			public void run() {
				responseListener.fullScreenOnDismiss();
			}
		});
	}

	/**
	 * Handles events for the ad currently shown; broadcasts whose impression id differs from ad's
	 * first impression id, such as leftovers from an earlier ad, are ignored, as are unknown
	 * events.
	 */
	private class FullScreenAdReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String impressionId = bundle.getString("impression_id");

			try {
				if (impressionId.equals(ad.getFirstImpressionId())) {

					String event = bundle.getString("event");
					if (event.equals("show")) {
						postOnShow();
					} else if (event.equals("tap")) {
						postOnTap();
					} else if (event.equals("dismiss")) {
						// Android throws IllegalArgumentException when unregistering a receiver
						// that is not registered; that is logged and the dismiss still goes
						// through.
						try {
							context.unregisterReceiver(receiver);
						} catch (IllegalArgumentException e) {
							TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
						}
						showing = false;
						postOnDismiss();
					} else if (event.equals("error")) {
						try {
							context.unregisterReceiver(receiver);
						} catch (IllegalArgumentException e) {
							TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
						}
						showing = false;
						String message = bundle.getString("message");
						postOnFail(message, new Exception("Failed to render html."));
					}
				}
			} catch (JSONException e) {
				// Reading the ad's impression id can throw JSONException, which is reported as a
				// failure instead of an event.
				postOnFail("Failed to parse json.", e);
			}
		}
	}
}
