package com.allavel.user;

/**
 * A reply of the user server. Result codes: 1 success, 0 failure, 2 name exists or share already
 * bound to this user, 3 share account bound to no user, 4 share account bound to another user.
 */
public class UserResult {
	private int resultcode;

	/**
	 * A reply without resultCode arrives here as 0, the failure code.
	 */
	public UserResult(int resultcode) {
		this.resultcode = resultcode;
	}

	public int getResultcode() {
		return resultcode;
	}
}
