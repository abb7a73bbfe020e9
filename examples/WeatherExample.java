/*
 * Runs WeatherCnProcessor for one city id on an XPSDataThread, with the StandInServer's proxy in
 * the shared config, and waits for the listener callback before printing what the run put on the
 * XPSData. The test class is itself the listener, and its done flag ends the wait on success and
 * failure alike.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.stub.StandInServer;
import com.lorrazo.weather.WeatherCnProcessor;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.util.XException;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Weather example, the caller's part: weather for a city id (-Dcity=ID, default 101280101) through
 * XPSDataThread, against the stand-in set as the proxy. Prints the data's extProps and icon files.
 * Run: mvn -q test -Dtest=WeatherExample [-Dcity=101010100]
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherExample implements XPSDataListener {

	/**
	 * Set and read on the test thread only, because the callbacks arrive through the main looper
	 * that the wait loop idles.
	 */
	boolean done = false;

	public void dataDidFinish(int id) {
		System.out.println("dataDidFinish " + id);
		done = true;
	}

	public void dataDidFail(XException e) {
		System.out.println("dataDidFail " + e.code + " " + e.getMessage());
		done = true;
	}

	@Test
	public void weather() throws Exception {
		StandInServer server = new StandInServer();
		XDataService.getInstance().getConfig().setStrConfig("http-proxy", server.proxy());
		WeatherCnProcessor processor = new WeatherCnProcessor(RuntimeEnvironment.getApplication(),
				System.getProperty("city", "101280101"));
		XPSData data = new XPSData("weather");
		new XPSDataThread(processor, data, this).start();
		// There is no time limit. Each pass gives the background thread 10 ms and then runs any
		// posted callback.
		while (!done) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("extProps: " + data.extProps);
		for (String icon : new String[] { "w_icon1", "w_icon2" }) {
			// An icon is printed only when its key has a value, which is taken as a file path.
			// File.length gives 0 for a missing file.
			if (data.extProps != null && data.extProps.getString(icon) != null) {
				File file = new File(data.extProps.getString(icon));
				System.out.println(icon + ": " + file + " (" + file.length() + " bytes)");
			}
		}
		server.stop();
	}
}
