/*
 * Holds a flat copy of a video asset's fields so the asset can be kept or shown without the source
 * object or an Application. The constructor reads each value from a VideoAsset once; later changes
 * to that asset are not seen here. The setter overloads that take a String parse the text into a
 * number and keep the current value when parsing fails.
 */
package com.allavel.common;

import android.app.Application;

public class SimpleVideoAsset {
	private String imageUrl = "";
	private String assetType = "";
	private long assetId = 0;
	private long assetIdX = 0;
	private String assetKey = "";
	private String category = "";
	private String origin = "";
	private int finished = 0;
	private double vote = -1;
	private String displayName = "";

	public SimpleVideoAsset(VideoAsset videoAsset, Application app){
		this.setImageUrl(videoAsset.getImageUrl());
		this.setAssetType(videoAsset.getAssetType());
		this.setAssetId(videoAsset.getAssetId());
		this.setAssetIdX(videoAsset.getAssetIdX());
		this.setAssetKey(videoAsset.getAssetKey());
		this.setCategory(videoAsset.getCategory());
		this.setOrigin(videoAsset.getOrigin());
		this.setFinished(videoAsset.getFinished());
		this.setVote(videoAsset.getVote());
		// The display name is the only value that needs the Application. It is resolved once here
		// and kept as a fixed string, so no Application reference is stored.
		this.setDisplayName(videoAsset.getDisplayName(app));
	}
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}
	
	/**
	 * Long.parseLong throws on null or non-numeric text such as "12a". The exception is swallowed,
	 * so assetId keeps its previous value.
	 */
	public void setAssetId(String assetId) {
		try{
			this.assetId = Long.parseLong(assetId);
		}catch(Exception e){}
	}
	
	public long getAssetId() {
		return assetId;
	}
	
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	public String getOrigin() {
		return origin;
	}
	
	public void setAssetIdX(long assetIdX) {
		this.assetIdX = assetIdX;
	}
	
	/**
	 * Same parse rule as setAssetId(String): bad text leaves assetIdX unchanged.
	 */
	public void setAssetIdX(String assetIdX) {
		try{
			this.assetIdX = Long.parseLong(assetIdX);
		}catch(Exception e){}
	}
		
	public long getAssetIdX() {
		return assetIdX;
	}
	
	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}
	
	public String getAssetKey() {
		return assetKey;
	}
	
	public int getFinished() {
    	return finished;
    }
	
    public void setFinished(int finished) {
    	this.finished = finished;
    }
    
    /**
     * Integer.parseInt accepts "3" but rejects "3.0" or "". A rejected value leaves finished
     * unchanged.
     */
    public void setFinished(String finished) {
    	try{
    		this.finished = Integer.parseInt(finished);
    	}catch(Exception e){}
    }
	
    public void setVote(double vote){
    	this.vote = vote;
    }
    
    public double getVote() {
    	return vote;
    }
    
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetType() {
		return assetType;
	}
}
