package com.allavel.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.R;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ServerTestRunner.class)
public class UserAccountTest {
	/**
	 * The account type under which a logged-in user is stored in AccountManager. Tests count
	 * accounts of this type to see login and logout.
	 */
	static final String TYPE = "www.kuaishou.com";
	/**
	 * A counter appended to names, so two calls in the same nanosecond still differ.
	 */
	static int n;

	static String name(String what) {
		return what + System.nanoTime() + (n++) + "@mail.example";
	}

	/**
	 * Extras are read as key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 * setup() takes the activity through create, start and resume, so its views and listeners
	 * exist before the test uses them.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Await.until polls until the text shows up, because the toast may come from background work.
	 * Resetting afterwards stops a later wait for the same text from matching this toast.
	 */
	static void toast(String text) {
		Await.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static void toast(Activity a, int id) {
		toast(a.getString(id));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls check successive
	 * starts. If nothing was started, i is null and the call throws NullPointerException.
	 */
	static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Passing null for again skips the repeat-password field; the login() calls pass null.
	 */
	static void fill(Activity a, String user, String pw, String again) {
		type(a, R.id.username_edit_txt, user);
		type(a, R.id.password_edit_txt, pw);
		if (again != null) {
			type(a, R.id.password_edit_again_txt, again);
		}
	}

	@Test
	public void register() {
		UserRegActivity a = start(UserRegActivity.class);
		String user = name("reg");
		fill(a, user, "pw1", "pw1");
		// With the terms box unticked, registering shows the terms-error dialog. Ticking the box
		// then shows the terms text.
		click(a, R.id.reg_button);
		assertEquals(a.getString(R.string.str_terms_of_service_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(a, R.id.terms_of_service_cb);
		assertEquals(a.getString(R.string.str_terms_of_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		fill(a, user, "pw1", "");
		click(a, R.id.reg_button);
		toast(a, R.string.str_reg_alert);
		fill(a, user, "pw1", "pw2");
		click(a, R.id.reg_button);
		toast(a, R.string.str_pwd_repeat_error);
		fill(a, user, "pw1", "pw1");
		click(a, R.id.reg_button);
		// A ProgressDialog shows while the request runs and is dismissed once the success toast
		// appears.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		toast("注册成功");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(user, UserService.getInstance().getUsername());
		// A new user is sent on to bind type "1" in one-by-one mode, the chain that bindShares in
		// ShareAccountsTest follows.
		Intent bind = next(a, UserBindShareActivity.class);
		assertEquals("1", bind.getStringExtra("sharetype"));
		assertEquals("1", bind.getStringExtra("needonebyone"));
		// The form still holds the same name, so a second registration is refused as a duplicate.
		click(a, R.id.reg_button);
		toast("用户名已经存在");
		assertEquals(1, UserService.getInstance().verification(user, "pw1", 0, a).getResultcode());
		click(a, R.id.back_button);
		assertTrue(a.isFinishing());
	}

	@Test
	public void login() {
		Application app = RuntimeEnvironment.getApplication();
		String user = name("login");
		assertEquals(1, UserService.getInstance().register(user, "secret", 0, app).getResultcode());
		UserLoginActivity a = start(UserLoginActivity.class);
		// The checks run in order. An empty password gives login_failed_msg, a name without the
		// email form gives email_format_error, and a wrong password gives the server's error and
		// starts nothing.
		fill(a, user, "", null);
		click(a, R.id.login_button);
		toast(a, R.string.str_login_failed_msg);
		fill(a, "nomail", "secret", null);
		click(a, R.id.login_button);
		toast(a, R.string.str_email_format_error);
		fill(a, user, "wrong", null);
		click(a, R.id.login_button);
		toast("用户名密码错误,登录失败");
		assertNull(shadowOf(a).getNextStartedActivity());
		fill(a, user, "secret", null);
		click(a, R.id.login_button);
		toast(a, R.string.str_login_success);
		next(a, UserActivity.class);
		assertEquals(user, UserService.getInstance().getUsername());
		// A successful login saves one system account named after the user, with the password
		// stored as user data under "password". UserAccountHelper reads back the same pair.
		AccountManager am = AccountManager.get(app);
		Account[] accounts = am.getAccountsByType(TYPE);
		assertEquals(1, accounts.length);
		assertEquals(user, accounts[0].name);
		assertEquals("secret", am.getUserData(accounts[0], "password"));
		UserAccountHelper helper = UserAccountHelper.getInstance();
		assertEquals(user, helper.getAccount(app).getUsername());
		assertEquals("secret", helper.getAccount(app).getPassword());
		// A newly started login screen offers the saved name as its first autocomplete suggestion.
		AutoCompleteTextView field = (AutoCompleteTextView) start(UserLoginActivity.class).findViewById(R.id.username_edit_txt);
		assertEquals(user, field.getAdapter().getItem(0));
	}

	@Test
	public void userHome() {
		Application app = RuntimeEnvironment.getApplication();
		UserService us = UserService.getInstance();
		String user = name("home");
		us.register(user, "pw", 0, app);
		assertEquals(1, us.verification(user, "pw", 0, app).getResultcode());
		assertEquals(1, us.binding(1, null, "sunli@share1.example", "sl123456", app).getResultcode());
		UserActivity a = start(UserActivity.class);
		assertEquals("您好!" + user, ((TextView) a.findViewById(R.id.usernamedesc)).getText().toString());
		ListView list = a.getListView();
		// The home list has one row per share type, two here. The bound type 1 row hides its bind
		// button.
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("新浪微博(已绑定)", ((TextView) row.findViewById(R.id.user_sharename)).getText().toString());
		assertEquals(android.view.View.GONE, row.findViewById(R.id.user_bind_button).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		TextView bind = (TextView) row.findViewById(R.id.user_bind_button);
		assertEquals("绑定腾讯微博", bind.getText().toString());
		bind.performClick();
		Intent i = next(a, UserBindShareActivity.class);
		assertEquals("2", i.getStringExtra("sharetype"));
		// The unbound type 2 row starts binding with needonebyone "0", so the bind screen returns
		// to UserActivity afterwards.
		assertEquals("0", i.getStringExtra("needonebyone"));
		click(a, R.id.sync_button);
		next(a, UserSyncShareActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_unbinding);
		next(a, ShareUnbindActivity.class);
		click(a, R.id.logout_button);
		toast(a, R.string.str_logout_ok);
		// Logout clears the user name, the share state (both the in-memory and the context-read
		// form), the system account and the helper's saved account.
		assertNull(us.getUsername());
		assertFalse(us.isHasThisShare(1) || us.isHasThisShare(1, app));
		assertEquals(0, AccountManager.get(app).getAccountsByType(TYPE).length);
		assertNull(UserAccountHelper.getInstance().getAccount(app));
		// Once logged out, the unbinding menu only shows please_login and starts no activity.
		shadowOf(a).clickMenuItem(R.id.menu_unbinding);
		toast(a, R.string.str_please_login);
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.logout_back_button);
		assertTrue(a.isFinishing());
	}

	@Test
	public void systemAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		UserAccountService service = Robolectric.setupService(UserAccountService.class);
		// Binding the service with the authenticator action gives its binder, which is wrapped as
		// the IAccountAuthenticator interface that AccountManager would call.
		IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
				service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		// A one-element array lets the anonymous callback store the bundle. Reading result[0]
		// right after addAccount relies on onResult being called during that call.
		Bundle[] result = new Bundle[1];
		auth.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) {
				result[0] = b;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		}, TYPE, null, null, new Bundle());
		// Adding an account answers with an intent to the login screen rather than creating the
		// account directly.
		Intent login = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void serverDown() {
		// Both forms are filled while the server is up, so that only the requests run while it is
		// stopped.
		UserRegActivity reg = start(UserRegActivity.class);
		UserLoginActivity login = start(UserLoginActivity.class);
		click(reg, R.id.terms_of_service_cb);
		fill(reg, name("down"), "pw", "pw");
		fill(login, name("down"), "pw", null);
		StandInServer.stop();
		try {
			click(reg, R.id.reg_button);
			toast("网络问题,注册失败");
			click(login, R.id.login_button);
			toast("网络问题,登录失败");
		} finally {
			StandInServer.start();
		}
		// A failed request leaves both screens open and starts nothing.
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(reg.isFinishing() || login.isFinishing());
	}
}
