/*
 * Shows a two-column grid of popular cards fetched from getPopulares.php and filtered by the
 * shared search view. setMenuVisibility builds the list and adapter the first time the menu is
 * shown and asks for the first page. makeQuery advances page, builds the URL and starts an
 * AsyncTaskHttp, whose reply becomes Card objects appended to listPopulares on the UI thread.
 * There is no scroll listener. Within this class makeQuery is called from setup and from the
 * search listener, both with page at -10, so each request here fetches offset 0 of the current
 * query.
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

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabPopulares extends Fragment {

    public static final String TAG = "TabPopulares";

    private CustomListAdapter adapter;
    private RecyclerView lv;

    /**
     * Cards shown by the grid, handed to the adapter. Each add or clear is followed by
     * notifyDataSetChanged. It stays null until setMenuVisibility first sets up the fragment.
     */
    ArrayList<Card> listPopulares;
    View view;

    FloatingActionButton loadingBtn;

    /**
     * Offset of the last page requested; makeQuery adds 10 first, so -10 makes the first request
     * page=0.
     */
    int page=-10;
    /**
     * Current query text; empty means no search parameter is sent.
     */
    String search="";
    /**
     * The last page request. A new query cancels it, so an old reply adds nothing to the new list.
     */
    AsyncTaskHttp task;

    Context ctx;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_populares, container, false);

        loadingBtn = view.findViewById(R.id.loadingBtnPopulares);
        // Endless spin of the loading button, one counterclockwise turn every 1500 ms; the task
        // only shows and hides it.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setDuration(1500);
        animation.start();

        return view;
    }

    /**
     * On becoming visible, this fragment takes over the listener of the search view shared through
     * Home, so queries reset this list and not another fragment's.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A new query restarts at offset 0 with an empty list.
                    search=query;
                    page=-10;
                    listPopulares.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    // True marks the submit as handled, so the SearchView skips its default
                    // action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String textoFinal) {
                    // Only an emptied box reloads, dropping the filter and starting again from
                    // offset 0; other edits wait for submit.
                    if (textoFinal.equals("")){
                        search="";
                        page=-10;
                        listPopulares.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();
                    }

                    // False leaves the default handling of text changes to the SearchView.
                    return false;
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Sets up once, since listPopulares is null only before the first visible call. Relies on
        // view from onCreateView.
        if(menuVisible && listPopulares==null) {

            lv = view.findViewById(R.id.listPopulares);
            listPopulares = new ArrayList<>();
            adapter = new CustomListAdapter(getContext(), listPopulares);

            ctx = getContext();

            lv.setAdapter(adapter);

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            // Two columns, 10 dp converted to pixels, includeEdge false.
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());

            // First request, offset 0.
            makeQuery();
        }
    }

    /**
     * Downloads one page in the background and appends its cards on the UI thread. The constructor
     * shows the loading button, so it is built on the UI thread.
     */
    public class AsyncTaskHttp extends AsyncTask<String, Void, String> {
        public String url;
        public AsyncTaskHttp (String url){
            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Left empty on a non-200 status or an exception. The JSON parse in onPostExecute then
            // throws and is logged, and the spinner still hides.
            String retorno = "";

            // One client per request, shut down in the finally block whatever the outcome.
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
                    // Lines are joined without their breaks, which JSON tolerates between tokens.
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

                // The reply must be an object with "status". "OK" means "id" holds the items;
                // otherwise the server's "msg" is shown. A missing key throws, and items added
                // before it stay in the list.
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.getString("status").equals("OK")) {

                    // getString gives the array text whether "id" is an array or a string
                    // containing one.
                    JSONArray jArray = new JSONArray(jsonObject.getString("id"));
                    // Extract data from json into the list as Card objects
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject json = jArray.getJSONObject(i);

                        // The first image gets the portada prefix and the second the banner
                        // prefix; all five keys must be present.
                        listPopulares.add(
                                new Card(
                                        Config.resource_portada + json.getString("img_portada"),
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
                // Also catches the empty string from a failed download.
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            }finally {
                // Runs in every outcome, so the grid refreshes and the spinner hides even after an
                // error. There is no loading flag to clear in this class.
                adapter.notifyDataSetChanged();
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void makeQuery(){
        // Caps the offset at 80: starting from -10, successive calls request 0, 10, and so on up
        // to 80, nine pages. Any call after that does nothing.
        if(page<80) {

            page+=10;
            String urlfinal="";
            if(!search.equals("")){
                try {
                    // Example: page 0 and search "one piece" give endpoint +
                    // "getPopulares.php?page=0&search=one+piece".
                    urlfinal=Config.endpoint + "getPopulares.php?page="+page+"&search="+ URLEncoder.encode(search, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                urlfinal=Config.endpoint + "getPopulares.php?page="+page;
            }

            // A cancelled AsyncTask skips onPostExecute, so a stale reply is not appended.
            // cancel(false) lets its download finish in the background.
            if (task != null) {
                task.cancel(false);
            }
            task = new AsyncTaskHttp(urlfinal);
            task.execute();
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
     * Converts a fixed 10 dp to whole pixels, e.g. 20 px at density 2.0.
     */
    private int dpToPx(Context ctx) {
        Resources r = ctx.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        return Math.round(px);
    }
}
