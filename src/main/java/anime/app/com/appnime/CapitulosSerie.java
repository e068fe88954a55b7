/*
 * Shows one anime's banner, title, description and chapter list, loading the chapters page by page
 * from the server as the user scrolls to the end. The intent extras id, title, desc and portada
 * are read without null checks. makeQuery advances the page offset, cancels any earlier request
 * and starts an AsyncTaskHttp. Its onPostExecute appends Chapter rows or, on a non-OK status,
 * marks the list as complete. flag_loading and finishedLoaded gate the scroll listener, and
 * changeOrder resets the paging state before reloading in the other order. ViewLater and notifyMe
 * each send one request through HttpRequests and report the result in a toast.
 */
package anime.app.com.appnime;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.startapp.android.publish.adsCommon.StartAppAd;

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

public class CapitulosSerie extends AppCompatActivity {

    TextView tvt;
    TextView tvd;
    ImageView iv;
    ListView lv;
    /**
     * Offset sent to the server, advanced by 20 before each request; the first request asks for
     * page=0, then 20, then 40.
     */
    int page = -20;
    /**
     * True while a scroll-triggered request is outstanding; onPostExecute clears it.
     */
    boolean flag_loading;
    ArrayList<Chapter> list;
    ChapterListAdapter adapter;
    ImageView btnOrder;
    /**
     * Sort order sent to the server; changeOrder flips it between DESC and ASC.
     */
    String order = "DESC";
    FloatingActionButton loadingBtn;
    /**
     * Set when the server answers with a non-OK status. It blocks further scroll loading until
     * changeOrder clears it.
     */
    boolean finishedLoaded = false;
    /**
     * The last page request. A new order cancels it, so an old reply adds nothing to the new list.
     */
    AsyncTaskHttp task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capitulos_serie);

        finishedLoaded = false;

        // Home.vistoAd is static, so the ad and its notice appear once for the lifetime of the
        // class, not once per anime opened.
        if(!Home.vistoAd) {

            Toast.makeText(getApplicationContext(), "Este anuncio sólo se mostrará una vez cada vez que abras la app, si deseas removerlo puedes comprar la versión pro por 1 dolar de por vida." , Toast.LENGTH_LONG).show();
            StartAppAd.showAd(this);
            Home.vistoAd = true;

        }

        loadingBtn = findViewById(R.id.loadingBtnCapitulos);
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION,-360);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setDuration(1500);
        animation.start();

        lv = findViewById(R.id.lvChaptesAnime);
        tvt = findViewById(R.id.tvTitleAnime);
        tvd = findViewById(R.id.tvDescAnime);
        iv = findViewById(R.id.ivBannerAnime);
        btnOrder = findViewById(R.id.btnOrder);
        tvd.setMovementMethod(new ScrollingMovementMethod());

        list = new ArrayList<>();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked chapter's title and id are handed to VerEpisodio as the extras
                // Episodio and Id.
                Chapter ch = list.get(position);

                Intent chapter = new Intent(getApplicationContext(), VerEpisodio.class);
                chapter.putExtra("Episodio", ch.getTitulo());
                chapter.putExtra("Id", ch.getId());
                startActivity(chapter);
            }

        });

        // getExtras() is dereferenced directly, so starting this activity without extras throws.
        tvd.setText(getIntent().getExtras().getString("desc"));
        tvt.setText(getIntent().getExtras().getString("title"));

        Glide.with(getApplicationContext()).load(getIntent().getExtras().getString("portada")).into(iv);

        // The adapter wraps the same list that onPostExecute and changeOrder modify, so
        // notifyDataSetChanged is enough to show their changes.
        adapter = new ChapterListAdapter(getApplicationContext(), R.layout.list_chapter_style, list);
        lv.setAdapter(adapter);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !flag_loading && isScrollable() && finishedLoaded == false) {
                    // Set before the request, so the repeated onScroll calls while the list stays
                    // at the bottom do not start duplicate requests.
                    flag_loading = true;
                    makeQuery();
                }
            }

        });

        // Initial load, made without setting flag_loading.
        makeQuery();

    }


    /**
     * Returns false only when the first row starts at or below the top, the last row ends within
     * the height, and every item has a row on screen. For example, 5 chapters that all fit give 5
     * children for 5 items, so false; 20 chapters with 8 visible give true. It reads the first and
     * last child rows, so it needs at least one; onScroll calls it only after checking
     * totalItemCount != 0.
     */
    public boolean isScrollable(){
        boolean scr = false;
        int lastItem = lv.getChildCount() - 1;

        if(lv.getChildAt(lastItem).getBottom() <= lv.getHeight() && lv.getChildAt(0).getTop() >= 0){

            if(lv.getChildCount() != lv.getCount())
            {
                scr = true;
            }

        }else{
            scr = true;
        }

        return scr;

    }

    public void changeOrder(View view){

        // Both paging fields return to their start values, so the reordered list loads from page=0
        // again.
        page = -20;
        finishedLoaded = false;

        if(order.equals("ASC")){
            order = "DESC";
            list.clear();

            btnOrder.setImageResource(R.drawable.ic_mode_down);

        }else{
            order = "ASC";
            list.clear();

            btnOrder.setImageResource(R.drawable.ic_mode_up);
        }
        // Shows the emptied list at once; rows for the new order arrive with the task's reply.
        adapter.notifyDataSetChanged();

        // makeQuery cancels any task still pending, so that task's onPostExecute never runs. The
        // new task's reply clears flag_loading in its place.
        makeQuery();

    }

    /**
     * Has no guard of its own, so callers decide when another page is due. The first call sends
     * page=0, the anime's id extra, order=DESC and Home.userid as user.
     */
    public void makeQuery(){

        page += 20;
        String usr = Home.userid;

        String urlfinal = Config.endpoint + "getAnimeChapters.php?page=" + page + "&id=" + getIntent().getExtras().getString("id") + "&order=" + order+"&user="+usr;

        if (task != null) {
            task.cancel(false);
        }
        task = new AsyncTaskHttp(urlfinal);

        task.execute();

    }

    public class AsyncTaskHttp extends  AsyncTask<String, Void, String> {

        public String url;

        /**
         * Built on the main thread by makeQuery, so the spinner can be shown here.
         */
        public AsyncTaskHttp(String url){
            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... param) {

            // Left empty on a non-200 status or an exception; parsing "" then fails and is only
            // logged.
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
                // Releases the client's connections on every path, including failures.
                client.getConnectionManager().shutdown();
            }


            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject obj = new JSONObject(result);

                if (obj.getString("status").equals("OK")) {
                    // The id member holds the chapter rows as text, parsed here into a JSON array.
                    JSONArray array = new JSONArray(obj.getString("id"));

                    for(int i=0; i < array.length(); i++){
                        JSONObject row = array.getJSONObject(i);
                        // Each row needs episodio, cid and viewed. A missing key throws, which
                        // ends the loop with the earlier rows kept.
                        list.add(new Chapter("Episodio: " + row.getString("episodio"), row.getString("cid"), null, row.getString("viewed"), null));
                    }
                } else {

                    // A non-OK status, such as the reply past the last page, stops further scroll
                    // loading.
                    finishedLoaded = true;
                }

            } catch (Throwable t) {
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
                // The finally block still runs after this return, so flag_loading is cleared and
                // the spinner hidden even for unreadable replies.
                return;
            } finally {
                flag_loading = false;
                adapter.notifyDataSetChanged();
                loadingBtn.setVisibility(View.INVISIBLE);
            }

        }

    }


    public void ViewLater(View view){
        final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        HttpRequests hrs = new HttpRequests();
        // Asks the server to add this anime, by its id extra, to the later-viewing list of the
        // user identified by ANDROID_ID.
        String url = Config.endpoint + "ViewLater.php?id=" + getIntent().getExtras().getString("id") + "&user=" + android_id;
        hrs.setURL(url);
        hrs.generateRequestAsync(new HttpRequests.Callback() {
            @Override
            public void onResponse(String jsonReturnRec) {

                JSONObject obj;

                try {
                    obj = new JSONObject(jsonReturnRec);

                    // On OK the toast names the anime from the title extra; otherwise the server's
                    // status text is shown.
                    if(obj.getString("status").equals("OK")){

                        Toast.makeText(getApplicationContext(), "Se agregó el anime " + getIntent().getExtras().getString("title") + " a la lista para verlo más tarde.", Toast.LENGTH_SHORT).show();

                    }else{

                        Toast.makeText(getApplicationContext(), obj.getString("status"), Toast.LENGTH_SHORT).show();

                    }

                } catch (Throwable t){
                    Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturnRec + "\"");
                }
            }
        });

    }

    public void notifyMe(View view){

        String notifyAndroidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        // The Firebase token is sent as fbid so the server can address push messages to this
        // device.
        String fireBaseId = FirebaseInstanceId.getInstance().getToken();

        HttpRequests notifyRequests = new HttpRequests();
        // Registers this device for messages about new chapters of this anime.
        String notifyUrl = Config.endpoint + "NotifyMe.php?id="
                + getIntent().getExtras().getString("id")
                + "&user=" + notifyAndroidId
                 + "&fbid=" + fireBaseId;

        notifyRequests.setURL(notifyUrl);
        notifyRequests.generateRequestAsync(new HttpRequests.Callback() {
            @Override
            public void onResponse(String notifyJson) {

                JSONObject obj;

                try {
                    obj = new JSONObject(notifyJson);

                    if(obj.getString("status").equals("OK")){

                        Toast.makeText(getApplicationContext(), "Se te notificará cada vez sea agregado un nuevo capítulo al anime " + getIntent().getExtras().getString("title") + ".", Toast.LENGTH_SHORT).show();

                    }else{

                        Toast.makeText(getApplicationContext(), obj.getString("status"), Toast.LENGTH_SHORT).show();

                    }

                } catch (Throwable t){
                    Log.e("My App", "Could not parse malformed JSON: \"" + notifyJson + "\"");
                }
            }
        });


    }

    public void backBack(View view){

        // Closes this screen and returns to the previous one.
        finish();

    }

}
