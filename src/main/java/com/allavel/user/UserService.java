/*
 * Keeps the logged-in user and its bound shares in memory and in two preference files: one holds
 * the name, password and login share type, and one is keyed by share type and holds each share as
 * ShareObject JSON. register, verification, binding and unbinding each send one request through
 * call, which decrypts the reply and reads its resultCode. Only code 1 changes local state, and
 * register never does. islogin refills memory from the preferences after a restart. logout empties
 * both the memory and the share file but keeps the saved name. binding and unbinding send the
 * username field, so a user must be set first.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.account.UserAccountHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user, its bound share accounts and the calls to the user server. Share type 0 is
 * SMS, 1 and up are the web share services. 此类采用单例模式，调用getInstance()静态方法以构建此类的实例。
 */
public class UserService {
	private static String TAG = "UserService";
	private final static String userUrl = "http://w.video-app.example/ksAppServlet?method=user";
	private static final String[] shareNames = { "短信", "新浪微博", "腾讯微博" };
	/**
	 * One entry per web share type, in type order.
	 */
	public static ArrayList<ShareObject> allshares = new ArrayList<ShareObject>();
	static {
		// The loop starts at 1, which keeps SMS (index 0 of shareNames) out. With three names,
		// allshares holds types 1 and 2 at indexes 0 and 1.
		for (int i = 1; i < shareNames.length; i++) {
			allshares.add(new ShareObject(i, shareNames[i], null, null));
		}
	}
	/**
	 * This line must stay below the static block. Static initializers run in text order, and the
	 * constructor copies allshares, which would still be empty if the instance were built first.
	 */
	private static UserService ourInstance = new UserService();
	/**
	 * SMS first, then the web share types.
	 */
	public ArrayList<ShareObject> shareListAll = new ArrayList<ShareObject>();
	/**
	 * Holds the current user's bound shares, at most one per type because keepShare replaces by
	 * type.
	 */
	private ArrayList<ShareObject> shareList = new ArrayList<ShareObject>();
	private String username;
	private String password;
	private int sharetype;
	private String shareContent;

	public static UserService getInstance() {
		return ourInstance;
	}

	private UserService() {
		shareListAll.add(new ShareObject(0, shareNames[0], null, null));
		// Adds the same ShareObject instances that allshares holds, so a change made through one
		// list, such as setSharename, shows in both.
		shareListAll.addAll(allshares);
	}

	public String getShareName(int type) {
		return type >= 0 && type < shareNames.length ? shareNames[type] : "";
	}

