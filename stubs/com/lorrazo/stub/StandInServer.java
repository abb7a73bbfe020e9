/*
 * Dispatches every request through one handler, keyed on the URL host and path, and funnels each
 * answer through send, which adds the ETag and Cache-Control headers, answers a matching
 * If-None-Match on a 200 with 304, and gzips the body when asked. The recorded request list and
 * the settable maxAge, auth and passcode fields are read on every request, so a test can change
 * them between calls while the server keeps running.
 */
package com.lorrazo.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * STAND-IN, not part of the app: a small HTTP server on 127.0.0.1 that tests and examples use as
 * the HTTP proxy (XConfig "http-proxy") in place of the outside hosts the code names and of the
 * app's own XPS server. It answers each proxy-form request by the URL's host and path, computing
 * the answer from the request and the cities in stubs/cities.txt:
 * www.weather.com.cn /data/cityinfo|sk/ID.html (forecast, current conditions; an HTML page for an
 * unknown id), m.weather.com.cn
 * /img/NAME.gif (a 1x1 GIF), maps.google.com geocode (nearest city within one degree), /g/ (the
 * first city, as "id=...;"), /cityid?name= (city id by name, the first city for an empty name),
 * /xps (XPS endpoint: checks Authorization and XPS-SIGN, echoes what it was sent).
 * Every answer carries an ETag (If-None-Match gives 304) and is gzipped when asked.
 */
public class StandInServer implements HttpHandler {

	/** Every requested URL, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Cache-Control max-age of the answers, in seconds */
	public volatile int maxAge = 3600;
	/** Authorization the XPS endpoint expects; null: not checked */
	public volatile String auth = null;
	/** Passcode of the XPS-SIGN; null: not checked */
	public volatile String passcode = null;

	private final List<String[]> cities = new ArrayList<String[]>();
	private final HttpServer server;

	public StandInServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "cities.txt"))) {
			if (!line.startsWith("#")) {
				cities.add(line.split(","));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** @return host:port to set as the proxy */
	public String proxy() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		requests.add(uri.toString());
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String query = uri.getRawQuery() == null ? "" : URLDecoder.decode(uri.getRawQuery(), "UTF-8");
		Matcher m;
		String[] city;
		if ("www.weather.com.cn".equals(host)
				&& (m = Pattern.compile("/data/(cityinfo|sk)/(\\d+)\\.html").matcher(path)).matches()) {
			if ((city = cityBy(0, m.group(2))) == null) {
				// as the site does: a page, not data, for an id it does not know
				send(ex, 200, "<html><body>No city " + m.group(2) + "</body></html>");
				return;
			}
			String info = "cityinfo".equals(m.group(1))
					? String.format("\"city\":\"%s\",\"cityid\":\"%s\",\"temp1\":\"%s℃\",\"temp2\":\"%s℃\","
							+ "\"weather\":\"%s\",\"img1\":\"%s\",\"img2\":\"%s\"", city[1], city[0], city[5],
							city[6], city[4], city[8], city[9])
					: String.format("\"city\":\"%s\",\"cityid\":\"%s\",\"temp\":\"%s\"", city[1], city[0], city[7]);
			send(ex, 200, "{\"weatherinfo\":{" + info + "}}");
		} else if ("m.weather.com.cn".equals(host)
				&& (m = Pattern.compile("/img/[a-z]?(\\d+)\\.gif").matcher(path)).matches()) {
			// 1x1 GIF whose one colour follows the icon number
			int n = Integer.parseInt(m.group(1));
			send(ex, 200, new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
					(byte) (n * 40), (byte) (255 - n * 20), (byte) (n * 70), 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0,
					1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B });
		} else if ("maps.google.com".equals(host)
				&& (m = Pattern.compile("latlng=([-\\d.]+),([-\\d.]+)").matcher(query)).find()) {
			send(ex, 200, geocode(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
		} else if ("/g/".equals(path)) {
			send(ex, 200, "var ip=\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\";var id="
					+ cities.get(0)[0] + ";var addr=\"" + cities.get(0)[1] + "\";");
		} else if ("/cityid".equals(path) && query.startsWith("name=")) {
			String name = query.substring(5);
			city = name.isEmpty() ? cities.get(0) : cityBy(1, name);
			send(ex, city == null ? 404 : 200, city == null ? "Unknown city" : "{\"cityid\":\"" + city[0] + "\"}");
		} else if (path.startsWith("/xps")) {
			xps(ex, uri);
		} else {
			send(ex, 404, "Not found");
		}
	}

	private String[] cityBy(int column, String value) {
		for (String[] city : cities) {
			if (city[column].equals(value)) {
				return city;
			}
		}
		return null;
	}

	private String geocode(double lat, double lng) {
		String[] nearest = cities.get(0);
		double best = Double.MAX_VALUE;
		for (String[] city : cities) {
			double d = Math.hypot(Double.parseDouble(city[2]) - lat, Double.parseDouble(city[3]) - lng);
			if (d < best) {
				best = d;
				nearest = city;
			}
		}
		String locality = best <= 1 ? "{\"long_name\":\"" + nearest[1] + "\",\"types\":[\"locality\",\"political\"]},"
				: "";
		return "{\"results\":[{\"address_components\":[" + locality
				+ "{\"long_name\":\"中国\",\"types\":[\"country\",\"political\"]}]}],\"status\":\"OK\"}";
	}

	/** 401 without the expected Authorization, XPS-Error without a key, with a bad sign or no action */
	private void xps(HttpExchange ex, URI uri) throws IOException {
		Headers h = ex.getRequestHeaders();
		byte[] body = readAll(ex.getRequestBody());
		boolean post = "POST".equals(ex.getRequestMethod());
		String key = h.getFirst("XPS-KEY");
		int error = 0;
		if (auth != null && !auth.equals(h.getFirst("Authorization"))) {
			send(ex, 401, "Unauthorized");
			return;
		} else if (key == null) {
			error = 202;
		} else if (passcode != null && !md5((passcode + key).getBytes(StandardCharsets.UTF_8),
				post ? body : uri.getPath().getBytes(StandardCharsets.UTF_8)).equals(h.getFirst("XPS-SIGN"))) {
			error = 104;
		} else if (post && (h.getFirst("XPS-Action") == null || h.getFirst("XPS-Action").isEmpty())) {
			error = 1;
		}
		ex.getResponseHeaders().set("XPS-Error", String.valueOf(error));
		if (error != 0) {
			send(ex, 200, "<xps><error>" + (error == 202 ? "No XPS key" : error == 104 ? "Bad XPS-SIGN" : "No action")
					+ "</error></xps>");
		} else {
			send(ex, 200, post ? body : uri.getRawPath().concat(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange ex, int code, byte[] body) throws IOException {
		String etag = "\"" + md5(body) + "\"";
		Headers out = ex.getResponseHeaders();
		out.set("ETag", etag);
		out.set("Cache-Control", "max-age=" + maxAge);
		if (code == 200 && etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (encoding != null && encoding.contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(body);
			}
			body = bos.toByteArray();
			out.set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		return bos.toByteArray();
	}

	private static String md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] part : parts) {
				md.update(part);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
