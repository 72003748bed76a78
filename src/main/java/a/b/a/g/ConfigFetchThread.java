/*
 * Runs on its own thread because FormRequestWorker.send blocks on Volley's answer. Unless
 * SdkFlags.enabled is set or an app already exists, it fetches the Firebase settings for the api
 * key, builds FirebaseOptions from application_id, api_key and sender_id, and registers a
 * FirebaseApp under the api key's name. It then always asks RalterelPushNotificationHandler to
 * handle the token, including when an app already existed.
 */
package a.b.a.g;

import app.sdk.core.common.api.ApiUrl;
import com.ralterel.sdk.core.works.FormRequestWorker;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;
import internal.sdk.core.common.util.SdkFlags;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Gets the Firebase settings of the api key from the server, initializes the FirebaseApp named by
 * the key, and subscribes this device's push token.
 */
public class ConfigFetchThread extends Thread {

    public final Context context;
    public final String apiKey;

    public ConfigFetchThread(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        try {
            // with SdkFlags.enabled the host's default FirebaseApp gives the token
            if (!SdkFlags.enabled && !hasApp()) {
                // The api key is URL-encoded because it goes into the query string.
                String answer = FormRequestWorker.send(context, Request.Method.GET,
                        ApiUrl.FIREBASE_CONFIG.value + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8"),
                        new HashMap<String, String>());
                JSONObject config = new JSONObject(answer);
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(config.getString("application_id"))
                        .setApiKey(config.getString("api_key"))
                        .setGcmSenderId(config.getString("sender_id"))
                        .build();
                // Using the api key as the app name is what lets hasApp and later
                // getInstance(apiKey) calls find this app.
                FirebaseApp.initializeApp(context, options, apiKey);
            }
            RalterelPushNotificationHandler.handleNewToken(context);
        } catch (Exception e) {
            // Any failure is only logged, including a missing JSON field, a Volley error or a
            // duplicate app name, and the thread then ends without handling the token.
            Log.e("ConfigFetchThread", "firebase config failed", e);
        }
    }

    /**
     * FirebaseApp.getInstance throws IllegalStateException when no app of that name exists, and
     * that exception is the "absent" answer.
     */
    private boolean hasApp() {
        try {
            FirebaseApp.getInstance(apiKey);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
