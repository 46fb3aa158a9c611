/*
 * Wires the five navigation buttons that the calling activity's layout must contain, and disables
 * the button for the section on screen. The chosen section is kept in the static currentSiteType
 * (1 wap, 2 web, 3 ksfamily, 4 app). Each section click sets it before starting the target
 * activity, so the setup call made by that activity reads the new value. The wap, web and app
 * buttons open SiteMapActivity with that number as "sitetype"; the other two open
 * KSFamilyListActivity and ExchangeListActivity.
 */
package com.allavel.sitemap.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.sitemap.R;

public class NavigationBar {
	/**
	 * Static, so one value is shared by every activity that calls setup and lasts as long as the
	 * process. It starts at 4, the same default SiteMapActivity reads for "sitetype".
	 */
	private static int currentSiteType = 4;
	public static void setup(final Activity context) {
		Button websiteButton = (Button)context.findViewById(R.id.button_website);
		Button wapsiteButton = (Button)context.findViewById(R.id.button_wapsite);
		Button ksfamilyButton = (Button)context.findViewById(R.id.button_ksfamily);
		Button appsiteButton = (Button)context.findViewById(R.id.button_appsite);
		Button exchangeButton = (Button) context.findViewById(R.id.button_exchange);
		// Enabled states change only in the branch that matches, so a call on views reused from an
		// earlier setup, as from onNewIntent, relies on the matching branch to re-enable the rest.
		// Example: app was disabled with type 4; a web click sets 2, and the next setup disables
		// web and enables app again.
		if (context instanceof SiteMapActivity) {
			if (currentSiteType == 1) {
				wapsiteButton.setEnabled(false);
				websiteButton.setEnabled(true);
		        ksfamilyButton.setEnabled(true);
		        appsiteButton.setEnabled(true);
		        exchangeButton.setEnabled(true);
			}
		}
		wapsiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before startActivity so the setup run by the started screen already sees
				// section 1.
				currentSiteType = 1;
				Log.v("NavigationBar", "invoking wap site");
				Intent intent = new Intent();
				intent.setClass(context, SiteMapActivity.class);
				intent.putExtra("sitetype", 1);
				context.startActivity(intent);
			}
		});
		
		if (context instanceof SiteMapActivity) {
			
			if (currentSiteType == 2) {
				websiteButton.setEnabled(false);
				wapsiteButton.setEnabled(true);
		        ksfamilyButton.setEnabled(true);
		        appsiteButton.setEnabled(true);
		        exchangeButton.setEnabled(true);
			}
		}
		websiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSiteType = 2;
				Log.v("NavigationBar", "invoking web site");
				Intent intent = new Intent();
				intent.setClass(context, SiteMapActivity.class);
				intent.putExtra("sitetype", 2);
				context.startActivity(intent);
			}
		});
		
		// Section 3 is only marked on KSFamilyListActivity; the other branches only test
		// SiteMapActivity.
		if (context instanceof KSFamilyListActivity) {
			if (currentSiteType == 3) {
				ksfamilyButton.setEnabled(false);
				websiteButton.setEnabled(true);
				wapsiteButton.setEnabled(true);
		        appsiteButton.setEnabled(true);
		        exchangeButton.setEnabled(true);
			}
		}
		ksfamilyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSiteType = 3;
				Intent intent = new Intent();
				intent.setClass(context, KSFamilyListActivity.class);
				context.startActivity(intent);
			}
		});
		
		if (context instanceof SiteMapActivity) {
			if (currentSiteType == 4) {
				appsiteButton.setEnabled(false);
				websiteButton.setEnabled(true);
				wapsiteButton.setEnabled(true);
		        ksfamilyButton.setEnabled(true);
		        exchangeButton.setEnabled(true);
			}
		}
		appsiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSiteType = 4;
				Log.v("NavigationBar", "invoking app site");
				Intent intent = new Intent();
				intent.setClass(context, SiteMapActivity.class);
				intent.putExtra("sitetype", 4);
				context.startActivity(intent);
			}
		});
		
		// The exchange button is disabled by activity class alone, not by currentSiteType.
		if(context instanceof ExchangeListActivity) {
			exchangeButton.setEnabled(false);
			appsiteButton.setEnabled(true);
			websiteButton.setEnabled(true);
			wapsiteButton.setEnabled(true);
	        ksfamilyButton.setEnabled(true);
		}
		// This click leaves currentSiteType as it was, so the next SiteMapActivity setup still
		// marks the section last chosen.
		exchangeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.v("NavigationBar", "invoking app site");
				Intent intent = new Intent();
				intent.setClass(context, ExchangeListActivity.class);
				context.startActivity(intent);				
			}});
	}
}
