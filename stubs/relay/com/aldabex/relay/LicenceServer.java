/*
 * Stand-in for the licence server (a sign-in service, not rebuilt here), on port 80 of this
 * machine. /lic/licence.php always refuses: a register gets "failed" and a verify gets "failure",
 * never "ok". /lic/crash.php keeps each posted crash report in memory, for tests to read.
 */
package com.aldabex.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LicenceServer {
	public static final List<Map<String, String>> licenceRequests = new ArrayList<Map<String, String>>();
	public static final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/lic/licence.php", exchange -> {
			Map<String, String> form = form(exchange);
			synchronized (licenceRequests) { licenceRequests.add(form); }
			String command = String.valueOf(form.get("command"));
			reply(exchange, command.equals("register") ? "failed" : command.equals("verify") ? "failure" : "unknown command");
		});
		server.createContext("/lic/crash.php", exchange -> {
			Map<String, String> form = form(exchange);
			synchronized (crashReports) { crashReports.add(form); }
			reply(exchange, form.containsKey("stacktrace") ? "stored" : "no report");
		});
		server.start();
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return form;
	}

	static void reply(HttpExchange exchange, String line) throws IOException {
		byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
