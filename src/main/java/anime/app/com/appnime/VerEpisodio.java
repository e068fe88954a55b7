/*
 * Shows the chapter title from the "Episodio" extra, then asks getChapter.php for the chapter
 * named by the "Id" extra on behalf of Home.userid. An OK answer loads the URL in its "id" field
 * into the WebView, and any other status is shown as a toast.
 */
package anime.app.com.appnime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Plays one chapter: asks getChapter.php for the video URL of the chapter cid in the "Id" extra
 * and loads it in a WebView kept inside by PreventWebView.
 */
public class VerEpisodio extends AppCompatActivity {

    TextView tvTitle;
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_episodio);

        tvTitle = findViewById(R.id.tvEpisodio);
        wv = findViewById(R.id.wvEpisodio);
        // Set before any URL is loaded, so page navigation goes through PreventWebView.
        wv.setWebViewClient(new PreventWebView());
        tvTitle.setText(getIntent().getExtras().getString("Episodio"));

        HttpRequests hrs = new HttpRequests();
        hrs.setURL(Config.endpoint + "getChapter.php?id=" + getIntent().getExtras().getString("Id") + "&user=" + Home.userid);
        // The callback runs after onCreate returns, so the WebView stays empty until the answer
        // arrives.
        hrs.generateRequestAsync(new HttpRequests.Callback() {
            @Override
            public void onResponse(String jsonReturn) {
                try {
                    JSONObject obj = new JSONObject(jsonReturn);

                    if (obj.getString("status").equals("OK")) {
                        wv.loadUrl(obj.getString("id"));
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("status"), Toast.LENGTH_SHORT).show();
                    }

                } catch (Throwable t) {
                    // Any failure, including a missing field, only logs the raw answer, leaving
                    // the title and an empty WebView.
                    Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturn + "\"");
                }
            }
        });
    }

}
