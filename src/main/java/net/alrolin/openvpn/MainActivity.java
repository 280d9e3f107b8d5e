/*
 * Shows a bare progress spinner while a JsonParser fetches the server config, and hears back
 * through the ServerListener callbacks this activity implements. A non-null reply starts
 * OpenVPNService with the config text and opens LogActivity; a null reply only shows a toast and
 * starts nothing.
 */
package net.alrolin.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Fetches the server config, then starts the connection with it and opens the log screen.
 */
public class MainActivity extends Activity implements ServerListener {
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progress = new ProgressBar(this);
		setContentView(progress);
		JsonParser parser = new JsonParser(this);
		parser.setServerListener(this);
		parser.start();
	}

	public void onProgressChanged(boolean show) {
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onResponse(String response) {
		if (response == null) {
			Toast.makeText(this, "Could not get the server config", Toast.LENGTH_SHORT).show();
			return;
		}
		// The config travels as the EXTRA_CONFIG string, which OpenVPNService.onStartCommand hands
		// to OpenVPNEngine.connect.
		startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_CONFIG, response));
		startActivity(new Intent(this, LogActivity.class));
	}
}
