/*
 * Decides on each call whether to show the rating prompt, keeping its state in the private
 * "apprater" preferences: a launch counter and a flag that stops prompting. The counter grows on
 * every call until the flag is set, so from the third call on the dialog shows each time. Rating
 * or refusing sets the flag, while "Más tarde" leaves it unset, so the next call prompts again.
 */
package anime.app.com.appnime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app: counts its calls and from the third on shows the prompt, until
 * the user rates the app or refuses for good.
 */
public class Apprater {

    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void app_launched(final Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set the counter stops growing too, so nothing more is written.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // A missing count reads as 0, so the first call stores 1 and the third stores 3, which
        // meets the threshold.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        prefs.edit().putLong("launch_count", launchCount).apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            new AlertDialog.Builder(mContext)
                    .setTitle("Califica la app")
                    .setMessage("Si te gusta la app, ¿podrías calificarla? Sólo te tomará un momento. ¡Gracias por tu apoyo!")
                    .setPositiveButton("Calificar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is written before the store page opens, so any later call
                            // returns at once.
                            prefs.edit().putBoolean("dontshowagain", true).apply();
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + mContext.getPackageName())));
                        }
                    })
                    .setNeutralButton("Más tarde", null)
                    .setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("dontshowagain", true).apply();
                        }
                    })
                    .show();
        }
    }
}
