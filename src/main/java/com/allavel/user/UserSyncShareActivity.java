/*
 * Lists the current user's bound shares with a checkbox on each row. OK runs a background task
 * that follows the account named by R.string.app_name on every checked share, then opens
 * UserActivity. Skip opens UserActivity at once. The adapter's rows and the OK task share
 * checkedShares, which holds the same ShareObject instances as the user's share list.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 同步关注: follows the app's own account on each checked bound share, then shows the user's home.
 */
public class UserSyncShareActivity extends ListActivity {
	private static String TAG = "UserSyncShareActivity";
	private Activity context = this;
	/**
	 * ShareObject does not override equals or hashCode, so membership is by instance. This works
	 * because each row hands the set the same object the adapter holds.
	 */
	private Set<ShareObject> checkedShares = new HashSet<ShareObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersync);
		UserService userService = UserService.getInstance();
		// The adapter gets a copy of the list, so a change to the user's shares while this screen
		// is open does not alter the rows under it.
		setListAdapter(new SyncAdapter(this, new ArrayList<ShareObject>(userService.getShareList())));

		Button ok_button = (Button) findViewById(R.id.ok_button);
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.setLoadingMsg("同步中,请稍等...");
				asynchronous.asyncProcess(new AsyncProcess() {
					// createFriend makes a blocking HTTP call, so this runs as the background
					// process. Its return value is ignored, so a service that refuses and returns
					// null is not reported. Only the RuntimeException that WebShareService throws
					// on a network failure leaves this method.
					public int process(Context c, Map<String, Object> inputparameter) throws Exception {
						ShareFactory sf = ShareFactory.getInstance();
						for (ShareObject so : checkedShares) {
							sf.getShareService(so).createFriend(so.getShareusername(), so.getSharepassword(),
									context.getString(R.string.app_name));
						}
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					public void callback(Context c, Map<String, Object> outputparameter, Message m) {
						showUser();
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					public void handle(Context c, Exception e, Message m) {
						Toast.makeText(c, "网络问题,同步失败", Toast.LENGTH_SHORT).show();
					}
				});
				asynchronous.start();
			}
		});
		Button skip_button = (Button) findViewById(R.id.skip_button);
		skip_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUser();
			}
		});
	}

	private void showUser() {
		Intent intent = new Intent();
		intent.setClass(context, UserActivity.class);
		startActivity(intent);
	}

	private class SyncAdapter extends ArrayAdapter<ShareObject> {

		public SyncAdapter(Context context, ArrayList<ShareObject> items) {
			super(context, R.layout.usersyncrow, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.usersyncrow, null);
			}
			final ShareObject so = getItem(position);
			((TextView) v.findViewById(R.id.syncname)).setText(UserService.getInstance().getShareName(so.getSharetype()));
			CheckBox selectsync = (CheckBox) v.findViewById(R.id.selectsync);
			// The listener is cleared before setChecked because a recycled row still carries the
			// previous row's listener. Without this, setting the box for this row would add or
			// remove the other row's share.
			selectsync.setOnCheckedChangeListener(null);
			selectsync.setChecked(checkedShares.contains(so));
			selectsync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						checkedShares.add(so);
					} else {
						checkedShares.remove(so);
					}
				}
			});
			return v;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
