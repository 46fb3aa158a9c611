package com.allavel.user.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the authenticator of the user account.
 */
public class UserAccountService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		UserAccountHelper accountHelper = UserAccountHelper.getInstance();
		// Initialised on every bind, since the system may bind before any screen of the app has
		// run.
		accountHelper.init(this);
		return accountHelper.getIBinder(this, intent);
	}
}
