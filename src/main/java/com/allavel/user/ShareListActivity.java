/*
 * Lists the share targets held by UserService and posts the user's share content to the one
 * tapped. Type 0 hands the text to the SMS composer. A target that is already bound posts in the
 * background with its stored credentials and then leaves through UserService.back. An unbound
 * target opens a credential dialog keyed by its share type; that dialog logs in, posts, and after
 * a successful post registers the account on a separate thread. Each network step runs in an
 * Asynchronous whose process stores its result under "res" for the callback, and whose exception
 * handler shows a network-failure toast.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import java.util.Map;

public class ShareListActivity extends ListActivity{
	private static String TAG = "ShareListActivity";
	/**
	 * Gives the anonymous listeners and tasks a handle on this activity, used as the Context for
	 * Asynchronous, register and back where a parameter does not already supply one.
	 */
	private Activity context = this;
	
	protected void onResume() {
		super.onResume();
		// Called after super.onResume and matched by the call in onPause, so each visible period
		// is reported as one pair.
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
        // The list comes straight from UserService and must be non-null here, since its size is
        // logged before the adapter is built.
        ArrayList<ShareObject> shareList = userService.shareListAll;
        Log.v(TAG, "ShareListActivity=" + shareList.size());
        ShareAdapter shareAdapter = new ShareAdapter(this, R.layout.sharerow, shareList);
        setListAdapter(shareAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final ShareObject so = ((ShareAdapter)this.getListAdapter()).getItem(position);
		final UserService userService = UserService.getInstance();
		// Type 0 needs no account: the content goes to the SMS composer as the sms_body extra, and
		// the user sends it from there.
		if(so.getSharetype() == 0){
			Intent it = new Intent(Intent.ACTION_VIEW);  
			it.putExtra("sms_body", userService.getShareContent());   
			it.setType("vnd.android-dir/mms-sms"); 
			startActivity(it);
		}else{
			// A bound target posts at once; an unbound one first asks for credentials through the
			// dialog whose id is the share type.
			boolean ishasthisshare = userService.isHasThisShare(so.getSharetype());
			if(ishasthisshare){
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.setLoadingMsg("分享提交中,请稍等...");
				// The tapped ShareObject reaches the process through the input map under the key
				// "shareObject".
				asynchronous.setInputParameter("shareObject", so);
		    	asynchronous.asyncProcess(new AsyncProcess(){
		    		public int process(Context context, Map<String,Object> inputparameter) throws Exception{
		    			ShareObject shareObject = (ShareObject)inputparameter.get("shareObject");
		    			UserService userService = UserService.getInstance();
		    			// Looks the target up again by type, so the username and password stored
		    			// in UserService are used rather than whatever the list item holds.
		    			ShareObject myso = userService.getShareObject(shareObject.getSharetype());
		    			ShareFactory sf = ShareFactory.getInstance();
		    			ShareService ss = sf.getShareService(myso);
		    			// A non-null result from update counts as success; the callback reads it
		    			// back under the same "res" key.
		    			String res = ss.update(myso.getShareusername(), myso.getSharepassword(), new ShareContent(userService.getShareContent()));
		    			setCallbackParameter("res", res);
		    			return 0;
		    		}
		    	});
		    	asynchronous.asyncCallback(new AsyncCallback(){
		    		public void callback(Context context, Map<String,Object> outputparameter, Message m){
		    			String res = (String)outputparameter.get("res");
		    			if(res != null){
		    				Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
		    			}else{
		    				Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
		    			}
		    			// The success, failure and exception paths all end in UserService.back, so
		    			// the user leaves this screen whether or not the post worked.
		    			UserService userService = UserService.getInstance();
		    			userService.back(context);
		    		}
		    	});
		    	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
		    		public void handle(Context context, Exception e, Message m) {
		    			Toast.makeText(context, "网络问题,分享失败", Toast.LENGTH_SHORT).show();
		    			UserService userService = UserService.getInstance();
		    			userService.back(context);
		    		}
		    	});
		    	asynchronous.start();
			}else{
				// Android builds a dialog through onCreateDialog once per id and reuses it after
				// that, so a second tap on the same type shows the same dialog with its earlier
				// text still in the fields.
				showDialog(so.getSharetype());
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(final int sharetype) {
        final LayoutInflater factory = LayoutInflater.from(this);
        // The positive-button listener captures this inflated view and reads the two fields from
        // it only when the button is pressed.
        final View textEntryView = factory.inflate(R.layout.sharedialog, null);
        return new AlertDialog.Builder(ShareListActivity.this)
            .setTitle(getString(R.string.str_please_input))
            .setView(textEntryView)
            .setPositiveButton(R.string.str_share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText un = (EditText) textEntryView.findViewById(R.id.username_edit);
                    EditText pw = (EditText) textEntryView.findViewById(R.id.password_edit);
                    final String username = un.getText().toString();
                    final String password = pw.getText().toString();
                    // Both fields must contain something besides whitespace. Otherwise only the
                    // alert toast is shown and nothing is sent.
                    if((username!=null) && (username.trim().length() != 0)
                       && (password !=null) && (password.trim().length() != 0) )
                    {
                    	Asynchronous asynchronous = new Asynchronous(context);
						asynchronous.setLoadingMsg("分享提交中,请稍等...");
				    	asynchronous.asyncProcess(new AsyncProcess(){
				    		public int process(Context c, Map<String,Object> inputparameter) throws Exception{
				    			UserService userService = UserService.getInstance();
				    			ShareFactory sf = ShareFactory.getInstance();
				        		ShareService ss = sf.getShareService(sharetype);
				        		// Login comes first, and update runs only on a non-null login
				        		// result. A failed login therefore leaves res null, and the
				        		// callback shows the failure toast.
				        		String res = ss.login(username, password);
				        		if(res!=null){
				        			res = ss.update(username, password, new ShareContent(userService.getShareContent()));
				        			if(res!=null){
				        				// Registration with the same credentials runs on its own
				        				// thread, and only after a successful post. Process does
				        				// not wait for it, and any exception it throws is only
				        				// logged.
				        				Thread t = new Thread(){
				    						@Override
				    				    	public void run() {
				    				    		try {
				    				    			Log.v("UserService", "begin auto login");
				    				    			UserService userService = UserService.getInstance();
				    				    			userService.register(username, password, sharetype, context);	
				    				    		}catch(Exception e){
				    				    			Log.v("UserService", e.getMessage());
				    				    		}
				    				    	}
				    					};
				    					t.start();
				        			}
				        		}
				        		// Holds the update result when login succeeded, or the null login
				        		// result when it failed.
				        		setCallbackParameter("res", res);
		    					return 0;
				    		}
				    	});
				    	// Unlike the bound-target path, this callback does not call back, so the
				    	// list stays on screen after the toast.
				    	asynchronous.asyncCallback(new AsyncCallback(){
				    		public void callback(Context c, Map<String,Object> outputparameter, Message m){
				    			String res = (String)outputparameter.get("res");
				    			if(res != null){
				    				Toast.makeText(c, "分享成功", Toast.LENGTH_SHORT).show();
				    			}else{
				    				Toast.makeText(c, "分享失败", Toast.LENGTH_SHORT).show();
				    			}
				    		}
				    	});
				    	asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
				    		public void handle(Context c, Exception e, Message m) {
				    			Toast.makeText(c, "网络问题,分享失败", Toast.LENGTH_SHORT).show();
				    		}
				    	});
				    	asynchronous.start();
                    }else{
                    	Toast.makeText(ShareListActivity.this, getString(R.string.str_reg_alert), Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	UserService userService = UserService.getInstance();
        			// Cancelling leaves through UserService.back without sending anything.
        			userService.back(context);
                }
            })
        .create();
    }
	
	/**
	 * Each row is labelled with the name UserService gives for the object's share type.
	 */
	private class ShareAdapter extends ArrayAdapter<ShareObject> {

		public ShareAdapter(Context context, int textViewResourceId, ArrayList<ShareObject> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when the list offers one and inflates sharerow only when it
			// does not.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)ShareListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
