package com.allavel.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.allavel.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.allavel.stub.ServerTestRunner.class)
public class VideoAssetTest {

	static VideoAsset episode(long id, String assetType, long idx, String name) {
		VideoAsset a = new VideoAsset();
		a.setAssetId(id);
		a.setAssetType(assetType);
		a.setAssetIdX(idx);
		a.setAssetName(name);
		a.setType("1");
		return a;
	}

	@Test
	public void episodeIsNamedByCachedParent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Parsing the parent row first caches it. The episode's name then comes from the parent's
		// name plus its index, not from its own "雪山 第3期".
		AssetList list = AssetListSaxHandlerTest.parse(2, "id=3001;type=0;assetType=13;assetName=雪山;key=xs",
				"id=3001;type=1;assetType=13;assetName=雪山 第3期;key=xs03;idx=3;oplusThumb=x.jpg;category=综艺;origin=o;isFinished=9;vote=6.5");
		VideoAsset e = list.getList().get(1);
		assertEquals("雪山第3集", e.getDisplayName(app));
		SimpleVideoAsset s = new SimpleVideoAsset(e, app);
		// The thumbnail is expected under the server's images path, and the other fields pass
		// through unchanged.
		assertEquals("http://w.video-app.example/images/x.jpg|13|3001|3|xs03|综艺|o|9|6.5|雪山第3集",
				s.getImageUrl() + "|" + s.getAssetType() + "|" + s.getAssetId() + "|" + s.getAssetIdX() + "|" + s.getAssetKey() + "|"
						+ s.getCategory() + "|" + s.getOrigin() + "|" + s.getFinished() + "|" + s.getVote() + "|" + s.getDisplayName());
		// With index 0 the asset's own name is kept as is, leading space included.
		assertEquals(" 特别篇", episode(3001, "13", 0, " 特别篇").getDisplayName(app));
	}

	@Test
	public void uncachedParentIsFetched() {
		Application app = RuntimeEnvironment.getApplication();
		// Asset type 11 appends the index. Type 12 keeps its own name or, when that is empty,
		// joins the parent's name with the show time. Type 15 puts the index and a colon before
		// the name.
		assertEquals("青石巷第4集", episode(1002, "11", 4, "x").getDisplayName(app));
		assertEquals("重映", episode(1003, "12", 2, "重映").getDisplayName(app));
		VideoAsset dated = episode(1003, "12", 2, "");
		dated.setShowTime("2011-02-03");
		assertEquals("城南旧梦2011-02-03", dated.getDisplayName(app));
		assertEquals("5:森林", episode(1005, "15", 5, "森林").getDisplayName(app));
	}

	@Test
	public void missingParentGivesStandInName() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("暂缺片名第2集", episode(9999, "11", 2, "x").getDisplayName(app));
		assertEquals("雾", episode(9999, "15", 2, "雾").getDisplayName(app));
		assertEquals("", episode(9999, "12", 2, "").getDisplayName(app));
		StandInServer.stop();
		try {
			assertEquals("暂缺片名第2集", episode(1001, "11", 2, "x").getDisplayName(app));
		} finally {
			StandInServer.start();
		}
		assertEquals("星河往事第2集", episode(1001, "11", 2, "x").getDisplayName(app));
	}
}
