/*
 * Checks that OtherDataService.getKSAppInfo parses a complete app-info reply into a KSApp and
 * keeps it in the static ksAppInfo. A reply missing keys, or an address that cannot be reached,
 * returns null and leaves the kept value alone.
 */
package com.allavel.other;

import static org.junit.Assert.*;

import com.allavel.ksfamily.KSApp;
import com.allavel.stub.ServerTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServerTestRunner.class)
public class OtherDataServiceTest {

	private static final String APPINFO = "http://w.video-app.example/appinfo?package=";

	@Test
	public void readsAppInfoAndKeepsItOnlyWhenComplete() {
		KSApp app = OtherDataService.getKSAppInfo(APPINFO + "com.allavel.videob");
		// The returned object is the same one stored in the static field.
		assertSame(app, OtherDataService.ksAppInfo);
		assertEquals(3, app.getId());
		assertEquals("com.allavel.videob|动漫世界|3|1.2|http://w.video-app.example/images/com.allavel.videob.png|"
				+ "热门动画片和漫画更新。|新增收藏同步。|http://w.video-app.example/apk/com.allavel.videob.apk|"
				+ "1900000003|动漫世界|2.1",
				app.getPackagename() + "|" + app.getAppname() + "|" + app.getVersioncode() + "|" + app.getVersionname() + "|"
						+ app.getApplogo() + "|" + app.getDescription() + "|" + app.getUpdateinfo() + "|" + app.getDownloadurl()
						+ "|" + app.getSinaweiboid() + "|" + app.getSinaweibokeyword() + "|" + app.getFirmware());

		// a reply missing keys: null, not kept
		assertNull(OtherDataService.getKSAppInfo(APPINFO + "com.allavel.unknown"));
		// The earlier complete reply stays kept after the incomplete one.
		assertSame(app, OtherDataService.ksAppInfo);

		// a dead address: null, not kept
		assertNull(OtherDataService.getKSAppInfo("http://localhost:1/appinfo?package=com.allavel.videob"));
		assertSame(app, OtherDataService.ksAppInfo);
	}
}
