/*
 * Turns incoming Firebase data messages into SDK actions or Android notifications, and reacts to
 * token refreshes. handleMessage first asks NotificationHelper whether the message belongs to the
 * SDK, then branches on the data "type". json_data goes to JsonDataTask on the main thread, and
 * config goes to SdkConfigManager. Any other type builds a Notification.Builder from data keys
 * covering channel, priority, screen wake-up, up to two action buttons and images. Image work is
 * handed to NotificationHelper or queued through RequestQueueManager with listeners that receive
 * the builder, and a received broadcast is then sent. handleNewToken stores a fresh token in
 * SdkUtils and starts a new campaign controller.
 */
package com.ralterel.sdk.push_notification;

import app.sdk.core.common.api.ClickType;
import internal.sdk.core.common.util.RequestQueueManager;
import internal.sdk.core.common.util.SdkConfigManager;
import internal.sdk.core.common.util.SdkFlags;
import internal.sdk.core.notification.ImageErrorListener;
import internal.sdk.core.notification.ImageFallbackErrorListener;
import internal.sdk.core.notification.ImageSuccessListener;
import internal.sdk.core.notification.JsonDataTask;
import internal.sdk.core.notification.NotificationHelper;
import internal.sdk.core.notification.NotificationImageListener;
import app.campaign.CampaignControllerImpl;
import app.util.SdkUtils;
import app.version.AppVersionController;
import internal.sdk.core.operator.OperatorInfoTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.R;

import java.util.Map;

/**
 * Holds no state: every method is static and creates its own NotificationHelper per call.
 */
public class RalterelPushNotificationHandler {

