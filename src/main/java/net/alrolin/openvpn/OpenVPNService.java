/*
 * Each start intent logs a start line and hands its config to OpenVPNEngine, which reports back
 * through event() as "EVENT: " plus the name. Every line passes through log(), which appends it to
 * an unbounded history and then pushes it to each attached client in attach order, on the caller's
 * thread. log_history() returns the live deque, so whoever holds it can read or clear the same
 * history the service appends to.
 */
package net.alrolin.openvpn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Runs the connection and keeps its log. Each line is kept in the history and handed at once to
 * every client bound to the service.
 */
public class OpenVPNService extends Service implements OpenVPNEngine.EventReceiver {
	public static final String EXTRA_CONFIG = "config";

	private final ArrayDeque<LogMsg> log_history = new ArrayDeque<LogMsg>();
	private final ArrayList<OpenVPNClientBase> clients = new ArrayList<OpenVPNClientBase>();

	public static class LogMsg {
		/** One log line, with its trailing newline. */
		public final String line;

		LogMsg(String line) {
			this.line = line;
		}
	}

	public class LocalBinder extends Binder {
		OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder, but every binder returns this same service instance.
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("OpenVPN Start");
		OpenVPNEngine.connect(intent.getStringExtra(EXTRA_CONFIG), this);
		// The system will not recreate the service by itself after killing it.
		return START_NOT_STICKY;
	}

	public void event(String name) {
		log("EVENT: " + name);
	}

	void log(String text) {
		// So every LogMsg.line ends in "\n": "OpenVPN Start" is stored as "OpenVPN Start\n".
		LogMsg lm = new LogMsg(text + "\n");
		log_history.add(lm);
		// History is appended first, so a client reading log_history() inside log() already sees
		// the new line.
		for (OpenVPNClientBase client : clients)
			client.log(lm);
	}

	ArrayDeque<LogMsg> log_history() {
		return log_history;
	}

	void client_attach(OpenVPNClientBase client) {
		clients.add(client);
	}

	void client_detach(OpenVPNClientBase client) {
		clients.remove(client);
	}
}
