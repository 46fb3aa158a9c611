package com.allavel.user;

/**
 * Each share backend implements these calls; callers treat a null return as failure.
 */
public abstract class ShareService{
	
	/**
	 * 创建好友
	 * @param username
	 * @param password
	 * @param friendName
	 */
	public abstract String createFriend(String username, String password, String friendName);
	
	/**
	 * 登录
	 * @param username
	 * @param password
	 */
	public abstract String login(String username, String password);
	
	/**
	 * 转播
	 * @param username
	 * @param password
	 * @param shareContent
	 */
	public abstract String update(String username, String password, ShareContent shareContent);
}
