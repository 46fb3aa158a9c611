/*
 * Stand-in for the Wooboo ad view, which is not rebuilt here: a plain view that fetches no ads.
 */
package com.wooboo.adlib_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WoobooAdView extends View {

	public WoobooAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
