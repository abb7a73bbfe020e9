package com.lorrazo.xlib.dataservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrazo.stub.StandInServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XConnectionTest {

	static final String SK = "http://www.weather.com.cn/data/sk/101280101.html";
	static final String ICON = "http://m.weather.com.cn/img/a1.gif";
	static final String XPS = "http://xps.test/xps/items";
	StandInServer server;
	/**
	 * The singleton config, read by XConnection and XHttpHeaders, so settings made here apply to
	 * every connection.
	 */
	XConfig config = XDataService.getInstance().getConfig();

	@Before
	public void startStandIn() throws Exception {
		server = new StandInServer();
		config.setStrConfig("http-proxy", server.proxy());
	}

	@After
	public void stopStandIn() {
		// Every config name a test may set goes back to null; user-agent is cleared by the one
		// test that sets it.
		for (String name : new String[] { "http-proxy", "group", "passcode", "basic-auth", "user-name" }) {
			config.setStrConfig(name, null);
		}
		config.ConnectionAddOnsParams = null;
		XConnection.mLogHttp = false;
		server.stop();
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, the form the XPS-SIGN header is compared against.
	 */
	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void doGetReadsGzipBodyAndKeepsTheCache() throws Exception {
		XConnection con = new XConnection();
		XUrlCache cache = new XUrlCache();
		// Nothing is cached for SK yet, so getCache returns false.
		assertFalse(cache.getCache(SK));
		String body = new String(con.doGet(SK, cache), StandardCharsets.UTF_8);
		assertTrue(body.contains("\"temp\":\"21\""));
		assertEquals(0, con.result);
		assertEquals("gzip", con.headers.get("Content-encoding"));

		// A new XUrlCache finds the entry that the first doGet stored.
		cache = new XUrlCache();
		assertTrue(cache.getCache(SK));
		// With a fresh cached entry doGet returns null and reports 304 without sending anything,
		// so the request count stays at 1.
		assertNull(con.doGet(SK, cache));
		assertEquals(304, con.httpCode);
		assertEquals(1, server.requests.size());

		// Expired: the etag goes out and the server answers 304
		server.maxAge = 0;
		// Under max age 0 this fetch stores an entry that is stale at once; the request count
		// becomes 2.
		con.doGet(SK, new XUrlCache());
		cache = new XUrlCache();
		cache.getCache(SK);
		// The stale entry leads to a conditional request: the third request gets a real 304, doGet
		// returns null again, and result stays 0.
		assertNull(con.doGet(SK, cache));
		assertEquals(0, con.result);
		assertEquals(304, con.httpCode);
		assertEquals(3, server.requests.size());
	}

	@Test
	public void doGetAppendsAddOnsAndReportsFailures() throws Exception {
		// Add-on params are appended after ? or &, depending on whether the URL already has a
		// query.
		config.ConnectionAddOnsParams = "k=v";
		XConnection con = new XConnection();
		con.doGet(SK, null);
		con.doGet(SK + "?x=1", null);
		assertEquals(SK + "?k=v", server.requests.get(0));
		assertEquals(SK + "?x=1&k=v", server.requests.get(1));

		// An empty URL fails before any request is sent: the body is null and result is 65540.
		assertNull(con.doGet("", null));
		assertEquals(65540, con.result);
		server.stop();
		con = new XConnection();
		// With the server stopped the connection itself fails; result is expected to be 73728 with
		// a non-empty message.
		con.doGet(SK, null);
		assertEquals(73728, con.result);
		assertTrue(con.message.length() > 0);
	}

	@Test
	public void doPostSignsAndReportsXpsErrors() throws Exception {
		server.auth = "Basic dXNlcg==";
		server.passcode = "secret";
		config.setStrConfig("basic-auth", "Basic dXNlcg==");
		byte[] body = "<items><item>1</item></items>".getBytes(StandardCharsets.UTF_8);
		XConnection con = new XConnection();
		// With no group or passcode configured, doPost returns null with result 69834 and the
		// message No XPS key.
		assertNull(con.doPost(XPS, "save", body));
		assertEquals(69834, con.result);
		assertEquals("No XPS key", con.message);

		config.setStrConfig("group", "xps01");
		config.setStrConfig("passcode", "secret");
		assertArrayEquals(body, con.doPost(XPS, "save", body));
		assertEquals(0, con.result);
		assertEquals(200, con.httpCode);
		// A GET to the XPS path is answered with its own path and query.
		assertEquals("/xps/items?id=1", new String(con.doGet(XPS + "?id=1", null), StandardCharsets.UTF_8));

		// An empty action gives 69632, a wrong passcode gives a mismatched signature (69736), and
		// removing basic-auth gives 65543.
		con.doPost(XPS, "", body);
		assertEquals(69632, con.result);
		assertEquals("No action", con.message);
		config.setStrConfig("passcode", "wrong");
		con.doPost(XPS, "save", body);
		assertEquals(69736, con.result);
		assertEquals("Bad XPS-SIGN", con.message);
		config.setStrConfig("basic-auth", null);
		con.doPost(XPS, "save", body);
		assertEquals(65543, con.result);
	}

	@Test
	public void downloadFileCachesAndPastesOn304() throws Exception {
		File cacheDir = new File(config.getCachePath());
		File file = new File(cacheDir, "icon.gif");
		XConnection con = new XConnection();
		// The first download writes the file and creates a cache entry with an etag and its own
		// copy of the bytes.
		assertTrue(con.downloadFile(ICON, file.getPath()));
		byte[] gif = Files.readAllBytes(file.toPath());
		assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
		XUrlCache cache = new XUrlCache();
		assertTrue(cache.getCache(ICON));
		assertTrue(cache.etag.length() > 2);
		assertArrayEquals(gif, Files.readAllBytes(new File(cache.file).toPath()));

		File again = new File(cacheDir, "again.gif");
		// The entry is still fresh, so the second target is filled from the cached copy, httpCode
		// reads 304 and no request is sent.
		assertTrue(con.downloadFile(ICON, again.getPath()));
		assertEquals(304, con.httpCode);
		assertEquals(1, server.requests.size());
		assertArrayEquals(gif, Files.readAllBytes(again.toPath()));

		// Under max age 0 the a2 entry is stale as soon as it is stored, so the later download
		// sends a conditional request and receives a real 304.
		server.maxAge = 0;
		con.downloadFile("http://m.weather.com.cn/img/a2.gif", file.getPath());
		// The target is deleted first, so the comparison sees bytes copied from the cache and not
		// a leftover file.
		again.delete();
		assertTrue(con.downloadFile("http://m.weather.com.cn/img/a2.gif", again.getPath()));
		assertEquals(304, con.httpCode);
		// Three requests in all: the first icon, the first a2 fetch, and the conditional a2 fetch.
		assertEquals(3, server.requests.size());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(again.toPath()));
	}

	@Test
	public void xpsHeadersCarryKeyAndSign() throws Exception {
		// user-agent is not in the teardown list, so this test clears it itself at the end.
		config.setStrConfig("user-agent", "XPS/1.0");
		config.setStrConfig("group", "xps01");
		config.setStrConfig("user-name", "bob");
		config.setStrConfig("passcode", "secret");
		config.DeviceId = "device-1";
		HashMap<String, String> headers = XHttpHeaders.getHeaders(XPS + "?id=1");
		String key = headers.get("XPS-KEY");
		// XPS-KEY is 14 digits, the group and the user name, joined by dashes.
		assertTrue(key.matches("\\d{14}-xps01-bob"));
		// For a GET the signature is the MD5 of passcode, key and URL path, with the query left
		// out.
		assertEquals(md5("secret" + key + "/xps/items"), headers.get("XPS-SIGN"));
		assertEquals("device-1", headers.get("XPS-ID"));
		assertEquals("XPS/1.0", headers.get("User-Agent"));
		assertEquals(config.AppLang, headers.get("Accept-Language"));

		HttpPost post = new HttpPost(XPS);
		post.setEntity(new ByteArrayEntity("<a/>".getBytes(StandardCharsets.UTF_8)));
		XHttpHeaders.setHeaders(post);
		// For a post, the request body takes the place of the path in the signature.
		assertEquals(md5("secret" + post.getFirstHeader("XPS-KEY").getValue() + "<a/>"),
				post.getFirstHeader("XPS-SIGN").getValue());

		HttpURLConnection http = (HttpURLConnection) new URL(XPS).openConnection();
		// HttpURLConnection requests are signed from the path, the same as GETs.
		XHttpHeaders.setHeaders(http);
		assertEquals(md5("secret" + http.getRequestProperty("XPS-KEY") + "/xps/items"),
				http.getRequestProperty("XPS-SIGN"));
		config.setStrConfig("user-agent", null);
	}

	@Test
	public void logHttpWritesEachBodyUnderTheCachePath() throws Exception {
		// mLogHttp is static; teardown turns it off again.
		XConnection.mLogHttp = true;
		byte[] body = new XConnection().doGet(SK, null);
		// Exactly one .xc.log file should exist, holding the raw body of the single request.
		File[] logs = new File(config.getCachePath()).listFiles((dir, name) -> name.endsWith(".xc.log"));
		assertEquals(1, logs.length);
		assertArrayEquals(body, Files.readAllBytes(logs[0].toPath()));
	}
}
