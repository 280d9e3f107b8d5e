/*
 * Callbacks of a config fetch: progress shown or hidden, then the text or null.
 */
package net.alrolin.openvpn;

public interface ServerListener {
	void onProgressChanged(boolean show);

	void onResponse(String response);
}
