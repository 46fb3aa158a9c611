/*
 * Lets an AdMob banner and a Wooboo banner share one layout: setup attaches a listener to the
 * AdMob view, and once AdMob delivers a first or a refreshed ad, the Wooboo view is removed from
 * the mixedAd layout so only AdMob stays. A failure to receive an ad is only logged and changes
 * nothing on screen.
 */
package com.allavel.ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.allavel.R;
import com.allavel.common.Log;
import com.wooboo.adlib_android.WoobooAdView;

public class MixedAdLinearLayout
{
	private static String TAG = "MixedAdLinearLayout";

	/**
	 * Call this after the activity's content view holds the admobAd view, because the lookup
	 * result is used without a null check.
	 */
	public static void setup(final Activity context) {
		final LinearLayout mixedAdLayout = (LinearLayout)context.findViewById(R.id.mixedAd);
		final AdView admobView = (AdView)context.findViewById(R.id.admobAd);
		admobView.setAdListener(new AdListener() {
			@Override
			public void onFailedToReceiveAd(AdView adView) {
				Log.v(TAG, "failed to receive ad");
				if (!admobView.hasAd()) {
					Log.v(TAG, "admob does not have an ad");
				}
			}

			@Override
			public void onFailedToReceiveRefreshedAd(AdView adView) {
				Log.v(TAG, "failed to receive refresh ad");
				if (!admobView.hasAd()) {
					Log.v(TAG, "admob does not have an ad");
				}
			}

			@Override
			public void onReceiveAd(AdView adView) {
				Log.v(TAG, "Receive ad");
				removeWooboo();
			}

			@Override
			public void onReceiveRefreshedAd(AdView adView) {
				Log.v(TAG, "Receive fresh ad");
				removeWooboo();
			}
			
			public void removeWooboo() {
				LinearLayout layout = (LinearLayout)context.findViewById(R.id.mixedAd);
				if (layout != null) {
					// The child-count guard makes the removal happen once: with AdMob plus Wooboo
					// the count is 2, removing Wooboo leaves 1, and later ad events skip this
					// branch.
					if (layout.getChildCount() > 1) {
						WoobooAdView woobooAdView = (WoobooAdView)context.findViewById(R.id.woobooAd);
						layout.removeView(woobooAdView);
						Log.v(TAG, "reducing adLayoutCount to " + layout.getChildCount());
					}
				} else {
					Log.v(TAG, "layout is null");
				}
			}
		});
	}
}
