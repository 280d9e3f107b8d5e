/*
 * Robolectric tests that run LogActivity against a real OpenVPNService: service() builds it and
 * registers its binder, so the activity's bindService connects to that instance. lines() reads the
 * shown list and strips the time prefix, so only text is compared. Together they expect two header
 * lines always on top, history replayed beneath them, raw service lines turned into readable
 * entries, delete_log emptying the service's own history, and no new lines once the activity is
 * destroyed.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.macsvpn.lt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
	/**
	 * Built from the same Build fields as the header, so the expected text follows whatever device
	 * values Robolectric reports.
	 */
	static final String RUNNING_ON = "Running on " + Build.BRAND + " " + Build.DEVICE + " (" + Build.BOARD + "),Android API " + Build.VERSION.SDK_INT;
	static final String VERSION = "Application version: 1.0 (Build 23)";

	/** Builds the service from the intent, as the host would, and lets clients bind to it. */
	static OpenVPNService service(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		OpenVPNService service = Robolectric.buildService(OpenVPNService.class, intent).create().get();
		// Without this, Robolectric would not connect a bindService for OpenVPNService to this
		// instance, and the activity would never see its history or lines.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service.onBind(intent));
		return service;
	}

	/** The listed entries, without their "[time] " prefix. */
	static List<String> lines(LogActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.logList)).getAdapter();
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			lines.add(adapter.getItem(i).toString().replaceFirst("^\\[\\d\\d:\\d\\d [AP]M\\] ", ""));
		return lines;
	}

	@Test
	public void opening_lists_header() {
		// A null intent is fine here because onStartCommand never runs, so no engine events are
		// scheduled.
		service(null);
		assertEquals(Arrays.asList(RUNNING_ON, VERSION), lines(Robolectric.setupActivity(LogActivity.class)));
	}

	@Test
	public void new_lines_show_translated() {
		OpenVPNService service = service(null);
		LogActivity activity = Robolectric.setupActivity(LogActivity.class);
		service.log("EVENT: CONNECTED");
		service.log("EVENT: WAIT_PROXY");
		// Raw text with no known keyword is expected to show as "Waiting for server reply", and
		// CONNECTED is expected to yield two entries.
		service.log("no keyword here");
		assertEquals(Arrays.asList(RUNNING_ON, VERSION, "Connected", "Tunnel core started", "Waiting for proxy", "Waiting for server reply"), lines(activity));
	}

	@Test
	public void history_replays_below_header() {
		OpenVPNService service = service(null);
		service.log("OpenVPN Start");
		service.log("EVENT: GET_CONFIG");
		// Lines logged before the activity opens come back from history, below the header, in
		// their order.
		assertEquals(Arrays.asList(RUNNING_ON, VERSION, "[START] Service requested", "Getting server configuration"), lines(Robolectric.setupActivity(LogActivity.class)));
	}

	@Test
	public void delete_log_clears_history_and_list() {
		OpenVPNService service = service(null);
		service.log("EVENT: RESOLVE");
		LogActivity activity = Robolectric.setupActivity(LogActivity.class);
		activity.findViewById(R.id.delete_log).performClick();
		// The button must clear the very deque the service holds, not only the shown list.
		assertTrue(service.log_history().isEmpty());
		assertEquals(Arrays.asList(RUNNING_ON, VERSION, "Log Cleared"), lines(activity));
	}

	@Test
	public void closing_detaches_from_service() {
		OpenVPNService service = service(null);
		ActivityController<LogActivity> controller = Robolectric.buildActivity(LogActivity.class).setup();
		controller.destroy();
		service.log("EVENT: CONNECTED");
		// After destroy the base class has dropped the service, so log_history() is null and the
		// later CONNECTED line never reaches the list.
		assertNull(controller.get().log_history());
		assertEquals(Arrays.asList(RUNNING_ON, VERSION), lines(controller.get()));
	}
}
