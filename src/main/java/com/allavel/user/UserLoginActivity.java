/*
 * Logs a user in with an email and password. When usersharetype is 0 it checks directly against
 * UserService; otherwise it first logs in through the ShareService that ShareFactory returns for
 * that type. The login button validates input and runs the network work through Asynchronous. The
 * process step stores either a UserResult under "UserResult" or an outcome string under "res", and
 * the callback reads the matching key using the same usersharetype test. Success opens the user
 * screen, a code-3 verification sends the share credentials to BindExistUserActivity, and the
 * register button opens the registration screen.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.Map;

/**
 * 用户登录
 *
 */
public class UserLoginActivity extends Activity{
	private String TAG = "UserLoginActivity";
	private UserLoginActivity context = this;
	private int stype = 0;
	/**
	 * Copies of the last submitted credentials, used as extras when BindExistUserActivity is
	 * opened.
	 */
	private String myusername;
	private String mypwd;
	/**
	 * Selects the login path in both the process and callback steps, so it must not change while a
	 * login is running.
	 */
	private int usersharetype;
	protected ArrayAdapter<CharSequence> mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
	    AutoCompleteBuilder.build(R.id.username_edit_txt, this.context);
	    
	    //登录
	    Button login_button = (Button)findViewById(R.id.login_button);
	    login_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				AutoCompleteTextView un = (AutoCompleteTextView)findViewById(R.id.username_edit_txt);
				EditText pw = (EditText)findViewById(R.id.password_edit_txt);
				final String username = un.getText().toString();
				final String password = pw.getText().toString();
				myusername = username;
				mypwd = password;
				if(username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0){
					Toast.makeText(context, context.getString(R.string.str_login_failed_msg), Toast.LENGTH_SHORT).show();
				}else{
					//检查email格式是否正确
					if(!UserUtils.emailFormat(username)){
						Toast.makeText(context, context.getString(R.string.str_email_format_error), Toast.LENGTH_SHORT).show();
					}else{
						Asynchronous asynchronous = new Asynchronous(context);
						asynchronous.setLoadingMsg("登录中,请稍等...");
						asynchronous.asyncProcess(new AsyncProcess(){

							@Override
							public int process(Context ctx,
									Map<String, Object> inputparameter) {
								UserService userService = UserService.getInstance();
								// Type 0 skips any ShareService and passes the raw UserResult to
								// the callback.
								if(usersharetype == 0){
									UserResult succ = userService.verification(username, password, usersharetype, ctx);
									setCallbackParameter("UserResult", succ);
								}else{
									ShareFactory sf = ShareFactory.getInstance();
									
									ShareService ss = sf.getShareService(usersharetype);
								    if(ss != null){
								    	// A null result from the share login counts as failure and
								    	// skips UserService verification.
								    	String res = ss.login(username, password);
									    if(res != null){
									    	 try{
									    		 Log.v("UserService","begin login");
												 UserResult ur = userService.verification(username, password, usersharetype, context);
												 // Verification result code 3 maps to
												 // "confirm_dialog"; every other code, including
												 // failures, maps to "login".
												 if(ur.getResultcode() == 3){
													setCallbackParameter("res", "confirm_dialog");
												 }else{
													 setCallbackParameter("res", "login");
												 }
											}catch(Exception e){
									    		 e.printStackTrace();
									    		 setCallbackParameter("res", "loginfailed");
									    	 }
									    }else{
									    	 setCallbackParameter("res", "loginfailed");
									    }
								    }else{
								    	 setCallbackParameter("res", "loginfailed");
								    }
								}
								return 0;
							}
							
						});
						
						asynchronous.asyncCallback(new AsyncCallback(){

							@Override
							public void callback(Context ctx,
									Map<String, Object> outputparameter, Message msg) {
								UserService userService = UserService.getInstance();
								if(usersharetype == 0){
									UserResult succ = (UserResult)outputparameter.get("UserResult");
									// Only result code 1 counts as success; it flags favorites for
									// sync before opening the user screen.
									if(1 == succ.getResultcode()){
										UserFavoriteService.isNeedSync = true;
										Toast.makeText(ctx, context.getString(R.string.str_login_success), Toast.LENGTH_SHORT).show();
										// 跳转到我的主页
										Intent intent = new Intent();
										intent.setClass(context, UserActivity.class);   
										context.startActivity(intent);
									}else{
										Toast.makeText(ctx, "用户名密码错误,登录失败", Toast.LENGTH_SHORT).show();
									} 
								}else{
									String res = (String)outputparameter.get("res");
									// On this path the process step always sets "res" to one of
									// these three strings.
									if(res.trim().equals("login")){
						     			//登录时保存用户名，密码还有用户使用的分享类型
										userService.setUserInfo(username, password, usersharetype);
										saveUserNameAndPwd(username,password,usersharetype);
										Toast.makeText(context, context.getString(R.string.str_login_success), Toast.LENGTH_SHORT).show();
										//登录成功后,返回个人用户的主页面
										Intent intent = new Intent();
										intent.setClass(context, UserActivity.class);   
										context.startActivity(intent);
									}else if(res.trim().equals("loginfailed")){
										Toast.makeText(context, "用户名密码错误,登录失败", Toast.LENGTH_SHORT).show();
									}else if(res.trim().equals("confirm_dialog")){
										//以当前分享帐号密码绑定已有用户
										Intent intent = new Intent();
										intent.setClass(context, BindExistUserActivity.class);
										intent.putExtra("shareusername", myusername);
										intent.putExtra("sharepassword", mypwd);
										// The type is passed as a string, so 2 becomes "2".
										intent.putExtra("sharetype", usersharetype + "");
										context.startActivity(intent);
									}
								}
							}
							
						});
					   
						asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

							@Override
							public void handle(Context ctx, Exception e,
									Message msg) {
								// Covers exceptions that escape the process step; no navigation
								// follows.
								Toast.makeText(ctx, "网络问题,登录失败", Toast.LENGTH_SHORT).show();
							}
							
						});
						asynchronous.start();
					}
				}
			}
	    	
	    });
	    
	    //注册
	    Button reg_button = (Button)findViewById(R.id.reg_button);
	    reg_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, UserRegActivity.class);
				context.startActivity(intent);
			}
	    	
	    });
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);// 友盟统计时长
	}
	
	/**
	 * Writes the credentials to the "KuaiShouUserService" preferences file in mode 0, the private
	 * mode. The first commit removes the three keys and the second writes the new values.
	 * usersharetype is stored as a string, so readers must parse it back.
	 */
	private void saveUserNameAndPwd(String username,String password,int usersharetype){
		SharedPreferences settings=context.getSharedPreferences("KuaiShouUserService", 0);  
   		SharedPreferences.Editor editor = settings.edit(); 
   		editor.remove("username");
   		editor.remove("password");
   		editor.remove("usersharetype");
   		editor.commit();  
   		editor.putString("username", username);
   		editor.putString("password", password);
   		editor.putString("usersharetype", usersharetype + "");
   		editor.commit();
	}
}
