/*
 * Robolectric tests of incoming pushes, each fed straight to
 * RalterelMessagingService.onMessageReceived. A 'json_data' push reaches the JSON listener or is
 * cached until asked for. A 'config' push stores the location interval. A notification push is
 * shown with its channel importance, buttons, images, click intents, wake lock and receipt
 * broadcast. A message without the SDK's tag is ignored.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.core.config.ConfigKey;
import app.util.SdkUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.example.Host;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;
import com.ralterel.sdk.push_notification.service.RalterelMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageTest extends HostTest {

    /**
     * Adds the tag that isRalterelMessage looks for; this changes the caller's map.
     */
    private void receive(String messageId, Map<String, String> data) {
        data.put("ralterel_tag", "demo");
        Robolectric.setupService(RalterelMessagingService.class).onMessageReceived(new RemoteMessage(messageId, data));
    }

    /**
     * The payload travels under 'json-data', while the type value is 'json_data'.
     */
    private static Map<String, String> json(String json) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "json_data");
        data.put("json-data", json);
        return data;
    }

    @Test
    public void jsonDataGoesToTheListenerOrIsCachedUntilAsked() throws Exception {
        final List<String> received = new ArrayList<>();
        Ralterel.setRalterelJsonDataListener(received::add);
        receive("m1", json("{\"a\":1}"));
        assertTrue(Host.waitFor(() -> received.size() == 1));
        assertEquals("{\"a\":1}", received.get(0));

        // With no listener set, each JSON payload is cached instead.
        Ralterel.setRalterelJsonDataListener(null);
        receive("m2", json("{\"b\":2}"));
        receive("m3", json("{\"c\":3}"));
        Host.waitFor(() -> true);
        Ralterel.setRalterelJsonDataListener(received::add);
        // Delivers the cached payloads in their arrival order, so m2 comes before m3.
        Ralterel.getCachedJsonData(app);
        assertEquals(3, received.size());
        assertEquals("{\"b\":2}", received.get(1));
        assertEquals("{\"c\":3}", received.get(2));
        // A second call delivers nothing, so the first one emptied the cache.
        Ralterel.getCachedJsonData(app);
        assertEquals(3, received.size());
    }

    @Test
    public void configStoresTheLocationInterval() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "config");
        data.put("location_interval", "30");
        receive("m1", data);
        assertEquals("30", SdkUtils.readFile(app, ConfigKey.RALTEREL_CONFIGURATION_FILE_NAME.key));
    }

    /**
     * Shared base of a notification push: id 7, a percent-encoded open-link address, title, body
     * and 'High' priority.
     */
    private Map<String, String> notification() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("notification_id", "7");
        data.put("url", "https%3A%2F%2Fexample.org%2Fa");
        data.put("onclick_action", "open-link");
        data.put("title", "Sale");
        data.put("body", "Half price today");
        data.put("priority", "High");
        return data;
    }

    @Test
    public void aNotificationIsShownWithButtonsImagesAndChannel() throws Exception {
        Map<String, String> data = notification();
        data.put("btn1_enabled", "true");
        data.put("btn1_title", "Open");
        data.put("btn1_action", "open-app");
        data.put("btn1_icon", "3");
        data.put("btn1_id", "1");
        data.put("btn2_enabled", "true");
        data.put("btn2_title", "Close");
        data.put("btn2_action", "close");
        // The shown actions below map icon 3 to notif_btn_icon_3 and fall back to the default icon
        // for 99.
        data.put("btn2_icon", "99");
        data.put("btn2_id", "2");
        // Both images are served by the test server: the icon is fetched first as the large icon,
        // then the image as the big picture.
        data.put("icon", Host.server().baseUrl() + "/images/notif_btn_icon_1.png");
        data.put("image", Host.server().baseUrl() + "/images/notif_btn_icon_2.png");
        data.put("light_up_screen", "true");
        // With the screen off, light_up_screen should leave a held wake lock, which is checked
        // near the end.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        Ralterel.initialize(app);

        receive("msg-1", data);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The image fetches are asynchronous, so the notification shows up only after both have
        // answered.
        assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification("msg-1", 0) != null));
        Notification shown = shadowOf(manager).getNotification("msg-1", 0);

        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Priority 'High' gives the notification's channel high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(2, shown.actions.length);
        assertEquals(R.drawable.notif_btn_icon_3, shown.actions[0].getIcon().getResId());
        assertEquals(R.drawable.notif_btn_icon_default, shown.actions[1].getIcon().getResId());
        Intent button = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals("open-app", button.getStringExtra("onclick_action"));
        // A button's intent carries an empty final address, not the message's url.
        assertEquals("", button.getStringExtra("final_address"));
        assertEquals("close", shadowOf(shown.actions[1].actionIntent).getSavedIntent().getStringExtra("onclick_action"));
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("open-link", click.getStringExtra("onclick_action"));
        // website_info holds the website id at index 0 and the api key at index 1.
        assertEquals("42", click.getStringArrayListExtra("website_info").get(0));
        assertEquals(Host.API_KEY, click.getStringArrayListExtra("website_info").get(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Ralterel.ACTION_NOTIFICATION_RECEIVED, broadcast.getAction());
        assertEquals("msg-1", broadcast.getStringExtra(Ralterel.MESSAGE_ID));
        assertEquals("demo", broadcast.getStringExtra("ralterel_tag"));
    }

    @Test
    public void withoutImagesOrPriorityTheDefaultsAreShown() throws Exception {
        Map<String, String> data = notification();
        data.remove("priority");
        receive("msg-2", data);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Read without waiting: with no image URLs, the notification is expected to be posted
        // within onMessageReceived itself.
        Notification shown = shadowOf(manager).getNotification("msg-2", 0);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                manager.getNotificationChannel(shown.getChannelId()).getImportance());
        // A default large icon is still set, but there is no big picture.
        assertNotNull(shown.getLargeIcon());
        assertNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void otherMessagesAreLeftAlone() {
        // No 'ralterel_tag' is added here, so this message is not the SDK's own.
        RemoteMessage other = new RemoteMessage("x", json("{}"));
        assertFalse(RalterelPushNotificationHandler.isRalterelMessage(app, other));
        // The listener fails the test if the JSON of the untagged message reaches it.
        Ralterel.setRalterelJsonDataListener(json -> { throw new AssertionError("handled " + json); });
        RalterelPushNotificationHandler.handleMessage(app, other);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
