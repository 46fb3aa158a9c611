/*
 * Checks how SiteConfigs sorts URLs by the file type and URL rules of its sites, builds
 * URL-encoded fq query strings from site codes, writes the sites as XML and reads asset keys from
 * a JSON reply. The single test fills the shared instance with six sites built by the site helper.
 * It then probes URLs, the query strings, the XML and a temporary keys file in turn, so every
 * later step depends on that first setSiteConfigs call.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.allavel.stub.ServerTestRunner.class)
public class SiteConfigsTest {

	SiteConfigs configs = new SiteConfigs();

	SiteConfigs.Site site(String code, String fileType, int referer, String... rules) {
		// Site is an inner class, so each one is created through the shared configs instance.
		SiteConfigs.Site s = configs.new Site();
		s.code = code;
		s.fileType = fileType;
		s.referer = referer;
		s.urlRules.addAll(Arrays.asList(rules));
		return s;
	}

	@Test
	public void sitesAreClassifiedAndQueried() throws Exception {
		configs.setSiteConfigs(new ArrayList<>(Arrays.asList(site("yk", "mp4", 1, "http://v.yk/", "http://m.yk/"),
				site("openv", "mp4", 0, "http://ov/"), site("sh", "mp4", 0, "http://sh/"), site("td", "flv", 2, "http://td/"),
				site("tv", "ts", 0, "http://tv/"), site("qy", "webpage", 0, "http://qy/"))));
		String[] urls = { "http://m.yk/1", "http://td/1", "http://tv/1", "http://qy/1", "http://none/1" };
		StringBuilder b = new StringBuilder();
		for (String u : urls) {
			b.append(configs.isMp4Site(u) ? 'm' : '-').append(configs.isFlvSite(u) ? 'f' : '-').append(configs.isTsSite(u) ? 't' : '-')
					.append(configs.isWebpageSite(u) ? 'w' : '-').append(configs.isDownloadableSite(u) ? 'd' : '-')
					.append(configs.isReferer(u)).append(' ');
		}
		assertEquals("m---d1 -f--d2 --t-d0 ---wd0 -----0 ", b.toString());
		// Only yk and sh are expected here, so openv is left out of the play sources even though
		// it is also mp4.
		assertEquals("fq=resourcesCode%3A%28yk%29+OR+resourcesCode%3A%28sh%29", configs.getPlaySourcesQueryString());
		assertEquals("fq=resourcesCode%3A%28yk%29+OR+resourcesCode%3A%28openv%29+OR+resourcesCode%3A%28sh%29+OR+resourcesCode%3A%28td%29"
				+ "+OR+resourcesCode%3A%28tv%29+OR+resourcesCode%3A%28qy%29", configs.getDownloadSourcesQueryString());
		assertEquals("fq=resourcesCode%3A%28qy%29", configs.getWebpageSourcesQueryString());
		String xml = configs.siteConfigsToXml();
		assertTrue(xml, xml.contains("<site><code><![CDATA[yk]]></code><filetype><![CDATA[mp4]]></filetype><urlrules>"
				+ "<match><![CDATA[http://v.yk/]]></match><match><![CDATA[http://m.yk/]]></match></urlrules></site>"));
		// Splitting on the tag yields one more piece than there are tags, hence the minus one.
		assertEquals(6, xml.split("<site>").length - 1);
		assertTrue(xml, xml.endsWith("<filetype><![CDATA[webpage]]></filetype><urlrules><match><![CDATA[http://qy/]]></match></urlrules></site></sites></DOCUMENT>"));

		// The keys are read through a file URI. The expected query joins each assetkey with OR and
		// appends the totalCount.
		File f = File.createTempFile("keys", ".json");
		Files.write(f.toPath(), "{\"data\":[{\"assetkey\":\"xhws\"},{\"assetkey\":\"qsx\"}],\"totalCount\":12}".getBytes());
		assertEquals("fq=(key%3Axhws+OR+key%3Aqsx)&totalCount=12", configs.getAssetKeys(f.toURI().toString()));
		f.delete();
	}
}
