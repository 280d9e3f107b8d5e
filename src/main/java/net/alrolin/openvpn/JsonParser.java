/*
 * Downloads the full text at the URL held in the server_link string resource and hands the raw
 * response to a ServerListener, without parsing it. start() launches the AsyncTask. The listener
 * is told that loading began on the UI thread, the body is read on a background thread, and then
 * the listener gets a progress-off call followed by the response. setServerListener must be called
 * before start(), because both UI-thread callbacks use the listener.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.os.AsyncTask;

import com.macsvpn.lt.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonParser {
    private Context cont;
    private ServerListener sl;

    public JsonParser(Context context) {
        cont = context;
    }

    public void setServerListener(ServerListener serverListener) {
        sl = serverListener;
    }

    /**
     * AsyncTask.execute must be called from the main thread; the resource string becomes params[0]
     * in doInBackground.
     */
    public void start() {
        String serverLink = cont.getResources().getString(R.string.server_link);
        try {
            new ConfigManager().execute(serverLink);
        } catch (Exception e) {
        }

    }

    public class ConfigManager extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();

                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.connect();

                int charsRead;
                char[] buffer = new char[1024];
                Reader inputStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // read returns -1 at end of stream, which ends the loop. Each pass appends only
                // the charsRead characters actually filled, so a 2500-character body could arrive
                // as 1024 + 1024 + 452.
                while ((charsRead = inputStreamReader.read(buffer, 0, buffer.length)) > 0) {
                    stringBuilder.append(buffer, 0, charsRead);
                }
                inputStreamReader.close();

                return stringBuilder.toString();
            } catch (Exception e) {

            } finally {
                // This runs after the return value is built, so the connection is released on
                // success and on failure alike.
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Any exception while connecting or reading lands here. onResponse then receives null
            // and must handle it.
            return null;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground starts.
            sl.onProgressChanged(true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            // This runs on the UI thread with the downloaded text, or null after a failure.
            sl.onProgressChanged(false);
            sl.onResponse(s);
            super.onPostExecute(s);
        }
    }


}
