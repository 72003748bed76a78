package internal.sdk.core.notification;

import app.util.SdkUtils;
import internal.sdk.core.common.util.RequestQueueManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.R;
import com.ralterel.sdk.Ralterel;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.ArrayList;

/**
 * Builds, shows and answers the clicks of the SDK's notifications. A notification is shown with
 * tag = message id and id 0, which is what the click service cancels.
 */
public class NotificationHelper {

    /**
     * The SDK's messages carry "ralterel_tag" in their data.
     */
    public boolean isRalterelMessage(@NonNull Context context, RemoteMessage message) {
        return message != null && message.getData() != null && message.getData().containsKey("ralterel_tag");
    }

    /**
     * The intent of a click on the notification or one of its buttons, sent to
     * RalterelNotificationIntentService with the website id and api key.
     */
    public PendingIntent createPendingIntent(@NonNull Context context, String onClickAction, int notificationId,
                                             String finalAddress, String notificationContent, String messageId,
                                             String clickType, int buttonId) {
        ArrayList<String> websiteInfo = new ArrayList<>();
        websiteInfo.add(String.valueOf(SdkUtils.websiteId));
        websiteInfo.add(SdkUtils.getApiKey(context));
        Intent intent = RalterelNotificationIntentService.createIntent(context, onClickAction, notificationId,
                websiteInfo, finalAddress, notificationContent, messageId, clickType, buttonId);
        // each click of each message needs its own request code, or the intents replace each other
        int requestCode = (messageId + clickType + buttonId).hashCode();
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void showNotification(@NonNull Context context, @NonNull Notification.Builder builder, String messageId) {
        builder.setSmallIcon(R.drawable.notif_btn_icon_default);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(messageId, 0, builder.build());
    }

    public void setDefaultImage(@NonNull Context context, @NonNull Notification.Builder builder, String messageId) {
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notif_btn_icon_default));
        showNotification(context, builder, messageId);
    }

    /**
     * Fetches the big picture and shows the notification with it.
     */
    public void loadImage(@NonNull final Context context, @NonNull final Notification.Builder builder, String imageUrl,
                          final String title, final String body, final String messageId) {
        ImageRequest request = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                builder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(title)
                        .setSummaryText(body));
                showNotification(context, builder, messageId);
            }
        }, 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new ImageErrorListener(this));
        RequestQueueManager.getInstance(context).add(request);
    }

    /**
     * Tells the host which message (and which button, or 0) was clicked.
     */
    public static void handleClick(@NonNull Context context, String messageId, int buttonId) {
        Intent intent = new Intent(Ralterel.ACTION_CLICK_RECEIVED);
        intent.putExtra(Ralterel.MESSAGE_ID, messageId);
        intent.putExtra(Ralterel.BUTTON_ID, buttonId);
        context.sendBroadcast(intent);
    }
}
