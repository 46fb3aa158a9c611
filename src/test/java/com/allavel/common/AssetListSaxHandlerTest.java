/*
 * Feeds AssetListSaxHandler a hand-built search reply and checks every field it maps onto a
 * VideoAsset, the handling of bad docs, and the asset cache.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.allavel.stub.ServerTestRunner.class)
public class AssetListSaxHandlerTest {

	/** A search reply of docs given as "name=value;name=value", parsed as the video apps do. */
	static AssetList parse(int numFound, String... docs) throws Exception {
		// Values go into the XML without escaping, so test docs must keep <, & and quotes out of
		// names and values.
		StringBuilder b = new StringBuilder("<response><result name=\"response\" numFound=\"" + numFound + "\">");
		for (String doc : docs) {
			b.append("\n<doc>");
			for (String f : doc.split(";")) {
				// Splits at the first = only, so a value may itself contain =. A field without =
				// would throw here.
				String[] nv = f.split("=", 2);
				b.append("\n <str name=\"").append(nv[0]).append("\">").append(nv[1]).append("</str>");
			}
			b.append("</doc>");
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		AssetList list = new AssetList();
		factory.newSAXParser().parse(new ByteArrayInputStream(b.append("</result></response>").toString()
				.getBytes(StandardCharsets.UTF_8)), new AssetListSaxHandler(RuntimeEnvironment.getApplication(), list));
		return list;
	}

	@Test
	public void replyFillsListWithEveryField() throws Exception {
		// The three docs are a full one, one with id 0, and one whose vote is not a number.
		AssetList list = parse(42,
				"id=2001;assetName= 远山 ;assetType=11;category=剧情;showTime=2010-05-01;idx=0;introduction=简介;itemId=77;key=ys;"
						+ "oplusPhoto=b.jpg;oplusThumb=t.jpg;smallPhoto=s.jpg;origin=站点;personnel1=甲;personnel2=乙;pinyin=yuanshan;"
						+ "resourcesCode=youku;resourcesName=优酷,土豆,;score=3;type=0;year=2010;isFinished=20;total=30;vote=8.5",
				"id=0;assetName=无号;key=wh", "id=2002;assetName=近水;key=js;vote=好");
		assertEquals(42, list.getTotalResultCount());
		// The list holds two assets, not three, because the doc with id 0 is not added. The total
		// comes straight from numFound.
		assertEquals(2, list.getList().size());
		VideoAsset a = list.getList().get(0);
		String img = "http://w.video-app.example/images/";
		// The expected line shows the mapping rules: the name loses its surrounding spaces, each
		// picture name gets the image address in front, and the trailing comma of the resource
		// names is dropped.
		assertEquals("2001|远山|11|剧情|2010-05-01|0|简介|77|ys|" + img + "b.jpg|" + img + "t.jpg|" + img + "s.jpg|站点|甲|乙|yuanshan|youku|优酷,土豆|3|0|2010|20|30|8.5",
				a.getAssetId() + "|" + a.getAssetName() + "|" + a.getAssetType() + "|" + a.getCategory() + "|" + a.getShowTime() + "|"
						+ a.getAssetIdX() + "|" + a.getAssetDescription() + "|" + a.getItemId() + "|" + a.getAssetKey() + "|"
						+ a.getBigImageUrl() + "|" + a.getImageUrl() + "|" + a.getSmallPhotoImageUrl() + "|" + a.getOrigin() + "|"
						+ a.getAssetActor() + "|" + a.getAssetDirector() + "|" + a.getAssetPinyin() + "|" + a.getAssetSourceCode() + "|"
						+ a.getAssetSource() + "|" + a.getScore() + "|" + a.getType() + "|" + a.getAssetYear() + "|" + a.getFinished() + "|"
						+ a.getTotal() + "|" + a.getVote());
		VideoAsset b = list.getList().get(1);
		// A vote that does not parse reads as -1.0, and the asset is still kept.
		assertEquals("近水 -1.0", b.getAssetName() + " " + b.getVote());
		// the parent is cached: found without the server, which has no asset 2001
		assertSame(a, VideoAssetMap.instance().getAsset(2001, "11", RuntimeEnvironment.getApplication()));
	}
}
