/*
 * Registers a new account once the user ticks the terms checkbox, then starts the share binding
 * chain. The checkbox listener records its state in isreadservice and shows the terms dialog. The
 * register button shows a reminder dialog while isreadservice is false; otherwise it validates the
 * fields and runs UserService.register through Asynchronous. On success the username and password
 * are set on UserService, and UserBindShareActivity opens at share type "1" in chained mode.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

/**
 * 用户注册
 *
 */
public class UserRegActivity extends Activity{
	private String TAG = "UserRegActivity";
	private UserRegActivity context = this;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int TERMS_OF_SERVICE = 1;   //用户服务条款
	private static final int PLEASE_READ_SERVICE = 2;   //请实同意用户服务条款
	/**
	 * Mirrors the checkbox state; registration is blocked while it is false.
	 */
	private boolean isreadservice = false;
	
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);// 友盟统计时长
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves this null, so no dialog is built.
		Dialog dialog = null;
		switch(id) {
		case TERMS_OF_SERVICE:
            // Managed dialogs are built once per id by onCreateDialog and reused by later
            // showDialog calls.
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.str_terms_of_service_title)
               .setMessage(R.string.str_terms_of_service)
               .setNeutralButton(R.string.str_agree, new DialogInterface.OnClickListener() {
                    // The empty handler still closes the dialog, because AlertDialog buttons
                    // dismiss it by default.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
               .create();
            break;
		case PLEASE_READ_SERVICE:
			dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.str_terms_of_service_title)
               .setMessage(R.string.str_terms_of_service_error)
               .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
               .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                   // Both buttons only close the dialog; neither one changes the checkbox.
                   public void onClick(DialogInterface dialog, int whichButton) {
                   
                   }
               })
               .create();
            break;
        default:
        	break;
		}
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userreg);
	    AutoCompleteBuilder.build(R.id.username_edit_txt, this.context);
	    
	    //使用条款
	    CheckBox checkBox = (CheckBox)findViewById(R.id.terms_of_service_cb);
	    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				isreadservice = isChecked;
				Log.v(TAG,"CheckBox " + isreadservice);
				// Runs on every toggle, so unticking the box also shows the terms.
				showDialog(TERMS_OF_SERVICE);
			}
	    	
	    });
	    
	    //后退
	    Button back_button = (Button)findViewById(R.id.back_button);
	    back_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				context.finish();
			}
	    	
	    });
	    
	    //注册
	    Button reg_button = (Button)findViewById(R.id.reg_button);
	    reg_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				final AutoCompleteTextView un = (AutoCompleteTextView)findViewById(R.id.username_edit_txt);
				final EditText pw = (EditText)findViewById(R.id.password_edit_txt);
				final EditText apw = (EditText)findViewById(R.id.password_edit_again_txt);
				final String username = un.getText().toString();
				final String password = pw.getText().toString();
				final String againpwd = apw.getText().toString();
				Log.v(TAG,isreadservice + "");
				// The terms check comes before field validation, so an unticked box keeps the
				// empty-field message from showing.
				if(!isreadservice){
					showDialog(PLEASE_READ_SERVICE);
				}else{
					if(username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0 || againpwd == null || againpwd.trim().length() == 0){
						Toast.makeText(context, context.getString(R.string.str_reg_alert), Toast.LENGTH_SHORT).show();
					}else{
						// Compared exactly, without trimming, unlike the bind screen.
						if(!password.equals(againpwd)){
							Toast.makeText(context, context.getString(R.string.str_pwd_repeat_error), Toast.LENGTH_SHORT).show();
						}else{
							Asynchronous asynchronous = new Asynchronous(context);
							asynchronous.setLoadingMsg("注册中,请稍等...");
							asynchronous.asyncProcess(new AsyncProcess(){

								@Override
								public int process(Context ctx,
										Map<String, Object> inputparameter) {
									UserService userService = UserService.getInstance();
									// Registers with type 0 and hands the result to the callback
									// under "UserResult".
									UserResult userResult = userService.register(username, password, 0, ctx);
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
				    				// Code 1 is success, 2 means the username already exists and 0
				    				// is a generic failure; any other code shows nothing.
				    				if(userResult.getResultcode() == 1){
				    					//设置用户名和密码
				    					userService.setPassword(password);
				    					userService.setUsername(username);
				    					Toast.makeText(ctx, "注册成功", Toast.LENGTH_SHORT).show();
				    					//到绑定页面中进行绑定
				    					Intent intent = new Intent();
										intent.setClass(ctx, UserBindShareActivity.class);
										// Starts binding at type 1; setting "needonebyone" to "1"
										// makes each successful bind move on to the next type.
										intent.putExtra("sharetype", "1");
										intent.putExtra("needonebyone", "1");
										context.startActivity(intent);
				    				}else if(userResult.getResultcode() == 2){
				    					Toast.makeText(ctx, "用户名已经存在", Toast.LENGTH_SHORT).show();
				    				}else if(userResult.getResultcode() == 0){
									    Toast.makeText(ctx, "注册失败", Toast.LENGTH_SHORT).show();
				    				}
								}
								
							});
						   
							asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

								@Override
								public void handle(Context ctx, Exception e,
										Message msg) {
									// Exceptions from the process step show a network failure
									// toast and leave the user on this screen.
									Toast.makeText(ctx, "网络问题,注册失败", Toast.LENGTH_SHORT).show();
								}
								
							});
							asynchronous.start();
						}
					}
				}
			}
	    	
	    });
	}
}
