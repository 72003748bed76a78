/*
 * Volley success callback for a large-icon request: it sets the fetched bitmap as the large icon
 * on the caller's builder and posts the notification at once, with no big picture style.
 */
package internal.sdk.core.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;

/**
 * Shows the notification with the fetched large icon.
 */
public class ImageSuccessListener implements Response.Listener<Bitmap> {

    public final NotificationHelper helper;
    public final Notification.Builder builder;
    public final Context context;
    public final String messageId;

    public ImageSuccessListener(NotificationHelper helper, Notification.Builder builder, Context context, String messageId) {
        this.helper = helper;
        this.builder = builder;
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        builder.setLargeIcon(bitmap);
        // showNotification posts under the message id as tag with id 0, the same pair the click
        // service cancels.
        helper.showNotification(context, builder, messageId);
    }
}
