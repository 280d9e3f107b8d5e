/*
 * Shows a list of timestamped, HTML-formatted status lines built from the OpenVPN service's raw
 * log text. onCreate sets up the list and adapter, adds device and version header lines, and binds
 * to the service. post_bind then replays the service's stored history through refresh_log_view,
 * and log() handles messages that arrive later. Each raw line is matched against keywords, and
 * each match appends a friendly entry through addLog, which also timestamps the entry, refreshes
 * the view and scrolls. The delete button clears the service history and the visible list, then
 * re-adds the header.
 */
package net.alrolin.openvpn;

import adrt.ADRTLogCatReader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.macsvpn.lt.R;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;

public class LogActivity extends OpenVPNClientBase implements View.OnClickListener {

	private LogAdapter adapter;
	/**
	 * This is the adapter's backing list, so adding to it and calling notifyDataSetChanged updates
	 * the view.
	 */
	private ArrayList<Spanned> arrayLog;
	private ListView logList;
	/**
	 * 12-hour time, so an entry reads like "[03:07 PM] Connected".
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.example");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		logList = findViewById(R.id.logList);
		arrayLog = new ArrayList<Spanned>();
		adapter = new LogAdapter(this, arrayLog);
		logList.setAdapter(adapter);

		FloatingActionButton delete_log = findViewById(R.id.delete_log);
		delete_log.setOnClickListener(this);
		addHeader();

		doBindService();
	}


	/**
	 * If the package lookup throws, only the version line is skipped.
	 */
	private void addHeader() {
		addLog("Running on " + Build.BRAND + " " + Build.DEVICE + " (" + Build.BOARD + "),Android API " + Build.VERSION.SDK);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			addLog("Application version: " + pinfo.versionName + " (Build 23)");
		} catch (Exception ex) {}
	}

	public void onClick(View view) {
		// The service-side history is cleared too, so a later refresh_log_view cannot replay the
		// old lines.
		log_history().clear();
		arrayLog.clear();
		addHeader();
		addLog("Log Cleared");
	}

	protected void post_bind() {
		refresh_log_view();
		super.post_bind();
	}

	/**
	 * Only messages containing a newline are examined; a message without "\n" adds nothing.
	 */
	public void log(OpenVPNService.LogMsg lm) {
		if (lm.line.contains("\n")) {

			String[] split = lm.line.split("\n");
			for (int i = 0; i < split.length; i += 1) {
				String value = split[i];

				// These are independent ifs, not else-ifs, so one line can yield several entries
				// in check order. For example, "EVENT: WAIT_PROXY" matches both "WAIT_PROXY" and
				// "EVENT: WAIT" and adds "Waiting for proxy" and then "Waiting for server reply".
				if (value.contains("OpenVPN Start")) {
					addLog("<b>[START] Service requested</b>");
				} if (value.contains("RESOLVE")) {
					addLog("Resolving server host");
				} if (value.contains("WAIT_PROXY")) {
					addLog("Waiting for proxy");
				} if (value.contains("EVENT: WAIT")) {
					addLog("Waiting for server reply");
				} if (value.contains("TO PROXY:")) {
					addLog("Injecting");
				} if (value.contains("FROM PROXY:")) {
					addLog("<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.");
				} if (value.contains("EVENT: RECONNECTING")) {
					addLog("<b>Reconnecting..</b>");
				} if (value.contains("GET_CONFIG")) {
					addLog("Getting server configuration");
				} if (value.contains("PUSH_REQUEST")) {
					addLog("Pushing request to server");
				} if (value.contains("EVENT: AUTH_FAILED")) {
					addLog("Authentication Failed");
				} if (value.contains("ASSIGN_IP")) {
					addLog("Assigning ip address");
				} if (value.contains("CONNECTION_TIMEOUT")) {
					addLog("Connection timeout");
				} if (value.contains("EVENT: CONNECTED")) {
					addLog("<b>Connected</b>");
					addLog("Tunnel core started");
				} if (value.contains("DISCONNECTED")) {
					addLog("<b>Disconnected</b>");
				} if (value.contains("OpenVPN Stop")) {
					addLog("<b>[STOP] Service requested</b>");
				}
			}
		}
	}

	/**
	 * A null history adds nothing.
	 */
	private void refresh_log_view() {
		ArrayDeque<OpenVPNService.LogMsg> history = log_history();
		if (history != null) {
			StringBuilder sb = new StringBuilder();
			// Messages are joined with no separator, so a message without a trailing newline
			// merges with the next one: "A" followed by "B\n" becomes the line "AB".
			for (OpenVPNService.LogMsg lm : history)
				sb.append(lm.line);
			if (sb.toString().contains("\n")) {

				String[] split = sb.toString().split("\n");
				for (int i = 0; i < split.length; i += 1) {
					String value = split[i];

					if (value.contains("OpenVPN Start")) {
						addLog("<b>[START] Service requested</b>");
					} if (value.contains("RESOLVE")) {
						addLog("Resolving server host");
					} if (value.contains("WAIT_PROXY")) {
						addLog("Waiting for proxy");
					} if (value.contains("EVENT: WAIT")) {
						addLog("Waiting for server reply");
					} if (value.contains("TO PROXY:")) {
						addLog("Injecting");
					} if (value.contains("FROM PROXY:")) {
						addLog("<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.");
					} if (value.contains("EVENT: RECONNECTING")) {
						addLog("<b>Reconnecting..</b>");
					} if (value.contains("GET_CONFIG")) {
						addLog("Getting server configuration");
					} if (value.contains("PUSH_REQUEST")) {
						addLog("Pushing request to server");
					} if (value.contains("EVENT: AUTH_FAILED")) {
						addLog("Authentication Failed");
					} if (value.contains("ASSIGN_IP")) {
						addLog("Assigning ip address");
					} if (value.contains("CONNECTION_TIMEOUT")) {
						addLog("Connection timeout");
					} if (value.contains("EVENT: CONNECTED")) {
						addLog("<b>Connected</b>");
						addLog("Tunnel core started");
					} if (value.contains("DISCONNECTED")) {
						addLog("<b>Disconnected</b>");
					} if (value.contains("OpenVPN Stop")) {
						addLog("<b>[STOP] Service requested</b>");
					}
				}
			}
		}
	}
	/**
	 * Html.fromHtml renders the <b> tags used by the callers as bold.
	 */
	private void addLog(String value) {
		arrayLog.add(Html.fromHtml("[" + dateFormat.format(new Date()) + "] " + value));
		adapter.notifyDataSetChanged();
		// The item is added before scrolling, so the list count is at least 1 and the scroll
		// target is never negative.
		adapter.toBottom(logList);
	}

	@Override
	protected void onDestroy() {
		// This pairs with doBindService in onCreate.
		doUnbindService();
		super.onDestroy();
	}

	private class LogAdapter extends ArrayAdapter<Spanned> {
		private TextView tv;
		public LogAdapter(Context context,ArrayList<Spanned> list) {
			super(context, R.layout.log_item, list);
		}

		@Override
		public View getView(int pos, View convertView,ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View logView = LayoutInflater.from(getContext()).inflate(R.layout.log_item,parent,false);
			tv = logView.findViewById(R.id.log_item_text);
			tv.setText(getItem(pos));
			return logView;
		}

		public void toBottom(ListView listview) {
			// Posting delays the scroll until the list has handled the data change, so it reaches
			// the newly added last row.
			listview.post(new ScrollToBottom(listview));
		}

		class ScrollToBottom implements Runnable {
			private final ListView list;

			public void run() {
				list.smoothScrollToPosition(list.getCount() - 1);
			}

			ScrollToBottom(ListView list) {
				this.list = list;
			}
		}
	}
}
