/*
 * Shows the exchange list layout and wires its back button to finish the activity, returning to
 * whichever screen started it.
 */
package com.allavel.sitemap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.allavel.sitemap.R;

public class ExchangeListActivity extends Activity {
	private String TAG = "ExchangeListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.exchangelist_activity);
		
        Button exchangeBackButton = (Button)findViewById(R.id.exchange_back);
        exchangeBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();	
			}});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
