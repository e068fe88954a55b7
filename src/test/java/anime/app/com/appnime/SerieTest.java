/*
 * Robolectric tests that open the series screen (CapitulosSerie) and check it against the API
 * server held by AppTest. They cover the chapter list, which loads in pages of 20 as the end is
 * reached, the order button, the watch-later and notification buttons, and the ad message. The
 * helpers build the launch intent, read a row's title and wait until the list holds an expected
 * count with the loading indicator hidden. Tests that change server state, such as seen chapters
 * or the watch-later list, confirm it by calling the same scripts again through call.
 */
package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SerieTest extends AppTest {

    /**
     * The toast text the series screen shows for the ad; adIsAskedOnlyOnTheFirstSeriesOfARun
     * compares against it.
     */
    static final String AD = "Este anuncio sólo se mostrará una vez cada vez que abras la app, si deseas "
            + "removerlo puedes comprar la versión pro por 1 dolar de por vida.";

    /**
     * Carries the extras the screen reads, with an empty cover and description, so a test can open
     * any series by id without going through the home screen.
     */
    static Intent series(String id, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), CapitulosSerie.class)
                .putExtra("id", id).putExtra("title", title).putExtra("portada", "").putExtra("desc", "");
    }

    static String chapter(ListView list, int i) {
        return ((Chapter) list.getItemAtPosition(i)).getTitulo();
    }

    /**
     * Waiting for the count alone is not enough: the loading indicator must also be INVISIBLE, so
     * that the request has finished before the caller scrolls or clicks again.
     */
    static ListView chapters(CapitulosSerie serie, int count) throws InterruptedException {
        ListView list = (ListView) serie.findViewById(R.id.lvChaptesAnime);
        Start.waitUntil(() -> list.getCount() == count
                && serie.findViewById(R.id.loadingBtnCapitulos).getVisibility() == View.INVISIBLE);
        return list;
    }

    @Test
    public void cardOpensItsSeriesWithChaptersSeenMarked() throws Exception {
        // Marks chapter 1024 as seen for USER before the screen opens, so its row comes back as
        // viewed.
        call("getChapter.php?id=1024&user=" + USER);
        Home home = home();
        click(card(showTab(home, 2, R.id.listPopulares, 10), 0, R.id.cardImage));
        Intent open = nextStarted(home);
        // The portada extra holds the banner image URL, not the cover image.
        assertEquals(server.root() + "img/1/banner.png", open.getStringExtra("portada"));
        CapitulosSerie serie = Robolectric.buildActivity(CapitulosSerie.class, open).setup().get();
        assertEquals("Guardianes del Alba", ((TextView) serie.findViewById(R.id.tvTitleAnime)).getText().toString());
        assertTrue(((TextView) serie.findViewById(R.id.tvDescAnime)).getText().toString().startsWith("Un grupo de jóvenes"));
        // The first page holds 20 chapters, newest first, so row 0 is episode 25.
        ListView list = chapters(serie, 20);
        assertEquals("Episodio: 25", chapter(list, 0));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tvChapterViewed).getVisibility());
        // Row 1 is episode 24, the chapter marked seen above, so only that row shows the seen
        // mark.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tvChapterViewed).getVisibility());

        shadowOf(list).performItemClick(1);
        Intent play = nextStarted(serie);
        // The play intent passes the chapter id under "Id", here the 1024 seen above, and the
        // episode title under "Episodio".
        assertEquals("1024", play.getStringExtra("Id"));
        assertEquals("Episodio: 24", play.getStringExtra("Episodio"));
    }

    @Test
    public void orderButtonStartsOverAndPagesOnAfterTheEnd() throws Exception {
        CapitulosSerie serie = Robolectric.buildActivity(CapitulosSerie.class, series("1", "Guardianes del Alba")).setup().get();
        ListView list = chapters(serie, 20);
        // Selecting the last row asks for the next page, which brings the list to 25;
        // finishedLoaded is then awaited so no request is still pending when the order changes.
        list.setSelection(19);
        chapters(serie, 25);
        list.setSelection(24);
        Start.waitUntil(() -> serie.finishedLoaded);

        ImageView order = (ImageView) serie.findViewById(R.id.btnOrder);
        // A finger on the list before the new order's first page comes back finds it empty.
        click(order);
        dragDown(list);
        chapters(serie, 20);
        list.setSelection(19);
        chapters(serie, 25);
        // After one press the order is ascending: 20 rows load again, then 25, running from
        // episode 1 to episode 25, and the icon switches to ic_mode_up.
        assertEquals("Episodio: 1", chapter(list, 0));
        assertEquals("Episodio: 25", chapter(list, 24));
        assertEquals(R.drawable.ic_mode_up, shadowOf(order.getDrawable()).getCreatedFromResId());

        // A second press goes back to descending with the ic_mode_down icon.
        click(order);
        chapters(serie, 20);
        list.setSelection(19);
        chapters(serie, 25);
        assertEquals("Episodio: 25", chapter(list, 0));
        assertEquals(R.drawable.ic_mode_down, shadowOf(order.getDrawable()).getCreatedFromResId());

        click(serie.findViewById(R.id.btnBack));
        assertTrue(serie.isFinishing());
    }

    @Test
    public void seriesButtonsAddToWatchLaterAndNotifications() throws Exception {
        CapitulosSerie serie = Robolectric.buildActivity(CapitulosSerie.class, series("3", "Ecos de Marte")).setup().get();
        awaitToast(serie.findViewById(R.id.btnViewLater)::performClick);
        assertEquals("Se agregó el anime Ecos de Marte a la lista para verlo más tarde.", ShadowToast.getTextOfLatestToast());
        // The server now lists series 3 as this user's first watch-later entry.
        assertEquals("3", call("getViewLater.php?user=" + USER).getJSONArray("id").getJSONObject(0).getString("id"));
        // Pressing again for the same series gives the duplicate message, not a second entry.
        awaitToast(serie.findViewById(R.id.btnViewLater)::performClick);
        assertEquals("El anime ya está en tu lista para ver más tarde.", ShadowToast.getTextOfLatestToast());

        awaitToast(serie.findViewById(R.id.btnNotifyMe)::performClick);
        assertEquals("Se te notificará cada vez sea agregado un nuevo capítulo al anime Ecos de Marte.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("3", call("getAnimeFromNotifications.php?user=" + USER).getJSONArray("id").getJSONObject(0).getString("id"));
        // The push token stored with the notification request must be this device's instance
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(USER));
        awaitToast(serie.findViewById(R.id.btnNotifyMe)::performClick);
        assertEquals("Ya recibes notificaciones de este anime.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adIsAskedOnlyOnTheFirstSeriesOfARun() throws Exception {
        Robolectric.buildActivity(CapitulosSerie.class, series("1", "Guardianes del Alba")).setup();
        assertEquals(AD, ShadowToast.getTextOfLatestToast());
        assertTrue(Home.vistoAd);
        // A second series screen in the same run adds no toast, so the count stays at the single
        // ad toast.
        Robolectric.buildActivity(CapitulosSerie.class, series("3", "Ecos de Marte")).setup();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
