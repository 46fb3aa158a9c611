/*
 * Keeps one shared entry point for account operations that forwards to a lazily created
 * UserAccountImpl, but only when the parsed platform SDK level is above 4. init must run first: it
 * stores the first Context it is given and creates the implementation. Until then, or on SDK level
 * 4 or lower, each forwarding method returns null or false.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class UserAccountHelper {
	
	
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static UserAccountHelper ourInstance = new UserAccountHelper();
	private Context context;
	private UserAccountInterface userAccountInterface;
	public static UserAccountHelper getInstance() {
		return ourInstance;
	}
	
	private UserAccountHelper() {
	}
	
	/**
	 * The first non-null context is kept, and later calls do not replace it. The implementation is
	 * also created only once, so repeated calls are harmless.
	 */
	public void init(Context context){
    	if(this.context==null)
    		this.context = context;
        if(getSDK()>4)
        	load();
    }
	
	private void load(){
		if(userAccountInterface==null)
			userAccountInterface = new UserAccountImpl();
	}
	
	/**
	 * Reads the SDK level string on every call; if it does not parse as an integer, the fallback 4
	 * is returned, which disables every forwarding method.
	 */
	private int getSDK(){
		String SDKStr = Build.VERSION.SDK;
		int SDKInt = 4;
		 try{
			 SDKInt = Integer.parseInt(SDKStr);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return SDKInt;
	}

	
	
    /**
     * Each public method checks both the SDK level and that init has created the implementation,
     * so calling one before init gives null or false rather than an exception.
     */
    public UserInfo getAccount(Context context) {
    	if(getSDK()>4&&userAccountInterface!=null)
    		return userAccountInterface.getAccount(context);
		return null;
	}
    public boolean addAccount(String username,String password,int shareType,Context context){
    	if(getSDK()>4&&userAccountInterface!=null)
    		return userAccountInterface.addAccount(username, password, shareType, context);
		return false;
    }
    public boolean removeAccount(Context context){
    	if(getSDK()>4&&userAccountInterface!=null)
    		return userAccountInterface.removeAccount(context);
		return false;
    }
    public IBinder getIBinder(Service service,Intent intent){
    	if(getSDK()>4&&userAccountInterface!=null)
    		return userAccountInterface.getIBinder(service,intent);
		return null;
    }
}
