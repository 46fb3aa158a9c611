package com.allavel.sitemap.entity;

/**
 * One site of the sitemap; type is the section it came from (1 wap, 2 web, 4 app).
 */
public class SiteInfo {
	/**
	 * category and type are only written here; no getter reads them.
	 */
	private String category;
	private String siteName;
	private String siteUrl;
	private int type;

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setType(int type) {
		this.type = type;
	}
}
