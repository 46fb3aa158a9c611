/*
 * Sends each share action as one GET request with the type, action and credentials in the query,
 * and reads the body back as UTF-8 text.
 */
package com.allavel.user;

import com.allavel.common.Log;
import com.allavel.common.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A web share service, reached at the share address with its type. Each call answers the reply
 * body when the service accepts it (HTTP 200) and null when it refuses; a network failure throws.
 */
public class WebShareService extends ShareService {
	private static String TAG = "WebShareService";
	private final static String shareUrl = "http://w.video-app.example/share";
	private int sharetype;

	public WebShareService(int sharetype) {
		this.sharetype = sharetype;
	}

	@Override
	public String createFriend(String username, String password, String friendName) {
		// For example, type 1 gives shareUrl?type=1&action=friend&username=…&password=…&friend=…,
		// with every value URL-encoded.
		return call("friend", username, password, "&friend=" + StringUtil.urlEncode(friendName));
	}

	@Override
	public String login(String username, String password) {
		return call("login", username, password, "");
	}

	@Override
	public String update(String username, String password, ShareContent shareContent) {
		return call("update", username, password, "&content=" + StringUtil.urlEncode(shareContent.getContent()));
	}

	private String call(String action, String username, String password, String extra) {
		String url = shareUrl + "?type=" + sharetype + "&action=" + action + "&username="
				+ StringUtil.urlEncode(username) + "&password=" + StringUtil.urlEncode(password) + extra;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the request. Any status other than 200, such as 201 or 404,
			// counts as a refusal.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.v(TAG, action + " refused: " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies in 1024-byte chunks until read returns -1, so the whole body is read before
			// decoding, with or without a Content-Length.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
