/*
 * Stand-in for two outside servers that can't be had here, on 127.0.0.1 (stubs/hosts points their
 * host names at this machine):
 * - the company's order desk, https://www.orderdesk.example/taxi/send.php on port 443, with the
 *   certificate that the build makes (target/standin.p12): takes the POSTed order form, checks its
 *   required fields, prints an accepted order as the dispatcher receives it, and answers JSON
 *   {"error": ..., "message": ...};
 * - the routing service, http://routing.example/route?flat=&flon=&tlat=&tlon= on port 80: answers
 *   the straight way between the two points, with its length, as {"name", "description", "points"}.
 * Start both on their own, after the build, with: java stubs/server/standin/StandInServer.java
 */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final String[] REQUIRED_FIELDS = { "name", "phone", "address", "order_time" };

	/** The orders accepted so far, in the order they came */
	public static final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<>());

	public static HttpServer startOrderDesk() throws IOException, GeneralSecurityException {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/standin.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/taxi/send.php", StandInServer::order);
		server.start();
		return server;
	}

	public static HttpServer startRoutingService() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/route", StandInServer::route);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		startOrderDesk();
		startRoutingService();
		System.out.println("Order desk stand-in on https://127.0.0.1:443, routing service on http://127.0.0.1:80");
	}

	private static void order(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		List<String> missing = new ArrayList<>();
		for (String field : REQUIRED_FIELDS) {
			if (form.getOrDefault(field, "").isBlank()) {
				missing.add(field);
			}
		}
		if (missing.isEmpty()) {
			orders.add(form);
			System.out.println("Order received: " + form);
			answer(exchange, "{\"error\":false,\"message\":\"\"}");
		} else {
			answer(exchange, "{\"error\":true,\"message\":\"Missing: " + String.join(", ", missing) + "\"}");
		}
	}

	private static void route(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		double fromLat = Double.parseDouble(query.get("flat"));
		double fromLon = Double.parseDouble(query.get("flon"));
		double toLat = Double.parseDouble(query.get("tlat"));
		double toLon = Double.parseDouble(query.get("tlon"));
		// great-circle distance (haversine) on a sphere of the Earth's mean radius
		double dLat = Math.toRadians(toLat - fromLat);
		double dLon = Math.toRadians(toLon - fromLon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(fromLat))
				* Math.cos(Math.toRadians(toLat)) * Math.pow(Math.sin(dLon / 2), 2);
		double km = 6371.0 * 2 * Math.asin(Math.sqrt(a));
		answer(exchange, String.format(Locale.ROOT,
				"{\"name\":\"Straight way\",\"description\":\"%.2f km\",\"points\":[[%s,%s],[%s,%s]]}",
				km, fromLat, fromLon, toLat, toLon));
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
