package com.allavel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * Reads the whole body at the address as UTF-8 text.
	 */
	public static String getStringFromURL(String url) throws IOException {
		// Blocks until the whole body is read; no timeout is set here.
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Bytes are decoded only at the end, so a multi-byte character split across two reads
			// stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces every literal occurrence of from in src by to.
	 */
	public static String replace(String src, String from, String to) {
		// An empty from would match between every character, so src is returned unchanged. A null
		// to removes the matches.
		if (src == null || from == null || from.length() == 0) {
			return src;
		}
		return src.replace(from, to == null ? "" : to);
	}

	public static String urlEncode(String s) {
		try {
			// Spaces become "+". Java always supports UTF-8, so the fallback that returns s
			// unchanged is not reached.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
