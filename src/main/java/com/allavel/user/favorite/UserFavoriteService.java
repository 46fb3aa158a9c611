/*
 * Keeps a user's favorites in a private SharedPreferences file and mirrors changes to a remote
 * servlet over HTTP GET. Each entry is keyed by the asset id and stores the asset's JSON form, and
 * its optaction field records pending work: 0 confirmed by the server, 1 add pending, 2 delete
 * pending. When no username is known, add and delete only change the local copy. syncFavorite
 * later sends every entry whose optaction is not 0 and replaces the local store with the list the
 * server returns. Server responses are decrypted with UserInfoCrypto before they are parsed.
 */
package com.allavel.user.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavel.common.FavoriteAsset;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户收藏服务类 此类采用单例模式，调用getInstance()静态方法以构建此类的实例。
 */
public class UserFavoriteService {
	private static String TAG = "UserFavoriteService";
	private static UserFavoriteService ourInstance = new UserFavoriteService();
	/**
	 * Name of the preferences file that all methods read and write; clearLocal wipes it
	 * completely.
	 */
	public static String UserFavoriteSharedPreferencesName = "com.allavel.user.favorite";
	private final static String favoriteUrl ="http://w.video-app.example/ksAppServlet?method=favorite";
    /**
     * A shared static flag. The add, delete and no-user sync paths set it to true to show that
     * local and remote state may differ.
     */
    public static boolean isNeedSync = true;
	/**
	 * 获取UserFavoriteService类的实例
	 * 
	 * @return UserFavoriteService的实例
	 */
	public static UserFavoriteService getInstance() {
		return ourInstance;
	}
	
    /**
     * 创建UserFavoriteService类的实例
     */
	private UserFavoriteService() {

	}
	
	public void clearLocal(Context context){
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
	}

	/**
	 * 添加收藏
	 * 
	 * @param packagename
	 *            应用包名
	 * 
	 * @param context
	 *            上下文
	 * @param favoriteAsset
	 *            收藏实体
	 * @return 成功返回true,失败返回false.
	 */
	public boolean addFavorite(String packagename, Context context,FavoriteAsset favoriteAsset) {
		// The key is the asset id as a string, so adding an asset again overwrites its earlier
		// entry.
		boolean result = false;
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        UserService userService = UserService.getInstance();
        String username = userService.getUsername();
        // Offline path: the asset is saved with optaction 1 so that a later syncFavorite sends it
        // as a pending add. The call reports success even though nothing reached the server.
        if(username==null||username.trim().length()==0){
        	favoriteAsset.setOptaction(1);
        	 editor.remove(favoriteAsset.getAssetId()+"");
             editor.commit();
        	editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
	        editor.commit();
	        isNeedSync = true;
        	return true;
        }
        
        String favoriteStr = favoriteUrl + "&action=add";
        favoriteStr += "&packagename="+StringUtil.urlEncode(packagename);
        favoriteStr += "&username="+StringUtil.urlEncode(username);
        favoriteStr += "&assetid="+favoriteAsset.getAssetId();
        favoriteStr += "&assettype="+favoriteAsset.getAsseType();
        String response = getRemote(favoriteStr);
        response = UserInfoCrypto.decrypt(response);
        Log.v(TAG,response);
        isNeedSync = true;
        // Only a decrypted JSON object with resultCode 1 counts as success. A missing, unparsable
        // or different result leaves result false.
        if(response!=null&&response.trim().length()>0){
        	JSONObject jsonObject = getJSONObject(response);
        	int resultCode = 0;
        	try {
				resultCode = jsonObject == null ? 0 : jsonObject.getInt("resultCode");
				if(resultCode==1){
					favoriteAsset.setOptaction(0);
					editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
			        editor.commit();
					result = true;
					return result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }
        // Any failure still keeps the asset locally, marked as a pending add (optaction 1), so the
        // next sync can retry it.
        favoriteAsset.setOptaction(1);
        editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));
        editor.commit();
		return result;
	}

