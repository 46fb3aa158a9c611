package com.allavel.user.favorite;

import static org.junit.Assert.*;

import android.content.Context;

import com.allavel.common.FavoriteAsset;
import com.allavel.FixedReply;
import com.allavel.stub.StandInServer;
import com.allavel.stub.UserServlet;
import com.sun.net.httpserver.HttpServer;
import com.allavel.user.UserService;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.allavel.stub.ServerTestRunner.class)
public class UserFavoriteServiceTest {
	private static final String PKG = "com.allavel.videoa";
	private final Context context = RuntimeEnvironment.getApplication();
	private final UserFavoriteService service = UserFavoriteService.getInstance();
	private final UserService users = UserService.getInstance();
	private String name;

	/**
	 * UserService is a singleton that keeps its user between tests, so the user is cleared before
	 * each test.
	 */
	@Before
	public void loggedOut() {
		users.setUserInfo(null, null, 0);
	}

	private void login() {
		// a name with a space, an ampersand and Chinese, as the query must carry it
		name = "收藏 a&b" + System.nanoTime();
		assertEquals(1, users.register(name, "pw", 0, context).getResultcode());
		assertEquals(1, users.verification(name, "pw", 0, context).getResultcode());
		assertEquals(name, users.getUsername());
	}

	/**
	 * The name "x" plus id tells an entry written locally apart from one replaced with the
	 * server's data, which carries its own name and origin.
	 */
	private static FavoriteAsset asset(long id, String type) {
		FavoriteAsset a = new FavoriteAsset();
		a.setAssetId(id);
		a.setAsseType(type);
		a.setAssetName("x" + id);
		return a;
	}

	/** The local list: asset id -> "optaction name origin". */
	private Map<String, String> local() throws Exception {
		// A TreeMap orders the ids, so toString gives a fixed text such as "{1002=..., 1003=...}".
		Map<String, String> m = new TreeMap<String, String>();
		for (Map.Entry<String, ?> e : context.getSharedPreferences(UserFavoriteService.UserFavoriteSharedPreferencesName,
				Context.MODE_PRIVATE).getAll().entrySet()) {
			JSONObject j = new JSONObject((String) e.getValue());
			// Each preference key must equal the asset id stored in its JSON value.
			assertEquals(e.getKey(), FavoriteAsset.getObject4JsonString((String) e.getValue()).getAssetId() + "");
			// optString gives "" when no origin is stored, which is why local-only entries end in
			// a space, as in "1 x1001 ".
			m.put(e.getKey(), j.getInt("optaction") + " " + j.getString("assetName") + " " + j.optString("origin"));
		}
		return m;
	}

	@Test
	public void loggedOutChangesStayLocalForLaterSync() throws Exception {
		// isNeedSync is static and outlives a test, so it is reset before checking that a
		// logged-out add sets it.
		UserFavoriteService.isNeedSync = false;
		assertTrue(service.addFavorite(PKG, context, asset(1001, "11")));
		assertEquals("{1001=1 x1001 }", local().toString());
		assertTrue(UserFavoriteService.isNeedSync);
		// Deleting a pending add does not remove the entry; it is kept with optaction 2.
		assertTrue(service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1001, "11") }));
		assertEquals("{1001=2 x1001 }", local().toString());
		// A null or empty array is accepted, returns true and changes nothing.
		assertTrue(service.delFavorite(PKG, context, null));
		assertTrue(service.delFavorite(PKG, context, new FavoriteAsset[0]));
		UserFavoriteService.isNeedSync = false;
		// A sync while logged out sends nothing, sets the flag again and leaves the entry as it
		// was.
		service.syncFavorite(PKG, context);
		assertTrue(UserFavoriteService.isNeedSync);
		assertEquals("{1001=2 x1001 }", local().toString());
	}

	@Test
	public void loggedInAddStoresOnServerOrKeepsRefusedLocal() throws Exception {
		login();
		assertTrue(service.addFavorite(PKG, context, asset(1003, "12")));
		assertFalse(service.addFavorite(PKG, context, asset(1002, "12")));
		assertEquals("{1002=1 x1002 , 1003=0 x1003 }", local().toString());
	}

	@Test
	public void loggedInDelLeavesServersList() throws Exception {
		login();
		assertTrue(service.addFavorite(PKG, context, asset(1001, "11")));
		assertTrue(service.addFavorite(PKG, context, asset(1002, "11")));
		assertTrue(service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1001, "11") }));
		// After a logged-in delete, the local list equals the server's, with 1002 now under the
		// server's name and origin.
		assertEquals("{1002=0 青石巷 影视在线}", local().toString());
		assertTrue(service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1002, "11") }));
		assertEquals("{}", local().toString());
	}

	@Test
	public void syncSendsPendingChanges() throws Exception {
		login();
		assertTrue(service.addFavorite(PKG, context, asset(1004, "13")));
		// Changes made while logged out are queued: an add of 1005 and a delete of 1004.
		// setUserInfo logs back in without a request, and the sync then sends both, leaving only
		// the server's 1005.
		users.setUserInfo(null, null, 0);
		service.addFavorite(PKG, context, asset(1005, "15"));
		service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1004, "13") });
		users.setUserInfo(name, "pw", 0);
		service.syncFavorite(PKG, context);
		assertEquals("{1005=0 小熊历险记 动画乐园}", local().toString());
		users.setUserInfo(null, null, 0);
		service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1005, "15") });
		users.setUserInfo(name, "pw", 0);
		service.syncFavorite(PKG, context);
		assertEquals("{}", local().toString());
	}

	@Test
	public void updateReachesServerAndClearLocalEmpties() throws Exception {
		login();
		assertTrue(service.addFavorite(PKG, context, asset(1002, "11")));
		service.updateFavorite(PKG, context, asset(1002, "11"));
		assertTrue(StandInServer.favoriteUpdates.contains(name + "|" + PKG + " 1002$11"));
		service.clearLocal(context);
		assertEquals("{}", local().toString());
	}

	@Test
	public void unreadableRepliesKeepChangesPending() throws Exception {
		login();
		assertTrue(service.addFavorite(PKG, context, asset(1003, "12")));
		StandInServer.stop();
		try {
			// a reply that decrypts to no JSON, then one that does not decrypt
			for (String reply : new String[] { UserServlet.encrypt("服务器忙"), "Bad Gateway" }) {
				HttpServer server = FixedReply.serve(80, reply.getBytes("UTF-8"), true);
				try {
					assertFalse(service.addFavorite(PKG, context, asset(1001, "11")));
					assertFalse(service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1003, "12") }));
					service.syncFavorite(PKG, context);
					assertEquals("{1001=1 x1001 , 1003=2 x1003 }", local().toString());
				} finally {
					server.stop(0);
				}
			}
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void serverDownKeepsChangesPending() throws Exception {
		login();
		StandInServer.stop();
		try {
			// With no server at all, the add and the delete both fail but still leave their marks,
			// 1 and then 2, for a later sync.
			assertFalse(service.addFavorite(PKG, context, asset(1001, "11")));
			assertEquals("{1001=1 x1001 }", local().toString());
			assertFalse(service.delFavorite(PKG, context, new FavoriteAsset[] { asset(1001, "11") }));
			assertEquals("{1001=2 x1001 }", local().toString());
		} finally {
			StandInServer.start();
		}
	}
}
