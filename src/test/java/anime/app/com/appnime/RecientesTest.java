/*
 * Checks the first tab, the newest chapters list, with its paging, search, playing and resume
 * flow, and the rating prompt. The list loads another twenty chapters when its last row comes into
 * view. After loading, Home asks the server for the last chapter seen and offers it in a dialog,
 * and from the third such offer the rating prompt comes too. Playing a chapter through VerEpisodio
 * records it as last seen and as viewed.
 */
package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecientesTest extends AppTest {

    static String title(ListView list, int i) {
        return ((Chapter) list.getItemAtPosition(i)).getTitulo();
    }

    @Test
    public void listsNewestChaptersMoreOnScrollAndSearches() throws Exception {
        Home home = home();
        // With no chapter seen yet for this device, Home shows no resume dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView list = (ListView) home.findViewById(R.id.listRecientes);
        assertEquals(20, list.getCount());
        // Titles hold the anime name and the episode number on two lines.
        assertEquals("Detective Miau: Vacaciones\nEpisodio: 1", title(list, 0));

        // Selecting the last row asks for the next page; the count stays 60 once the server has no
        // more.
        list.setSelection(19);
        Start.waitUntil(() -> list.getCount() == 40);
        assertEquals("El Club de Cocina Nocturna\nEpisodio: 9", title(list, 20));
        list.setSelection(39);
        Start.waitUntil(() -> list.getCount() == 60);
        list.setSelection(59);
        Start.waitUntil(() -> true);
        assertEquals(60, list.getCount());

        SearchView search = (SearchView) home.findViewById(R.id.searchView);
        search.setQuery("miau", true);
        // The submitted query takes effect when the list is dragged down, which reloads it with
        // five matching chapters.
        dragDown(list);
        Start.waitUntil(() -> list.getCount() == 5);
        assertEquals("Detective Miau: Vacaciones\nEpisodio: 1", title(list, 0));
        assertEquals("Detective Miau\nEpisodio: 1", title(list, 4));

        // Clearing the query without submitting reloads the first page unfiltered.
        search.setQuery("", false);
        Start.waitUntil(() -> list.getCount() == 20);
        assertEquals("Detective Miau: Vacaciones\nEpisodio: 1", title(list, 0));
    }

    @Test
    public void tappedChapterPlaysAndIsRememberedAsSeen() throws Exception {
        Home home = home();
        ListView list = (ListView) home.findViewById(R.id.listRecientes);
        // Taps the third row; the started intent carries that row's title as the "Episodio" extra.
        shadowOf(list).performItemClick(2);
        Intent play = nextStarted(home);
        assertEquals("Leyendas de Acero\nEpisodio: 2", play.getStringExtra("Episodio"));

        // Holding the tasks shows that the video URL comes from the background answer and not from
        // onCreate itself.
        CountDownLatch hold = holdTasks();
        VerEpisodio episode = Robolectric.buildActivity(VerEpisodio.class, play).setup().get();
        WebView video = (WebView) episode.findViewById(R.id.wvEpisodio);
        assertNull(shadowOf(video).getLastLoadedUrl());
        hold.countDown();
        Start.waitUntil(() -> shadowOf(video).getLastLoadedUrl() != null);
        // getChapter.php both answers the video URL and records the chapter, which becomes the
        // last seen and is marked viewed in its anime's chapter list.
        assertEquals(server.root() + "video/1056.mp4", shadowOf(video).getLastLoadedUrl());
        assertEquals("1056", call("getLastSeenAnime.php?user=" + USER).getString("scode"));
        assertEquals("1", call("getAnimeChapters.php?page=0&id=7&order=DESC&user=" + USER)
                .getJSONArray("id").getJSONObject(0).getString("viewed"));
    }

    @Test
    public void serverDownLeavesTheListEmptyAndHidesTheSpinner() throws Exception {
        // With the server stopped the request fails, yet the spinner must still hide and no dialog
        // may appear.
        server.stop();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Start.waitUntil(() -> home.findViewById(R.id.loadingBtnRecientes) != null
                && home.findViewById(R.id.loadingBtnRecientes).getVisibility() == View.INVISIBLE);
        assertEquals(0, ((ListView) home.findViewById(R.id.listRecientes)).getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unknownChapterToastsTheServerStatus() throws InterruptedException {
        // Chapter id 1 is unknown to the stub server, whose status text becomes the toast.
        Intent play = new Intent().putExtra("Episodio", "Episodio 1").putExtra("Id", "1");
        Robolectric.buildActivity(VerEpisodio.class, play).setup();
        waitForToast("El capítulo no existe.");
    }

    @Test
    public void resumeDialogOffersTheLastChapterSeen() throws Exception {
        // Requesting a chapter directly records it as this device's last seen, as playing it
        // would.
        call("getChapter.php?id=1030&user=" + USER);
        // Home left before its list came back asks nothing.
        CountDownLatch hold = holdTasks();
        Robolectric.buildActivity(Home.class).setup().pause().stop().destroy();
        hold.countDown();
        // Two settles: the first lets the held list task finish, the second any task its answer
        // queued, such as the last-seen request.
        settle();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Home home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Continuar viendo?", shadowOf(dialog).getTitle().toString());
        assertEquals("La última vez te quedaste viendo El Club de Cocina Nocturna - Episodio 5 - Deseas retomarlo?",
                shadowOf(dialog).getMessage().toString());
        // The positive button opens VerEpisodio with the stored chapter's cid and episode label.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent play = nextStarted(home);
        assertEquals(VerEpisodio.class.getName(), play.getComponent().getClassName());
        assertEquals("1030", play.getStringExtra("Id"));
        assertEquals("Episodio 5", play.getStringExtra("Episodio"));
    }

    @Test
    public void ratingPromptComesWithTheThirdResumeDialog() throws Exception {
        call("getChapter.php?id=1030&user=" + USER);
        // The first two Home launches show only the resume dialog.
        for (int i = 0; i < 2; i++) {
            home();
            assertEquals("¿Continuar viendo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        Home home = home();
        // The third launch makes the rating prompt the latest dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Califica la app", shadowOf(prompt).getTitle().toString());
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=anime.app.com.appnime", nextStarted(home).getDataString());
        // Once the app is rated, a further call shows nothing new.
        Apprater.app_launched(home);
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingPromptPutOffComesBackAndRefusedNever() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Three direct calls bring the count to 3, so the latest dialog is the prompt.
        for (int i = 0; i < 3; i++) {
            Apprater.app_launched(home);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // "Más tarde" leaves the flag unset, so the next call shows a new prompt.
        click(prompt.getButton(AlertDialog.BUTTON_NEUTRAL));
        Apprater.app_launched(home);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != prompt && again.isShowing());
        // "No, gracias" sets the flag, so the next call shows nothing and no store page opens.
        click(again.getButton(AlertDialog.BUTTON_NEGATIVE));
        Apprater.app_launched(home);
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStarted(home));
    }
}
