package com.allavel.user;

/**
 * Gives the ShareService of a web share type; SMS (type 0) and unknown types have none.
 */
public class ShareFactory {
	private static ShareFactory ourInstance = new ShareFactory();

	public static ShareFactory getInstance() {
		return ourInstance;
	}

	private ShareFactory() {
	}

	/**
	 * Valid types run from 1 to allshares.size(), which is 2 while shareNames has three entries.
	 * Each call builds a new service.
	 */
	public ShareService getShareService(int sharetype) {
		if (sharetype < 1 || sharetype > UserService.allshares.size()) {
			return null;
		}
		return new WebShareService(sharetype);
	}

	public ShareService getShareService(ShareObject shareObject) {
		return getShareService(shareObject.getSharetype());
	}
}
