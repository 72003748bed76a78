/*
 * Volley success callback for the first of two image requests. It sets the fetched bitmap as the
 * large icon, then starts the big-picture request on the same builder. On this path the
 * notification is posted only once that second fetch succeeds, and it then carries both images.
 */
package internal.sdk.core.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

import java.util.Map;

/**
 * Sets the fetched large icon, then fetches the message's big picture.
 */
public class NotificationImageListener implements Response.Listener<Bitmap> {

    public final NotificationHelper helper;
    public final Notification.Builder builder;
    public final Context context;
    public final Map<String, String> data;
    public final String messageId;

    public NotificationImageListener(NotificationHelper helper, Notification.Builder builder, Context context,
                                     Map<String, String> data, String messageId) {
        this.helper = helper;
        this.builder = builder;
        this.context = context;
        this.data = data;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        builder.setLargeIcon(bitmap);
        // The builder is not posted here. Title and body become the expanded view's title and
        // summary text, and a key missing from the data passes null.
        helper.loadImage(context, builder, data.get("image"), data.get("title"), data.get("body"), messageId);
    }
}
