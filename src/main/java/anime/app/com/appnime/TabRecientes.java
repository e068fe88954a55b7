/*
 * Shows the latest chapters as a paged list fetched as JSON from the server, and offers to resume
 * the episode the user last watched. onCreateView builds the list and starts the first request.
 * Scrolling to the end, and search queries typed into the shared Home.searchView, call
 * remakeQuery, which advances the page offset and starts an AsyncTaskHttp. That task downloads off
 * the UI thread and appends chapters to listRec in onPostExecute. After its first reply it starts
 * AsyncTaskHttp2, whose reply may open a resume dialog.
 */
package anime.app.com.appnime;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list view, the adapter and the page task share the single listRec, so each reply is appended
 * in place and shown through notifyDataSetChanged.
 */
public class TabRecientes extends Fragment {
    public static final String TAG = "TabRecientes";
    ListView listRecientes;
    ArrayList<Chapter> listRec;
    ChapterListShowAdapter adapter;
    /**
     * Offset of the last requested page, in steps of 20. It starts at -20 so the first remakeQuery
     * asks for offset 0, and a new query resets it to the same value.
     */
    int page = -20;
    String search = "";
    /**
     * True while a page request runs. The scroll listener starts no new load while it is set, and
     * the page task's onPostExecute clears it.
     */
    boolean flag_loading = false;
    /**
     * Set after the first page reply, so the last-seen request is made once per fragment instance,
     * even when that reply failed.
     */
    boolean loadedWindow = false;
    /**
     * The last page request. A new query cancels it, so an old reply adds nothing to the new list.
     */
    AsyncTaskHttp task;
    static Context ctx;
    FloatingActionButton loadingBtn;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.tab_recientes, container, false);
        ctx = getContext();

        listRecientes = view.findViewById(R.id.listRecientes);
        loadingBtn = view.findViewById(R.id.loadingBtnRecientes);
        listRec = new ArrayList<Chapter>();
        adapter = new ChapterListShowAdapter(getActivity(), R.layout.list_recientes, listRec);
        listRecientes.setAdapter(adapter);
        listRecientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The position indexes listRec directly because the adapter is built on that same
                // list. Episodio receives the row text, so it includes the line break and episode
                // number added in onPostExecute.
                Chapter ch = listRec.get(i);
                Intent chapter = new Intent(getContext(), VerEpisodio.class);
                chapter.putExtra("Episodio", ch.getTitulo());
                chapter.putExtra("Id", ch.getId());
                startActivity(chapter);
            }
        });

        listRecientes.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the last row is on screen, the list is not empty, no
                // request is running and the rows overflow the screen. flag_loading is set before
                // the call so further scroll events in the same fling start nothing.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && !flag_loading && isScrollable()) {
                    flag_loading = true;
                    remakeQuery();
                }
            }
        });


        // Spins the loading button a full turn every 1500 ms without end. The tasks only switch
        // its visibility, so it spins whenever it is shown.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setDuration(1500);
        animation.start();

        // First request, with an empty search, for offset 0.
        remakeQuery();

        return view;
    }

    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Home.searchView is shared between tabs, so the tab that becomes visible installs its
            // own listener and queries then reload this list.
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query restarts paging: the offset is reset, old rows are removed
                    // and offset 0 is fetched with the new term.
                    search = query;
                    page = -20;
                    listRec.clear();
                    adapter.notifyDataSetChanged();
                    remakeQuery();
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Only clearing the text reloads the unfiltered list; other edits wait for
                    // submit. Returning false leaves the default handling to the SearchView.
                    if (newText.equals("")) {
                        search = "";
                        page = -20;
                        listRec.clear();
                        adapter.notifyDataSetChanged();
                        remakeQuery();
                    }
                    return false;
                }
            });
        }
    }

    public void preguntarUltimoVisto(){
        String userId = Home.userid;
        // The user id is appended as it is, without URL encoding.
        String urlfinal = Config.endpoint + "getLastSeenAnime.php?user=" + userId;
        new AsyncTaskHttp2(urlfinal).execute();

    }

    public void createDialog(String t, final String id, final String ep){
        AlertDialog.Builder builder;
        // The Material alert theme exists only from API 21, so older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle("¿Continuar viendo?")
                .setMessage("La última vez te quedaste viendo " + t + " - Episodio " + ep + " - Deseas retomarlo?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       Intent inte = new Intent(getContext(), VerEpisodio.class);
                       inte.putExtra("Id", id);
                       // Unlike the list click, Episodio is built from the episode number alone,
                       // as "Episodio " plus ep.
                       inte.putExtra("Episodio", "Episodio " + ep);
                       startActivity(inte);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

        // Called each time the dialog is built, right after show() is called.
        Apprater.app_launched(getContext());

    }



    public void remakeQuery() {
        // Allows at most three requests per query: page goes -20 to 0, 0 to 20, 20 to 40, and at
        // 40 the test fails, so no offset past 40 is fetched.
        if (page <= 20) {
            page += 20;
            flag_loading = true;
            String urlfinal = "";
            if (!search.equals("")) {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run.
                try {
                    urlfinal = Config.endpoint + "getLastChapters.php?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                urlfinal = Config.endpoint + "getLastChapters.php?page=" + page;
            }
            if (task != null) {
                // cancel(false) does not interrupt the download; AsyncTask then calls onCancelled
                // instead of onPostExecute, so the old task neither appends rows nor clears
                // flag_loading.
                task.cancel(false);
            }
            task = new AsyncTaskHttp(urlfinal);
            task.execute();
        }
    }

    public boolean isScrollable() {
        // Only the rows currently laid out as child views are inspected.
        int pos = listRecientes.getChildCount() - 1;
        // When every visible row fits on screen, only scrollable if more rows exist than are shown
        if ((listRecientes.getChildAt(pos).getBottom() <= listRecientes.getHeight()) && (listRecientes.getChildAt(0).getTop() >= 0)) {
            // Example: six short rows that all fit give six children and a count of six, so this
            // returns false and scrolling asks for no further page.
            return listRecientes.getChildCount() != listRecientes.getCount();
        } else {
            return true;
        }
    }



    /**
     * Fetches one page and appends it to listRec. It must be built and executed on the UI thread,
     * because the constructor already makes the loading button visible.
     */
    public class AsyncTaskHttp extends AsyncTask<String, Void, String> {

        public String url;
        public AsyncTaskHttp(String url) {

            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Any status other than 200, or a network error, leaves this empty; the JSON parse in
            // onPostExecute then rejects it and only logs.
            String retorno = "";
            HttpClient cliente = new DefaultHttpClient();
            HttpGet peticionGet = new HttpGet(url);

            try {
                HttpResponse respuesta = cliente.execute(peticionGet);
                StatusLine estado = respuesta.getStatusLine();
                int statusCode = estado.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entidad = respuesta.getEntity();
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(entidad.getContent()));
                    String linea = "";
                    while ((linea = rd.readLine()) != null) {
                        // Lines are joined without separators, which is enough for a JSON body.
                        retorno = retorno + linea;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A client is created per request and shut down here whether or not the request
                // succeeded.
                cliente.getConnectionManager().shutdown();
            }

            return retorno;
        }

        protected void onPostExecute(String result) {


            JSONObject data = null;
            try {
                data = new JSONObject(result);

                if (data.getString("status").equals("OK")) {

                    // The "id" field holds the chapter array as a JSON string, so it is read as a
                    // string and parsed a second time.
                    String info = data.getString("id");

                    JSONArray jsonarrays = new JSONArray(info);
                    for (int i = 0; i < jsonarrays.length(); i++) {
                        // If an entry lacks a field, the exception ends the loop: earlier entries
                        // stay in the list and the rest are dropped.
                        JSONObject jsonobject = jsonarrays.getJSONObject(i);
                        // Example: titulo "Foo" and episodio "3" give the row text "Foo\nEpisodio:
                        // 3". The cover URL is the image name appended to Config.resource_portada.
                        String titleAnime = jsonobject.getString("titulo") + "\nEpisodio: " + jsonobject.getString("episodio");
                        String urlimg = Config.resource_portada + jsonobject.getString("img_portada");
                        listRec.add(
                                new Chapter(
                                        titleAnime,
                                        jsonobject.getString("cid"),
                                        null,
                                        "0",
                                        urlimg
                                )
                        );
                    }

                } else {
                    // A non-OK status shows the server's msg text as a toast and adds no rows.
                    Toast.makeText(getContext(), data.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } catch (Throwable e) {
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            }finally {
                // Runs on success, server error and parse failure alike, so the spinner is hidden,
                // scroll loading is enabled again and the adapter is refreshed in every case.
                loadingBtn.setVisibility(View.INVISIBLE);
                flag_loading = false;
                adapter.notifyDataSetChanged();
                if (!loadedWindow) {
                    preguntarUltimoVisto();
                    loadedWindow = true;
                }

            }
        }
    }

    /**
     * Fetches the user's last watched episode after the first page reply, and switches the same
     * loading button as the page task.
     */
    public class AsyncTaskHttp2 extends AsyncTask<String, Void, String> {

        public String url;
        public AsyncTaskHttp2(String url) {

            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg) {
            String retorno = "";
            HttpClient cliente = new DefaultHttpClient();
            HttpGet peticionGet = new HttpGet(url);

            try {
                HttpResponse respuesta = cliente.execute(peticionGet);
                StatusLine estado = respuesta.getStatusLine();
                int statusCode = estado.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entidad = respuesta.getEntity();
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(entidad.getContent()));
                    String linea = "";
                    while ((linea = rd.readLine()) != null) {
                        retorno = retorno + linea;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                cliente.getConnectionManager().shutdown();
            }

            return retorno;
        }

        protected void onPostExecute(String result) {

            Boolean hayCap = false;
            String titulo = "";
            String cid = "";
            String ep = "";

            JSONObject data = null;
            try {
                data = new JSONObject(result);

                if (data.getString("status").equals("OK")) {
                    // The reply reuses generic field names: code carries the anime title, scode
                    // the id passed to the episode screen, and id the episode number.
                    titulo = data.getString("code");
                    cid = data.getString("scode");
                    ep = data.getString("id");
                    hayCap = true;

                }



            } catch (Throwable e) {
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            }finally {
                // Hidden whether or not the reply was usable.
                loadingBtn.setVisibility(View.INVISIBLE);
                // The dialog is shown only when the status was "OK", all three fields were read
                // without an exception and the screen is still there.
                if (hayCap && getActivity() != null) {
                    createDialog(titulo, cid, ep);
                }

            }
        }
    }
}
