/*
 * Robolectric tests for WeatherCnProcessor, run against a StandInServer reached through the
 * http-proxy setting, so every request is answered locally and recorded in server.requests. The
 * test class is itself the XPSDataListener: dataDidFinish and dataDidFail append the id or the
 * exception to reports, and run() starts an XPSDataThread and idles the main looper until
 * something is reported. Setup clears the x_weathercn temp attribute, and teardown restores the
 * proxy, the static remote lookup flag and the default locale that tests change.
 */
package com.lorrazo.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.lib.XPSService;
import com.lorrazo.stub.StandInServer;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherCnProcessorTest implements XPSDataListener {

	/**
	 * Passed as the city argument in place of an id; lookups then go out as this prefix followed
	 * by the URL-encoded name.
	 */
	static final String LOOKUP = "http://citylookup.test/cityid?name=";
	StandInServer server;
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds what the listener callbacks reported, in order; run() clears it before each run.
	 */
	List<Object> reports = new ArrayList<Object>();
	/**
	 * Kept so that teardown can undo the Locale.setDefault call in the location test.
	 */
	Locale locale = Locale.getDefault();

	public void dataDidFinish(int id) {
		reports.add(id);
	}

	public void dataDidFail(XException e) {
		reports.add(e);
	}

	@Before
	public void startStandIn() throws Exception {
		server = new StandInServer();
		XDataService.getInstance().getConfig().setStrConfig("http-proxy", server.proxy());
		// Cleared so that a value left by an earlier test cannot change what the processor does.
		XPSService.getInstance().getTmpAttributes().setAttribute("x_weathercn", null);
	}

	@After
	public void stopStandIn() {
		XDataService.getInstance().getConfig().setStrConfig("http-proxy", null);
		// The flag is static, so it has to be reset here or it would carry into later tests.
		WeatherCnProcessor.remoteCityLookup = false;
		Locale.setDefault(locale);
		server.stop();
	}

	/** Runs the processor through XPSDataThread as a caller does and returns what it reported */
	Object run(WeatherCnProcessor processor, XPSData data) throws InterruptedException {
		reports.clear();
		new XPSDataThread(processor, data, this).start();
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so work
		// posted there runs; reports.get(0) throws if nothing arrived in that time.
		for (int i = 0; i < 500 && reports.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reports.get(0);
	}

	@Test
	public void cityIdGivesForecastConditionsAndIconsThenConditionsOnlySameDay() throws Exception {
		WeatherCnProcessor processor = new WeatherCnProcessor(context, "101280101");
		XPSData data = new XPSData("weather");
		// A fresh processor needs an update; after one successful run on the same day needUpdate
		// is expected to turn false.
		assertTrue(processor.needUpdate());
		// Success is reported as id 0 through dataDidFinish.
		assertEquals(0, run(processor, data));
		assertEquals("广州", data.extProps.getString("w_city"));
		assertEquals("多云", data.extProps.getString("w_weather"));
		assertEquals("24°", data.extProps.getString("w_temp_h"));
		assertEquals("16°", data.extProps.getString("w_temp_l"));
		assertEquals("21°", data.extProps.getString("w_temp"));
		assertEquals("101280101", data.extProps.getString("w_cityid"));
		// w_dataflag holds today's date as yyyy-MM-dd; the second run below, on the same day, asks
		// only for current conditions.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), data.extProps.getString("w_dataflag"));
		assertEquals("a1.gif", data.extProps.getString("w_icon2_url"));
		File icon = new File(data.extProps.getString("w_icon1"));
		// Icons are saved in a directory named weather, and the file is expected to start with the
		// character G.
		assertTrue(icon.getParent().endsWith("weather"));
		assertEquals('G', new String(java.nio.file.Files.readAllBytes(icon.toPath())).charAt(0));
		assertTrue(new File(data.extProps.getString("w_icon2")).exists());
		// The props are also persisted in the xpsstore preferences under weather.extprops.
		assertTrue(context.getSharedPreferences("xpsstore", 0).getString("weather.extprops", "").contains("广州"));
		assertFalse(processor.needUpdate());

		// Cleared so that only the requests of the second run are compared.
		server.requests.clear();
		assertEquals(0, run(new WeatherCnProcessor(context, "101280101"), data));
		// Same day and the same data: only the sk conditions URL is fetched, with no forecast or
		// icon requests.
		assertEquals(List.of("http://www.weather.com.cn/data/sk/101280101.html"), server.requests);
	}

	@Test
	public void lookupUrlGivesTheCity() throws Exception {
		WeatherCnProcessor processor = new WeatherCnProcessor(context, LOOKUP);
		XPSData data = new XPSData("weather");
		// Without enableCityLocation, a processor built from the lookup URL processes nothing and
		// returns false.
		assertFalse(processor.processData(data, null));
		processor.enableCityLocation();
		assertTrue(processor.processData(data, null));
		// With location enabled the lookup resolves the id, and the props get the matching city.
		assertEquals("101010100", processor.getCityId());
		assertEquals("北京", data.extProps.getString("w_city"));
	}

	@Test
	public void locationFixGivesTheCityByGeocodeAndLookup() throws Exception {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		WeatherCnProcessor processor = new WeatherCnProcessor(context, LOOKUP);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With the GPS provider disabled startLocation returns false; once it is enabled it
		// returns true.
		assertFalse(processor.startLocation(this, null));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(processor.startLocation(this, null));
		// needUpdate stays false while a fix is being awaited.
		assertFalse(processor.needUpdate());
		shadowOf(lm).simulateLocation(location(22.55, 114.05));
		// Idling delivers the simulated fix, after which the processor reports 0 once and stops
		// locating.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(0), reports);
		assertFalse(processor.isLocating());
		// A default locale with a decimal comma still sends the fix as 22.55,114.05
		Locale.setDefault(Locale.GERMANY);
		XPSData data = new XPSData("weather");
		// The stored fix is turned into a city name and looked up; the request list must contain
		// the lookup URL with the expected encoded name.
		assertEquals(0, run(processor, data));
		assertEquals("深圳", data.extProps.getString("w_city"));
		assertTrue(server.requests.contains(LOOKUP + "%E6%B7%B1%E5%9C%B3"));

		// No locality near the fix: no city, nothing processed
		processor = new WeatherCnProcessor(context, LOOKUP);
		// Setting location directly skips startLocation and the location manager entirely.
		processor.location = location(0, 0);
		assertFalse(processor.processData(new XPSData("far"), null));

		// No fix in 30 s
		processor = new WeatherCnProcessor(context, LOOKUP);
		reports.clear();
		processor.startLocation(this, Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView());
		// The 30 s timeout runs on main looper time, so idleFor reaches it at once and the failure
		// arrives through dataDidFail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		XException e = (XException) reports.get(0);
		// The timeout is expected to report code 65538 with the message Location failed.
		assertEquals(65538, e.code);
		assertEquals("Location failed", e.getMessage());
	}

	/**
	 * Builds a GPS-provider fix at the given coordinates, stamped with the current time.
	 */
	static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void remoteLookupTakesTheLocatorsIdOrGuangzhou() throws Exception {
		WeatherCnProcessor.remoteCityLookup = true;
		WeatherCnProcessor processor = new WeatherCnProcessor(context, null);
		XPSData data = new XPSData("weather");
		assertEquals(0, run(processor, data));
		assertEquals("101280101", processor.getCityId());
		assertEquals("广州", data.extProps.getString("w_city"));
	}

	@Test
	public void badAnswersFailOrWriteNothing() throws Exception {
		// An unknown id makes the conditions fetch fail, which is reported as an XException with
		// code 65540.
		XException e = (XException) run(new WeatherCnProcessor(context, "101999999"), new XPSData("weather"));
		assertEquals(65540, e.code);
		assertEquals("Get today weather failed!", e.getMessage());

		XPSData data = new XPSData("dongguan");
		assertEquals(0, run(new WeatherCnProcessor(context, "101281601"), data));
		// For this id the first icon is not stored in the props, while the second icon is
		// downloaded.
		assertNull(data.extProps.getString("w_icon1"));
		assertTrue(new File(data.extProps.getString("w_icon2")).exists());
		// Only image-host requests are kept, so the check ignores the data URLs.
		server.requests.removeIf(url -> !url.contains("m.weather.com.cn"));
		assertEquals(List.of("http://m.weather.com.cn/img/a2.gif"), server.requests);

		// Both requests fail and nothing is stored: the load still finishes, with no props
		server.stop();
		data = new XPSData("offline");
		assertEquals(0, run(new WeatherCnProcessor(context, "101280101"), data));
		// extProps stays null, not empty, when neither the network nor the store gave anything.
		assertNull(data.extProps);
	}
}
