/*
 * Stand-in for the VPN engine, the native core that builds the tunnel on the device and can't be
 * had here. It builds no tunnel: it reports a connection's events one at a time, posted on the
 * main thread about a second apart.
 */
package net.alrolin.openvpn;

import android.os.Handler;
import android.os.Looper;

public class OpenVPNEngine {
	private static final String[] EVENTS = {"RESOLVE", "WAIT", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"};

	public interface EventReceiver {
		void event(String name);
	}

	public static void connect(String config, final EventReceiver receiver) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (int i = 0; i < EVENTS.length; i++) {
			final String name = EVENTS[i];
			handler.postDelayed(new Runnable() {
				public void run() {
					receiver.event(name);
				}
			}, 1000L * (i + 1));
		}
	}
}
