/*
 * Lets the user bind one share account type after another, with the type picked by the "sharetype"
 * extra and "needonebyone" deciding whether each step moves on to the next type. onCreate reads
 * both extras, sets the title and wires two buttons. The bind button checks the form and runs
 * UserService.binding through Asynchronous. Its process step passes a UserResult to the callback
 * under the key "UserResult". The callback and the back button each end by starting a new instance
 * of this activity for shareType + 1, the sync screen or the user screen.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

public class UserBindShareActivity extends Activity {
    private String TAG = "UserBindShareActivity";
	private UserBindShareActivity context = this;
    private int shareType = 0;
    private String shareName = "";
    /**
     * Overwritten in onCreate by the "needonebyone" extra, which can be null. Null and any value
     * other than "0" both mean chained mode; only "0" means a single bind.
     */
    private String needonebyone = "0";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersharebinding);
	    AutoCompleteBuilder.build(R.id.username_edit_txt, this.context);
	    
	    Button back_button = (Button)this.findViewById(R.id.back_button);
	    back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.v(TAG,"needonebyone is " + needonebyone);
				UserService userService = UserService.getInstance();
				// The back button skips binding the current type but follows the same chaining
				// rules as a successful bind.
				if(needonebyone == null || (!needonebyone.trim().equals("0"))){
					ShareObject so = userService.getNextShareObject(shareType);
					if(so != null){
						
						Intent intent = new Intent();
						intent.setClass(context, UserBindShareActivity.class);
						// Evaluated left to right as integer addition and then string
						// concatenation, so shareType 1 gives "2". No "needonebyone" extra is put
						// here, so the new instance reads null, which still counts as chained
						// mode.
						intent.putExtra("sharetype", shareType + 1 + "");
						context.startActivity(intent);
					}else{
						//判断列表审否为空
						if(userService.getShareList() != null && userService.getShareList().size() != 0){
							Intent intent = new Intent();
							intent.setClass(context, UserSyncShareActivity.class);
							context.startActivity(intent);
						}else{//到显示个人信息页面
							Intent intent = new Intent();
							intent.setClass(context, UserActivity.class);   //此处写我的个人信息页面
							context.startActivity(intent);
						}
					}
				}else{
					//判断列表审否为空
					if(userService.getShareList() != null && userService.getShareList().size() != 0){
						Intent intent = new Intent();
						intent.setClass(context, UserSyncShareActivity.class);
						context.startActivity(intent);
					}else{//到显示个人信息页面
						Intent intent = new Intent();
						intent.setClass(context, UserActivity.class);   //此处写我的个人信息页面
						context.startActivity(intent);
					}
				}
			}
	    });
	    
	    UserService userService = UserService.getInstance();
	    Intent intent = getIntent();
		// The "sharetype" extra must hold a decimal integer string; if the extra is missing,
		// parseInt throws and onCreate fails.
		shareType = Integer.parseInt(intent.getStringExtra("sharetype"));
		needonebyone =  intent.getStringExtra("needonebyone");
		Log.v(TAG,"needonebyone is " + needonebyone);
		Log.v(TAG,"shareType is " + shareType);
		TextView title_share = (TextView)this.findViewById(R.id.title_share);
		title_share.setText("请输入" + userService.getShareName(shareType) + "的帐号密码进行绑定");
		
		//绑定分享
	    Button binding_button = (Button)this.findViewById(R.id.binding_button);
	    binding_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				final AutoCompleteTextView un = (AutoCompleteTextView)findViewById(R.id.username_edit_txt);
				final EditText pw = (EditText)findViewById(R.id.password_edit_txt);
				final EditText apw = (EditText)findViewById(R.id.password_edit_again_txt);
				final String username = un.getText().toString();
				final String password = pw.getText().toString();
				final String againpwd = apw.getText().toString();
				// All three fields must be non-blank after trimming before any network work
				// starts.
				if(username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0 || againpwd == null || againpwd.trim().length() == 0){
					Toast.makeText(context, context.getString(R.string.str_reg_alert), Toast.LENGTH_SHORT).show();
				}else{
					// Passwords are compared after trimming, but the binding call below sends the
					// untrimmed password.
					if(!password.trim().equals(againpwd.trim())){
						Toast.makeText(context, context.getString(R.string.str_pwd_repeat_error), Toast.LENGTH_SHORT).show();
					}else{
						Asynchronous asynchronous = new Asynchronous(context);
						asynchronous.setLoadingMsg("绑定中,请稍等...");
						asynchronous.asyncProcess(new AsyncProcess(){

							@Override
							public int process(Context ctx,
									Map<String, Object> inputparameter) {
								UserService userService = UserService.getInstance();
								// Runs in the Asynchronous process step. Its result reaches the
								// callback only through setCallbackParameter, so this key must
								// match the one the callback reads.
								UserResult userResult = userService.binding(shareType, shareName, username, password, ctx);
								setCallbackParameter("UserResult", userResult);
								return 0;
							}
							
						});
						
						asynchronous.asyncCallback(new AsyncCallback(){

							@Override
							public void callback(Context ctx,
									Map<String, Object> outputparameter, Message msg) {
								UserService userService = UserService.getInstance();
								UserResult userResult = (UserResult)outputparameter.get("UserResult");
								// Result code 1 means success, 4 means the share account is
								// already bound, and 2 means this user already bound this share;
								// any other code gives a generic failure message.
								if(userResult.getResultcode() == 1){
				    				Toast.makeText(context, "绑定成功!", Toast.LENGTH_SHORT).show();
				    				Log.v(TAG,"needonebyone is " + needonebyone);
				    			    if(needonebyone == null || (!needonebyone.trim().equals("0"))){
				    			    	ShareObject so = userService.getNextShareObject(shareType);
				    			    	if(so != null){
				    			    		//获取下一个分享对象,执行绑定
				    			    		Intent intent = new Intent();
				    						intent.setClass(ctx, UserBindShareActivity.class);
				    						intent.putExtra("sharetype", shareType + 1 + "");
				    						// Chained mode is passed on explicitly so the next
				    						// instance keeps chaining.
				    						intent.putExtra("needonebyone", "1");
				    						context.startActivity(intent);
				    			    	}else{
				    			    		Intent intent = new Intent();
											intent.setClass(context, UserSyncShareActivity.class);
											context.startActivity(intent);
				    			    	}
				    			    }else{//完成所有同步后触发同步操作
				    			    	Intent sintent = new Intent();
				    				    sintent.setClass(ctx, UserSyncShareActivity.class);
				    				    startActivity(sintent);
				    			    }
								}else if(userResult.getResultcode() == 4){
									Toast.makeText(context, "您绑定的" + userService.getShareName(shareType) + "用户已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
								}else if(userResult.getResultcode() == 2){
									Toast.makeText(context, "您已经绑定过该分享,绑定失败", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
								}
							}
							
						});
					   
						asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

							@Override
							public void handle(Context ctx, Exception e,
									Message msg) {
								// Any exception from the process step ends here as a network
								// failure toast, with no navigation.
								Toast.makeText(ctx, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
							}
							
						});
						asynchronous.start();
					}
				}
			}
	    
	    });
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below so MobclickAgentWrapper sees each visible period of
		// this screen.
		MobclickAgentWrapper.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);// 友盟统计时长
	}
	
	
}
