/*
 * The operations on the system account: the binder the account service returns, and reading,
 * removing and adding the stored user, with the share type passed as an int.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The system account of the logged-in user.
 */
public interface UserAccountInterface {
	public IBinder getIBinder(Service service, Intent intent);

	public UserInfo getAccount(Context context);

	public boolean removeAccount(Context context);

	public boolean addAccount(String username, String password, int shareType, Context context);
}
