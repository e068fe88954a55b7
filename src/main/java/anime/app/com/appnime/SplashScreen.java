/*
 * Shows the splash layout, then a background task makes five one-second sleeps, about five seconds
 * in all. After that it opens Home and finishes itself, so Back from Home does not return here.
 * The task is kept in a field so onDestroy can cancel it.
 */
package anime.app.com.appnime;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;

public class SplashScreen extends Activity {

    ConstraintLayout bg;
    AsyncTask<String, Void, String> wait;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        bg = findViewById(R.id.bgLoading);
        startHeavyProcessing();
    }

    private void startHeavyProcessing() {
        wait = new LongOperation().execute("");
    }

    /** A splash left with Back, or made again, opens no Home once its wait ends. */
    @Override
    protected void onDestroy() {
        wait.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the manifest lets the activity handle orientation changes itself. In
        // that case the activity is not recreated, so the background has to be swapped here.
        if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            // setBackground exists from JELLY_BEAN (API 16) on; older devices use
            // setBackgroundDrawable.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                bg.setBackground(getResources().getDrawable(R.drawable.splash_land));
            } else {
                bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_land));
            }
        } else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                bg.setBackground(getResources().getDrawable(R.drawable.splash_port));
            } else {
                bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_port));
            }
        }
    }

    private class LongOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // This clears the interrupt flag, so cancel(true) does not end the loop early;
                    // it keeps sleeping through the remaining seconds. AsyncTask then skips
                    // onPostExecute because the task was cancelled.
                    Thread.interrupted();
                }
            }
            return "whatever result you have";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, and only for a task that was not cancelled.
            Intent i = new Intent(SplashScreen.this, Home.class);
            i.putExtra("data", result);
            startActivity(i);
            SplashScreen.this.finish();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
