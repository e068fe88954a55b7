/*
 * Checks the watch-later and notification lists. The card menu adds an anime to either list, and
 * the pending screen shows one list at a time, swaps them with its button and removes an anime
 * from the shown one. State is set up and read back through call(), which reaches the stub server
 * directly, so each step is checked on the server as well as in the toast.
 */
package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class PendientesTest extends AppTest {

    /** Opens the card's menu, picks the item and waits for the answer, which the pick does not wait for. */
    static void menu(RecyclerView grid, int position, int item) throws InterruptedException {
        // click runs the looper so the popup is shown before ShadowPopupMenu is asked for the
        // latest one.
        click(card(grid, position, R.id.overflow));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is invoked directly. awaitToast checks that no toast came synchronously,
        // then waits for the one from the server's answer.
        awaitToast(() -> shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item)));
    }

    static String firstId(org.json.JSONObject cards) throws Exception {
        // The card lists come back as an array under "id" whose entries carry their own "id"; only
        // the first entry is read.
        return cards.getJSONArray("id").getJSONObject(0).getString("id");
    }

    @Test
    public void cardMenuAddsToWatchLaterAndNotifications() throws Exception {
        RecyclerView movies = showTab(home(), 4, R.id.listPeliculas, 3);
        menu(movies, 0, R.id.action_play_next);
        assertEquals("Se agregó el anime La Isla de los Relojes a la lista para verlo más tarde.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("10", firstId(call("getViewLater.php?user=" + USER)));
        // Adding the same anime twice is refused with its own message instead of a second entry.
        menu(movies, 0, R.id.action_play_next);
        assertEquals("El anime ya está en tu lista para ver más tarde.", ShadowToast.getTextOfLatestToast());

        menu(movies, 0, R.id.action_add_favourite);
        assertEquals("Se te notificará cada vez sea agregado un nuevo capítulo al anime La Isla de los Relojes.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("10", firstId(call("getAnimeFromNotifications.php?user=" + USER)));
        // Asking for notifications also sends the device's token, which the stub server records
        // under USER.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(USER));
    }

    @Test
    public void pendingScreenSwitchesListsAndRemovesFromTheShownOne() throws Exception {
        // Anime 1 goes to watch later and anime 8 to notifications before Home starts, so each
        // list opens with one card.
        call("ViewLater.php?id=1&user=" + USER);
        call("NotifyMe.php?id=8&user=" + USER + "&fbid=token");
        Home home = home();
        click(home.findViewById(R.id.btnPendientes));
        AnimesPendientes pending = Robolectric.buildActivity(AnimesPendientes.class, nextStarted(home)).setup().get();
        TextView title = (TextView) pending.findViewById(R.id.titlePendientes);
        ImageButton change = (ImageButton) pending.findViewById(R.id.btnChange);

        RecyclerView later = cards(pending.findViewById(android.R.id.content), R.id.listPendientes, 1);
        assertEquals("Guardianes del Alba", cardTitle(later, 0));
        menu(later, 0, R.id.action_stop_watching);
        assertEquals("Se retiró el anime Guardianes del Alba de la lista.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, later.getAdapter().getItemCount());
        // Removing from watch later leaves the notification list untouched, still holding 8.
        assertEquals("8", firstId(call("getAnimeFromNotifications.php?user=" + USER)));

        click(change);
        assertEquals("Mis notificaciones", title.getText().toString());
        // The button's icon shows the other list, the one a further tap leads to.
        assertEquals(R.drawable.ic_ver_despues, shadowOf(change.getDrawable()).getCreatedFromResId());
        RecyclerView notified = cards(pending.findViewById(android.R.id.content), R.id.listPendientes, 1);
        assertEquals("El Último Tren", cardTitle(notified, 0));
        menu(notified, 0, R.id.action_stop_watching);
        assertEquals("No recibes notificaciones de ningún anime.",
                call("getAnimeFromNotifications.php?user=" + USER).getString("status"));

        click(change);
        assertEquals("Animes por ver", title.getText().toString());
        assertEquals(R.drawable.ic_notificame, shadowOf(change.getDrawable()).getCreatedFromResId());
        // Back on watch later, the list is now empty on the server, whose empty-list message comes
        // as a toast.
        waitForToast("No tienes animes en tu lista para ver más tarde.");
    }
}
