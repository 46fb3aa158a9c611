/*
 * Fetches the text at a given URL, parses it as one JSON object and maps twelve keys onto a new
 * KSApp. Each successful result is also stored in the public static ksAppInfo, replacing the
 * previous one, while failed calls leave that field as it was.
 */
package com.allavel.other;

import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.ksfamily.KSApp;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherDataService {

	private static String TAG = "OtherDataService";
	public static KSApp ksAppInfo = null;
	public static KSApp getKSAppInfo(String dataIF) {
		Log.v(TAG, "GetData begin!! ");
		Log.v(TAG, "dataIF = " + dataIF);
		String requestContent;
		JSONObject jsonObject = null;
		KSApp ksApp = null;
        try {
        	// Every key below is read with a getter that throws, so a single missing or mistyped
        	// key fails the whole parse.
        	requestContent = StringUtil.getStringFromURL(dataIF);
        	jsonObject = new JSONObject(requestContent);
        	ksApp = new KSApp();
        	ksApp.setId(jsonObject.getLong("id"));
        	ksApp.setPackagename(jsonObject.getString("packagename"));
        	ksApp.setAppname(jsonObject.getString("appname"));
        	ksApp.setVersioncode(jsonObject.getInt("versioncode"));
        	ksApp.setVersionname(jsonObject.getString("versionname"));
        	ksApp.setApplogo(jsonObject.getString("applogo"));
        	ksApp.setDescription(jsonObject.getString("description"));
        	ksApp.setUpdateinfo(jsonObject.getString("updateinfo"));
        	ksApp.setDownloadurl(jsonObject.getString("downloadurl"));
        	ksApp.setSinaweiboid(jsonObject.getString("sinaweiboid"));
        	ksApp.setSinaweibokeyword(jsonObject.getString("sinaweibokeyword"));
        	ksApp.setFirmware(jsonObject.getString("firmware"));
        	
        	ksAppInfo = ksApp;
		} catch (IOException e) {
			// If the fetch throws IOException, ksApp is still null at this point, so null is
			// returned and nothing is cached.
			return ksApp;
		} catch (JSONException e) {
			// A JSON failure may come after ksApp was created; the partly filled object is
			// neither returned nor cached.
			return null;
		}
		// Only a fully parsed KSApp reaches this point, and by then it has already been cached.
		Log.v(TAG, "GetData end!! ");
		return ksApp;
	}

}
