/*
 * Fetches the entrance list on the first instance call and keeps it in the singleton. Later calls
 * get the same list whatever Application they pass.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service entrances, loaded once from the text at serviceConfigUrl, one "name|entrance" a line.
 */
public class ServiceConfig {
	private static String TAG = "ServiceConfig";
	private static ServiceConfig _instance = null;
	private List<ServiceEntrance> serviceList = new ArrayList<ServiceEntrance>();

	/**
	 * A failed download is only logged. Because _instance is then set and never rebuilt, the list
	 * stays empty for the life of the process.
	 */
	private ServiceConfig(Application app) {
		try {
			String text = StringUtil.getStringFromURL(app.getString(R.string.serviceConfigUrl));
			for (String line : text.split("\n")) {
				// Lines with fewer than two fields, such as blank ones, are skipped, and fields
				// after the second are ignored. For example, "a|b|c" yields name a and entrance b.
				String[] fields = line.trim().split("\\|");
				if (fields.length >= 2) {
					serviceList.add(new ServiceEntrance(fields[0], fields[1]));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static synchronized ServiceConfig instance(Application app) {
		if (_instance == null)
			_instance = new ServiceConfig(app);
		return _instance;
	}

	public List<ServiceEntrance> getServiceList() {
		return serviceList;
	}

	public static class ServiceEntrance {
		private String name;
		private String entrance;

		public ServiceEntrance(String name, String entrance) {
			this.name = name;
			this.entrance = entrance;
		}

		public String getName() {
			return name;
		}

		public String getEntrance() {
			return entrance;
		}
	}
}
