package com.allavel.sitemap.service;

import android.util.Log;

import com.allavel.sitemap.entity.Category;
import com.allavel.sitemap.entity.SiteInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a line-based sitemap into categories, split into three lists: lines before any section
 * header, lines after "[web]" and lines after "[app]". Each data line is
 * "category|siteName|siteUrl".
 */
public class SiteInfoDataService{
	public static List<Category> categoryList;
	public static List<Category> categoryList4WEB;
	public static List<Category> categoryList4APP;
	private static String TAG = "SiteInfoDataService";
	/**
	 * Returns the list for sitetype 2 (web) or 4 (app), otherwise the unsectioned list; returns
	 * null when reading fails and then leaves the static lists as they were.
	 */
	public static List<Category> getData(String sitemapIF, int sitetype){
		try{
			List<Category> result = new ArrayList<Category>();
			List<Category> result4WEB = new ArrayList<Category>();
			List<Category> result4APP = new ArrayList<Category>();
			List<SiteInfo> siteInfoList = null;
			Category category = null;
			// The cast assumes the URL content handler yields a stream for this address.
			InputStream input = (InputStream)fetch(sitemapIF);
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			boolean websiteStart = false;
			boolean appsiteStart = false;
			// Stays 1 until a header is seen, so unsectioned sites get type 1, web sites 2 and app
			// sites 4.
			int currSitetype = 1;
			while (true) {
				String lineString = in.readLine();
				if(null == lineString){
					break;
				}
				lineString = lineString.trim();
				if(lineString.equals("")){
					continue;
				}
				if("[web]".equals(lineString)){
					websiteStart = true;
					appsiteStart = false;
					currSitetype = 2;
					category = null;
					Log.v(TAG, "[web] start");
					continue;
				}
				if("[app]".equals(lineString)){
					websiteStart = false;
					appsiteStart = true;
					currSitetype = 4;
					category = null;
					Log.v(TAG, "[app] start");
					continue;
				}
				// A line with fewer than three fields throws ArrayIndexOutOfBoundsException, which
				// fails the read like an IOException.
				String[] infoArr = lineString.split("\\|");
				// A new category starts only when the name differs from the previous line's, so
				// lines of one category must be adjacent; a repeated name later on makes a second
				// category with the same name. A section header always starts a new category.
				if(category == null || !infoArr[0].equals(category.getName())){
					category = new Category();
					siteInfoList = new ArrayList<SiteInfo>();
					if(websiteStart){
						result4WEB.add(category);
					}else if(appsiteStart){
						result4APP.add(category);
					}else{
						result.add(category);
					}
				}
				category.setName(infoArr[0]);
				SiteInfo siteInfo = new SiteInfo();
				siteInfo.setCategory(infoArr[0]);
				siteInfo.setSiteName(infoArr[1]);
				siteInfo.setSiteUrl(infoArr[2]);
				siteInfo.setType(currSitetype);
				siteInfoList.add(siteInfo);
				category.setSiteInfoList(siteInfoList);
			}
			in.close();
			// The static lists are replaced only after the whole stream has been read.
			categoryList = result;
			categoryList4WEB = result4WEB;
			categoryList4APP = result4APP;
			return sitetype == 2 ? categoryList4WEB : sitetype == 4 ? categoryList4APP : categoryList;
		}catch(IOException | ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return null;
	}
	
	private static Object fetch(String address) throws IOException{
		URL url = new URL(address);
		return url.getContent();
	}
}
