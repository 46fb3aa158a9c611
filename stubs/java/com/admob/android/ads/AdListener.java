/*
 * Stand-in for the AdMob ad SDK, which is not rebuilt here: only what MixedAdLinearLayout calls.
 */
package com.admob.android.ads;

public interface AdListener {
	public void onFailedToReceiveAd(AdView adView);

	public void onFailedToReceiveRefreshedAd(AdView adView);

	public void onReceiveAd(AdView adView);

	public void onReceiveRefreshedAd(AdView adView);
}
