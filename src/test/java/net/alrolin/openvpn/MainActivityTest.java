/*
 * Runs MainActivity against a local HTTP server and checks what it starts, then drives
 * OpenVPNService through OpenVPNEngine's timed events to check what the log screen shows each
 * second. start() opens the activity and idles the main looper until the spinner hides, failing if
 * it is still shown after about five seconds. The server listens on loopback at the port of
 * R.string.server_link and answers each path with the file of that name under stubs/server.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.macsvpn.lt.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Resolved against the working directory of the test run.
	 */
	static final Path SERVER = Paths.get("stubs/server");

	/** Starts MainActivity and waits until its fetch has answered. */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// setContentView(progress) makes the spinner the content view's only child.
		View progress = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Up to 500 rounds of 10 ms, about five seconds. Sleeping gives the fetch time, and idling
		// runs what it posted to the main looper, including onProgressChanged(false).
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.GONE, progress.getVisibility());
		return activity;
	}

	@Test
	public void fetches_config_then_starts_service_and_log() throws Exception {
		// Reusing the port of the app's own link makes the fetch reach this server without
		// changing the app.
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_link)).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// The path minus its leading slash names the file, so "/config.ovpn" serves
			// stubs/server/config.ovpn; a missing file makes readAllBytes throw inside the
			// handler.
			byte[] body = Files.readAllBytes(SERVER.resolve(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			MainActivity activity = start();
			Intent service = shadowOf(activity).getNextStartedService();
			assertEquals(OpenVPNService.class.getName(), service.getComponent().getClassName());
			// The extra must equal the file's whole text, byte for byte.
			assertEquals(new String(Files.readAllBytes(SERVER.resolve("config.ovpn"))), service.getStringExtra(OpenVPNService.EXTRA_CONFIG));
			assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// A delay of 0 closes the listener at once and frees the port for the next test.
			server.stop(0);
		}
	}

	@Test
	public void no_server_shows_message_and_starts_nothing() throws Exception {
		// No server is started here, so the fetch yields no config and onResponse(null) shows the
		// toast.
		MainActivity activity = start();
		assertEquals("Could not get the server config", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedService());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void started_service_reports_connection_to_open_log() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenVPNService.class).putExtra(OpenVPNService.EXTRA_CONFIG, "client\n");
		// Calling onStartCommand directly logs "OpenVPN Start" and has OpenVPNEngine post its five
		// events at 1 to 5 seconds on the main looper.
		LogActivityTest.service(intent).onStartCommand(intent, 0, 1);
		LogActivity activity = Robolectric.setupActivity(LogActivity.class);
		List<String> expected = Arrays.asList(LogActivityTest.RUNNING_ON, LogActivityTest.VERSION, "[START] Service requested",
				"Resolving server host", "Waiting for server reply", "Getting server configuration", "Assigning ip address", "Connected", "Tunnel core started");
		// How many entries stand after each second: one an event, two for CONNECTED.
		for (int shown : new int[] {3, 4, 5, 6, 7}) {
			// Trace: before any idle, the 2 header lines plus the start line give 3 entries.
			// Seconds 1 to 4 add RESOLVE, WAIT, GET_CONFIG and ASSIGN_IP, for 4, 5, 6 and 7
			// entries. The fifth idle then delivers CONNECTED.
			assertEquals(expected.subList(0, shown), LogActivityTest.lines(activity));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// CONNECTED adds two entries, so 7 + 2 = 9 entries, the whole expected list.
		assertEquals(expected, LogActivityTest.lines(activity));
	}
}
