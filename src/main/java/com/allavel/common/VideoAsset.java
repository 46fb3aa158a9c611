/*
 * Holds one video catalogue record as plain mutable fields, filled through setters that take
 * either typed values or strings, with string forms parsed quietly. The constructor gives every
 * text field an empty string, numbers zero, vote -1 and type "0", so a fresh record counts as a
 * parent asset until setType changes it. getDisplayName builds a label from this record and a
 * parent record looked up through VideoAssetMap by asset id and asset type, picking the format by
 * asset type code. clone makes a field-by-field copy, and since every field is a String or a
 * primitive, the copy and the original share no mutable state.
 */
package com.allavel.common;

import android.app.Application;

import java.io.Serializable;

public class VideoAsset implements Cloneable, Serializable{

	/**
	 * Fixed so that serialized records still match this class after compatible field changes.
	 */
	private static final long serialVersionUID = -2072574083677171949L;
	private String imageUrl;
	
	//大图海报访问路径
	private String bigImageUrl;
	private String assetType;
	private String assetName;
	private String assetCode;
	private long assetId;
	private long assetIdX;
	private String assetKey;
	private String assetDescription;
	private String assetDirector;
	private String assetActor;
	private int assetYear;
	private String category;
	private String assetSource;
	private String assetSourceCode;
	private long itemId;
	private String origin;
	private String showTime;
	
	/**
	 * 资源类型，"0" 表示父资源
	 */
	private String type;
	
	/**
	 * 该电视剧已经更新了的集数
	 */
	private int finished;  
	
	/**
	 * 该电视剧总共有的集数
	 */
	private int total;
	
	/**
	 * 视频资源名称拼音
	 */
	private String assetPinyin;
	
	/**
	 * 转码服务标记
	 */
	private int score;
	
	/**
	 * Starts at -1, which is set both here and in the constructor, and changes only through
	 * setVote.
	 */
	private double vote = -1;
	
	//小图海报访问路径
	private String smallPhotoImageUrl;
	
	public String getSmallPhotoImageUrl() {
		return smallPhotoImageUrl;
	}

	public void setSmallPhotoImageUrl(String smallPhotoImageUrl) {
		this.smallPhotoImageUrl = smallPhotoImageUrl;
	}

	public VideoAsset() {
		this.imageUrl = "";
		this.bigImageUrl = "";
		this.assetType = "";
		this.assetName = "";
		this.assetCode = "";
		this.assetId = 0;
		this.assetIdX = 0;
		this.assetKey = "";
		this.assetDescription = "";
		this.assetDirector = "";
		this.assetActor = "";
		this.assetYear = 0;
		this.category = "";
		this.assetSource = "";
		this.assetSourceCode = "";
		this.itemId = 0;
		this.origin = "";
		this.showTime = "";
		this.type = "0";
		this.finished  = 0;
		this.total = 0;
		this.assetPinyin = "";
		this.vote = -1;
		this.score = 0;
		this.smallPhotoImageUrl = "";
	}
	
	public void setAssetSource(String assetSource) {
		this.assetSource = assetSource;
	}
	
