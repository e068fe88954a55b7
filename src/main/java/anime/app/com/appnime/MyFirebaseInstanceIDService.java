/*
 * Sends the refreshed push token to the server as fbid, paired with the device's ANDROID_ID as
 * user. This is the same pair the add-favourite action sends.
 */
package anime.app.com.appnime;

import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token received");

        //Send token to server
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String fbid) {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        HttpRequests hrs = new HttpRequests();
        String url = Config.endpoint + "ActToken.php?user=" + android_id + "&fbid=" + fbid;
        hrs.setURL(url);
        // A blocking call: this waits here for the reply rather than using the async callback.
        String jsonReturnRec = hrs.generateRequest();
        try {
            JSONObject obj = new JSONObject(jsonReturnRec);
            // the status is read only to detect a malformed reply
            obj.getString("status").equals("OK");
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: \"" + jsonReturnRec + "\"");
        }
    }
}
