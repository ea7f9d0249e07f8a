package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;

import java.net.URL;
import java.util.HashMap;

/**
 * Interstitials are a type of ad that display to the user
 * at app open, level completion, or similar moments when
 * user attention is focused on the app. 
 *
 */
public final class Interstitial {

	private static final String TAG = Interstitial.class.getName();

	private static final String INTERSTITIAL_PATH = "ad/interstitial";

	/*
	* Interface
	* Implemented by the publisher in order to specify the behavior of the Interstitial
	*/
	public interface InterstitialListener {

		void interstitialDidReceiveAd(Interstitial interstitial);
		void interstitialDidFail(Interstitial interstitial, String message, Throwable throwable);
		void interstitialDidShow(Interstitial interstitial);
		void interstitialWasTapped(Interstitial interstitial);
		void interstitialWasDismissed(Interstitial interstitial);
		void interstitialAdWasRewarded(Interstitial interstitial);
	}

	/*
	* Interface
	* Used internally to update state between different objects
	*/
	public interface ProviderListener {

		void providerDidReceiveAd();
		void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable);
		void providerAdDidShow();
		void providerAdWasTapped();
		void providerAdWasDismissed();
		void providerAdWasRewarded();
	}

	public interface InterstitialAdManager {
		boolean getReadyToShow();
		HashMap<String, Object> getParams();
		void setParams(HashMap<String, Object> params);
		void load();
		void show();
		void showAndLoadNext();
		void providerDidReceiveAd();
		void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable);
		void providerAdDidShow();
		void providerAdWasTapped();
		void providerAdWasDismissed();
		void providerAdWasRewarded();
	}

	private Interstitial() {
	}

	private InterstitialAdManager ad;
	private InterstitialListener listener;
	private ProviderListener providerListener;
	private boolean unitTesting = false;

	/**
	 * Wraps the public listener so that provider callbacks are passed on along with this
	 * interstitial.
	 */
	private static Interstitial create(Context context, InterstitialListener interstitialListener) {
		// Holding an Activity as the listener keeps it alive as long as the interstitial, so it is
		// warned about.
		if (interstitialListener instanceof Activity) {
			TapForTapLog.e(TAG, "Tap for Tap suggests not using an Activity as a response listener " +
					"as it may cause the Activity to leak. Please use an anonymous inner class or a" +
					" regular class. Visit tapfortap.com/doc/android for more details.");
		}
		
		final Interstitial interstitial = new Interstitial();
		interstitial.listener = interstitialListener;
		interstitial.providerListener = new ProviderListener() {

			public void providerDidReceiveAd() {
				interstitial.listener.interstitialDidReceiveAd(interstitial);
			}
			public void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable) {
				interstitial.listener.interstitialDidFail(interstitial, reason, throwable);
			}
			public void providerAdDidShow() {
				interstitial.listener.interstitialDidShow(interstitial);
			}
			public void providerAdWasTapped() {
				interstitial.listener.interstitialWasTapped(interstitial);
			}
			public void providerAdWasDismissed() {
				interstitial.listener.interstitialWasDismissed(interstitial);
			}
			public void providerAdWasRewarded() {
				interstitial.listener.interstitialAdWasRewarded(interstitial);
			}
		};
		
		return interstitial;
	}

	/**
	 * Loads a break interstitial.
	 * @param context
	 * @param interstitialListener
	 * @return Interstitial
	 */
	public static Interstitial loadBreakInterstitial(Context context, InterstitialListener interstitialListener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("adContext", "break");
		
		Interstitial interstitial = create(context, interstitialListener);
		interstitial.ad = new BreakAd(context, interstitial.providerListener);
		interstitial.ad.setParams(params);
		interstitial.load();
		
		return interstitial;
	}

	/**
	 * Loads a rescue interstitial.
	 * @param context
	 * @param rescueTitle
	 * @param rescueBranding
	 * @param rescueEnticement
	 * @param rescueRewardDescription
	 * @param rescueRewardIconUrl
	 * @param rescueOptInText
	 * @param interstitialListener
	 * @return Interstitial
	 */
	public static Interstitial loadRescueInterstitial(Context context,
            String rescueTitle,
            String rescueBranding,
            String rescueEnticement,
            String rescueRewardDescription,
            URL rescueRewardIconUrl,
            String rescueOptInText,
            InterstitialListener interstitialListener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("adContext", "rescue");
		params.put("rescueTitle", rescueTitle);
		params.put("rescueBranding", rescueBranding);
		params.put("rescueEnticement", rescueEnticement);
		params.put("rescueRewardDescription", rescueRewardDescription);
		// A null icon URL throws NullPointerException here.
		params.put("rescueRewardIconUrl", rescueRewardIconUrl.toString());
		params.put("rescueOptInText", rescueOptInText);

		Interstitial interstitial = create(context, interstitialListener);
		interstitial.ad = new RescueAd(context, interstitial.providerListener);
		interstitial.ad.setParams(params);
		interstitial.load();

		return interstitial;
	}

	/**
	 * Loads an achievement interstitial.
	 * @param context
	 * @param achievementDescription
	 * @param achievementRewardDescription
	 * @param achievementRewardIconUrl
	 * @param interstitialListener
	 * @return Interstitial
	 */
	public static Interstitial loadAchievementInterstitial(Context context,
			String achievementDescription, String achievementRewardDescription,
			URL achievementRewardIconUrl, InterstitialListener interstitialListener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("adContext", "achievement");
		params.put("achievementDescription", achievementDescription);
		params.put("achievementRewardDescription", achievementRewardDescription);
		params.put("achievementRewardIconUrl", achievementRewardIconUrl.toString());
		
		Interstitial interstitial = create(context, interstitialListener);
		interstitial.ad = new RewardAd(context, interstitial.providerListener);
		interstitial.ad.setParams(params);
		interstitial.load();

		return interstitial;
	}


	/**
	 * Shows the interstitial.
	 */
	public void show() {
		ad.show();
	}

	/**
	 * Shows the interstitial and loads the next one.
	 */
	public void showAndLoadNext() {
		ad.showAndLoadNext();
	}

	/**
	 * Loads an ad.
	 */
	public void load() {
		// Before the SDK is initialized, loading fails at once through the listener and no request
		// is made.
		if (!TapForTap.isInitialized) {
			TapForTapLog.e("Initialize", "Tap for Tap is not Initialized");
			providerListener.providerDidFailToReceiveAdWithReason("Tap For Tap has not finished initializing", new Exception());
		} else {
			// In unit-testing mode no load is made and no callback arrives.
			if (!this.unitTesting) {
				ad.load();
			}
		}
	}

	/**
	 * Determines whether the interstitial is ready to show.
	 * @return boolean if the interstitial is ready to show
	 */
	public boolean isReadyToShow() {
		return ad.getReadyToShow();
	}

	/**
	 * Sets whether loading is skipped for unit testing.
	 * @param unitTesting
	 */
	public void setUnitTesting(boolean unitTesting) {
		this.unitTesting = unitTesting;
	}
}
