/*
 * Checks Home's grid tabs: which cards each tab lists, how a search touches only the visible tab,
 * and how scrolling pages in more cards until the server runs out or, for the random tab, starts
 * over. Each test starts from home() and reaches a tab with showTab, waiting on the adapter count
 * rather than on time. settle waits for every queued AsyncTask, so a count asserted after it is
 * final.
 */
package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GridTabsTest extends AppTest {

    /** Scrolls the grid up and down again, as a person does to ask for more, and waits for the answer. */
    static void scrollForMore(Home home, RecyclerView grid, int loadingBtn) throws InterruptedException {
        // Going to the top and back to the bottom gives the grid a fresh downward scroll to its
        // end, which the tab takes as a request for the next page.
        grid.scrollBy(0, -10000);
        grid.scrollBy(0, 10000);
        View loading = ((View) grid.getParent()).findViewById(loadingBtn);
        // The loading indicator turning INVISIBLE marks the answer as handled.
        Start.waitUntil(() -> loading.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void eachGridTabListsItsCards() throws Exception {
        Home home = home();
        assertEquals("Detective Miau: Vacaciones", cardTitle(showTab(home, 1, R.id.listPeliculas, 10), 0));
        assertEquals("Guardianes del Alba", cardTitle(showTab(home, 2, R.id.listPopulares, 10), 0));
        // With an empty search Categorias lists ten cards, and the first three are checked in
        // order.
        RecyclerView categories = showTab(home, 3, R.id.listPeliculas, 10);
        assertEquals("Guardianes del Alba", cardTitle(categories, 0));
        assertEquals("Guardianes del Alba: El Origen", cardTitle(categories, 1));
        assertEquals("Leyendas de Acero", cardTitle(categories, 2));
        assertEquals("La Isla de los Relojes", cardTitle(showTab(home, 4, R.id.listPeliculas, 3), 0));
        RecyclerView ovas = showTab(home, 5, R.id.listPeliculas, 2);
        assertEquals("Guardianes del Alba: El Origen", cardTitle(ovas, 1));
        showTab(home, 6, R.id.listRandoms, 10);
    }

    @Test
    public void searchActsOnTheVisibleTabOnly() throws Exception {
        Home home = home();
        SearchView search = (SearchView) home.findViewById(R.id.searchView);
        RecyclerView movies = showTab(home, 4, R.id.listPeliculas, 3);
        // Submitting the query replaces the three movies with the one match.
        search.setQuery("tren", true);
        assertEquals("El Último Tren", cardTitle(cards(movies, R.id.listPeliculas, 1), 0));
        // A query with no match empties the grid and toasts.
        search.setQuery("zzz", true);
        waitForToast("No se encontraron resultados.");
        assertEquals(0, movies.getAdapter().getItemCount());
        // A search sent while the whole list is on its way shows its own results alone.
        search.setQuery("", false);
        // The clear just before this reloads the whole list unsubmitted. This submitted query must
        // win, so after settle the grid holds its one result and not three.
        search.setQuery("tren", true);
        settle();
        assertEquals(1, movies.getAdapter().getItemCount());
        search.setQuery("", false);
        cards(movies, R.id.listPeliculas, 3);

        // The search then moves to Categorias, where the query names a category. After a scroll
        // that grid holds the two cards of that category, while the movies tab keeps its three.
        RecyclerView categories = showTab(home, 3, R.id.listPeliculas, 10);
        search.setQuery("romance", true);
        categories.scrollBy(0, 10000);
        cards(categories, R.id.listPeliculas, 2);
        assertEquals("Bajo el Mismo Cielo", cardTitle(categories, 0));
        assertEquals("Cartas al Viento", cardTitle(categories, 1));
        assertEquals(3, movies.getAdapter().getItemCount());
    }

    @Test
    public void scrollingLoadsMoreUntilTheServerSaysNoMore() throws Exception {
        Home home = home();
        RecyclerView newest = showTab(home, 1, R.id.listPeliculas, 10);
        // Scrolling on while the next page is on its way asks for nothing more.
        newest.scrollBy(0, 10000);
        // This is a second request made while the first page is still pending. After settle the
        // count shows only one page was added, 10 to 12, with no toast.
        scrollForMore(home, newest, R.id.loadingBtnPelis);
        settle();
        assertEquals(12, newest.getAdapter().getItemCount());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Bajo el Mismo Cielo", cardTitle(newest, 8));
        // The next request finds no more: the count stays 12 and the server's message shows as a
        // toast.
        scrollForMore(home, newest, R.id.loadingBtnPelis);
        assertEquals("No hay más resultados.", ShadowToast.getTextOfLatestToast());
        assertEquals(12, newest.getAdapter().getItemCount());
    }

    @Test
    public void randomsStartOverAfterTheirLastPage() throws Exception {
        Home home = home();
        RecyclerView randoms = showTab(home, 6, R.id.listRandoms, 10);
        randoms.scrollBy(0, 10000);
        scrollForMore(home, randoms, R.id.loadingBtnRandom);
        settle();
        assertEquals(12, randoms.getAdapter().getItemCount());
        // Five more requests, page 20 to 60 in steps of 10, each leave the grid at twelve cards.
        for (int page = 20; page <= 60; page += 10) {
            scrollForMore(home, randoms, R.id.loadingBtnRandom);
            assertEquals(12, randoms.getAdapter().getItemCount());
        }
        // The request after those starts the list over, so the grid drops back to its first ten
        // cards.
        scrollForMore(home, randoms, R.id.loadingBtnRandom);
        assertEquals(10, randoms.getAdapter().getItemCount());
    }
}
