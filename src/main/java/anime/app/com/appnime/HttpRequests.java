/*
 * Fetches a URL with a plain HTTP GET and returns the whole body as one string. Callers set the
 * URL with setURL and then call either generateRequest, which blocks, or generateRequestAsync,
 * which runs it on an AsyncTask thread and delivers the body to a Callback on the main thread. The
 * connection and reader are instance fields, so one instance should serve one request at a time.
 */
package anime.app.com.appnime;

import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequests {

    private String urlSent;
    private static final String TAG = "HttpRequests";
    HttpURLConnection connection;
    BufferedReader br;

    public String getURL() {
        return urlSent;
    }

    public void setURL(String URL) {
        this.urlSent = URL;
    }

    public String generateRequest() {
        String line="";
        try {
            URL url = new URL(getURL());
            // permitAll lifts the StrictMode checks for the calling thread, so a network call made
            // on the main thread is not rejected.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            InputStream stream = connection.getInputStream();
            br = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            // readLine drops line breaks, so a body of two lines "a" and "b" comes back as "ab".
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            line = buffer.toString();

            // The finally block still runs before this return, disconnecting and closing the
            // reader.
            return line;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception. It returns "" if the failure came before any line was
        // read, otherwise the last line read before the failure.
        return line;
    }

    /** Receives the body that generateRequestAsync fetched, on the main thread. */
    public interface Callback {
        void onResponse(String body);
    }

    /**
     * Runs generateRequest on a background thread, so the calling (UI) thread never waits for the
     * server, and hands its body to callback on the main thread.
     */
    public void generateRequestAsync(final Callback callback) {
        // doInBackground runs off the main thread. onPostExecute runs on the main thread, which is
        // why callbacks can show toasts and change adapters.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return generateRequest();
            }

            @Override
            protected void onPostExecute(String body) {
                callback.onResponse(body);
            }
        }.execute();
    }
}
