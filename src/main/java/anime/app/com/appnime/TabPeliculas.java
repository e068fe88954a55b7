/*
 * Shows a two-column grid of cards fetched page by page from a server script, filtered by the text
 * of the shared search view. setMenuVisibility builds the list, adapter and scroll listener the
 * first time the menu is shown, then asks for the first page. makeQuery builds the URL from page
 * and search and starts an AsyncTaskHttp, whose reply becomes Card objects appended to listPelis
 * on the UI thread. The loading flag links them: makeQuery sets it, each finished reply clears it,
 * and the scroll listener asks for the next page only while it is false.
 */
package anime.app.com.appnime;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabPeliculas extends Fragment {

    public static final String TAG = "TabPeliculas";

    private CustomListAdapter adapter;
    private RecyclerView lv;
    /**
     * Cards shown by the grid. It is handed to the adapter, and every add or clear in this class
     * is followed by notifyDataSetChanged. It stays null until setMenuVisibility first sets up the
     * fragment, which is how that method knows setup has not run yet.
     */
    ArrayList<Card> listPelis;
    View view;

    FloatingActionButton loadingBtn;
    /**
     * Current query text; the empty string means makeQuery sends no search parameter.
     */
    String search = "";
    /**
     * Offset of the last page requested. makeQuery adds 10 before building the URL, so starting at
     * -10 makes the first request page=0, the next page=10, and so on.
     */
    int page = -10;
    /**
     * The script that serves this tab's cards. TabAnimesRecientes, TabCategorias and TabOvas set
     * their own.
     */
    String script = "getPeliculas.php";

    Context ctx;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * Cancelled in onDestroy, which ends the timer's thread.
     */
    private Timer timer=new Timer();
    private final long DELAY = 1000;
    /**
     * True while a page request is on its way, so scrolling asks for no other page meanwhile.
     */
    private boolean loading = true;
    /**
     * The last page request. A new query cancels it, so an old reply adds nothing to the new list.
     */
    AsyncTaskHttp task;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_peliculas, container, false);

        loadingBtn = view.findViewById(R.id.loadingBtnPelis);
        // Spins the loading button endlessly: each 1500 ms cycle turns it to -360 degrees, one
        // full counterclockwise turn. AsyncTaskHttp only toggles its visibility, never the
        // animation.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setDuration(1500);
        animation.start();
        return view;
    }

    /**
     * Returns false only when the last child's bottom is not below the list's height, the first
     * child's top is not above 0, and the child count equals the number of cards, that is, every
     * card fits on screen. Otherwise it returns true. Example: 4 cards, all drawn inside the view,
     * give false.
     */
    public boolean isScrollable(){
        int last = lv.getChildCount()-1;
        boolean flag=true;

        if(!((lv.getChildAt(last).getBottom() > lv.getHeight()) || (lv.getChildAt(0).getTop() < 0))) {
            if (lv.getChildCount() != listPelis.size()){
                flag=true;
            }else{
                flag = false;
            }
        }
        return flag;
    }


    /**
     * Fetches one page on a background thread and appends it to listPelis on the UI thread. The
     * constructor shows the loading button, so it is created on the UI thread, as makeQuery does.
     */
    public class AsyncTaskHttp extends AsyncTask<String, Void, String> {
        public String url;
        public AsyncTaskHttp (String url){
            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Stays empty when the status is not 200 or the request throws. onPostExecute then
            // fails to parse it, logs it, and still hides the button and clears loading.
            String retorno = "";

            // A new client per request; the finally block shuts its connection manager down
            // whether or not the call succeeded.
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse resposta = client.execute(get);
                StatusLine statusLine = resposta.getStatusLine();
                int codigoStatus = statusLine.getStatusCode();
                if (codigoStatus == 200) {
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(resposta.getEntity().getContent())
                    );
                    String linha = "";
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string; JSON treats newlines between tokens as whitespace only.
                    while ((linha = rd.readLine()) != null) {
                        retorno += linha;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // Expects an object with "status". When it is "OK", "id" holds the items; any
                // other status shows the server's "msg". A missing key or malformed body throws
                // and is caught below, so items added before the failure stay in the list.
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.getString("status").equals("OK")) {

                    // getString yields the array's text whether "id" holds an array or a string
                    // containing one, and that text is parsed here.
                    JSONArray jArray = new JSONArray(jsonObject.getString("id"));
                    // Extract data from json into the list as Card objects
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject json = jArray.getJSONObject(i);

                        // Both image paths get the banner prefix. Each item needs all five keys.
                        listPelis.add(
                                new Card(
                                        Config.resource_banner + json.getString("img_portada"),
                                        Config.resource_banner + json.getString("img_size"),
                                        json.getString("titulo"),
                                        json.getString("id"),
                                        json.getString("sinopsis")
                                )
                        );

                    }
                }else{
                    Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                // Catching Throwable also covers the empty string returned by a failed download.
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            }finally {
                // Runs after success, server error and parse failure alike, so in every case the
                // grid refreshes, the spinner hides and scrolling may request pages again.
                adapter.notifyDataSetChanged();
                loadingBtn.setVisibility(View.INVISIBLE);
                loading = false;
            }
        }
    }

    /**
     * Advances page by 10 and requests it, URL-encoding the search text in UTF-8 when one is set.
     * Example: page -10 and search "one piece" give endpoint + script +
     * "?page=0&search=one+piece".
     */
    public void makeQuery(){
        page+=10;
        String urlfinal="";
        if(!search.equals("")){
            try {
                urlfinal = Config.endpoint + script + "?page=" + page + "&search="+ URLEncoder.encode(search, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            urlfinal = Config.endpoint + script + "?page=" + page;
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old reply never
        // reaches listPelis. With cancel(false), its download still runs to the end in the
        // background.
        if (task != null) {
            task.cancel(false);
        }
        // Set before execute so the scroll listener makes no second request while this one is
        // pending. The cancelled task's finally block will not run, so the new task is what clears
        // it.
        loading = true;
        task = new AsyncTaskHttp(urlfinal);
        task.execute();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Sets up once, since listPelis is null only before the first visible call. Relies on view
        // already being inflated by onCreateView.
        if(menuVisible && listPelis==null) {



            lv = view.findViewById(R.id.listPeliculas);
            listPelis = new ArrayList<>();
            adapter = new CustomListAdapter(getContext(), listPelis);

            ctx = getContext();

            lv.setAdapter(adapter);

            mLayoutManager = new GridLayoutManager(getContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            // Gives the decoration two columns, 10 dp converted to pixels, and false for
            // includeEdge.
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());



            lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can reach the end of the grid.
                    if (dy > 0) {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) lv.getLayoutManager();
                        int lastVisibleItem = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                        int totalItemCount = gridLayoutManager.getItemCount();

                        // Asks for the next page once the last fully visible card is within the
                        // last two positions, one row of this two-column grid. Example: with 10
                        // cards at positions 0 to 9, card 8 being fully visible gives 8 >= 8 and
                        // fetches page+10.
                        if (!loading && lastVisibleItem >= totalItemCount-2) {
                            makeQuery();
                        }
                    }

                }
            });

            // First request, offset 0.
            makeQuery();
        }
    }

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

    /**
     * When this fragment becomes visible, it replaces the listener on the search view shared
     * through Home with one bound to this list, so queries act on the visible fragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query restarts at offset 0 with an empty list.
                    search = query;
                    page=-10;
                    listPelis.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    // Returning true tells the SearchView the submit is handled, so it skips its
                    // default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String textoFinal) {
                    // Only emptying the box reloads; typing alone does not search until submit.
                    // Example: erasing "naruto" to "" drops the filter and reloads from offset 0.
                    if (textoFinal.equals("")){
                        search="";
                        page=-10;
                        listPelis.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();
                    }

                    // Returning false leaves the default handling of text changes to the
                    // SearchView.
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Converts a fixed 10 dp to whole pixels for the screen density, e.g. density 2.0 gives 20 px
     * and 1.5 gives 15.
     */
    private int dpToPx(Context ctx) {
        Resources r = ctx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        return Math.round(px);
    }
}
