package anime.app.com.appnime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.ApiServer;

/** Each test gets a new stub API server and a device whose ANDROID_ID is USER. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String USER = "device-1";
    ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = Start.boot(USER);
        Home.vistoAd = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Home as the splash opens it, once its first tab listed the chapters and asked for the last one seen. */
    static Home home() throws InterruptedException {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Start.waitUntil(() -> home.findViewById(R.id.listRecientes) != null
                && ((ListView) home.findViewById(R.id.listRecientes)).getCount() > 0
                && home.findViewById(R.id.loadingBtnRecientes).getVisibility() == View.INVISIBLE);
        return home;
    }

    static ViewPager pager(Home home) {
        return (ViewPager) home.findViewById(R.id.container);
    }

    /** Waits until the grid holds count cards. */
    static RecyclerView cards(View screen, int listId, int count) throws InterruptedException {
        RecyclerView grid = (RecyclerView) screen.findViewById(listId);
        Start.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == count);
        return grid;
    }

    /** Taps the title of Home's tab i and waits until its grid holds count cards. */
    static RecyclerView showTab(Home home, int i, int listId, int count) throws InterruptedException {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(i).select();
        return cards(((SectionAdapter) pager(home).getAdapter()).getItem(i).getView(), listId, count);
    }

    static String cardTitle(RecyclerView grid, int position) throws InterruptedException {
        return ((TextView) card(grid, position, R.id.cardTitle)).getText().toString();
    }

    static View card(RecyclerView grid, int position, int viewId) throws InterruptedException {
        grid.scrollToPosition(position);
        Start.waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    static void waitForToast(String text) throws InterruptedException {
        Start.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until every AsyncTask started so far has handed on its result: they run one at a time. */
    static void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> done[0] = true));
        Start.waitUntil(() -> done[0]);
    }

    /** Holds back every AsyncTask started from now on, until the latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return hold;
    }

    /** A finger drawn down the view, which shows what stands above. */
    static void dragDown(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 300, 0));
    }

    /** Runs the tap, which does not wait for the server, and waits for the toast of its answer. */
    static void awaitToast(Runnable tap) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        tap.run();
        assertEquals(toasts, ShadowToast.shownToastCount());
        Start.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
    }

    /** A tap, and the main looper run so that what it posted is done. */
    static void click(View view) throws InterruptedException {
        view.performClick();
        Start.waitUntil(() -> true);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the stub server as the app does, for what a test sets up or reads back. */
    JSONObject call(String script) throws Exception {
        HttpRequests request = new HttpRequests();
        request.setURL(server.endpoint() + script);
        return new JSONObject(request.generateRequest());
    }
}
