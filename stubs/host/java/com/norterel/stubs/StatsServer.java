// Stand-in for the stats server that MainActivity posts its records to (stats.example:10051,
// mapped to this machine by stubs/hosts): prints each posted record and keeps it for tests.
package com.norterel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsServer {
	private static HttpServer sServer = null;
	private static final Recorded sRecords = new Recorded();

	public static synchronized void start() throws Exception {
		if(sServer != null) { return; }
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 10051), 0);
		sServer.createContext("/log/jsError.jsp", exchange -> {
			InputStream in = exchange.getRequestBody();
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			StringBuilder record = new StringBuilder();
			for(String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				record.append(record.length() > 0 ? " " : "").append(URLDecoder.decode(kv[0], "UTF-8"))
						.append('=').append(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			System.out.println("stats: " + record);
			sRecords.add(record.toString());
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		sServer.start();
	}

	public static void clear() { sRecords.clear(); }

	/** The first record holding |event|, waiting up to ms for it; null when none came. */
	public static String await(String event, long ms) throws InterruptedException {
		return sRecords.await(r -> r.contains("|" + event + "|"), ms);
	}
}
