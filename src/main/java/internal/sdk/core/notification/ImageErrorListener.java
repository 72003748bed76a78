package internal.sdk.core.notification;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A notification image could not be fetched. It holds only the helper, not the notification, so
 * it can only report the error.
 */
public class ImageErrorListener implements Response.ErrorListener {

    public final NotificationHelper helper;

    public ImageErrorListener(NotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("NotificationHelper", "notification image failed", error);
    }
}
