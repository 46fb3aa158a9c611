/*
 * A plain holder for the user read back from the system account.
 */
package com.allavel.user.account;

/**
 * The user kept in the system account.
 */
public class UserInfo {
	private String username;
	private String password;
	/**
	 * Stored as text, unlike the int that UserAccountInterface.addAccount takes.
	 */
	private String shareType;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}
}
