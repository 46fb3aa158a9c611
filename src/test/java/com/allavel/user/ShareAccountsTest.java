package com.allavel.user;

import static com.allavel.user.UserAccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.Await;
import com.allavel.R;
import com.allavel.stub.ServerTestRunner;
import com.allavel.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ServerTestRunner.class)
public class ShareAccountsTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * One UserService singleton serves every test. Each test resets the user it acts for by
	 * calling login() rather than relying on a new instance.
	 */
	UserService us = UserService.getInstance();

	/**
	 * name() makes each user unique, so two calls with the same word give two different users. The
	 * register result is not checked, but verification must return 1.
	 */
	String login(String what) {
		String user = name(what);
		us.register(user, "pw", 0, app);
		assertEquals(1, us.verification(user, "pw", 0, app).getResultcode());
		return user;
	}

	/**
	 * The password goes into both password fields, so the repeat check passes and only the
	 * server's reply decides which toast appears.
	 */
	void bind(Activity a, String user, String pw, String toast) {
		fill(a, user, pw, pw);
		click(a, R.id.binding_button);
		toast(toast);
	}

	/**
	 * Builds a new row view from the adapter, passing no convertView, and reads the text of the
	 * view with the given id, so the check does not depend on what is on screen.
	 */
	static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * getLatestAlertDialog returns the most recently created dialog. A row that opens no dialog
	 * (the SMS row, for example) gives back an older dialog or null, so callers ignore the result
	 * in that case.
	 */
	static AlertDialog row(ListActivity a, int row) {
		shadowOf(a.getListView()).performItemClick(row);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void share(AlertDialog d, String user, String pw, String toast) {
		((TextView) d.findViewById(R.id.username_edit)).setText(user);
		((TextView) d.findViewById(R.id.password_edit)).setText(pw);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(toast);
	}

	/**
	 * Idling the main looper runs the work posted by the click, so callers can check isFinishing
	 * right after.
	 */
	static void cancel(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindShares() {
		login("bind");
		// Share type 1 with needonebyone "1" is the chained setup run after registration. The
		// title names the share to bind.
		UserBindShareActivity a = start(UserBindShareActivity.class, "sharetype", "1", "needonebyone", "1");
		assertEquals("请输入新浪微博的帐号密码进行绑定", ((TextView) a.findViewById(R.id.title_share)).getText().toString());
		// An empty user name is rejected with reg_alert before the repeat check. The next fill
		// passes a mismatched repeat password to reach str_pwd_repeat_error.
		fill(a, "", "x", "x");
		click(a, R.id.binding_button);
		toast(a, R.string.str_reg_alert);
		fill(a, "xiaoming@share1.example", "xm123456", "x");
		click(a, R.id.binding_button);
		toast(a, R.string.str_pwd_repeat_error);
		bind(a, "xiaoming@share1.example", "bad", "绑定失败");
		bind(a, "xiaoming@share1.example", "xm123456", "绑定成功!");
		// After type 1 binds in one-by-one mode, the screen moves on to binding type "2".
		assertEquals("2", next(a, UserBindShareActivity.class).getStringExtra("sharetype"));
		assertEquals("新浪微博(已绑定)", text(start(UserActivity.class).getListView(), 0, R.id.user_sharename));
		// A second type 1 account for the same user is refused.
		bind(a, "lihong@share1.example", "lh123456", "您已经绑定过该分享,绑定失败");
		click(a, R.id.back_button);
		Intent i = next(a, UserBindShareActivity.class);
		// The back button also leads to the type 2 screen. That screen is started without
		// needonebyone; from there, both a successful bind and back lead to the sync screen.
		UserBindShareActivity b = start(UserBindShareActivity.class, "sharetype", i.getStringExtra("sharetype"));
		bind(b, "zhaolei", "zl123456", "绑定成功!");
		next(b, UserSyncShareActivity.class);
		click(b, R.id.back_button);
		next(b, UserSyncShareActivity.class);

		login("bind");
		// A second user with needonebyone "0" tries the account the first user already bound. The
		// bind fails, the share stays unbound, and back returns to UserActivity.
		UserBindShareActivity c = start(UserBindShareActivity.class, "sharetype", "1", "needonebyone", "0");
		bind(c, "xiaoming@share1.example", "xm123456", "您绑定的新浪微博用户已经被绑定过,绑定失败 !");
		assertFalse(us.isHasThisShare(1, app));
		click(c, R.id.back_button);
		next(c, UserActivity.class);
	}

	@Test
	public void share() {
		login("share");
		// Type 1 is bound through the service directly, so the share list can post to it without
		// asking for an account.
		assertEquals(1, us.binding(1, null, "lihong@share1.example", "lh123456", app).getResultcode());
		String content = "看这个 " + name("c");
		us.setShareContent(content);
		ShareListActivity a = start(ShareListActivity.class);
		assertEquals("短信", text(a.getListView(), 0, R.id.sharename));
		row(a, 0);
		// Row 0 opens no dialog. It starts an ACTION_VIEW intent carrying the share content as
		// sms_body.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals(content, sms.getStringExtra("sms_body"));
		row(a, 1);
		toast("分享成功");
		// StandInServer.posts records "type|account|content". Posting from row 1 also finishes the
		// activity.
		assertTrue(StandInServer.posts.contains("1|lihong@share1.example|" + content));
		assertTrue(a.isFinishing());

		ShareListActivity b = start(ShareListActivity.class);
		// Type 2 is not bound, so row 2 asks for an account in a dialog. An empty password gives
		// reg_alert.
		share(row(b, 2), "chenjing", "", b.getString(R.string.str_reg_alert));
		share(row(b, 2), "chenjing", "bad", "分享失败");
		StandInServer.stop();
		try {
			share(row(b, 2), "chenjing", "cj123456", "网络问题,分享失败");
		} finally {
			StandInServer.start();
		}
		share(row(b, 2), "chenjing", "cj123456", "分享成功");
		assertTrue(StandInServer.posts.contains("2|chenjing|" + content));
		// A successful share through the dialog leaves the list open; only cancelling the dialog
		// finishes it.
		assertFalse(b.isFinishing());
		cancel(row(b, 2));
		assertTrue(b.isFinishing());
		Await.until(() -> us.verification("chenjing", "cj123456", 0, app).getResultcode() == 1);
	}

	@Test
	public void unbind() {
		login("unbind");
		assertEquals(1, us.binding(1, null, "wangfang@share1.example", "wf123456", app).getResultcode());
		ShareUnbindActivity a = start(ShareUnbindActivity.class);
		// With only type 1 bound, the unbind list has exactly one row.
		assertEquals(1, a.getListView().getAdapter().getCount());
		assertEquals("新浪微博", text(a.getListView(), 0, R.id.sharename));
		// Confirming unbinds the share, and UserActivity's first row then offers "bind" again.
		row(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(a, R.string.str_unbind_succ);
		next(a, UserActivity.class);
		assertFalse(us.isHasThisShare(1, app));
		assertEquals("绑定新浪微博", text(start(UserActivity.class).getListView(), 0, R.id.user_bind_button));
		assertEquals(1, us.binding(1, null, "wangfang@share1.example", "wf123456", app).getResultcode());
		ShareUnbindActivity b = start(ShareUnbindActivity.class);
		// Cancelling finishes the screen and leaves the rebound share in place.
		cancel(row(b, 0));
		assertTrue(b.isFinishing());
		assertTrue(us.isHasThisShare(1, app));
	}

	@Test
	public void sync() {
		login("sync");
		us.binding(1, null, "zhouqiang@share1.example", "zq123456", app);
		us.binding(2, null, "liuyang", "ly123456", app);
		UserSyncShareActivity a = start(UserSyncShareActivity.class);
		ListView list = a.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("腾讯微博", ((TextView) row.findViewById(R.id.syncname)).getText().toString());
		// Only row 1 (type 2) is ticked. The follows list must therefore hold the type 2 entry,
		// "type|account|app name", and nothing for the type 1 account.
		row.findViewById(R.id.selectsync).performClick();
		click(a, R.id.ok_button);
		// The OK button starts UserActivity only after work that may finish later, so the test
		// waits for the started intent before checking it.
		Await.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		next(a, UserActivity.class);
		assertTrue(StandInServer.follows.contains("2|liuyang|" + a.getString(R.string.app_name)));
		assertFalse(StandInServer.follows.toString().contains("zhouqiang"));
		click(a, R.id.skip_button);
		next(a, UserActivity.class);
	}

	@Test
	public void bindExistingUser() {
		String user = login("exist");
		// The user is logged out, so the screen must log in with the typed name and password to
		// bind the share passed in the extras.
		us.logout(app);
		BindExistUserActivity a = start(BindExistUserActivity.class, "shareusername", "wuting@share1.example",
				"sharepassword", "wt123456", "sharetype", "1");
		type(a, R.id.ksusername, user);
		type(a, R.id.kspassword, "bad");
		click(a, R.id.user_bind_button);
		toast("用户名密码错误,绑定失败");
		type(a, R.id.kspassword, "pw");
		click(a, R.id.user_bind_button);
		toast("绑定成功!");
		next(a, UserActivity.class);
		us.logout(app);
		// Logging in again loads the share saved by the bind, so type 1 shows the share account.
		assertEquals(1, us.verification(user, "pw", 0, app).getResultcode());
		assertEquals("wuting@share1.example", us.getShareObject(1).getShareusername());

		BindExistUserActivity b = start(BindExistUserActivity.class, "shareusername", "wuting", "sharepassword",
				"wt123456", "sharetype", "2");
		// The create button makes a new user named after the share account ("wuting") and binds
		// type 2 to that user. The new user is then the one logged in.
		click(b, R.id.user_create_button);
		toast("绑定成功!");
		next(b, UserActivity.class);
		assertEquals("wuting", us.getUsername());
		assertEquals("wuting", us.getShareObject(2).getShareusername());
	}
}
