/*
 * Checks launch and Home's frame. The splash waits about five seconds before opening Home and
 * finishing, and swaps its background picture with orientation. Home has seven tabs kept in step
 * with its pager both ways, and its page button opens a URL. A token refresh reports the token to
 * the server for this device.
 */
package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    @Test
    public void splashOpensHomeAfterFiveSecondsAndFinishes() throws Exception {
        // A first splash is left by Back and destroyed before its delay ends; the last assertion
        // checks that it never starts Home.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        long started = System.currentTimeMillis();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Right after setup nothing has started yet, so the delay is not zero.
        assertNull(nextStarted(splash.get()));
        final Intent[] next = new Intent[1];
        Start.waitUntil(() -> (next[0] = nextStarted(splash.get())) != null);
        // The clock is read before setup, so at least 4.9 s of the five must have passed.
        assertTrue(System.currentTimeMillis() - started >= 4900);
        assertEquals(Home.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNull(nextStarted(left.get()));
    }

    @Test
    public void turningTheSplashSwapsItsPicture() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Configuration landscape = new Configuration(splash.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange hands the new orientation to the running activity. bg's background
        // must then come from the landscape drawable, and back again for portrait.
        splash.configurationChange(landscape);
        assertEquals(R.drawable.splash_land, shadowOf(splash.get().bg.getBackground()).getCreatedFromResId());
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        splash.configurationChange(portrait);
        assertEquals(R.drawable.splash_port, shadowOf(splash.get().bg.getBackground()).getCreatedFromResId());
    }

    @Test
    public void homeShowsSevenTabsReachedByTitleAndBySwipe() throws Exception {
        Home home = home();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        ViewPager pager = pager(home);
        String[] titles = {"Últimos C.", "Recientes", "Populares", "Categorias", "Peliculas", "Ovas", "Randoms"};
        assertEquals(titles.length, tabs.getTabCount());
        // Tabs are selected from last to first so each select moves the pager off its current
        // page, ending back on page 0 where it started.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // A condition that already holds makes waitUntil run the main looper once, so the
            // tab's selection reaches the pager.
            Start.waitUntil(() -> true);
            assertEquals(i, pager.getCurrentItem());
        }
        // Starts at 1 because the pager stands on 0 after the first loop; each page change must
        // select its tab.
        for (int i = 1; i < titles.length; i++) {
            pager.setCurrentItem(i);
            Start.waitUntil(() -> true);
            assertEquals(i, tabs.getSelectedTabPosition());
        }
        // After the swipe loop the Randoms page is current, and its grid must fill with ten cards.
        cards(home.findViewById(android.R.id.content), R.id.listRandoms, 10);
        assertEquals("Busqueda en la pestaña actual..",
                ((SearchView) home.findViewById(R.id.searchView)).getQueryHint().toString());
    }

    @Test
    public void facebookButtonOpensThePage() throws Exception {
        Home home = home();
        home.findViewById(R.id.btnFacebook).performClick();
        Intent view = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/examplepage", view.getDataString());
    }

    @Test
    public void tokenRefreshSendsTokenAndDeviceId() {
        // Starts the service with the instance ID event intent, as on a token refresh. The stub
        // server must then hold the current token under USER's device ID.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.token(USER));
    }
}
