/*
 * Builds a settings screen from an XML preference resource and fills two list preferences at run
 * time. The download directory list comes from storage roots found on the device: external storage
 * first, then java.io.tmpdir, then writable directories under /mnt. Each root is offered both as
 * itself and with "/video/" appended, and a choice is written back through PreferenceSetting. The
 * service entrance list comes from ServiceConfig. The activity is its own listener:
 * onPreferenceChange handles the download directory list, and onSharedPreferenceChanged keeps the
 * service entrance summary matched to the stored value.
 */
package com.allavel.other;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MemoryStatus;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.ServiceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceSettingActivity extends PreferenceActivity  implements
Preference.OnPreferenceChangeListener,
Preference.OnPreferenceClickListener,
SharedPreferences.OnSharedPreferenceChangeListener {
	private String TAG = "PreferenceSettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferencesetting_activity);
		
		//下载路径一栏，未设置时先设为默认路径
        final ListPreference downloadDir_LP = (ListPreference) findPreference(getString(R.string.setting_download_dir_key));
        String currDownloadDir = PreferenceSetting.getMediaFileDir();
        
        Log.v(TAG, "currDownloadDir = " + currDownloadDir);
        if (currDownloadDir==null || "".equals(currDownloadDir.trim())) {
        	PreferenceSetting.setMediaFileDir(this, null);
        	currDownloadDir = PreferenceSetting.getMediaFileDir();
        }
        
        // When the stored dir ends with the app's download sub-directory name, that suffix is cut
        // off so the summary shows the storage root with a trailing slash. For example,
        // "/mnt/sdcard/" followed by the suffix becomes "/mnt/sdcard/". lastIndexOf finds the
        // final occurrence, which is the suffix because endsWith matched.
        if ( currDownloadDir.endsWith(getString(R.string.kuaishou_downloadDir)) ) {
        	currDownloadDir = currDownloadDir.substring(0, currDownloadDir.lastIndexOf(getString(R.string.kuaishou_downloadDir)));
        	if ( !currDownloadDir.endsWith("/") ) {
        		currDownloadDir += "/";
        	}
        }
        
        Log.v(TAG, "currDownloadDir = " + currDownloadDir);
        // Each StorageInfo pairs a label of the form "path (available/total)", with sizes from
        // MemoryStatus, with the bare path that is saved as the value.
        List<StorageInfo> storageInfos = new ArrayList<StorageInfo>();
        //用来临时存放Map对象  方便查询
        Map<String, String> tmpDirMap = new HashMap<String, String>();
        String extStorageDir;
        // Only mounted external storage is listed. Its path goes into tmpDirMap so the /mnt scan
        // skips it; for example, an external dir of "/mnt/sdcard" keeps that /mnt child from
        // appearing twice.
        if ( android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) ) {
        	extStorageDir = Environment.getExternalStorageDirectory().toString();
        	StorageInfo storageInfo = new StorageInfo();
        	storageInfo.setEntry(extStorageDir + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
		 	storageInfo.setEntryValue(extStorageDir);
		 	storageInfos.add(storageInfo);
		 	StorageInfo storageInfo1 = new StorageInfo();
		 	storageInfo1.setEntry(extStorageDir + "/video/" + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
		 	storageInfo1.setEntryValue(extStorageDir + "/video/");
		 	storageInfos.add(storageInfo1);
		 	//保存到Map中方便后续排重比较
		 	tmpDirMap.put(extStorageDir, extStorageDir);
         } 
        
        // Any exception from StatFs or the size lookups skips the temp directory without touching
        // other entries. The temp directory is checked even when external storage is not mounted.
        try {
        	StatFs sf = new StatFs(System.getProperty("java.io.tmpdir"));
        	long blockCount = sf.getBlockCount();
        	
        	// Skipped when the external storage path ends with the temp path, or when its file
        	// system reports no blocks.
        	if (	!Environment.getExternalStorageDirectory().toString().endsWith(System.getProperty("java.io.tmpdir")) 
        			&& blockCount>0
        			) {
        		extStorageDir = System.getProperty("java.io.tmpdir");
        		StorageInfo storageInfo2 = new StorageInfo();
        		storageInfo2.setEntry(extStorageDir + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
        		storageInfo2.setEntryValue(extStorageDir);
    		 	storageInfos.add(storageInfo2);
    		 	StorageInfo storageInfo3 = new StorageInfo();
    		 	storageInfo3.setEntry(extStorageDir + "/video/" + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
    		 	storageInfo3.setEntryValue(extStorageDir + "/video/");
    		 	storageInfos.add(storageInfo3);
    		 	//保存到Map中方便后续排重比较
    		 	tmpDirMap.put(extStorageDir, extStorageDir);
        	}
        }catch (Exception e) {

        }
        
        //再列出/mnt下可写且未列出的存储目录
        File mnt = new File("/mnt");
        if (mnt.exists()){
        	// listFiles returns null if /mnt cannot be read; nothing is listed then.
        	File[] files = mnt.listFiles();
	        int i = 0;
	        int length = files == null ? 0 : files.length;
	        // Each child must report blocks, be a writable directory and not be listed already.
	        // Children are not added to tmpDirMap, but listFiles names each child once, so none
	        // repeats. Entries follow listFiles order, which File does not guarantee, and a StatFs
	        // failure on one child skips only that child.
	        while (i < length)
	        {
	          File f = files[i];
	          Log.v(TAG, "f.getAbsolutePath() = " + f.getAbsolutePath());
	          Log.v(TAG, "f.canWrite() = " + f.canWrite());
	          try {
		          StatFs sf = new StatFs(f.getAbsolutePath());
		          Log.v(TAG, " sf.getBlockCount() = " + sf.getBlockCount());
		          
		          if (sf.getBlockCount()>0 &&
		        		  f.canWrite() &&
		        		  f.isDirectory() && 
		        		  !tmpDirMap.containsKey(f.getAbsolutePath())
		        		  ) {
		        	  extStorageDir = f.getAbsolutePath();
		          		StorageInfo storageInfo = new StorageInfo();
			          	storageInfo.setEntry(extStorageDir + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
				 	 	storageInfo.setEntryValue(extStorageDir);
				 	 	storageInfos.add(storageInfo);
				 	 	StorageInfo storageInfo1 = new StorageInfo();
				 	 	storageInfo1.setEntry(extStorageDir + "/video/" + " (可用"+MemoryStatus.getAvailableExternalMemorySizeText(extStorageDir)+"/总" + MemoryStatus.getTotalExternalMemorySizeText(extStorageDir) +")");
				 	 	storageInfo1.setEntryValue(extStorageDir + "/video/");
				 	 	storageInfos.add(storageInfo1);
		          }
	          }catch (Exception e) {
			}
	          i++;
	        }
        }

        // The two arrays are parallel: index i of each comes from the same StorageInfo, which
        // ListPreference needs to map a chosen label to its path. If no storage is found, both
        // arrays are empty.
        CharSequence[] entries = new CharSequence[storageInfos.size()];
        CharSequence[] entryValues = new CharSequence[storageInfos.size()];
        
        for (int i=0; i<storageInfos.size(); i++) {
        	entries[i] = storageInfos.get(i).getEntry();
        	entryValues[i] = storageInfos.get(i).getEntryValue();
        }
        
        downloadDir_LP.setEntries(entries);
        downloadDir_LP.setEntryValues(entryValues);
        
        // The summary shows the stripped root computed above, which can differ from the stored
        // value.
        downloadDir_LP.setSummary(currDownloadDir);
        // Only this preference gets the change listener in this method, so onPreferenceChange
        // receives its changes.
        downloadDir_LP.setOnPreferenceChangeListener(this);
        
        final ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
        List<ServiceConfig.ServiceEntrance> servicelist = ServiceConfig.instance(this.getApplication()).getServiceList();
        CharSequence[] s_entries = new CharSequence[servicelist.size()];
        CharSequence[] s_entryValues = new CharSequence[servicelist.size()];
        for (int i=0; i<servicelist.size(); i++) {
        	s_entries[i] = servicelist.get(i).getName();
        	s_entryValues[i] = servicelist.get(i).getEntrance();
        }
        serviceEntrance_LP.setEntries(s_entries);
        serviceEntrance_LP.setEntryValues(s_entryValues);
    	// With no stored entry, the first service, if any was loaded, is selected and saved.
    	if ( s_entries.length > 0 && (serviceEntrance_LP.getEntry()==null || "".equals(serviceEntrance_LP.getEntry())) ) {
    		serviceEntrance_LP.setSummary(s_entries[0]);
    		serviceEntrance_LP.setValue((String) s_entryValues[0]);
    	} else {
    		serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
    	}
    	
    	// Registered last, so the setValue above does not reach onSharedPreferenceChanged, which
    	// is why that summary was set by hand.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.v(TAG, "preference is changed");
		Log.v(TAG, preference.getKey());
		if (preference.getKey().equals(getString(R.string.setting_download_autoResume_key))) {
			Log.v(TAG, "setting_download_autoResume_key preference is changed");
		} else if (preference.getKey().equals(getString(R.string.setting_download_wifi_key))) {
			Log.v(TAG, "setting_download_wifi_key preference is changed");
		} else if (preference.getKey().equals(getString(R.string.setting_download_dir_key))) {
			final ListPreference downloadDir_LP = (ListPreference) findPreference(getString(R.string.setting_download_dir_key));
			downloadDir_LP.setSummary((String) newValue);
			downloadDir_LP.setValue((String) newValue);
			PreferenceSetting.setMediaFileDir(this, (String) newValue);
			Log.v(TAG, "setting_download_dir_key preference is changed = " + newValue);
		} else {
			return false;
		}
		
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only the service entrance key is handled. getEntry turns the newly stored value into its
		// display name for the summary.
		if (key.equals(getString(R.string.setting_service_entrance_key))) {
			ListPreference serviceEntrance_LP = (ListPreference) findPreference(getString(R.string.setting_service_entrance_key));
			serviceEntrance_LP.setSummary(serviceEntrance_LP.getEntry());
		}
	}
	/**
	 * One choice in the download directory list: entry is the label shown to the user, and
	 * entryValue is the path that is saved.
	 */
	public class StorageInfo {
		private String entry;
		private String entryValue;
		public String getEntry() {
			return entry;
		}
		public void setEntry(String entry) {
			this.entry = entry;
		}
		public String getEntryValue() {
			return entryValue;
		}
		public void setEntryValue(String entryValue) {
			this.entryValue = entryValue;
		}
	}
}