	/**
	 * @return the web share type after the given one, or null after the last
	 */
	public ShareObject getNextShareObject(int type) {
		// Index i of allshares holds type i + 1. Type 1 gives index 1, which is type 2. Type 2
		// gives index 2, past the end of the two-entry list, so the result is null.
		return type >= 0 && type < allshares.size() ? allshares.get(type) : null;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserInfo(String username, String password, int sharetype) {
		this.username = username;
		this.password = password;
		this.sharetype = sharetype;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	/**
	 * Restores the user saved by the last login when none is current.
	 */
	public boolean islogin(Context context) {
		// A user already in memory counts as logged in, and the preferences are not read.
		if (username == null || username.trim().length() == 0) {
			SharedPreferences settings = context.getSharedPreferences("KuaiShouUserService", 0);
			String savedName = settings.getString("username", "");
			String savedPassword = settings.getString("password", "");
			// Both a name and a password must be saved. logout removes only the password, so after
			// it this returns false while the name stays.
			if (savedName.length() == 0 || savedPassword.length() == 0) {
				return false;
			}
			setUserInfo(savedName, savedPassword, Integer.parseInt(settings.getString("usersharetype", "0")));
			shareList.clear();
			// Every value in the share file was written by keepShare. Entries that deserializeJSON
			// rejects are skipped, and the list follows the map's iteration order, not the share
			// type.
			for (Object element : context.getSharedPreferences("KuaiShouUserService_share", 0).getAll().values()) {
				ShareObject so = ShareObject.deserializeJSON((String) element);
				if (so != null) {
					shareList.add(so);
				}
			}
		}
		return true;
	}

	/**
	 * Forgets the user and its shares and removes the system account; the name stays saved for
	 * the next login's completion.
	 */
	public void logout(Context context) {
		setUserInfo(null, null, 0);
		shareList.clear();
		context.getSharedPreferences("KuaiShouUserService", 0).edit().remove("password").commit();
		context.getSharedPreferences("KuaiShouUserService_share", 0).edit().clear().commit();
		UserAccountHelper accountHelper = UserAccountHelper.getInstance();
		accountHelper.init(context);
		accountHelper.removeAccount(context);
	}

	public void back(Context context) {
		((Activity) context).finish();
	}

	/**
	 * A reply without resultCode reads as 0 through optInt, which means failure. A server that
	 * cannot be reached or read makes call throw instead.
	 */
	public UserResult register(String username, String password, int sharetype, Context context) {
		return new UserResult(call("register", "&username=" + StringUtil.urlEncode(username) + "&password="
				+ StringUtil.urlEncode(password) + "&sharetype=" + sharetype).optInt("resultCode"));
	}

	/**
	 * Logs in; on success keeps and saves the user, its bound shares and the system account.
	 */
	public UserResult verification(String username, String password, int sharetype, Context context) {
		JSONObject reply = call("login", "&username=" + StringUtil.urlEncode(username) + "&password="
				+ StringUtil.urlEncode(password) + "&sharetype=" + sharetype);
		UserResult result = new UserResult(reply.optInt("resultCode"));
		if (result.getResultcode() == 1) {
			// The name in the reply wins when present, otherwise the typed name is used.
			// this.username, not the parameter, is what gets saved below.
			setUserInfo(reply.optString("username", username), password, sharetype);
			SharedPreferences.Editor editor = context.getSharedPreferences("KuaiShouUserService", 0).edit();
			editor.putString("username", this.username);
			editor.putString("password", password);
			editor.putString("usersharetype", sharetype + "");
			editor.commit();
			shareList.clear();
			// The saved shares are wiped before the reply's list is written, so only shares in
			// this reply survive. A reply without a shares array leaves none.
			context.getSharedPreferences("KuaiShouUserService_share", 0).edit().clear().commit();
			JSONArray shares = reply.optJSONArray("shares");
			for (int i = 0; shares != null && i < shares.length(); i++) {
				JSONObject share = shares.optJSONObject(i);
				int type = share.optInt("sharetype");
				keepShare(new ShareObject(type, getShareName(type), share.optString("shareusername"),
						share.optString("sharepassword")), context);
			}
			UserAccountHelper accountHelper = UserAccountHelper.getInstance();
			accountHelper.init(context);
			// removeAccount runs after init and before addAccount, so an account from an earlier
			// login is removed before this user's account is added.
			accountHelper.removeAccount(context);
			accountHelper.addAccount(this.username, password, sharetype, context);
		}
		return result;
	}

	/**
	 * Binds a share account to the current user.
	 */
	public UserResult binding(int shareType, String shareName, String shareusername, String sharepassword, Context context) {
		// Sends the username field. On code 1 the new share replaces any held share of the same
		// type.
		UserResult result = new UserResult(call("binding", "&username=" + StringUtil.urlEncode(username)
				+ "&sharetype=" + shareType + "&shareusername=" + StringUtil.urlEncode(shareusername)
				+ "&sharepassword=" + StringUtil.urlEncode(sharepassword)).optInt("resultCode"));
		if (result.getResultcode() == 1) {
			keepShare(new ShareObject(shareType, getShareName(shareType), shareusername, sharepassword), context);
		}
		return result;
	}

	public UserResult unbinding(String shareusername, String sharepassword, int sharetype, Context context) {
		UserResult result = new UserResult(call("unbinding", "&username=" + StringUtil.urlEncode(username)
				+ "&sharetype=" + sharetype + "&shareusername=" + StringUtil.urlEncode(shareusername)
				+ "&sharepassword=" + StringUtil.urlEncode(sharepassword)).optInt("resultCode"));
		if (result.getResultcode() == 1) {
			// Removes by type, whatever account the caller passed. When no share of that type is
			// held, remove(null) finds nothing. The preference key type + "" is the same one
			// keepShare writes.
			shareList.remove(getShareObject(sharetype));
			context.getSharedPreferences("KuaiShouUserService_share", 0).edit().remove(sharetype + "").commit();
		}
		return result;
	}

	private void keepShare(ShareObject so, Context context) {
		// Both the list and the share file are keyed by type, so binding type 1 twice leaves one
		// type-1 entry in each, holding the newer account.
		shareList.remove(getShareObject(so.getSharetype()));
		shareList.add(so);
		context.getSharedPreferences("KuaiShouUserService_share", 0).edit()
				.putString(so.getSharetype() + "", so.serializeJSON()).commit();
	}

	/**
	 * Asks the user server; a reply that cannot be had or read throws.
	 */
	private JSONObject call(String action, String parameters) {
		try {
			// For example, action login with parameters &username=a&password=b&sharetype=0 asks
			// userUrl + "&action=login&username=a&password=b&sharetype=0". The reply is decrypted
			// before it is parsed.
			String reply = UserInfoCrypto.decrypt(StringUtil.getStringFromURL(userUrl + "&action=" + action + parameters));
			Log.v(TAG, action + " " + reply);
			// decrypt gives null both for a null body and for text it cannot decrypt. Either way
			// the caller gets an exception instead of a reply.
			if (reply == null) {
				throw new RuntimeException("unreadable reply to " + action);
			}
			return new JSONObject(reply);
		} catch (IOException e) {
			// IO and JSON failures are wrapped, so every public request method reports failure as
			// an unchecked RuntimeException.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public ArrayList<ShareObject> getShareList() {
		// Returns the live list, so a later login, binding or unbinding changes what the caller
		// holds.
		return shareList;
	}

	public ShareObject getShareObject(int type) {
		for (ShareObject so : shareList) {
			if (so.getSharetype() == type) {
				return so;
			}
		}
		return null;
	}

	public boolean isHasThisShare(int type) {
		return getShareObject(type) != null;
	}

	public boolean isHasThisShare(int type, Context context) {
		// Reads the share file instead of memory, so it sees shares saved by an earlier run even
		// before islogin has refilled shareList.
		return context.getSharedPreferences("KuaiShouUserService_share", 0).contains(type + "");
	}
}
