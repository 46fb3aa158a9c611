package com.allavel.user;

/**
 * The text posted to a share service.
 */
public class ShareContent {
	private String content;

	/**
	 * Holds the text as given; WebShareService.update URL-encodes it when sending.
	 */
	public ShareContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
