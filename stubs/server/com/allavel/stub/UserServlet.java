// Part of the stand-in for the product's servers (they are not rebuilt): the user server's
// ksAppServlet, users with their bound share accounts and their favorites, kept in memory;
// every reply is JSON encrypted as UserInfoCrypto decrypts it.
package com.allavel.stub;

import static com.allavel.stub.StandInServer.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UserServlet implements HttpHandler {

	private static final Map<String, String> users = new HashMap<String, String>();
	/** The bound shares: {username, sharetype, shareusername, sharepassword} */
	private static final List<String[]> shares = new ArrayList<String[]>();
	/** username|packagename -> assetId -> the catalogue's parent asset line */
	private static final Map<String, Map<String, String[]>> favorites = new HashMap<String, Map<String, String[]>>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().equals("/ksAppServlet") ? param(query(ex), "method") : "";
		String reply = null;
		synchronized (UserServlet.class) {
			if (method.equals("user")) {
				reply = user(query(ex));
			} else if (method.equals("favorite")) {
				reply = favorite(query(ex));
			}
		}
		if (reply == null) {
			notFound(ex);
		} else {
			send(ex, 200, "text/plain", encrypt(reply));
		}
	}

	private static String user(Map<String, String> p) throws IOException {
		String action = param(p, "action");
		String username = param(p, "username");
		String password = param(p, "password");
		int type = number(param(p, "sharetype"));
		String shareUsername = param(p, "shareusername");
		String sharePassword = param(p, "sharepassword");
		String[] share = find(null, type, username);
		int code = 0;
		if (action.equals("register")) {
			if (users.containsKey(username)) {
				code = 2;
			} else if (username.length() > 0 && password.length() > 0) {
				users.put(username, password);
				System.out.println("[stand-in] user stored: " + username);
				if (type > 0) {
					bind(username, type, username, password);
				}
				code = 1;
			}
		} else if (action.equals("login") && type <= 0 && password.equals(users.get(username))) {
			return "{\"resultCode\":1,\"shares\":" + shares(username) + "}";
		} else if (action.equals("login") && type > 0 && share != null && share[3].equals(password)) {
			return "{\"resultCode\":1,\"username\":" + json(share[0]) + ",\"shares\":" + shares(share[0]) + "}";
		} else if (action.equals("login") && type > 0 && ShareHandler.check(type, username, password)) {
			code = 3;
		} else if (action.equals("binding") && users.containsKey(username) && ShareHandler.check(type, shareUsername, sharePassword)) {
			if (find(username, type, null) != null) {
				code = 2;
			} else if (find(null, type, shareUsername) != null) {
				code = 4;
			} else {
				bind(username, type, shareUsername, sharePassword);
				code = 1;
			}
		} else if (action.equals("unbinding") && shares.remove(find(username, type, shareUsername))) {
			System.out.println("[stand-in] binding removed: " + username + " / " + type + " " + shareUsername);
			code = 1;
		}
		return "{\"resultCode\":" + code + "}";
	}

	private static void bind(String username, int type, String shareUsername, String sharePassword) {
		shares.add(new String[] { username, String.valueOf(type), shareUsername, sharePassword });
		System.out.println("[stand-in] binding stored: " + username + " / " + type + " " + shareUsername);
	}

	/** The bound share of that type (and user, and share name, when given), or null. */
	private static String[] find(String username, int type, String shareUsername) {
		for (String[] s : shares) {
			if ((username == null || username.equals(s[0])) && s[1].equals(String.valueOf(type))
					&& (shareUsername == null || shareUsername.equals(s[2]))) {
				return s;
			}
		}
		return null;
	}

	private static String shares(String username) {
		StringBuilder b = new StringBuilder("[");
		for (String[] s : shares) {
			if (s[0].equals(username)) {
				b.append(b.length() > 1 ? "," : "").append(String.format("{\"sharetype\":%s,\"shareusername\":%s,\"sharepassword\":%s}",
						s[1], json(s[2]), json(s[3])));
			}
		}
		return b.append(']').toString();
	}

	private static String favorite(Map<String, String> p) throws IOException {
		String action = param(p, "action");
		String owner = param(p, "username") + "|" + param(p, "packagename");
		String id = param(p, "assetid");
		String type = param(p, "assettype");
		Map<String, String[]> list = favorites.computeIfAbsent(owner, k -> new LinkedHashMap<String, String[]>());
		if (action.equals("add")) {
			return "{\"resultCode\":" + (add(owner, list, id, type) ? 1 : 0) + "}";
		} else if (action.equals("update")) {
			boolean found = list.containsKey(id) && list.get(id)[2].equals(type);
			if (found) {
				favoriteUpdates.add(owner + " " + id + "$" + type);
				System.out.println("[stand-in] favorite seen as updated (isUpdate 0): " + owner + " " + id + "$" + type);
			}
			return "{\"resultCode\":" + (found ? 1 : 0) + "}";
		} else if (!action.equals("del") && !action.equals("synfavorite")) {
			return null;
		}
		for (String item : param(p, "assetstrs").split(",")) {
			String[] a = item.split("\\$");
			String opt = action.equals("del") ? "2" : a.length > 2 ? a[2] : "";
			if (a.length < 2) {
				continue;
			} else if (opt.equals("1")) {
				add(owner, list, a[0], a[1]);
			} else if (opt.equals("2") && list.containsKey(a[0]) && list.get(a[0])[2].equals(a[1])) {
				list.remove(a[0]);
				System.out.println("[stand-in] favorite removed: " + owner + " " + a[0] + "$" + a[1]);
			}
		}
		StringBuilder b = new StringBuilder("[");
		for (String[] f : list.values()) {
			b.append(b.length() > 1 ? "," : "").append(String.format("{\"assetId\":%s,\"assetName\":%s,\"asseType\":%s,"
					+ "\"assetKey\":%s,\"imageUrl\":%s,\"vote\":%s,\"origin\":%s,\"status\":0,\"optAction\":0,\"isUpdate\":0}",
					f[0], gbk(f[3]), json(f[2]), json(f[4]), json("http://w.video-app.example/images/" + f[7]),
					Double.parseDouble(f[8]), gbk(f[9])));
		}
		return b.append(']').toString();
	}

	private static boolean add(String owner, Map<String, String[]> list, String id, String type) throws IOException {
		String[] asset = MediaHandler.parent(id, type);
		if (asset != null) {
			list.put(id, asset);
			System.out.println("[stand-in] favorite stored: " + owner + " " + id + "$" + type + " " + asset[3]);
		}
		return asset != null;
	}

	private static String gbk(String s) throws IOException {
		return json(URLEncoder.encode(s, "GBK"));
	}

	/** AES/ECB/PKCS5Padding with the key "userinfo-crypto!", then Base64. */
	public static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("userinfo-crypto!".getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
