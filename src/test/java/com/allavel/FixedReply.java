package com.allavel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * An HTTP server on this machine that answers every request with the same body and status 200,
 * ignoring any Range header: with the body's length, or without one (chunked).
 */
public class FixedReply {

	public static HttpServer serve(int port, byte[] body, boolean withLength) throws IOException {
		// Port 0 takes a free port, and url reads back the one chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			// A length of 0 makes this server send the body chunked; the real length sends a
			// Content-Length instead.
			ex.sendResponseHeaders(200, withLength ? body.length : 0);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}
}
