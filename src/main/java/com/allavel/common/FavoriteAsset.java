/*
 * Turns a favorite into a flat JSON object and back, so each favorite can be kept as one string.
 * The writer and the reader use the same ten keys, so text written by getJsonString4JavaPOJO reads
 * back into the same field values.
 */
package com.allavel.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One favorite video as kept in the favorites preferences. optaction marks a change not yet sent
 * to the server: 0 none, 1 add, 2 delete.
 */
public class FavoriteAsset {
	private static String TAG = "FavoriteAsset";
	private long assetId;
	private String assetName;
	private String asseType;
	private String assetKey;
	private String imageUrl;
	/**
	 * Read back as -1 when the stored text has no vote key.
	 */
	private double vote;
	private String origin;
	private int status;
	private int optaction;
	private int isUpdate;

	public long getAssetId() {
		return assetId;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAsseType() {
		return asseType;
	}

	public void setAsseType(String asseType) {
		this.asseType = asseType;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOptaction() {
		return optaction;
	}

	public void setOptaction(int optaction) {
		this.optaction = optaction;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * Builds the object one key at a time. In org.json, putting a null String removes the key, so
	 * null fields are left out of the text. A NaN or infinite vote makes put throw; the error is
	 * logged and the keys already put are still returned.
	 */
	public static String getJsonString4JavaPOJO(FavoriteAsset asset) {
		JSONObject json = new JSONObject();
		try {
			json.put("assetId", asset.assetId);
			json.put("assetName", asset.assetName);
			json.put("asseType", asset.asseType);
			json.put("assetKey", asset.assetKey);
			json.put("imageUrl", asset.imageUrl);
			json.put("vote", asset.vote);
			json.put("origin", asset.origin);
			json.put("status", asset.status);
			json.put("optaction", asset.optaction);
			json.put("isUpdate", asset.isUpdate);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return json.toString();
	}

	/**
	 * @return the favorite written by getJsonString4JavaPOJO, or null for text that is not one
	 */
	public static FavoriteAsset getObject4JsonString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			FavoriteAsset asset = new FavoriteAsset();
			// assetId is the only required key. A missing or non-numeric assetId throws, and the
			// whole text counts as not a favorite.
			asset.assetId = json.getLong("assetId");
			// The null fallback keeps absent keys null, which matches the keys the writer leaves
			// out for null fields.
			asset.assetName = json.optString("assetName", null);
			asset.asseType = json.optString("asseType", null);
			asset.assetKey = json.optString("assetKey", null);
			asset.imageUrl = json.optString("imageUrl", null);
			asset.vote = json.optDouble("vote", -1);
			asset.origin = json.optString("origin", null);
			// The int flags fall back to 0 when absent, so a stored favorite without optaction
			// reads as having no pending change.
			asset.status = json.optInt("status");
			asset.optaction = json.optInt("optaction");
			asset.isUpdate = json.optInt("isUpdate");
			return asset;
		} catch (Exception e) {
			Log.v(TAG, "not a favorite: " + jsonString);
			return null;
		}
	}
}