    /**
     * Handles an incoming remote message: json data, sdk config or a simple notification.
     * @param context context
     * @param message received remote message
     */
    public static void handleMessage(@NonNull Context context,@NonNull RemoteMessage message) {
        // This one helper instance is shared by the pending intents, image loading and image
        // listeners created for this message.
        final NotificationHelper notificationHelper = new NotificationHelper();
        String messageId = message.getMessageId();
        Map<String, String> data = message.getData();
        Log.d("RalterelPushNotifHandler", "new notification received");
        // Messages the helper does not accept fall through with nothing done beyond the log line.
        if (notificationHelper.isRalterelMessage(context, message)) {
            String msgType = data.get("type");
            // A missing type becomes "notification", and any unrecognised type also lands in the
            // final branch that builds a visible notification.
            if (msgType == null)
                msgType = "notification";
            if (msgType.equals("json_data")) {
                // type json just process get an action with jsonData
                String jsonData = data.get("json-data");
                Log.d("RalterelPushNotifHandler", "sendNotification>>>jsonData: " + jsonData);
                if (jsonData != null && !jsonData.isEmpty()) {
                    // Posting to the main looper makes JsonDataTask run on the UI thread rather
                    // than on the thread that delivered the message; empty or missing json-data
                    // posts nothing.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new JsonDataTask(jsonData, context);
                    mainHandler.post(runnable);
                }

            }else if(msgType.equals("config")){
                Log.d("RalterelPushNotifHandler", "sendNotification>>>sdk config: " );
                // The whole data map and the message id are passed on unchanged for the config
                // manager to read.
                SdkConfigManager.applyConfig(context,data,messageId);
            }else {
                // Handle simple notifications type
                assert messageId != null;

                Log.d("RalterelPushNotifHandler", "sendNotification>>>simpleNotification: " + data.toString());
                // The application context is used for the builder, system services, pending
                // intents and image requests from here on.
                Context _ct = context.getApplicationContext();

                String notificationId = data.get("notification_id");
                String finalAddress = data.get("url");
                String onClickAction = data.get("onclick_action");
                String notificationContent = data.get("notification_content");
                String priorityStr = data.get("priority");

                // An empty default means the content passed into the pending intents is never
                // null.
                if(notificationContent == null) notificationContent = "";

                assert onClickAction != null;
                assert notificationId != null;
                assert finalAddress != null;


                // notification_id must be a decimal integer string, because Integer.parseInt
                // throws on anything else; the main tap uses the original click type with button
                // id -1.
                PendingIntent pendingIntent = notificationHelper.createPendingIntent(_ct, onClickAction, Integer.parseInt(notificationId), finalAddress, notificationContent, messageId, ClickType.ORIGINAL_CLICK_TYPE.value, -1);
                Notification.Builder builder = new Notification.Builder(_ct)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("body"))
                        .setAutoCancel(true);

                // From Android O a channel is required, and only "High" (any case) raises
                // importance: "high" gives IMPORTANCE_HIGH, while "Low" or a missing value gives
                // IMPORTANCE_DEFAULT.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    NotificationManager notificationManager = (NotificationManager) _ct.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = _ct.getString(R.string.default_notification_channel_id);
                    int importance;
                    if(priorityStr != null && priorityStr.equalsIgnoreCase("High"))
                        importance = NotificationManager.IMPORTANCE_HIGH;
                    else
                        importance = NotificationManager.IMPORTANCE_DEFAULT;

                    // The channel id comes from resources and is the same for every message, while
                    // its name and description are the literal strings "title" and "body", not the
                    // message's own title and body.
                    NotificationChannel channel = new NotificationChannel(channelId, "title", importance);
                    channel.setDescription("body");

                    assert notificationManager != null;
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);

                }else {
                    // Before O, priority is set on the builder only from Jelly Bean on; "High"
                    // maps to PRIORITY_HIGH, "Low" to PRIORITY_LOW, and any other value leaves the
                    // builder's default.
                    if (priorityStr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        if(priorityStr.equalsIgnoreCase("High"))
                            builder.setPriority(Notification.PRIORITY_HIGH);
                        else if (priorityStr.equalsIgnoreCase("Low"))
                            builder.setPriority(Notification.PRIORITY_LOW);
                }

                if(pendingIntent != null)
                    builder.setContentIntent(pendingIntent);

                String lightUpScreen = data.get("light_up_screen");
                // The screen is woken only when light_up_screen equals "true" in any case and the
                // screen is currently off.
                if(lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")) {
                    if (!((PowerManager) _ct.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                        PowerManager powerManager = (PowerManager) _ct.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");
                        // The timed acquire releases the lock by itself after 10000 ms, which is
                        // 10 seconds; the partial lock below uses the same timeout.
                        wakeLock.acquire(10000);

                        PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                        partialWakeLock.acquire(10000);
                    }
                }

                String btn1Enabled = data.get("btn1_enabled");
                // Action buttons are added only on Marshmallow (API 23) or later, so older devices
                // show the notification without them.
                if(btn1Enabled != null && btn1Enabled.equalsIgnoreCase("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String btn1Title = data.get("btn1_title");
                    String btn1Action = data.get("btn1_action");
                    String btn1Address = data.get("btn1_final_address");
                    String btn1Icon = data.get("btn1_icon");
                    String btn1Content = data.get("btn1_content");
                    String btn1IdStr = data.get("btn1_id");
                    int btn1Id = 0;

                    if (btn1Title == null)
                        btn1Title = "";

                    if (btn1Action == null)
                        btn1Action = "close";

                    int icon = 0;
                    // A non-numeric btn1_icon becomes 0 before mapping through
                    // SdkUtils.getNotifButtonIcon, but an absent btn1_icon leaves icon at 0 and
                    // skips the mapping.
                    if (btn1Icon != null) {
                        try {
                            icon = Integer.valueOf(btn1Icon);
                        } catch (Exception e) {
                            icon = 0;
                        }
                        icon = SdkUtils.getNotifButtonIcon(icon);
                    }
                    if (btn1Address == null)
                        btn1Address = "";

                    if (btn1Content == null)
                        btn1Content = "";

                    if (btn1IdStr != null) {
                        // Unlike the icon, a present but non-numeric btn1_id is not caught, so
                        // Integer.valueOf throws here.
                        btn1Id = Integer.valueOf(btn1IdStr);
                    }

                    assert btn1Address != null;
                    // Each button gets its own pending intent with the button click type and its
                    // button id, but shares the notification id and message id with the main tap.
                    builder.addAction(icon,
                            btn1Title,
                            notificationHelper.createPendingIntent(_ct, btn1Action, Integer.parseInt(notificationId),
                                    btn1Address, btn1Content, messageId, ClickType.BUTTON_CLICK_TYPE.value, btn1Id));

                }

                String btn2Enabled = data.get("btn2_enabled");
                // The second button repeats the first button's defaults and parsing with btn2_
                // keys.
                if(btn2Enabled != null && btn2Enabled.equalsIgnoreCase("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    String btn2Title = data.get("btn2_title");
                    String btn2Action = data.get("btn2_action");
                    String btn2Address = data.get("btn2_final_address");
                    String btn2Icon = data.get("btn2_icon");
                    String btn2Content = data.get("btn2_content");
                    String btn2IdStr = data.get("btn2_id");
                    int btn2Id = 0;

                    if(btn2Title == null)
                        btn2Title = "";

                    if(btn2Action == null)
                        btn2Action = "close";

                    int icon = 0;
                    if(btn2Icon != null){
                        try {
                            icon = Integer.valueOf(btn2Icon);
                        }catch (Exception e){
                            icon = 0;
                        }
                        icon = SdkUtils.getNotifButtonIcon(icon);
                    }
                    if(btn2Address == null)
                        btn2Address = "";

                    if(btn2Content == null)
                        btn2Content = "";

                    if(btn2IdStr != null){
                        btn2Id = Integer.valueOf(btn2IdStr);
                    }

                    assert btn2Address != null;
                    builder.addAction(icon,
                            btn2Title,
                            notificationHelper.createPendingIntent(_ct, btn2Action, Integer.parseInt(notificationId),
                                    btn2Address, btn2Content, messageId, ClickType.BUTTON_CLICK_TYPE.value, btn2Id));

                }


                String largeIcon = data.get("icon");
                String bigImage = data.get("image");

                // Image handling depends on which keys are present. With no icon, a big image is
                // loaded through the helper, or a default image is set if there is no image
                // either. With only an icon, that icon is fetched. With both, the icon URL is
                // fetched and its listener also gets the full data map.
                if (largeIcon == null) {

                    if (bigImage != null)
                        notificationHelper.loadImage(_ct, builder, bigImage,
                                data.get("title"),
                                data.get("body"),
                                messageId);
                    else
                        notificationHelper.setDefaultImage(_ct, builder, messageId);

                } else if(bigImage == null) {

                    // The Volley request decodes the icon within 1200 by 1200 pixels using
                    // CENTER_CROP and ARGB_8888, and hands the builder to ImageSuccessListener.
                    ImageRequest smallImageRequest = new ImageRequest(
                            largeIcon,
                            new ImageSuccessListener(
                                    notificationHelper,
                                    builder,
                                    _ct,
                                    messageId
                            ),
                            1200, 1200,
                            ImageView.ScaleType.CENTER_CROP,
                            Bitmap.Config.ARGB_8888,
                            new ImageFallbackErrorListener(
                                    notificationHelper
                            )
                    );
                    // Queuing returns at once, so handleMessage continues without waiting for the
                    // download or its listener.
                    RequestQueueManager.getInstance(_ct).add(smallImageRequest);

                }else{


                    // The request fetches the "icon" URL, not "image"; NotificationImageListener
                    // receives the whole data map alongside the builder.
                    ImageRequest bigPictureImageRequest = new ImageRequest(
                            data.get("icon"),
                            new NotificationImageListener(
                                    notificationHelper,
                                    builder,
                                    _ct,
                                    data,
                                    messageId
                            ),
                            1200, 1200,
                            ImageView.ScaleType.CENTER_CROP,
                            Bitmap.Config.ARGB_8888,
                            new ImageErrorListener(
                                    notificationHelper
                            )
                    );
                    RequestQueueManager.getInstance(_ct).add(bigPictureImageRequest);

                }
                // The received broadcast is sent right after image work is started or queued,
                // without waiting for any download to finish.
                Intent notifIntent = new Intent("com.ralterel.sdk.Ralterel.ACTION_NOTIFICATION_RECEIVED");

                notifIntent.putExtra("message_id", message.getMessageId());
                // ralterel_tag is put as null when the data has no such key.
                notifIntent.putExtra("ralterel_tag", message.getData().get("ralterel_tag"));

                context.sendBroadcast(notifIntent);



                Log.d("NotificationUtils", "broadcastRalterelNotification: " + notifIntent.toString());

            }
        }

    }

    /**
     * onNewToken event
     * @param context context
     */
    public static void handleNewToken(@NonNull Context context) {
// Get updated InstanceID token.
        String refreshedToken;
        // When SdkFlags.enabled is set, the token comes from the default FirebaseApp; otherwise it
        // comes from the FirebaseApp named by the API key that SdkUtils returns for this context.
        if (SdkFlags.enabled) {
            refreshedToken = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getToken();
        } else {
            refreshedToken = FirebaseInstanceId.getInstance(FirebaseApp.getInstance(SdkUtils.getApiKey(context))).getToken();
        }
        Log.d("RalterelPushNotifHandler", "handleNewToken: " + SdkFlags.enabled);
        // The token is kept in static SdkUtils state before a new campaign controller is built and
        // started.
        SdkUtils.tokenId = refreshedToken;
        // do update token here
        CampaignControllerImpl campaignController = new CampaignControllerImpl(
                context, new AppVersionController(context), new OperatorInfoTask(context), SdkUtils.getSubscriptionParams());

        campaignController.start();
    }


    /**
     * checking if a message is a ralterel message
     * @param context context of application
     * @param message message remote message
     * @return boolean is a message
     */
    public static boolean isRalterelMessage(@NonNull Context context, RemoteMessage message){

        // Uses the same helper check that handleMessage applies before doing any work.
        NotificationHelper notificationHelper = new NotificationHelper();

        return notificationHelper.isRalterelMessage(context, message);
    }
}
