// Part of the stand-in for the product's servers (they are not rebuilt): stands in for the web share
// services (sign in, post, follow); their accounts come from data/shareaccounts.txt.
package com.allavel.stub;

import static com.allavel.stub.StandInServer.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class ShareHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = query(ex);
		String type = param(p, "type");
		String username = param(p, "username");
		String action = param(p, "action");
		if (!ex.getRequestURI().getPath().equals("/share")) {
			notFound(ex);
		} else if (!check(number(type), username, param(p, "password"))) {
			send(ex, 403, "text/plain", "wrong account for share type " + type);
		} else if (action.equals("login")) {
			send(ex, 200, "text/plain", "login ok: " + username);
		} else if (action.equals("update")) {
			String post = type + "|" + username + "|" + param(p, "content");
			posts.add(post);
			System.out.println("[stand-in] post stored: " + post);
			send(ex, 200, "text/plain", "posted: " + param(p, "content"));
		} else if (action.equals("friend")) {
			String follow = type + "|" + username + "|" + param(p, "friend");
			follows.add(follow);
			System.out.println("[stand-in] follow stored: " + follow);
			send(ex, 200, "text/plain", "following: " + param(p, "friend"));
		} else {
			notFound(ex);
		}
	}

	/** Whether the share service of that type has the account with that password. */
	static boolean check(int type, String username, String password) throws IOException {
		for (String[] account : rows("shareaccounts.txt")) {
			if (number(account[0]) == type && account[1].equals(username) && account[2].equals(password)) {
				return true;
			}
		}
		return false;
	}
}
