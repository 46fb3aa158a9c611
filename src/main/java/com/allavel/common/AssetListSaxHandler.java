/*
 * Parses a search-result XML response with SAX into VideoAsset objects, adding each one to the
 * supplied AssetList and registering it in VideoAssetMap. startElement picks which asset field the
 * following text belongs to from an element's name attribute, characters buffers that text, and
 * endElement writes it into the asset being built and resets the buffer. A doc element opens a new
 * asset and its closing tag commits it, while the result element supplies the overall hit count.
 */
package com.allavel.common;

import android.content.Context;

import com.allavel.R;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AssetListSaxHandler extends DefaultHandler
{
	final String		TAG					= "AssetListSaxHandler";
	
	Context				context				= null;

	/**
	 * Holds the text of the open field element; characters may deliver it in several chunks, so
	 * the buffer is cleared only in endElement.
	 */
	final StringBuffer	currentText			= new StringBuffer();

	/**
	 * The asset being filled between a doc start tag and its end tag; it is null outside a doc,
	 * which makes endElement ignore field tags there.
	 */
	VideoAsset			currentAsset		= null;

	/**
	 * One of the constants below, or 0 when no recognised field is open, in which case characters
	 * drops the text.
	 */
	int					currentElementType	= 0;

	AssetList			itemList			= null;

	final int ASSETNAME = 1;
	final int ASSETTYPE = 2;
	final int CATEGORY = 3;
	final int CLICKTOTAL = 4;
	final int CREATETIME = 5;
	final int HD = 6;
	final int ID = 7;
	final int INITIALS = 8;
	final int INTRO = 9;
	final int ISFINISHED = 10;
	final int ITEMID = 11;
	final int KEY = 12;
	final int LASTMODIFIEDTIME = 13;
	final int LENGTH = 14;
	final int OPLUSPHOTO = 15;
	final int OPLUSTHUMB = 16;
	final int ORIGIN = 17;
	final int ORIGINTYPE = 18;
	final int PERSONNEL1 = 19;
	final int PERSONNEL2 = 20;
	final int PINYIN = 21;
	final int PLUGINS = 22;
	final int RESOURCECODE = 23;
	final int RESOURCENAME = 24;
	final int SCORE = 25;
	final int SHOWTIME = 26;
	final int SMALLPHOTO = 27;
	final int TOTAL = 28;
	final int TYPE = 29;
	final int VOTE = 30;
	final int YEAR = 31;
	final int IDX = 32;
	
	public AssetListSaxHandler(Context context, AssetList items) {
		this.itemList = items;
		this.context = context;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The field is named by the name attribute, not by the tag, so any tag carrying a
		// recognised name counts as that field; a name that is not in the list leaves the current
		// type unchanged.
		String elementName = attributes.getValue("name");
		if (localName.equals("result")) {
			try {
				// A missing or non-numeric numFound throws, and the exception is swallowed,
				// leaving the list's total count as it was.
				int num = Integer.parseInt(attributes.getValue("numFound"));
				Log.v(TAG, "Found "+num+" results."); 
				itemList.setTotalResultCount(num);
			} catch (Exception ex) {}
		}
		else if (localName.equals("doc")) {
			// Each doc starts from a fresh asset, so no field value carries over from the previous
			// doc.
			currentAsset = new VideoAsset();
		}
		else if (elementName != null ) {
			if (elementName.equals("assetName")) {
				currentElementType = ASSETNAME;
			} else if (elementName.equals("assetType")) {
				currentElementType = ASSETTYPE;
			} else if (elementName.equals("category")) {
				currentElementType = CATEGORY;
			} else if (elementName.equals("showTime")) {
				currentElementType = SHOWTIME;
			} else if (elementName.equals("id")) {
				currentElementType = ID;
			} else if (elementName.equals("idx")) {
				currentElementType = IDX;
			} else if (elementName.equals("introduction")) {
				currentElementType = INTRO;
			} else if (elementName.equals("itemId")) {
				currentElementType = ITEMID;
			} else if (elementName.equals("key")) {
				currentElementType = KEY;
			} else if (elementName.equals("oplusPhoto")) {
				currentElementType = OPLUSPHOTO;
			} else if (elementName.equals("oplusThumb")) {
				currentElementType = OPLUSTHUMB;
			} else if (elementName.equals("origin")) {
				currentElementType = ORIGIN;
			} else if (elementName.equals("origintype")) {
				currentElementType = ORIGINTYPE;
			} else if (elementName.equals("personnel1")) {
				currentElementType = PERSONNEL1;
			} else if (elementName.equals("personnel2")) {
				currentElementType = PERSONNEL2;
			} else if (elementName.equals("pinyin")) {
				currentElementType = PINYIN;
			} else if (elementName.equals("resourcesCode")) {
				currentElementType = RESOURCECODE;
			} else if (elementName.equals("resourcesName")) {
				currentElementType = RESOURCENAME;
			} else if (elementName.equals("score")) {
				currentElementType = SCORE;
			} else if (elementName.equals("type")) {
				currentElementType = TYPE;
			} else if (elementName.equals("year")) {
				currentElementType = YEAR;
			} else if (elementName.equals("isFinished")) {
				currentElementType = ISFINISHED;
			} else if (elementName.equals("total")) {
				currentElementType = TOTAL;
			} else if (elementName.equals("vote")) {
				currentElementType = VOTE;
			} else if (elementName.equals("smallPhoto")) {
				currentElementType = SMALLPHOTO;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("doc")) {
			if (currentAsset != null) {
				// A clone is stored and the working asset is then cleared; a doc whose asset id is
				// not positive is dropped, so it is neither registered in VideoAssetMap under its
				// key and type nor appended to the list.
				VideoAsset item = (VideoAsset) currentAsset.clone();
				if (item.getAssetId() > 0) {
					VideoAssetMap.instance().putAsset(item.getAssetKey(), item.getAssetType(), item);
					itemList.getList().add(item);
				}
				currentAsset = null;
			}
		}
		else if (currentAsset != null) {
			switch (currentElementType) {
				case OPLUSTHUMB:
					// The three image fields are joined to the imageServerPrefix string resource
					// without trimming, so any whitespace around the XML text stays in the URL.
					currentAsset.setImageUrl(context.getString(R.string.imageServerPrefix) + currentText.toString());
					break;
				case OPLUSPHOTO:
					currentAsset.setBigImageUrl(context.getString(R.string.imageServerPrefix) + currentText.toString());
					break;
				case SMALLPHOTO:
					currentAsset.setSmallPhotoImageUrl(context.getString(R.string.imageServerPrefix) + currentText.toString());
					break;
				case ASSETNAME:
					currentAsset.setAssetName(currentText.toString().trim());
					break;
				case ASSETTYPE:
					currentAsset.setAssetType(currentText.toString().trim());
					break;
				case INTRO:
					currentAsset.setAssetDescription(currentText.toString().trim());
					break;
				case CATEGORY:
					currentAsset.setCategory(currentText.toString().trim());
					break;
				case SHOWTIME:	
					currentAsset.setShowTime(currentText.toString().trim());
					break;
				case PERSONNEL1:	
					currentAsset.setAssetActor(currentText.toString().trim());
					break;
				case PERSONNEL2:	
					currentAsset.setAssetDirector(currentText.toString().trim());
					break;
				case RESOURCECODE:	
					currentAsset.setAssetSourceCode(currentText.toString().trim());
					break;
				case RESOURCENAME:
					// Drops the last character of the trimmed text, for example "A,B," becomes
					// "A,B"; empty text leaves the source unset.
					String sources = currentText.toString().trim();
					if (sources.length() > 0) {
						currentAsset.setAssetSource(sources.substring(0, sources.length()-1));
					}
					break;
				case YEAR:	
					currentAsset.setAssetYear(currentText.toString().trim());
					break;
				case IDX:
					currentAsset.setAssetIdX(currentText.toString().trim());
					break;
				case PINYIN:	
					currentAsset.setAssetPinyin(currentText.toString().trim());
					break;
				case SCORE:	
					currentAsset.setScore(currentText.toString().trim());
					break;
				case ID:
					currentAsset.setAssetId(currentText.toString().trim());
					break;
				case ITEMID:
					currentAsset.setItemId(currentText.toString().trim());
					break;
				case KEY:
					currentAsset.setAssetKey(currentText.toString().trim());
					break;
				case ISFINISHED:
					currentAsset.setFinished(currentText.toString().trim());
					break;
				case VOTE:
					String voteText = currentText.toString().trim();
					// Vote text that is empty or cannot be parsed is logged and stored as -1.
					double voteScore = -1; 
					try{ voteScore = Double.parseDouble(voteText); }
					catch (Exception ex) { Log.v(TAG, ex.toString()); }
					currentAsset.setVote(voteScore);
					break;
				case TOTAL:
					currentAsset.setTotal(currentText.toString().trim());
					break;
				case TYPE:
					currentAsset.setType(currentText.toString().trim());
					break;
				case ORIGIN:
					// Unlike the other plain text fields, origin is stored without trimming.
					currentAsset.setOrigin(currentText.toString());
					break;
			}

			// This runs for every closing tag inside a doc, recognised or not, so the next field
			// starts with an empty buffer and no type.
			currentText.delete(0, currentText.length());
			currentElementType = 0;
		}
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// accumulate the values
		if (currentElementType > 0)
			currentText.append(ch, start, length);
	}
}
