package com.allavel.sitemap.entity;

import java.util.List;

/**
 * A category of the sitemap and its sites, in the order of the sitemap file.
 */
public class Category {
	private String name;
	private List<SiteInfo> siteInfoList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SiteInfo> getSiteInfoList() {
		return siteInfoList;
	}

	/**
	 * The list is kept as given, not copied; it is null until set.
	 */
	public void setSiteInfoList(List<SiteInfo> siteInfoList) {
		this.siteInfoList = siteInfoList;
	}
}
