package internal.sdk.core.notification;

import a.b.a.c.a.JsonCacheManager;
import app.util.SdkUtils;

import android.content.Context;

/**
 * Hands the JSON of a "json_data" message to the listener, or caches it when none is set.
 */
public class JsonDataTask implements Runnable {

    public final String jsonData;
    public final Context context;

    public JsonDataTask(String jsonData, Context context) {
        this.jsonData = jsonData;
        this.context = context;
    }

    @Override
    public void run() {
        if (!SdkUtils.dispatchJson(jsonData)) {
            JsonCacheManager.getInstance().add(context, jsonData);
        }
    }
}