	public String getAssetSource() {
		return this.assetSource;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getAssetYear() {
		return assetYear;
	}
	
	/**
	 * Parses with Integer.parseInt and swallows any failure, including null, non-numeric text or a
	 * value out of int range, keeping the previous year. For example, setAssetYear("20x1") on a
	 * new record leaves 0.
	 */
	public void setAssetYear(String assetYear) {
		try {
			this.assetYear = Integer.parseInt(assetYear);
		} catch (Exception e) {}
	}
	
	public void setAssetYear(int assetYear) {
		this.assetYear = assetYear;
	}

	public String getAssetDirector() {
		return assetDirector;
	}

	public void setAssetDirector(String assetDirector) {
		this.assetDirector = assetDirector;
	}

	public String getAssetActor() {
		return assetActor;
	}

	public void setAssetActor(String assetActor) {
		this.assetActor = assetActor;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetCode(String assetCode) {
		this.assetCode = assetCode;
	}

	public String getAssetCode() {
		return assetCode;
	}

	public void setAssetDescription(String assetDescription) {
		this.assetDescription = assetDescription;
	}

	public String getAssetDescription() {
		return assetDescription;
	}

	public void setAssetId(long assetId) {
		this.assetId = assetId;
	}
	
	/**
	 * Parses the same quiet way as the other string setters: "42" sets 42, while "" or "4.2" leave
	 * the current id untouched.
	 */
	public void setAssetId(String assetId) {
		try {
			this.assetId = Long.parseLong(assetId);
		} catch (Exception e) {}
	}

	public long getAssetId() {
		return assetId;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetType() {
		return assetType;
	}
	
	@Override
	public Object clone() {
        VideoAsset o = null;
        try {
            o = (VideoAsset) super.clone();
        } catch (CloneNotSupportedException e) {
        	e.printStackTrace();
        }
        return o;
    }

	public void setAssetSourceCode(String assetSourceCode) {
		this.assetSourceCode = assetSourceCode;
	}

	public String getAssetSourceCode() {
		return assetSourceCode;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
	
	public void setItemId(String itemId) {
		try {
			this.itemId = Long.parseLong(itemId);
		} catch (Exception e) {}
	}
	
	public long getItemId() {
		return itemId;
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

	public void setAssetIdX(String assetIdX) {
		try {
			this.assetIdX = Long.parseLong(assetIdX);
		} catch (Exception e) {}
	}
	
	public long getAssetIdX() {
		return assetIdX;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}
	
	/**
	 * Starts from the trimmed own name, and the parent name falls back to the placeholder text
	 * when no parent is found. Types "11" and "13" with assetIdX 3 and parent name "Show" give
	 * "Show第3集", or the untrimmed own name when assetIdX is 0 or less. Type "12" needs a parent
	 * and a positive assetIdX, then uses the own name, or the parent name plus showTime if the own
	 * name is empty. Type "15" with a parent and assetIdX 5 gives "5:" plus the trimmed name. Any
	 * other type returns the trimmed name.
	 */
	public String getDisplayName(Application app) {
		String result = this.getAssetName().trim();
		VideoAsset parent = VideoAssetMap.instance().getAsset(getAssetId(), getAssetType(), app);
		String parentAssetName = "暂缺片名";
		if (parent != null) {
			parentAssetName = parent.getAssetName();
		}
        
        if ( this.getAssetType().equals("11") || this.getAssetType().equals("13")) {
        	if (this.getAssetIdX() > 0) {
        		result = parentAssetName + "第" + getAssetIdX() + "集";
			} else {
				result = this.getAssetName();
			}
        } else if ( this.getAssetType().equals("12") ) {      	
        	if ( parent != null && this.getAssetIdX() > 0) {
				if(this.getAssetName()!=null && !"".equals(this.getAssetName())) {
					result = this.getAssetName();
				}else {
					result = parentAssetName + this.getShowTime();
				}
			}
        }else if ( this.getAssetType().equals("15") ) {      	
        	if ( parent != null && this.getAssetIdX() > 0) {
				result = getAssetIdX() + ":" + result;
			}
        }
		return result;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * True only for the exact string "0", which is the constructor default.
	 */
	public boolean isParentAsset() {
		return type.equals("0");
	}

	public int getFinished() {
		return finished;
	}

	/**
	 * As with setTotal, text that fails to parse leaves the count unchanged, so finished and total
	 * stay 0 until valid numbers arrive.
	 */
	public void setFinished(String finished) {
		try {
			this.finished = Integer.parseInt(finished);
		} catch (Exception e) {
		}
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(String total) {
		try {
			this.total = Integer.parseInt(total);
		} catch (Exception e) {
		}
	}

	public void setAssetPinyin(String assetPinyin) {
		this.assetPinyin = assetPinyin;
	}

	public String getAssetPinyin() {
		return assetPinyin;
	}

	public void setVote(double vote) {
		this.vote = vote;
	}

	public double getVote() {
		return vote;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setScore(String score) {
		try {
			this.score = Integer.parseInt(score);
		} catch (Exception e) {
		}
	}
	
	public int getScore() {
		return score;
	}
	
	/**
	 * Returns the same score field as getScore.
	 */
	public int getTranslate() {
		return score;
	}
	
}
