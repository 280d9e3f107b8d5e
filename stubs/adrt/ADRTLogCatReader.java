/*
 * Stand-in for the IDE's debug log hook, which no registry serves: it reads nothing and does
 * nothing, so that the app runs outside that IDE.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String packageName) {
	}
}
