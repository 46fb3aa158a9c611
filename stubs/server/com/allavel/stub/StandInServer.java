// Part of the stand-in for the product's servers (they are not rebuilt): the one HTTP server on
// 127.0.0.1 port 80 that answers every address of http://w.video-app.example, with shared helpers.
package com.allavel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	/** The folder the data files are read from, on every request. */
	public static volatile File data = new File("stubs/data");

	/** "package|partner" of each /active call. */
	public static final List<String> activations = Collections.synchronizedList(new ArrayList<String>());

	/** "package|partner|status" of each /update call. */
	public static final List<String> updateChecks = Collections.synchronizedList(new ArrayList<String>());

	/** "type|username|content" of each post to the share stand-in. */
	public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	/** "type|username|friend" of each follow through the share stand-in. */
	public static final List<String> follows = Collections.synchronizedList(new ArrayList<String>());

	/** "username|packagename id$type" of each favorite update the favorite server found. */
	public static final List<String> favoriteUpdates = Collections.synchronizedList(new ArrayList<String>());

	/** "name|Range header" of each /media request (null when it had none). */
	public static final List<String> mediaRequests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;
	private static ExecutorService executor;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			register(s, new AppHandler(), "/sitemap.txt", "/services.txt", "/update", "/active", "/apk/", "/applist", "/appinfo");
			register(s, new MediaHandler(), "/asset", "/video/", "/obtain", "/media/");
			register(s, new UserServlet(), "/ksAppServlet");
			register(s, new ShareHandler(), "/share");
			executor = Executors.newFixedThreadPool(4);
			s.setExecutor(executor);
			s.start();
			server = s;
			System.out.println("[stand-in] listening on 127.0.0.1:80, data " + data.getAbsolutePath());
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server cannot start", e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			System.out.println("[stand-in] stopped");
		}
	}

	/** The bytes served at /media/name: 20000-40000 of them, made from the name. */
	public static byte[] media(String name) {
		return made(name, 20000, 20001);
	}

	static byte[] made(String name, int min, int spread) {
		byte[] b = new byte[min + Math.floorMod(name.hashCode(), spread)];
		new Random(name.hashCode()).nextBytes(b);
		return b;
	}

	private static void register(HttpServer s, HttpHandler h, String... paths) {
		for (String path : paths) {
			s.createContext(path, ex -> {
				try {
					h.handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", e.toString());
				} finally {
					ex.close();
				}
			});
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found: " + ex.getRequestURI());
	}

	/** The query's parameters, URL-decoded. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? kv[1] : "";
			map.put(kv[0], URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static String param(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The non-empty, trimmed lines of a data file, each split at '|'. */
	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0) {
				rows.add(line.trim().split("\\|", -1));
			}
		}
		return rows;
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
