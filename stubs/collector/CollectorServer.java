/*
 * Stand-in for the collector server, which can't be had here: a small HTTP server on loopback that
 * checks each request's Sign, registers devices on /action/commonaction/7 and keeps the items that
 * /action/commonaction/5 receives, for its caller to read. Point the SDK at it with the JVM's proxy
 * settings (http.proxyHost=127.0.0.1, http.proxyPort=getPort()).
 */
package collector;

import com.felink.sdk.common.DigestUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorServer {
	private final String key;
	private final HttpServer server;
	private final List<String> terminalIds = new CopyOnWriteArrayList<String>();
	private final List<JSONObject> registrations = new CopyOnWriteArrayList<JSONObject>();
	private final List<JSONObject> items = new CopyOnWriteArrayList<JSONObject>();

	/** Starts on 127.0.0.1 and a free port; key is the request key the SDK signs with. */
	public CollectorServer(String key) throws IOException {
		this.key = key;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/action/commonaction/7", this::handle);
		server.createContext("/action/commonaction/5", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The device JSON of each registration, in the order received. */
	public List<JSONObject> getRegistrations() {
		return registrations;
	}

	/** Each object of the "items" arrays of the accepted uploads, in the order received. */
	public List<JSONObject> getItems() {
		return items;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String terminalId = header(exchange, "TerminalID");
			String sign = DigestUtil.md5Hex(header(exchange, "NetMode") + header(exchange, "ProtocolVersion")
					+ terminalId + body + key);
			if (!sign.equals(header(exchange, "Sign"))) {
				answer(exchange, 403, "");
			} else if (exchange.getRequestURI().getPath().endsWith("/7")) {
				String id = UUID.randomUUID().toString();
				registrations.add(new JSONObject(body));
				terminalIds.add(id);
				answer(exchange, 200, new JSONObject().put("TerminalID", id).toString());
			} else if (!terminalIds.contains(terminalId)) {
				answer(exchange, 403, "");
			} else {
				JSONArray received = new JSONObject(body).getJSONArray("items");
				for (int i = 0; i < received.length(); i++) {
					items.add(received.getJSONObject(i));
				}
				answer(exchange, 200, "{}");
			}
		} catch (Exception e) {
			answer(exchange, 400, "");
		}
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
