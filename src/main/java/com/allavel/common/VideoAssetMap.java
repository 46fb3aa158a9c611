package com.allavel.common;

import android.app.Application;

import com.allavel.R;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Cache of the parsed assets by asset type and key; a parent asset that is not cached is fetched
 * from the single asset service.
 */
public class VideoAssetMap {
	private static String TAG = "VideoAssetMap";
	private static VideoAssetMap _instance = null;
	/**
	 * The outer key is the asset type and the inner key the asset key. A later put with the same
	 * pair replaces the earlier asset.
	 */
	private HashMap<String, HashMap<String, VideoAsset>> assets = new HashMap<String, HashMap<String, VideoAsset>>();

	public static synchronized VideoAssetMap instance() {
		if (_instance == null)
			_instance = new VideoAssetMap();
		return _instance;
	}

	public synchronized void putAsset(String key, String type, VideoAsset asset) {
		HashMap<String, VideoAsset> typeMap = assets.get(type);
		if (typeMap == null) {
			typeMap = new HashMap<String, VideoAsset>();
			assets.put(type, typeMap);
		}
		typeMap.put(key, asset);
	}

	/**
	 * @return the parent asset (type "0") with that id and asset type, or null when it cannot be had
	 */
	public VideoAsset getAsset(long id, String type, Application app) {
		// The cache is checked first; the service is asked only on a miss. The method is not
		// synchronized, so the network read holds no lock, and two callers may both fetch.
		VideoAsset asset = findParent(id, type);
		if (asset != null) {
			return asset;
		}
		try {
			URL url = new URL(app.getString(R.string.singleAssetServicePrefix) + id + "&type=" + type);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream in = url.openStream();
			try {
				// The new AssetList is discarded. The answer comes only from the second
				// findParent, so the asset is found only if parsing put it into this map.
				factory.newSAXParser().parse(in, new AssetListSaxHandler(app, new AssetList()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A network or parse failure is only logged; the lookup below then returns null.
			Log.e(TAG, e.getMessage(), e);
		}
		return findParent(id, type);
	}

	/**
	 * A linear scan of one type's assets, because the inner map is keyed by asset key, not id.
	 * Synchronized with putAsset.
	 */
	private synchronized VideoAsset findParent(long id, String type) {
		HashMap<String, VideoAsset> typeMap = assets.get(type);
		if (typeMap != null) {
			for (VideoAsset asset : typeMap.values()) {
				if (asset.getAssetId() == id && asset.isParentAsset()) {
					return asset;
				}
			}
		}
		return null;
	}
}
