/*
 * Binding is asynchronous: doBindService only asks. Once the service connects, the activity
 * registers itself so that log() receives every later line, and then post_bind() runs as the hook
 * where subclasses can read the backlog through log_history(). Until the connection, and after
 * doUnbindService, log_history() gives null and no lines arrive.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayDeque;

/**
 * Base of the client screens: binds OpenVPNService and receives each new log line through log().
 */
public class OpenVPNClientBase extends Activity {
	private OpenVPNService mBoundService;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((OpenVPNService.LocalBinder) service).getService();
			// Attaching before post_bind means new lines already reach log() by the time a
			// subclass reads the history in its hook.
			mBoundService.client_attach(OpenVPNClientBase.this);
			post_bind();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	protected void doBindService() {
		bindService(new Intent(this, OpenVPNService.class), mConnection, BIND_AUTO_CREATE);
	}

	protected void doUnbindService() {
		// Detaching first stops the service from calling log() on this activity after it unbinds.
		// mBoundService is null when the connection never completed, and then only unbindService
		// runs.
		if (mBoundService != null)
			mBoundService.client_detach(this);
		mBoundService = null;
		unbindService(mConnection);
	}

	protected ArrayDeque<OpenVPNService.LogMsg> log_history() {
		return mBoundService == null ? null : mBoundService.log_history();
	}

	/**
	 * Empty here; runs once per connection, after the activity has attached.
	 */
	protected void post_bind() {
	}

	public void log(OpenVPNService.LogMsg lm) {
	}
}
