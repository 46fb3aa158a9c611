/*
 * An app record that is Serializable, so a whole record can travel as an intent extra, as the
 * about screen reads it. Each field is plain state with a getter and setter, except partner, which
 * has only a setter. Which fields are filled depends on the caller: the family list sets only
 * package name, app name, version code and download URL.
 */
package com.allavel.ksfamily;

import java.io.Serializable;

/**
 * An app of the family as the app catalogue, the update check and the about and help screens
 * describe it. appicon is a drawable resource id.
 */
public class KSApp implements Serializable {

	/**
	 * Java serialization compares this fixed id when reading a record back.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String packagename;
	private String appname;
	/**
	 * Compared with the installed package's versionCode to choose between the installed and update
	 * statuses.
	 */
	private int versioncode;
	private String versionname;
	private String applogo;
	private String description;
	private String updateinfo;
	/**
	 * Opened with an ACTION_VIEW intent when the app is not launched directly.
	 */
	private String downloadurl;
	private String sinaweiboid;
	private String sinaweibokeyword;
	private String firmware;
	private String partner;
	private int appicon;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getApplogo() {
		return applogo;
	}

	public void setApplogo(String applogo) {
		this.applogo = applogo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUpdateinfo() {
		return updateinfo;
	}

	public void setUpdateinfo(String updateinfo) {
		this.updateinfo = updateinfo;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getSinaweiboid() {
		return sinaweiboid;
	}

	public void setSinaweiboid(String sinaweiboid) {
		this.sinaweiboid = sinaweiboid;
	}

	public String getSinaweibokeyword() {
		return sinaweibokeyword;
	}

	public void setSinaweibokeyword(String sinaweibokeyword) {
		this.sinaweibokeyword = sinaweibokeyword;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}
}
