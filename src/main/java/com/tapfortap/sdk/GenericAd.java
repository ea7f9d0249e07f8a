/*
 * Tries ad networks in turn for one interstitial: each load takes the first name off
 * availableAdSDKs, finds the matching AdProvider and hands it this manager and the params. An
 * unknown name, a refused load or a later provider failure moves on to the next name. When the
 * list runs out, the outer ProviderListener hears that no network returned an ad. A tracking pixel
 * records the filling network, or none, with the comma-joined preferred list and getAdType. Show
 * calls and provider events pass straight through.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GenericAd implements Interstitial.InterstitialAdManager {

	private static final String TAG = GenericAd.class.getName();

	private Context context;
	protected Interstitial.ProviderListener listener;
	private AdProvider adProvider;
	private HashMap<String, Object> params;
	/**
	 * Starts empty and is consumed from the front, one name per attempt; once drained, every later
	 * load fails at once.
	 */
	protected ArrayList<String> availableAdSDKs;

	public GenericAd(Context context, Interstitial.ProviderListener listener) {
		this.context = context;
		this.availableAdSDKs = new ArrayList<String>();
		this.listener = listener;
	}

	// Methods over-ridden by subclass

	protected String getAdType() {
		return "generic";
	}

	/**
	 * Subclasses supply their network order here; load iterates it only to build the tracking
	 * string.
	 */
	protected ArrayList<String> getPreferredSDKs() {
		return null;
	}

	/**
	 * Linear scan by plugin name; null when nothing matches, which load treats as a failed attempt
	 * and retries.
	 */
	private AdProvider getProviderByName(String adProviderName) {
		for (AdProvider candidate : TapForTap.getAdProviders()) {
			if (candidate.getPluginName().equals(adProviderName)) {
				return candidate;
			}
		}
		TapForTapLog.e(TAG, "AdProvider not found by name " + adProviderName + ".");
		return null;
	}

	// Methods from the AdManager interface.

	@Override
	public boolean getReadyToShow() {
		// Delegates to the provider chosen by the most recent load.
		return adProvider.isReadyToShow();
	}

	@Override
	public HashMap<String, Object> getParams() {
		return params;
	}

	@Override
	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}

	@Override
	public void load() {

		TapForTapLog.d(TAG, "Ad SDKs available: " + availableAdSDKs);

		// The preferred names are joined with commas, so a list of a, b and c becomes "a,b,c".
		String defaultSdkString = "";

		//Create an string of the SDK names
		for (String str : getPreferredSDKs()){
			if (str == getPreferredSDKs().get(getPreferredSDKs().size() - 1)){
				defaultSdkString += str;
			} else {
				defaultSdkString += str +",";
			}
		}

		if (availableAdSDKs.isEmpty()) {
			listener.providerDidFailToReceiveAdWithReason("No ad network returned an ad", new Exception());

			TrackingPixelTask trackingPixelTask = new TrackingPixelTask();
			trackingPixelTask.execute(
					trackingPixelTask.getTrackingPixelTaskParams("none", defaultSdkString, getAdType()));

		} else {
			AdProvider provider = getProviderByName(availableAdSDKs.get(0));
			// The name is removed before trying it, so each retry by recursion sees a shorter list
			// and the depth is bounded by its length.
			availableAdSDKs.remove(0);

			adProvider = provider;
			if (adProvider == null) {
				load();
			} else {
				adProvider.setInterstitialAdManager(this);
				adProvider.setParams(params);

				// The pixel is sent as soon as the provider accepts the load, before it reports
				// receiving an ad.
				if (adProvider.load(context)) {

					String fillingNetwork = provider.getPluginName();

					// dispatch tracking pixel
					TrackingPixelTask trackingPixelTask = new TrackingPixelTask();
					trackingPixelTask.execute(
							trackingPixelTask.getTrackingPixelTaskParams(
									fillingNetwork, defaultSdkString, getAdType()));

				} else {
					TapForTapLog.e(TAG, "AdProvider failed to load! Name: "
							+ adProvider.getPluginName());

					load();
				}
			}
		}
	}

	@Override
	public void show() {
		adProvider.show();

	}

	@Override
	public void showAndLoadNext() {
		adProvider.showAndLoadNext();
	}

	// Methods from the Listener interface.

	@Override
	public void providerDidReceiveAd() {
		listener.providerDidReceiveAd();
	}

	@Override
	public void providerDidFailToReceiveAdWithReason(String reason, Throwable throwable) {
		// A provider failure is not forwarded; the next network is tried, and only exhaustion of
		// the list reaches the listener.
		load();
	}

	@Override
	public void providerAdDidShow() {
		listener.providerAdDidShow();
	}

	@Override
	public void providerAdWasTapped() {
		listener.providerAdWasTapped();
	}

	@Override
	public void providerAdWasDismissed() {
		listener.providerAdWasDismissed();
	}

	@Override
	public void providerAdWasRewarded() {
		listener.providerAdWasRewarded();
	}
}
