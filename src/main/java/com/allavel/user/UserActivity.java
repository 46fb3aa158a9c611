/*
 * Account screen for the logged-in user. It greets them by name, offers logout, back and sync
 * buttons, and lists every share type in UserService.allshares with its bind state. Each row shows
 * either the type's name marked as bound or a button that opens UserBindShareActivity for that
 * type. The options menu's unbind item reuses unbindingListener, which opens ShareUnbindActivity
 * only when UserService reports a login. onResume rebuilds the list adapter, so bind states
 * changed on other screens appear on return.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;

import java.util.ArrayList;

public class UserActivity extends ListActivity {
	
	private static String TAG = "UserActivity";
	private Activity context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		UserService userService = UserService.getInstance();
		TextView tv = (TextView)this.findViewById(R.id.usernamedesc);
		// The greeting is a fixed prefix followed by the current username from UserService.
		tv.setText("您好!"+userService.getUsername());
		Button logout_button = (Button)this.findViewById(R.id.logout_button);
		logout_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				UserService userService = UserService.getInstance();
				// Logout goes through UserService and is confirmed with a toast; this screen stays
				// open afterwards.
				userService.logout(context);
            	Toast.makeText(context, getString(R.string.str_logout_ok), Toast.LENGTH_SHORT).show();
			}
        });
		Button logout_back_button = (Button)this.findViewById(R.id.logout_back_button);
		logout_back_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				UserService userService = UserService.getInstance();
				userService.back(context);
			}
        });
		Button sync_button = (Button)this.findViewById(R.id.sync_button);
		sync_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				Intent intent = new Intent();
        		// Opens the sync screen; this activity stays underneath it on the back stack.
        		intent.setClass(context, UserSyncShareActivity.class);
        		startActivity(intent);
			}
        });
		// The rows come from the static list on UserService, the same list onResume reads again.
		ArrayList<ShareObject> allshares = UserService.allshares;
		ShareAdapter shareAdapter = new ShareAdapter(this, R.layout.userrow, allshares);
		setListAdapter(shareAdapter);
	}
	
	protected void onResume() {
		ArrayList<ShareObject> allshares = UserService.allshares;
		// A fresh adapter on every resume makes getView run again, which asks isHasThisShare anew
		// for each row.
		ShareAdapter shareAdapter = new ShareAdapter(this, R.layout.userrow, allshares);
		setListAdapter(shareAdapter);
		((ShareAdapter)this.getListAdapter()).notifyDataSetChanged();
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.usermenu, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_unbinding: {
			// The menu item runs the same login check as a click; the listener never reads its
			// View argument, so null is passed.
			unbindingListener.onClick(null);
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	View.OnClickListener unbindingListener = new View.OnClickListener(){
		public void onClick(View v){
			 UserService userService = UserService.getInstance();
			 // Only a logged-in user reaches the unbind list; anyone else gets a toast asking them
			 // to log in.
			 if(userService.islogin(context)){
				 Intent intent = new Intent();
				 intent.setClass(context, ShareUnbindActivity.class);
				 startActivity(intent);
				}else{
					Toast.makeText(context, getString(R.string.str_please_login), Toast.LENGTH_SHORT).show();
				}
		}};
		
	private class ShareAdapter extends ArrayAdapter<ShareObject> {

		public ShareAdapter(Context context, int textViewResourceId, ArrayList<ShareObject> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)UserActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.userrow, null);
			}
			UserService userService = UserService.getInstance();
			final ShareObject so = getItem(position);
			if (so != null) {
				final int sharetype = so.getSharetype();
				final TextView sharename_tv = (TextView)v.findViewById(R.id.user_sharename);
				final Button sharename_btn = (Button)v.findViewById(R.id.user_bind_button );
				// The listener is set again on every getView because rows are recycled. Each time,
				// it captures the ShareObject at the current position.
				sharename_btn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0) {
						Intent intent = new Intent();   
						intent.setClass(context, UserBindShareActivity.class);
						// Both extras are strings: the share type as decimal text, and
						// needonebyone set to "0".
						intent.putExtra("sharetype", so.getSharetype()+"");
						intent.putExtra("needonebyone", "0");
						startActivity(intent);
					}
				});
				// A bound type hides the button and shows its name with the bound suffix. An
				// unbound type hides the label and shows a button reading the bind prefix plus the
				// name.
				if(userService.isHasThisShare(sharetype,context)){
					sharename_btn.setVisibility(View.GONE);
					sharename_tv.setVisibility(View.VISIBLE); 
					sharename_tv.setText(userService.getShareName(sharetype)+"(已绑定)");
				}else{
					sharename_tv.setVisibility(View.GONE);
					sharename_btn.setVisibility(View.VISIBLE);
					sharename_btn.setText("绑定"+userService.getShareName(sharetype));
				}
			}
			return v;
		}
	}
}
