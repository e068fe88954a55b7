package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's PHP/JSON API server, which can't be had here: a plain HTTP server on
 * 127.0.0.1 with a free port that answers the scripts of shared/API.md from stubs/catalogue.json
 * and from what earlier calls stored in memory for each user. Every image URL it gives is served
 * as stubs/placeholder.png.
 */
public class ApiServer {

    private static final int CHAPTER_PAGE = 20;
    private static final int CARD_PAGE = 10;

    /** One chapter of the catalogue, with the anime it belongs to. */
    private static class Chapter {
        JSONObject anime;
        String episodio, cid, fecha, video;
    }

    /** What the calls of one user (ANDROID_ID) stored. */
    private static class User {
        Set<String> viewLater = new LinkedHashSet<>();
        Set<String> notify = new LinkedHashSet<>();
        Set<String> viewed = new LinkedHashSet<>();
        String token;
        String lastCid;
    }

    private final List<JSONObject> animes = new ArrayList<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<JSONObject> randomOrder = new ArrayList<>();
    private final byte[] placeholder;
    private final HttpServer http;

    /** Starts a server on the catalogue in the folder named by -Dstub.dir, stubs/ by default. */
    public static ApiServer start() throws IOException, JSONException {
        return new ApiServer(Paths.get(System.getProperty("stub.dir", "stubs")));
    }

