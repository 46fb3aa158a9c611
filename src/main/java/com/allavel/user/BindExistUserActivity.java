/*
 * Reads the share account from the intent and wires two buttons, each running a two-step
 * UserService call through Asynchronous. Bind logs in with the typed username and password and,
 * only if that succeeds, binds the share account to that user. Create registers the share account
 * and, on success, logs in with it. Each process stores its last UserResult as the callback
 * parameter, and one shared callback maps its result code to a toast and, on 1, opens
 * UserActivity.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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
 * A share account that belongs to no user yet (extras shareusername, sharepassword, sharetype) is
 * bound to an existing user after logging in with it, or registered as a new user.
 */
public class BindExistUserActivity extends Activity {
	private static String TAG = "BindExistUserActivity";
	/**
	 * Kept as a field so the inner listeners and callbacks can reach the activity without
	 * qualifying this.
	 */
	private BindExistUserActivity context = this;
	private String shareusername;
	private String sharepassword;
	private int sharetype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binduser);
		Intent intent = getIntent();
		shareusername = intent.getStringExtra("shareusername");
		sharepassword = intent.getStringExtra("sharepassword");
		// sharetype arrives as a string extra and is parsed here; a missing or non-numeric value
		// throws during onCreate.
		sharetype = Integer.parseInt(intent.getStringExtra("sharetype"));

		Button user_bind_button = (Button) findViewById(R.id.user_bind_button);
		user_bind_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final String username = ((EditText) findViewById(R.id.ksusername)).getText().toString();
				final String password = ((EditText) findViewById(R.id.kspassword)).getText().toString();
				// A blank username or password is refused before any network call, with the
				// login-failed message.
				if (username.trim().length() == 0 || password.trim().length() == 0) {
					Toast.makeText(context, context.getString(R.string.str_login_failed_msg), Toast.LENGTH_SHORT).show();
					return;
				}
				start("绑定中,请稍等...", new AsyncProcess() {
					public int process(Context ctx, Map<String, Object> inputparameter) {
						UserService userService = UserService.getInstance();
						// Code 1 is the success code the callback checks. Any other code skips the
						// second step and is reported as it stands.
						UserResult ur = userService.verification(username, password, 0, ctx);
						if (ur.getResultcode() == 1) {
							// Binding overwrites ur, so the callback sees the bind result, or the
							// login result if login failed.
							ur = userService.binding(sharetype, userService.getShareName(sharetype), shareusername, sharepassword, ctx);
						}
						setCallbackParameter("UserResult", ur);
						return 0;
					}
				});
			}
		});

		Button user_create_button = (Button) findViewById(R.id.user_create_button);
		user_create_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				start("注册中,请稍等...", new AsyncProcess() {
					public int process(Context ctx, Map<String, Object> inputparameter) {
						UserService userService = UserService.getInstance();
						// Same chain as binding: the login runs only after a successful register,
						// and its result is what the callback reports.
						UserResult ur = userService.register(shareusername, sharepassword, sharetype, ctx);
						if (ur.getResultcode() == 1) {
							ur = userService.verification(shareusername, sharepassword, 0, ctx);
						}
						setCallbackParameter("UserResult", ur);
						return 0;
					}
				});
			}
		});
	}

	/**
	 * Shared by both buttons, with a new Asynchronous for each click. The process's return value
	 * of 0 is not read; only the stored UserResult decides the message.
	 */
	private void start(String loadingMsg, AsyncProcess process) {
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.setLoadingMsg(loadingMsg);
		asynchronous.asyncProcess(process);
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context ctx, Map<String, Object> outputparameter, Message msg) {
				UserResult ur = (UserResult) outputparameter.get("UserResult");
				if (ur.getResultcode() == 1) {
					Toast.makeText(ctx, "绑定成功!", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(context, UserActivity.class);
					context.startActivity(intent);
				} else if (ur.getResultcode() == 2) {
					Toast.makeText(ctx, "用户名已经存在", Toast.LENGTH_SHORT).show();
				} else if (ur.getResultcode() == 4) {
					Toast.makeText(ctx, "该分享帐号已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ctx, "用户名密码错误,绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			// Reached only when a process throws; the same network message is shown whatever the
			// exception was.
			public void handle(Context ctx, Exception e, Message msg) {
				Toast.makeText(ctx, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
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
