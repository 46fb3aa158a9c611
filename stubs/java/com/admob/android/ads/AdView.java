/*
 * Stand-in for the AdMob ad view, which is not rebuilt here: a plain view that fetches no ads. It
 * keeps its listener; receiveAd() is how an ad is delivered to it (only a test calls it), after
 * which hasAd() is true.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private boolean hasAd = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public boolean hasAd() {
		return hasAd;
	}

	public void receiveAd() {
		hasAd = true;
		if (adListener != null) {
			adListener.onReceiveAd(this);
		}
	}
}
