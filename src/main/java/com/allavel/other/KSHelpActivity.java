/*
 * Shows a help screen for one KSApp passed in the launching Intent under the "ksAppInfo" extra.
 * onCreate does not fill the views itself. It posts a message to a Handler, which sets the app
 * icon and name on the main thread after onCreate has returned.
 */
package com.allavel.other;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.ksfamily.KSApp;

public class KSHelpActivity extends Activity {
	private String TAG = "KSHelpActivity";
	private Context _context = null;
	private AsyncImageLoader asyncImageLoader;
	
	final private int MSG_LIST = 0; 
	private KSApp ksAppInfo = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.kshelp_activity);
       
        this._context = this;
        
		asyncImageLoader = AsyncImageLoader.instance();
		
		// Without the extra nothing is posted, and the views keep their layout defaults.
		ksAppInfo = (KSApp) this.getIntent().getSerializableExtra("ksAppInfo");
		if (ksAppInfo != null) {
			Message m = Message.obtain(myViewUpdateHandler);
			m.what = MSG_LIST;
			m.obj = ksAppInfo;
			m.sendToTarget();
		}
       
        
    }

	/**
	 * Created together with the activity instance, so it is bound to the main thread's looper.
	 * msg.obj is the same KSApp that is stored in ksAppInfo.
	 */
	Handler myViewUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST:
				KSApp currKSApp = (KSApp) msg.obj;
				if ( currKSApp != null ) {
					ImageView imageView = (ImageView) KSHelpActivity.this.findViewById(R.id.ksapp_icon);
					// The null checks let the layout leave out either view.
					if (imageView != null) imageView.setImageResource(ksAppInfo.getAppicon());
					
					TextView ksappnameTT = (TextView) findViewById(R.id.ksapp_name);
			        if (ksappnameTT != null) ksappnameTT.setText(currKSApp.getAppname());
			        
			        
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	
}
