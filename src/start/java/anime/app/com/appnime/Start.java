package anime.app.com.appnime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * The start: Robolectric hosts the app here. It starts the stub API server, points Config.endpoint
 * at it, gives the device an ANDROID_ID, launches SplashScreen as the launcher does, and prints
 * what Home then shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the stub API server, points the app at it and gives the device its ANDROID_ID. */
    public static ApiServer boot(String androidId) throws Exception {
        ApiServer server = ApiServer.start();
        Config.endpoint = server.endpoint();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        return server;
    }

    /** Runs the main looper, as the device would, until done holds; background tasks run meanwhile. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void start() throws Exception {
        ApiServer server = boot("start-device");
        System.out.println("Stub API server at " + server.endpoint());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        System.out.println("SplashScreen shown");
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);

        Home home = Robolectric.buildActivity(Home.class, next[0]).setup().get();
        System.out.println("SplashScreen finished: " + splash.get().isFinishing() + "; "
                + next[0].getComponent().getShortClassName() + " opened with the tabs:");
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("  " + tabs.getTabAt(i).getText());
        }
        waitUntil(() -> home.findViewById(R.id.listRecientes) != null
                && ((ListView) home.findViewById(R.id.listRecientes)).getCount() > 0);
        ListView list = (ListView) home.findViewById(R.id.listRecientes);
        System.out.println(tabs.getTabAt(0).getText() + " lists:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + ((Chapter) list.getItemAtPosition(i)).getTitulo().replace('\n', ' '));
        }
        server.stop();
    }
}
