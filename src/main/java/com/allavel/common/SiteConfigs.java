/*
 * Holds a list of site rules and sorts it by file type so that URLs can be tested against them and
 * search filters can be built from the site codes. setSiteConfigs must run first. It stores the
 * full list and refills the mp4, flv, ts and webpage sublists, which the play, webpage and
 * per-type checks read. Download checks, the referer lookup and the XML export walk the full list
 * instead. Each URL check is a prefix match of the URL against every rule of the sites in one
 * list.
 */
package com.allavel.common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteConfigs {

	static String TAG = "SiteConfigs";
	/**
	 * The full list as passed to setSiteConfigs; the four lists below are subsets of it, rebuilt
	 * on every call.
	 */
	ArrayList<Site> siteConfigs = new ArrayList<SiteConfigs.Site>();
	ArrayList<Site> playableSiteConfigs = new ArrayList<SiteConfigs.Site>();
	ArrayList<Site> flvSiteConfigs = new ArrayList<SiteConfigs.Site>();
	ArrayList<Site> tsSiteConfigs = new ArrayList<SiteConfigs.Site>();
	ArrayList<Site> webpageSiteConfigs = new ArrayList<SiteConfigs.Site>();
	
	/**
	 * Keeps a reference to configs and files each site by substring tests on fileType, so one site
	 * can land in several lists: a fileType of "mp4,flv" goes into both the playable and the flv
	 * lists. Every fileType must be non-null, or contains throws.
	 */
	public void setSiteConfigs(ArrayList<Site> configs){
	  playableSiteConfigs.clear();
	  Site site;
		this.siteConfigs = configs;
		flvSiteConfigs.clear();
		tsSiteConfigs.clear();
		webpageSiteConfigs.clear();
		for (int i = 0; i < siteConfigs.size(); i++) {
			site = siteConfigs.get(i);
			if(site.fileType.contains("mp4")){
			  playableSiteConfigs.add(site);
			}
			
			if(site.fileType.contains("flv")){
				flvSiteConfigs.add(site);
			}
			
			if(site.fileType.contains("ts")){
			  tsSiteConfigs.add(site);
			}
			
			if(site.fileType.contains("webpage")){
				webpageSiteConfigs.add(site);
		  }
			
		}
	}

	/**
	 * One site entry: code feeds the query strings and the XML, fileType picks the sublists,
	 * referer is the value isReferer returns, and urlRules are URL prefixes.
	 */
	public class Site {
	  String code = null;
	  String fileType = null;
	  int referer = 0;
		ArrayList<String> urlRules = new ArrayList<String>();
	}
	
	/**
	 * Wraps text in a CDATA section so that markup characters in codes or rules are not parsed by
	 * an XML reader.
	 */
	public String cdataText(String text){
		return "<![CDATA["+text+"]]>";
	}
	
	/**
	 * Writes each site of the full list with its code, file type and match rules; an empty list
	 * gives an empty sites element.
	 */
	public String siteConfigsToXml(){
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		result += "<DOCUMENT><sites>";		
		Site site;
		for(int i=0; i<siteConfigs.size(); i++){
			site = siteConfigs.get(i);
			result += "<site>";
			result += "<code>"+cdataText(site.code)+"</code>";
			result += "<filetype>"+cdataText(site.fileType)+"</filetype>";
			result += "<urlrules>";
			for(int j=0; j<site.urlRules.size(); j++){
				result += "<match>"+cdataText(site.urlRules.get(j))+"</match>";
			}
			result += "</urlrules>";
			result += "</site>";
		}
		result += "</sites></DOCUMENT>";
		return result;
	}
	
	/**
	 * Joins the playable site codes into one OR filter, where %3A%28 and %29 are the
	 * percent-encoded ":(" and ")", and skips codes that contain "openv". For example, codes a and
	 * b give fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28b%29. If no site qualifies, the
	 * result is just "fq=".
	 */
	public String getPlaySourcesQueryString(){
		String result = "fq=";
		Site site;
		boolean foundOne = false;
		for(int i=0; i<playableSiteConfigs.size(); i++){
			site = playableSiteConfigs.get(i);
			if(site.code.contains("openv"))continue;
			
			if(foundOne){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			}else{
				result += "resourcesCode%3A%28"+site.code+"%29";
				foundOne = true;
			}
		}
		Log.v(TAG,"playable sources string is "+result);
		
		return result;
	}
	
	/**
	 * Builds the same join as the playable filter, but over the full list and with no codes
	 * skipped.
	 */
	public String getDownloadSourcesQueryString(){
		String result = "fq=";
		Site site;
		boolean foundOne = false;
		for(int i=0; i<siteConfigs.size(); i++){
			site = siteConfigs.get(i);
			if(foundOne){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			}else{
				result += "resourcesCode%3A%28"+site.code+"%29";
				foundOne = true;
			}
		}
		return result;
	}
	
	/**
	 * Builds the same join over the webpage sublist only.
	 */
	public String getWebpageSourcesQueryString(){
		String result = "fq=";
		Site site;
		boolean foundOne = false;
		for(int i=0; i<webpageSiteConfigs.size(); i++){
			site = webpageSiteConfigs.get(i);
			if(foundOne){
				result += "+OR+resourcesCode%3A%28"+site.code+"%29";
			}else{
				result += "resourcesCode%3A%28"+site.code+"%29";
				foundOne = true;
			}
		}
		return result;
	}
	
	/**
	 * Fetches JSON from url and builds a key filter from the assetkey of each item in "data", then
	 * appends totalCount. For example, keys 7 and 9 with totalCount 2 give
	 * fq=(key%3A7+OR+key%3A9)&totalCount=2. A blank response returns "fq=", and any fetch or parse
	 * exception returns null.
	 */
	public String getAssetKeys(String url){
		String result = "fq=";
		String jsonStr = null;
		
		try {
			Log.v(TAG,url);
			jsonStr = StringUtil.getStringFromURL(url);
			if(jsonStr != null && jsonStr.trim().length() > 0){
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				Log.v(TAG,String.valueOf(jsonArray.length()));
				JSONObject obj;
				boolean foundOne = false;
				for (int i = 0; i<jsonArray.length() ; i++) {
					obj = (JSONObject) jsonArray.get(i);
					if(foundOne){
						result  += "+OR+key%3A"+obj.getString("assetkey"); 
					}else{
						result  += "(key%3A"+obj.getString("assetkey"); 
						foundOne = true;
					}
					
					// The closing parenthesis is added on the last item, so an empty data array
					// yields neither parenthesis.
					if(i == jsonArray.length()-1){
						result  += ")"; 
					}
			  }
				result  += "&totalCount="+jsonObject.getInt("totalCount"); 
		  }
		} catch (Exception e) {
			Log.v(TAG,e.getMessage());
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Playable means mp4 here, so this check uses the same list as the query string above.
	 */
	public boolean isPlayableSite(String url){
		return isMp4Site(url);
	}
	
	public boolean isMp4Site(String url){
		
		Site site;
		for(int i=0; i<playableSiteConfigs.size(); i++){
			site = playableSiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isFlvSite(String url){
		
		Site site;
		for(int i=0; i<flvSiteConfigs.size(); i++){
			site = flvSiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean isTsSite(String url){
	  
		Site site;
		for(int i=0; i<tsSiteConfigs.size(); i++){
			site = tsSiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		
	  return false;
	}
	
	public boolean isWebpageSite(String url){
		  
		Site site;
		for(int i=0; i<webpageSiteConfigs.size(); i++){
			site = webpageSiteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		
	  return false;
	}
	
	/**
	 * Matches the URL against every site regardless of file type.
	 */
	public boolean isDownloadableSite(String url){
		Site site;
		for(int i=0; i<siteConfigs.size(); i++){
			site = siteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	/**
	 * Returns the referer of the first site, in list order, that has a rule prefixing url. It
	 * returns 0 when nothing matches, which cannot be told apart from a site whose referer is 0.
	 */
	public int isReferer(String url){
		Site site;
		for(int i=0; i<siteConfigs.size(); i++){
			site = siteConfigs.get(i);
			for(int j=0; j<site.urlRules.size(); j++){
				if(url.startsWith(site.urlRules.get(j))){
					return site.referer;
				}
			}
		}
		
		return 0;
	}
}
