/*
 * Each proxied request is answered from disk: a missing file gives 404, a method other than GET or
 * HEAD gives 405, and HEAD sends headers only. Port 0 lets the system choose a free port, and the
 * proxy properties stay set for the whole JVM until stop().
 */
package com.belrelix.smhakem.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote hosts that the playlist data names (http://media.example.com,
 * http://radio.example.com:8000): an HTTP proxy on 127.0.0.1 that answers GET and HEAD for
 * http://HOST/PATH with the file root/HOST/PATH. start() points Java's http.proxyHost and
 * http.proxyPort at it, so the data's ordinary URLs reach it; stop() clears them.
 */
public final class RemoteHostServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File root;

	private RemoteHostServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public static RemoteHostServer start(File root) throws IOException {
		return new RemoteHostServer(root);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			File file = new File(new File(root, uri.getHost()), uri.getPath());
			String method = exchange.getRequestMethod();
			if (!file.isFile() || !("GET".equals(method) || "HEAD".equals(method))) {
				exchange.sendResponseHeaders(file.isFile() ? 405 : 404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if ("HEAD".equals(method)) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1);
		switch (ext) {
			case "mp3": return "audio/mpeg";
			case "ogg": return "audio/ogg";
			case "wav": return "audio/wav";
			case "m3u": return "audio/x-mpegurl";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}
}
