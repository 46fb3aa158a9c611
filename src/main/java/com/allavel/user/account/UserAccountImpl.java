/*
 * Stores a user's name, password and share type as a single Android AccountManager account of one
 * fixed type, and reads or removes the first account of that type. It also hands the system the
 * authenticator binder when a service is bound with the authenticator action. All operations look
 * accounts up by the accountType constant, so changing it hides accounts that already exist.
 */
package com.allavel.user.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class UserAccountImpl implements UserAccountInterface {
	
    
	
	/**
	 * The account type that every lookup, add and remove is filtered on.
	 */
	private final String accountType = "www.kuaishou.com";
	private String TAG = "UserAccountService";
	private UserAuthenticator userAuthenticator = null;
	
	public UserAccountImpl(){
	}
	
 
    /**
     * Only the authenticator action yields a binder; any other action returns null. The
     * authenticator is built on first use from the calling service and reused for later binds on
     * this instance.
     */
    @Override
	public IBinder getIBinder(Service service,Intent intent) {
    	IBinder iBinder = null;
		if(intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)){
			if(userAuthenticator==null)
				userAuthenticator = new UserAuthenticator(service);
			iBinder = userAuthenticator.getIBinder();
		}
		
		return iBinder;
	}


	/**
	 * Returns null when no account of the type exists. If several exist, only the first in the
	 * returned array is read.
	 */
	@Override
	public UserInfo getAccount(Context context) {
		 AccountManager accountManager = AccountManager.get(context);
	     Account[] accounts = accountManager.getAccountsByType(accountType);
	     UserInfo userInfo = null;
	     if (accounts == null||accounts.length==0) {
	    	 Log.v(TAG, "null");
	     }
	     else{
	    	 Account account = accounts[0];
	         Log.v(TAG,"Account name:" + account.name + " Account type:" + account.type);     
	         String pwd = accountManager.getPassword(account);
	         Log.v(TAG,"pwd set:" + (pwd != null));
	         // The user-data keys here must match the ones written in addAccount. shareType comes
	         // back as the string form of the int that was stored.
	         String username = accountManager.getUserData(account, "username");
	         String password = accountManager.getUserData(account, "password");
	         String shareType = accountManager.getUserData(account, "shareType");
	         Log.v(TAG,"username:" + username + " shareType:" + shareType);
	         userInfo = new UserInfo();
	         userInfo.setPassword(password);
	         userInfo.setShareType(shareType);
	         userInfo.setUsername(username);
	     }
		return userInfo;
	}


	/**
	 * Returns true in every path, including when no account exists or removal throws. Callers
	 * cannot tell from the result whether anything was removed.
	 */
	@Override
	public boolean removeAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		
		if (accounts == null||accounts.length==0) {
	    	 Log.v(TAG, "null");
	    }
	    else{
	    	try {
				Account account = accounts[0];
	    		// No callback or handler is passed, so removal proceeds without reporting its
	    		// outcome here.
	    		accountManager.removeAccount(account,null,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	 
	    }
		
		return true;
	}


	/**
	 * The account name is the username, and the password is stored twice: as the account password
	 * and in user data. For example, shareType 3 is saved as "3".
	 */
	@Override
	public boolean addAccount(String username, String password, int shareType,
			Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(username, accountType);
		Bundle userdata = new Bundle();
		userdata.putString("username", username);
		userdata.putString("password", password);
		userdata.putString("shareType", shareType+"");
     	
     	boolean success = false;
     	Log.v(TAG,"Account debug1!");
     	// The result of the explicit add is returned directly. It is false, for example, when an
     	// account with the same name and type already exists.
     	success = accountManager.addAccountExplicitly(account, password, userdata);
     	Log.v(TAG,"Account debug2!");
     	if(success){
         	Log.v(TAG,"Account success!");  
             return true;
     	}else{
     		return false;
     	}
     	
	}

}
