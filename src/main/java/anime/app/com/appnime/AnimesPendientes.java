/*
 * Shows the user's anime in a two-column grid, switching between a list saved for later viewing
 * and a list tied to notifications. makeQuery picks the server script for the current mode,
 * cancels any request still pending and starts an AsyncTaskHttp. That task downloads the reply off
 * the main thread, turns each JSON row into a Card appended to the shared list, and refreshes the
 * adapter. changeModeA flips the mode, resets the request counter and installs a fresh list and
 * adapter before querying again. The task reads the list and adapter fields at the moment its
 * reply arrives, not when it was started.
 */
package anime.app.com.appnime;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnimesPendientes extends AppCompatActivity {

    private RecyclerView lv;
    private CustomListAdapter2 adapter;
    /**
     * Application context, assigned after the first adapter is built; dpToPx reads screen density
     * from it.
     */
    Context ctx;
    /**
     * Device ANDROID_ID, sent as the user parameter of both list requests.
     */
    String android_id;
    ArrayList<Card> list;
    FloatingActionButton loadingBtn;
    /**
     * Works as a request counter. makeQuery adds 10 while it is below 30, so starting from -10 it
     * allows four calls (0, 10, 20, 30) and then ignores further calls until changeModeA sets it
     * back to -10.
     */
    int page = -10;
    ImageButton ib;
    View view;
    TextView title;
    /**
     * false selects the later-viewing script and true the notifications script; changeModeA
     * toggles it.
     */
    boolean notifis = false;
    /**
     * The last request. A mode switch cancels it, so its reply adds nothing to the other list.
     */
    AsyncTaskHttp task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_pendientes);

        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        loadingBtn = findViewById(R.id.loadingBtnPendientes);
        // Spins the loading button a full turn counter-clockwise every 1.5 s, forever; the tasks
        // only show or hide it.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION,-360);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setDuration(1500);
        animation.start();

        lv = findViewById(R.id.listPendientes);
        title = findViewById(R.id.titlePendientes);

        ib = findViewById(R.id.btnChange);

        list = new ArrayList<>();

        // The last argument matches notifis, false here because the activity opens in the
        // later-viewing mode.
        adapter = new CustomListAdapter2(getApplicationContext(), list, false);

        ctx = getApplicationContext();

        lv.setAdapter(adapter);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        lv.setLayoutManager(mLayoutManager);
        // Spacing is 10 dp converted to pixels, with edges excluded.
        lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
        lv.setItemAnimator(new DefaultItemAnimator());

        makeQuery();

    }

    /**
     * Converts a fixed 10 dp to pixels for the context's display density, rounded; for example,
     * density 2.0 gives 20 px and 1.5 gives 15 px.
     */
    private int dpToPx(Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, ctx.getResources().getDisplayMetrics()));
    }

    public void makeQuery(){
        // Once page reaches 30 the call does nothing, so no spinner appears and no request is
        // sent.
        if(page < 30) {
            page += 10;

            String urlfinal = Config.endpoint + "getViewLater.php?user=" + android_id;

            if (notifis) {
                urlfinal = Config.endpoint + "getAnimeFromNotifications.php?user=" + android_id;
            }

            // A cancelled AsyncTask never runs onPostExecute. This stops an older reply from
            // appending its rows after a mode switch has replaced the list. cancel(false) lets a
            // running download finish but discards its result.
            if (task != null) {
                task.cancel(false);
            }
            task = new AsyncTaskHttp(urlfinal);

            task.execute();
        }
    }


    public void changeModeA(View view){

        // Empties the current grid first, so the old rows disappear before the new adapter is set.
        list.clear();
        adapter.notifyDataSetChanged();

        if(!notifis) {
            title.setText("Mis notificaciones");
            notifis = !notifis;
            ib.setImageResource(R.drawable.ic_ver_despues);

            // Resets the counter so the new mode gets its own four requests.
            page = -10;

            // Replaces the list and adapter before makeQuery, so the reply of the task created
            // next lands in the new grid.
            list = new ArrayList<>();

            adapter = new CustomListAdapter2(getApplicationContext(), list,true);

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());
            lv.setAdapter(adapter);

            makeQuery();

            // Refreshes a list that is still empty; rows appear later, when the task's
            // onPostExecute notifies again.
            adapter.notifyDataSetChanged();

        }else{
            title.setText("Animes por ver");
            notifis = !notifis;
            ib.setImageResource(R.drawable.ic_notificame);

            page = -10;

            list = new ArrayList<>();

            adapter = new CustomListAdapter2(getApplicationContext(), list,false);

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());
            lv.setAdapter(adapter);

            makeQuery();

            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Fetches one URL on a background thread and then, on the main thread, appends the parsed
     * cards to the activity's current list.
     */
    public class AsyncTaskHttp extends  AsyncTask<String, Void, String> {

        public String url;

        /**
         * Runs on the creating thread, the main thread when called from makeQuery, so showing the
         * spinner here is allowed.
         */
        public AsyncTaskHttp(String url){
            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... param) {

            // Stays empty if the status is not 200 or the request throws; onPostExecute then fails
            // to parse "" and only logs.
            String retorno = "";

            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(this.url);

            try
            {

                HttpResponse response = client.execute(get);
                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200)
                {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String linha = "";
                    // readLine drops line breaks, so the body is joined into a single line before
                    // parsing.
                    while ((linha = rd.readLine()) != null)
                    {
                        retorno+=linha;
                    }
                }

            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Releases the client's connections whether the request succeeded, failed or
                // returned a non-200 status.
                client.getConnectionManager().shutdown();
            }


            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject obj = new JSONObject(result);

                // The reply must be an object with a status member. Any status other than OK is
                // shown to the user as a toast, and nothing is added.
                if (obj.getString("status").equals("OK")) {
                    // The id member carries the rows; it is read as text and parsed as a JSON
                    // array.
                    JSONArray array = new JSONArray(obj.getString("id"));

                    for(int i=0; i < array.length(); i++){
                        JSONObject row = array.getJSONObject(i);
                        // Each row needs img_portada, img_size, titulo, id and sinopsis, and the
                        // image names get their prefixes from Config. A missing key throws, which
                        // ends the loop but keeps the rows already added.
                        list.add(new Card(Config.resource_portada + row.getString("img_portada"), Config.resource_banner + row.getString("img_size"), row.getString("titulo"), row.getString("id"), row.getString("sinopsis")));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), obj.getString("status"), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                // Catches anything thrown while parsing, including the empty reply from a failed
                // download, and logs the raw text.
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            } finally {
                // Runs on success and on failure alike, so the grid is refreshed and the spinner
                // hidden even when parsing fails.
                adapter.notifyDataSetChanged();
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Holds the column count, pixel spacing and edge flag it is built with; this activity always
     * passes 2 columns, 10 dp in pixels and false.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

    }

}
