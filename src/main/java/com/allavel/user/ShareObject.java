/*
 * Holds one share type with its display name and the bound account's name and password. It also
 * turns the share into JSON and back, so UserService can keep each bound share as one string in
 * preferences. serializeJSON writes four keys, and deserializeJSON reads them back with only
 * sharetype required.
 */
package com.allavel.user;

import com.allavel.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share type and, once bound, the share account's name and password.
 */
public class ShareObject {
	private static String TAG = "ShareObject";
	private int sharetype;
	private String sharename;
	private String shareusername;
	private String sharepassword;

	public ShareObject(int sharetype, String sharename, String shareusername, String sharepassword) {
		this.sharetype = sharetype;
		this.sharename = sharename;
		this.shareusername = shareusername;
		this.sharepassword = sharepassword;
	}

	public int getSharetype() {
		return sharetype;
	}

	public void setSharename(String sharename) {
		this.sharename = sharename;
	}

	public String getShareusername() {
		return shareusername;
	}

	public String getSharepassword() {
		return sharepassword;
	}

	public String serializeJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("sharetype", sharetype);
			json.put("sharename", sharename);
			json.put("shareusername", shareusername);
			json.put("sharepassword", sharepassword);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * @return the share written by serializeJSON, or null for text that is not one
	 */
	public static ShareObject deserializeJSON(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// getInt throws when sharetype is absent or not a number, and the catch then returns
			// null. The three strings fall back to null when absent. org.json's put drops a key
			// whose value is null, so a share saved with null fields reads back with null fields.
			return new ShareObject(json.getInt("sharetype"), json.optString("sharename", null),
					json.optString("shareusername", null), json.optString("sharepassword", null));
		} catch (Exception e) {
			Log.v(TAG, "not a share: " + jsonString);
			return null;
		}
	}
}
