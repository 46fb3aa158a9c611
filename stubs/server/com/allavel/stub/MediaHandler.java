// Part of the stand-in for the product's servers (they are not rebuilt): the asset server (one asset
// of data/assets.txt as XML), the video sites' pages (data/video), the video link service and the media files.
package com.allavel.stub;

import static com.allavel.stub.StandInServer.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaHandler implements HttpHandler {

	private static final String PAGES = "http://w.video-app.example/video/";
	private static final String[] SUFFIXES = { null, ".flv", ".mp4", ".ts" };
	/** The XML fields: element, name and column of data/assets.txt. */
	private static final String[] FIELDS = { "long id 0", "str assetName 3", "str assetType 2", "str type 1", "str key 4",
			"int idx 5", "str showTime 6", "str smallPhoto 7", "float vote 8", "str origin 9" };

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = query(ex);
		if (path.equals("/asset")) {
			String[] asset = parent(param(p, "id"), param(p, "type"));
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result name=\"response\" numFound=\"");
			b.append(asset == null ? "0" : "1").append("\" start=\"0\">");
			if (asset != null) {
				b.append("<doc>");
				for (String field : FIELDS) {
					String[] f = field.split(" ");
					b.append('<').append(f[0]).append(" name=\"").append(f[1]).append("\">").append(xml(asset[Integer.parseInt(f[2])])).append("</").append(f[0]).append('>');
				}
				b.append("</doc>");
			}
			send(ex, 200, "text/xml", b.append("</result></response>").toString());
		} else if (path.startsWith("/video/") && page(PAGES + path.substring(7)) != null) {
			send(ex, 200, "text/html", page(PAGES + path.substring(7)));
		} else if (path.equals("/obtain")) {
			String url = param(p, "url");
			String html = page(url);
			int type = number(param(p, "type"));
			if (html == null || type < 1 || type >= SUFFIXES.length) {
				notFound(ex);
				return;
			}
			StringBuilder b = new StringBuilder();
			Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
			while (m.find()) {
				if (m.group(1).endsWith(SUFFIXES[type])) {
					b.append(URI.create(url).resolve(m.group(1))).append('\n');
				}
			}
			send(ex, 200, "text/plain", b.toString());
		} else if (path.startsWith("/media/") && path.length() > 7) {
			mediaRequests.add(path.substring(7) + "|" + ex.getRequestHeaders().getFirst("Range"));
			serve(ex, media(path.substring(7)));
		} else {
			notFound(ex);
		}
	}

	/** The bytes, or with 206 those from N on for a "Range: bytes=N-". */
	private static void serve(HttpExchange ex, byte[] bytes) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the open form "bytes=N-" is honoured. Any other Range, such as "bytes=0-99" or
		// several ranges, is ignored and the whole body goes out with 200, which HTTP permits. An
		// N too large for an int also gives 200.
		int from = range != null && range.matches("bytes=\\d+-") ? number(range.substring(6, range.length() - 1)) : -1;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from >= bytes.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(ex, 416, "text/plain", "range not satisfiable");
		} else if (from >= 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			send(ex, 206, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
		} else {
			send(ex, 200, "application/octet-stream", bytes);
		}
	}

	/** The text of one of the pages at /video/, by its address; null for any other address. */
	private static String page(String url) throws IOException {
		String name = url.startsWith(PAGES) ? url.substring(PAGES.length()) : "";
		File f = new File(new File(data, "video"), name);
		if (!name.matches("[\\w-]+\\.html") || !f.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The parent asset (type "0") of data/assets.txt with that id and assetType, or null. */
	static String[] parent(String id, String assetType) throws IOException {
		for (String[] asset : rows("assets.txt")) {
			if (asset[0].equals(id) && asset[1].equals("0") && asset[2].equals(assetType)) {
				return asset;
			}
		}
		return null;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