    public ApiServer(Path dir) throws IOException, JSONException {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(dir.resolve("catalogue.json")),
                StandardCharsets.UTF_8)).getJSONArray("animes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject anime = list.getJSONObject(i);
            animes.add(anime);
            JSONArray caps = anime.getJSONArray("capitulos");
            for (int j = 0; j < caps.length(); j++) {
                Chapter c = new Chapter();
                c.anime = anime;
                c.episodio = caps.getJSONArray(j).getString(0);
                c.cid = caps.getJSONArray(j).getString(1);
                c.fecha = caps.getJSONArray(j).getString(2);
                c.video = caps.getJSONArray(j).getString(3);
                chapters.add(c);
            }
        }
        randomOrder.addAll(animes);
        placeholder = Files.readAllBytes(dir.resolve("placeholder.png"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::api);
        http.createContext("/img/", exchange -> send(exchange, 200, "image/png", placeholder));
        http.start();
    }

    public String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The base URL for Config.endpoint. */
    public String endpoint() {
        return root() + "api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The push token that ActToken.php or NotifyMe.php stored for this user. */
    public synchronized String token(String user) {
        return user(user).token;
    }

    private void api(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            synchronized (this) {
                reply = answer(script, q);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", ("No script " + script).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String script, Map<String, String> q) throws JSONException {
        String search = q.containsKey("search") ? q.get("search") : "";
        User user = user(q.get("user"));
        String id = q.get("id");
        switch (script) {
            case "getLastChapters.php": {
                List<Chapter> newest = new ArrayList<>();
                for (Chapter c : chapters) {
                    if (matches(c.anime.getString("titulo"), search)) {
                        newest.add(c);
                    }
                }
                Collections.sort(newest, Comparator.comparing((Chapter c) -> c.fecha)
                        .thenComparing(c -> Integer.parseInt(c.cid)).reversed());
                List<JSONObject> rows = new ArrayList<>();
                for (Chapter c : newest) {
                    rows.add(new JSONObject().put("titulo", c.anime.getString("titulo"))
                            .put("episodio", c.episodio).put("cid", c.cid)
                            .put("img_portada", image(c.anime, "portada")));
                }
                return page(rows, q, CHAPTER_PAGE);
            }
            case "getLastSeenAnime.php": {
                if (user.lastCid == null) {
                    return error("Aún no has visto ningún capítulo.");
                }
                Chapter c = chapter(user.lastCid);
                return ok().put("code", c.anime.getString("titulo")).put("scode", c.cid).put("id", c.episodio);
            }
            case "getPopulares.php":
                return cards(animes, null, search, "vistas", true, q);
            case "getPeliculas.php":
                return cards(animes, "pelicula", search, "agregado", true, q);
            case "getOvas.php":
                return cards(animes, "ova", search, "agregado", true, q);
            case "getAnimesRecientes.php":
                return cards(animes, null, search, "agregado", true, q);
            case "getRandoms.php":
                // A new order each time a listing starts over; its later pages follow that order.
                if ("0".equals(q.get("page"))) {
                    Collections.shuffle(randomOrder);
                }
                return cards(randomOrder, null, search, null, false, q);
            case "getCategorias.php": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject anime : sorted(animes, "titulo", false)) {
                    if (matches(anime.getString("categoria"), search)) {
                        rows.add(anime);
                    }
                }
                return page(toCards(search.isEmpty() ? sorted(rows, "categoria", false) : rows), q, CARD_PAGE);
            }
            case "getAnimeChapters.php": {
                List<Chapter> own = new ArrayList<>();
                for (Chapter c : chapters) {
                    if (c.anime.getString("id").equals(id)) {
                        own.add(c);
                    }
                }
                Comparator<Chapter> byEpisode = Comparator.comparing(c -> Integer.parseInt(c.episodio));
                Collections.sort(own, "ASC".equals(q.get("order")) ? byEpisode : byEpisode.reversed());
                List<JSONObject> rows = new ArrayList<>();
                for (Chapter c : own) {
                    rows.add(new JSONObject().put("episodio", c.episodio).put("cid", c.cid)
                            .put("viewed", user.viewed.contains(c.cid) ? "1" : "0"));
                }
                return page(rows, q, CHAPTER_PAGE);
            }
            case "getChapter.php": {
                Chapter c = chapter(id);
                if (c == null) {
                    return error("El capítulo no existe.");
                }
                user.viewed.add(c.cid);
                user.lastCid = c.cid;
                c.anime.put("vistas", c.anime.getInt("vistas") + 1);
                return ok().put("id", root() + c.video);
            }
            case "ViewLater.php":
                if (anime(id) == null) {
                    return error("El anime no existe.");
                }
                return user.viewLater.add(id) ? ok() : error("El anime ya está en tu lista para ver más tarde.");
            case "NotifyMe.php":
                if (anime(id) == null) {
                    return error("El anime no existe.");
                }
                user.token = q.get("fbid");
                return user.notify.add(id) ? ok() : error("Ya recibes notificaciones de este anime.");
            case "stopWatching.php":
                return user.viewLater.remove(id) ? ok() : error("El anime no está en tu lista para ver más tarde.");
            case "stopNotification.php":
                return user.notify.remove(id) ? ok() : error("No recibes notificaciones de este anime.");
            case "getViewLater.php":
                return userCards(user.viewLater, "No tienes animes en tu lista para ver más tarde.");
            case "getAnimeFromNotifications.php":
                return userCards(user.notify, "No recibes notificaciones de ningún anime.");
            case "ActToken.php":
                user.token = q.get("fbid");
                return ok();
            default:
                return null;
        }
    }

    private User user(String id) {
        String key = id == null ? "" : id;
        User user = users.get(key);
        if (user == null) {
            user = new User();
            users.put(key, user);
        }
        return user;
    }

    private JSONObject anime(String id) throws JSONException {
        for (JSONObject anime : animes) {
            if (anime.getString("id").equals(id)) {
                return anime;
            }
        }
        return null;
    }

    private Chapter chapter(String cid) {
        for (Chapter c : chapters) {
            if (c.cid.equals(cid)) {
                return c;
            }
        }
        return null;
    }

    private static boolean matches(String text, String search) {
        return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }

    /** Cards of the given type (all types for null) whose title matches, sorted by a field. */
    private JSONObject cards(List<JSONObject> from, String type, String search, String sortField,
                             boolean descending, Map<String, String> q) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject anime : sortField == null ? from : sorted(from, sortField, descending)) {
            if ((type == null || type.equals(anime.getString("tipo"))) && matches(anime.getString("titulo"), search)) {
                rows.add(anime);
            }
        }
        return page(toCards(rows), q, CARD_PAGE);
    }

    private JSONObject userCards(Set<String> ids, String none) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(anime(id));
        }
        return rows.isEmpty() ? error(none) : ok().put("id", new JSONArray(toCards(rows)));
    }

    private static List<JSONObject> sorted(List<JSONObject> from, String field, boolean descending) {
        List<JSONObject> copy = new ArrayList<>(from);
        Comparator<JSONObject> order = Comparator.comparing(a -> a.optString(field));
        if ("vistas".equals(field)) {
            order = Comparator.comparing(a -> a.optInt(field));
        }
        Collections.sort(copy, descending ? order.reversed() : order);
        return copy;
    }

    private List<JSONObject> toCards(List<JSONObject> from) throws JSONException {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject anime : from) {
            cards.add(new JSONObject().put("id", anime.getString("id")).put("titulo", anime.getString("titulo"))
                    .put("sinopsis", anime.getString("sinopsis"))
                    .put("img_portada", image(anime, "portada")).put("img_size", image(anime, "banner")));
        }
        return cards;
    }

    private String image(JSONObject anime, String kind) throws JSONException {
        return root() + "img/" + anime.getString("id") + "/" + kind + ".png";
    }

    /** The rows from the page offset on, at most size of them; past the last row, an error. */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> q, int size) throws JSONException {
        int from = Integer.parseInt(q.containsKey("page") ? q.get("page") : "0");
        if (from < 0 || from >= rows.size()) {
            return error(rows.isEmpty() ? "No se encontraron resultados." : "No hay más resultados.");
        }
        return ok().put("id", new JSONArray(rows.subList(from, Math.min(from + size, rows.size()))));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    /** A failed call: the text is both the status and the msg, as the callers read either. */
    private static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("status", text).put("msg", text);
    }
}
