/*
 * Lets the user unbind one of the share accounts saved in the "KuaiShouUserService_share"
 * preferences. onCreate rebuilds the list from those saved entries. A tap stores the chosen entry
 * in the shareObject field and opens a confirmation dialog keyed by its share type. Confirming
 * calls UserService.unbinding in an Asynchronous task with that entry's saved credentials, reports
 * the result code, and opens UserActivity; cancelling calls UserService.back.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ShareUnbindActivity extends ListActivity {
	
	private static String TAG = "ShareUnbindActivity";
	private Activity context = this;
	/**
	 * Set on each tap before showDialog. The dialog's task reads this field when it runs rather
	 * than when the dialog is built, so a reused dialog still acts on the entry tapped last.
	 */
	private ShareObject shareObject;
	
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelist);
		UserService userService = UserService.getInstance();
		ArrayList<ShareObject> shareList = new ArrayList<ShareObject>();
		// Every value in this preferences file is read as a serialized ShareObject; a non-String
		// value would fail the cast below.
		SharedPreferences settings = getSharedPreferences("KuaiShouUserService_share", 0);
	    Map<String,?> shareMap = settings.getAll();
	    Collection<?> collection = shareMap.values();
	    Iterator<?> iter=collection.iterator();
	    while(iter.hasNext()){
			String element = (String)iter.next();
			// Entries that deserialize to null are skipped rather than listed.
			ShareObject shareObject = ShareObject.deserializeJSON(element);
			if(shareObject != null){
				// The display name comes from UserService by share type, not from the saved JSON.
				String name = userService.getShareName(shareObject.getSharetype());
				shareObject.setSharename(name);
				shareList.add(shareObject);
			}
		}
		Log.v(TAG, "ShareUnbindActivity="+shareList.size());
		ShareAdapter shareAdapter = new ShareAdapter(this, R.layout.sharerow, shareList);
		setListAdapter(shareAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final ShareObject so = ((ShareAdapter)this.getListAdapter()).getItem(position);
		final UserService userService = UserService.getInstance();
		shareObject = so;
		Log.v(TAG, "ShareUnbindActivity "+userService.getUsername() + " "+ so.getSharetype());
		// The share type doubles as the dialog id, so one confirmation dialog is built per type
		// and reused on later taps.
		showDialog(so.getSharetype());
	}

	@Override
	protected Dialog onCreateDialog(final int sharetype) {
		return new AlertDialog.Builder(ShareUnbindActivity.this).setTitle("您确定要解绑吗?")
				.setPositiveButton(R.string.str_binding_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Asynchronous asynchronous = new Asynchronous(
										context);
								asynchronous.setLoadingMsg("解绑提交中,请稍等...");
								asynchronous
										.asyncProcess(new AsyncProcess() {
											public int process(Context c,
													Map<String, Object> inputparameter)
													throws Exception {
												 UserService userService = UserService.getInstance();
												 // Unbinds with the username and password saved with
												 // the entry and hands the UserResult to the callback
												 // under "UserResult".
												 UserResult ur = userService .unbinding(shareObject.getShareusername(),shareObject.getSharepassword(), sharetype,context);
												 setCallbackParameter("UserResult", ur);
								                 return 0;
											}
										});
								asynchronous
										.asyncCallback(new AsyncCallback() {
											public void callback(Context c,
													Map<String, Object> outputparameter,
													Message m) {
												UserResult ur = (UserResult) outputparameter
														.get("UserResult");
												// Result code 1 is the only value treated as
												// success; every other code shows the failure toast.
												if (ur.getResultcode() == 1) {
													Toast.makeText(c,getString(R.string.str_unbind_succ),Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(c,getString(R.string.str_unbind_failed),Toast.LENGTH_SHORT).show();
												}
												// UserActivity is started after either outcome, and
												// it rebuilds its rows on resume, so they show the
												// new bind state.
												Intent intent = new Intent();
												intent.setClass(context,
														UserActivity.class);
												context.startActivity(intent);
											}
										});
								asynchronous
										.asyncExceptionHandle(new AsyncExceptionHandle() {
											public void handle(Context c,
													Exception e, Message m) {
												// A thrown exception only shows the network toast;
												// the user stays on this list and no screen is
												// opened.
												Toast.makeText(c, "网络问题,解绑失败",
														Toast.LENGTH_SHORT).show();
											}
										});
								asynchronous.start();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserService userService = UserService
										.getInstance();
								// Cancelling leaves through UserService.back without unbinding
								// anything.
								userService.back(context);
							}
						}).create();
	}
	
	/**
	 * Labels rows by share type through UserService, not by the name set on each object in
	 * onCreate.
	 */
	private class ShareAdapter extends ArrayAdapter<ShareObject> {

		public ShareAdapter(Context context, int textViewResourceId, ArrayList<ShareObject> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)ShareUnbindActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sharerow, null);
			}
			ShareObject so = getItem(position);
			if (so != null) {
				TextView tt = (TextView) v.findViewById(R.id.sharename);
				if (tt != null) {
					UserService userService = UserService.getInstance();
					tt.setText(userService.getShareName(so.getSharetype()));
				}
			}
			return v;
		}
	}
}
