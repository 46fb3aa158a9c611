/*
 * Checks that once AdMob delivers an ad, the mixed layout keeps the AdMob view alone. Pass 0
 * delivers through receiveAd and pass 1 through the refreshed-ad callback. Each pass starts on a
 * fresh activity, where both failure callbacks leave two children, and delivers twice to show a
 * repeat still leaves one.
 */
package com.allavel.ad;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;
import com.allavel.R;
import com.allavel.stub.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(ServerTestRunner.class)
public class MixedAdLinearLayoutTest {

	@Test
	public void receivedAdLeavesOnlyAdmob() {
		for (int refreshed = 0; refreshed < 2; refreshed++) {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			activity.setContentView(R.layout.mixedad_linearlayout);
			MixedAdLinearLayout.setup(activity);
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.mixedAd);
			AdView admob = (AdView) activity.findViewById(R.id.admobAd);
			admob.getAdListener().onFailedToReceiveAd(admob);
			admob.getAdListener().onFailedToReceiveRefreshedAd(admob);
			assertEquals(2, layout.getChildCount());
			for (int i = 0; i < 2; i++) {
				if (refreshed == 0) {
					admob.receiveAd();
				} else {
					admob.getAdListener().onReceiveRefreshedAd(admob);
				}
				assertEquals(1, layout.getChildCount());
				assertSame(admob, layout.getChildAt(0));
			}
		}
	}
}
