/*
 * The main activity. It starts the ad SDK, gets the analytics instance, stores the device's
 * ANDROID_ID in the static userid, and fills a ViewPager with seven tab fragments linked to a
 * scrollable TabLayout. searchView and userid are static, so other classes can read them, but only
 * after onCreate has run. Until then searchView is null and userid is empty.
 */
package anime.app.com.appnime;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class Home extends AppCompatActivity {

    private ViewPager vp;
    public static final String TAG = "Home";
    private SectionAdapter mSecAdapter;
    private static int SPLASH_TIME_OUT = 2000;
    /**
     * Set in onCreate. It holds the view of the most recently created Home.
     */
    public static SearchView searchView;
    public static boolean vistoAd = false;
    public static String userid = "";
    public static boolean fullScreenMode = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The SDK is initialised before disableSplash. disableSplash stops the SDK from showing
        // its own splash ad.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        userid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mSecAdapter = new SectionAdapter(getSupportFragmentManager());
        vp = findViewById(R.id.container);
        // Keeps views for up to six pages on each side of the current one, so all seven tabs stay
        // loaded and a grid tab's view exists before its title is first tapped.
        vp.setOffscreenPageLimit(6);
        setUpViewPager(vp);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager takes tab titles from the adapter's getPageTitle, so it must run
        // after setUpViewPager has set the adapter.
        tabLayout.setupWithViewPager(vp);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        searchView = findViewById(R.id.searchView);
        searchView.setQueryHint("Busqueda en la pestaña actual..");
    }


    public void openFaceBook(View view) {
        startActivity(newFacebookIntent(getPackageManager(), "https://www.facebook.com/examplepage"));
    }

    /**
     * Returns an ACTION_VIEW intent for url. If the looked-up package is installed and enabled, it
     * switches to an app URI. If the package is not installed, NameNotFoundException leaves the
     * web URL in place.
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;
                if (versionCode >= 3002850) {
                    uri = Uri.parse("fb://page/000000000000000");
                } else {
                    uri = Uri.parse("fb://page/000000000000000");
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
        facebookIntent.setData(uri);
        return facebookIntent;
    }

    /**
     * Tabs follow the order of the addFragment calls; the first one added is page 0, which is
     * shown first.
     */
    private void setUpViewPager(ViewPager viewPager) {
        SectionAdapter sa = new SectionAdapter(getSupportFragmentManager());
        sa.addFragment(new TabRecientes(), "Últimos C.");
        sa.addFragment(new TabAnimesRecientes(), "Recientes");
        sa.addFragment(new TabPopulares(), "Populares");
        sa.addFragment(new TabCategorias(), "Categorias");
        sa.addFragment(new TabPeliculas(), "Peliculas");
        sa.addFragment(new TabOvas(), "Ovas");
        sa.addFragment(new TabRandoms(), "Randoms");
        viewPager.setAdapter(sa);

    }

    /**
     * The View parameter matches the signature Android needs for a method named in a layout's
     * onClick attribute.
     */
    public void getPendingAnimes(View v) {
        Intent inte = new Intent(this, AnimesPendientes.class);
        startActivity(inte);
    }

}