	/**
	 * 删除收藏
	 * 
	 * @param packagename
	 *            应用包名
	 * @param context
	 *            上下文
	 * @param favoriteAssets
	 *            要删除的收藏
	 * @return 成功返回true,失败返回false.
	 */
	public boolean delFavorite(String packagename, Context context,FavoriteAsset[] favoriteAssets) {
		boolean result = false;
		// A null or empty array means nothing to delete and counts as success, without touching
		// storage.
		if(favoriteAssets==null||favoriteAssets.length==0){
			return true;
		}
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        
        UserService userService = UserService.getInstance();
        String username = userService.getUsername();
        if(username==null||username.trim().length()==0){
        	setDelete(editor,favoriteAssets);
        	return true;
        }
        String assetstrs = "";
        // Builds a list of id$type pairs, each followed by a comma. For example, assets 12 (type
        // 1) and 34 (type 2) give "12$1,34$2,". The list is appended to the URL without encoding.
        for(int i = 0; i<favoriteAssets.length;i++){
        	favoriteAssets[i].setOptaction(2);
        	assetstrs+=favoriteAssets[i].getAssetId()+"$"+favoriteAssets[i].getAsseType()+",";
        }
        String favoriteStr = favoriteUrl + "&action=del";
        favoriteStr += "&packagename="+StringUtil.urlEncode(packagename);
        favoriteStr += "&username="+StringUtil.urlEncode(username);
        favoriteStr += "&assetstrs="+assetstrs;
        String response = getRemote(favoriteStr);
        Log.v(TAG,response);

        isNeedSync = true;
        if(response!=null&&response.trim().length()>0){
        	// 返回剩余收藏的JSON数组，如 [{"assetId":"12","assetName":"...","asseType":"1","assetKey":null,"imageUrl":"...","vote":0.0,"origin":"...","optAction":0}]
        	
        	Log.v(TAG,response);
        	
        	response = UserInfoCrypto.decrypt(response);
        	Log.v(TAG,response);
        	// An empty array means the server holds no favorites, so the whole local store is
        	// cleared.
        	if("[]".equals(response)){
        		editor.clear();
     	        editor.commit();
     	        return true;
        	}
        	JSONArray json = getJSONArray(response);
        	// An unparsable reply keeps the deletions locally as pending (optaction 2) and reports
        	// failure.
        	if(json == null){
        		setDelete(editor,favoriteAssets);
        		return false;
        	}
        	int length = json.length();
        	// The server list replaces the local store completely: every key is cleared, then each
        	// parsable element is written back. Elements that buildFavoriteAsset cannot read are
        	// dropped.
        	if(length>0){
        		editor.clear();
     	        editor.commit();
        		for(int i=0;i<length;i++){
            		FavoriteAsset favoriteAsset = buildFavoriteAsset(json,i);
            		if(favoriteAsset!=null){
            			editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));	
            		}
            	}
        		editor.commit();
        		result = true;
        	}else{
        		result = true;
        	}
        	
        }else{
        	// An empty or absent response, for example after an IOException in getRemote, falls
        	// back to marking the assets as pending deletes.
        	setDelete(editor,favoriteAssets);
        	result = false;
        }
		return result;
	}
	
	/**
	 * Rewrites each asset under its id with optaction 2 and commits after every step. The entry
	 * therefore stays in the store, where syncFavorite will pick it up as a pending delete.
	 */
	private void setDelete(SharedPreferences.Editor editor,FavoriteAsset[] favoriteAssets){
		if(favoriteAssets==null||favoriteAssets.length==0)
			return;
		for(int i = 0; i<favoriteAssets.length;i++){
        	favoriteAssets[i].setOptaction(2);
        	editor.remove(favoriteAssets[i].getAssetId()+"");
        	editor.commit();
        	editor.putString(favoriteAssets[i].getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAssets[i]));	
        	editor.commit();
        }
		isNeedSync = true;
	}

	
	/**
	 * Without a username nothing is sent and the local store is left alone; the flag just stays
	 * set.
	 */
	public void syncFavorite(String packagename, Context context) {
		UserService userService = UserService.getInstance();
        String username = userService.getUsername();
        if(username==null||username.trim().length()==0){
        	isNeedSync = true;
        	return ;
        }
		SharedPreferences settings = context.getSharedPreferences(UserFavoriteSharedPreferencesName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Map<String, ?> map = settings.getAll();
        Collection<?> collection = map.values();
        String assetstrs = "";
        Iterator<?> iter = collection.iterator();
        while (iter.hasNext()) {
        	// Every value in this preferences file is expected to be a JSON string, so the cast
        	// relies on only this class writing to it.
        	String element = (String) iter.next();
        	FavoriteAsset favoriteAsset = FavoriteAsset.getObject4JsonString(element);
        	if(favoriteAsset!=null){
        		if(favoriteAsset.getOptaction()!=0){
        			// Each pending entry is sent as id$type$optaction, for example "12$1$2," for a
        			// pending delete of asset 12 of type 1.
        			assetstrs+=favoriteAsset.getAssetId()+"$"+favoriteAsset.getAsseType()+"$" + favoriteAsset.getOptaction()+",";
        		}
        	}
        }

        String favoriteStr = favoriteUrl + "&action=synfavorite";
        favoriteStr += "&packagename="+StringUtil.urlEncode(packagename);
        favoriteStr += "&username="+StringUtil.urlEncode(username);
        favoriteStr += "&assetstrs="+assetstrs;
        String response = getRemote(favoriteStr);
        
        if(response!=null&&response.trim().length()>0){
        	Log.v(TAG,response);
        	
        	response = UserInfoCrypto.decrypt(response);
        	Log.v(TAG,response);
        	
        	JSONArray json = getJSONArray(response);
        	// If the reply does not parse, the local store is kept as it is, so pending changes
        	// survive for a later sync.
        	if(json == null){
        		return;
        	}
        	int length = json.length();
        	// The store is cleared before the length check, so a valid empty array from the server
        	// leaves no local favorites.
        	editor.clear();
        	editor.commit();
        	if(length>0){
        		for(int i=0;i<length;i++){
            		FavoriteAsset favoriteAsset = buildFavoriteAsset(json,i);
            		if(favoriteAsset!=null){
            			editor.putString(favoriteAsset.getAssetId()+"", FavoriteAsset.getJsonString4JavaPOJO(favoriteAsset));	
            		}
            	}
        		editor.commit();
        	}
        }

	}
	
	/**
	 * Any missing key, wrong type or decoding failure makes the whole element null, so callers
	 * skip it. assetName and origin arrive URL-encoded and are decoded as GBK.
	 */
	private FavoriteAsset buildFavoriteAsset(JSONArray json,int i){
		FavoriteAsset favorite = null;
		try {
			favorite = new FavoriteAsset();
			JSONObject jobj = (JSONObject) json.get(i);
			favorite.setAssetId(jobj.getLong("assetId"));
			favorite.setAssetName(URLDecoder.decode(jobj.getString("assetName"),"GBK"));
			favorite.setAsseType(jobj.getString("asseType"));
			favorite.setAssetKey(jobj.getString("assetKey"));
			favorite.setImageUrl(jobj.getString("imageUrl"));
			favorite.setVote(jobj.getDouble("vote"));
			favorite.setOrigin(URLDecoder.decode(jobj.getString("origin"),"GBK"));
			favorite.setStatus(jobj.getInt("status"));
			favorite.setOptaction(jobj.getInt("optAction"));
			favorite.setIsUpdate(jobj.getInt("isUpdate"));
		} catch (Exception e) {
			e.printStackTrace();
			favorite = null;
		}
		
		
		return favorite;
	}
	
	/**
	 * Sends an update notice for one asset; an unknown user is sent as an empty username. The
	 * reply is only logged and nothing is stored. Every exception is caught and printed.
	 */
	public void updateFavorite(String packagename,Context context,FavoriteAsset favoriteAsset) {
		try {
			UserService userService = UserService.getInstance();
	        String username = userService.getUsername();
	        if(username==null||username.trim().length()==0){
	        	username = "";
	        }
	        String favoriteStr = favoriteUrl + "&action=update";
	        favoriteStr += "&packagename="+StringUtil.urlEncode(packagename);
	        favoriteStr += "&username="+StringUtil.urlEncode(username);
	        favoriteStr += "&assetid="+favoriteAsset.getAssetId();
	        favoriteStr += "&assettype="+favoriteAsset.getAsseType();
	        String response = getRemote(favoriteStr);
	        response = UserInfoCrypto.decrypt(response);
	        Log.v(TAG,response);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	private JSONObject getJSONObject(String res) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * A null input gives null without an exception, as does text that is not a JSON array.
	 */
	private JSONArray getJSONArray(String res) {
		JSONArray array = null;
		try {
			array = res == null ? null : new JSONArray(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Each call creates its own connection manager and shuts it down afterwards, so no connections
	 * are reused between requests. The timeout is 600000 ms, which is 10 minutes.
	 */
	private String getRemote(String url){
		String response = null;
		try{
			Log.v(TAG,url);
			MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
			HttpClient client = new HttpClient(mgr);
			GetMethod method = new GetMethod(url);
			client.setTimeout(600000);
			method.setHttp11(true);
			method.addRequestHeader("Content-Type",
	                "text/html; charset=UTF-8");
			method.addRequestHeader(
	                "User-Agent",
	                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			client.getParams().setContentCharset("UTF-8");
			// The status code is not checked, so the body of an error page is returned like any
			// other response. Only an IOException turns the result into null.
			client.executeMethod(method);
			 response = method.getResponseBodyAsString();
			method.releaseConnection();
			mgr.shutdown();
		}catch(IOException e){
			response = null;
		}
		return response;
	}

}
