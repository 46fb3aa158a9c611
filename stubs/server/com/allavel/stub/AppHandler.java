// Part of the stand-in for the product's servers (they are not rebuilt): the app server's sitemap,
// service list, update check, activation, app catalogue and apk downloads, from stubs/data.
package com.allavel.stub;

import static com.allavel.stub.StandInServer.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = query(ex);
		String pkg = param(p, "package");
		if (path.equals("/sitemap.txt") || path.equals("/services.txt")) {
			File f = new File(data, path.substring(1));
			send(ex, 200, "text/plain; charset=UTF-8", Files.readAllBytes(f.toPath()));
		} else if (path.equals("/update")) {
			System.out.println("[stand-in] update check " + pkg + " partner " + p.get("partner") + " status " + p.get("status"));
			updateChecks.add(pkg + "|" + param(p, "partner") + "|" + param(p, "status"));
			Map<String, String> app = find(pkg);
			String body = app == null ? "" : "1|" + app.get("versioncode") + "|" + app.get("versionname") + "|"
					+ app.get("appname") + "|" + app.get("updateinfo") + "|" + app.get("downloadurl");
			send(ex, 200, "text/plain", body);
		} else if (path.equals("/active")) {
			String activation = pkg + "|" + param(p, "partner");
			activations.add(activation);
			System.out.println("[stand-in] activation stored: " + activation);
			send(ex, 200, "application/json", "{\"status\":" + (find(pkg) == null ? 0 : 1) + "}");
		} else if (path.startsWith("/apk/") && path.endsWith(".apk") && find(path.substring(5, path.length() - 4)) != null) {
			byte[] apk = made(path.substring(5), 3000, 2001);
			send(ex, 200, "application/vnd.android.package-archive", apk);
		} else if (path.equals("/applist")) {
			StringBuilder b = new StringBuilder("[");
			for (Map<String, String> app : catalogue()) {
				b.append(b.length() > 1 ? "," : "").append(appJson(app));
			}
			send(ex, 200, "application/json", b.append("]").toString());
		} else if (path.equals("/appinfo")) {
			Map<String, String> app = find(pkg);
			send(ex, 200, "application/json", app == null ? "{\"packagename\":" + json(pkg) + "}" : appJson(app));
		} else {
			notFound(ex);
		}
	}

	/** The apps of data/apps.txt (a first line naming the keys, then one app a line), with their urls. */
	private static List<Map<String, String>> catalogue() throws IOException {
		List<String[]> rows = rows("apps.txt");
		String[] keys = rows.remove(0);
		List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
		for (String[] row : rows) {
			Map<String, String> app = new HashMap<String, String>();
			for (int i = 0; i < keys.length; i++) {
				app.put(keys[i], row[i]);
			}
			app.put("applogo", "http://w.video-app.example/images/" + row[1] + ".png");
			app.put("downloadurl", "http://w.video-app.example/apk/" + row[1] + ".apk");
			apps.add(app);
		}
		return apps;
	}

	private static Map<String, String> find(String pkg) throws IOException {
		for (Map<String, String> app : catalogue()) {
			if (app.get("packagename").equals(pkg)) {
				return app;
			}
		}
		return null;
	}

	private static String appJson(Map<String, String> app) {
		StringBuilder b = new StringBuilder("{");
		for (String key : new String[] { "id", "packagename", "appname", "versioncode", "versionname", "applogo", "description",
				"updateinfo", "downloadurl", "sinaweiboid", "sinaweibokeyword", "firmware" }) {
			String v = app.get(key);
			boolean number = key.equals("id") || key.equals("versioncode");
			b.append(b.length() > 1 ? "," : "").append(json(key)).append(':').append(number ? v : json(v));
		}
		return b.append("}").toString();
	}
}
