/*
 * Posts one XML body with action "save" to the XPS items address twice through XConnection, once
 * with the passcode the StandInServer is given and once with another, and prints each outcome. The
 * shared XConfig from XDataService carries the proxy, group and passcode, so each is set before
 * the XConnection for that pass is made.
 */
import com.lorrazo.stub.StandInServer;
import com.lorrazo.xlib.dataservice.XConfig;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataService;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP example: a doPost with an action and a body to the stand-in's XPS endpoint, with a group and
 * passcode configured, then the same with a wrong passcode.
 * Run: mvn -q test -Dtest=HttpExample
 */
@RunWith(RobolectricTestRunner.class)
public class HttpExample {

	@Test
	public void post() throws Exception {
		StandInServer server = new StandInServer();
		// The first loop value matches this one and the second does not.
		server.passcode = "secret";
		XConfig config = XDataService.getInstance().getConfig();
		config.setStrConfig("http-proxy", server.proxy());
		config.setStrConfig("group", "xps01");
		for (String passcode : new String[] { "secret", "wrong" }) {
			config.setStrConfig("passcode", passcode);
			XConnection con = new XConnection();
			byte[] body = con.doPost("http://xps.test/xps/items", "save",
					"<items><item>1</item></items>".getBytes(StandardCharsets.UTF_8));
			// A null body is printed as null instead of being decoded.
			System.out.println("passcode " + passcode + ": result " + con.result + ", httpCode " + con.httpCode
					+ ", message " + con.message + ", body "
					+ (body == null ? null : new String(body, StandardCharsets.UTF_8)));
		}
		server.stop();
	}
}
