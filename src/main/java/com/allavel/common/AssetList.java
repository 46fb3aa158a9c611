package com.allavel.common;

import java.util.ArrayList;

/**
 * The assets of one search reply and the reply's total count.
 */
public class AssetList {
	/**
	 * There is no setter: the list is filled through the reference getList returns.
	 */
	private ArrayList<VideoAsset> list = new ArrayList<VideoAsset>();
	private int totalResultCount = 0;

	public ArrayList<VideoAsset> getList() {
		return list;
	}

	public void setTotalResultCount(int totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}
}
