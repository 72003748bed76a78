/*
 * Robolectric tests of notification clicks. Each click builds the real PendingIntent through
 * NotificationHelper, takes the intent saved in it, and runs RalterelNotificationIntentService on
 * it synchronously. The checks cover what the click opens, the broadcast to the host app, the
 * cancelling of the notification, and which of the two click logs is posted with the subscribed
 * token.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.sdk.core.common.api.ClickType;
import com.ralterel.sdk.example.Host;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;
import internal.sdk.core.notification.NotificationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class NotificationClickTest extends HostTest {

    /**
     * Notification id 7, content 'hello' and message 'msg-1' are fixed, so the logs and broadcasts
     * below can be checked against them.
     */
    private void click(String action, String address, String clickType, int buttonId) {
        Intent intent = shadowOf(new NotificationHelper().createPendingIntent(app, action, 7, address, "hello",
                "msg-1", clickType, buttonId)).getSavedIntent();
        Robolectric.buildIntentService(RalterelNotificationIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void aNotificationClickOpensTheLinkBroadcastsAndPostsTheClickLog() throws Exception {
        String cookie = subscribe();
        // The address is percent-encoded; the started activity shows it decoded. Button id -1
        // stands for the body of the notification.
        click("open-link", "https%3A%2F%2Fexample.org%2Fa", ClickType.ORIGINAL_CLICK_TYPE.value, -1);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        // A single click starts exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Ralterel.ACTION_CLICK_RECEIVED, broadcast.getAction());
        assertEquals("msg-1", broadcast.getStringExtra(Ralterel.MESSAGE_ID));
        assertTrue(Host.waitFor(() -> !server.received("/api/log/click").isEmpty()));
        Map<String, String> log = server.received("/api/log/click").get(0);
        assertEquals("42", log.get("website_id"));
        assertEquals(Host.API_KEY, log.get("api_key"));
        assertEquals("7", log.get("notification_id"));
        // The log carries the session cookie without its 'rlt_session=' prefix and its final ';'.
        assertEquals(cookie.substring(12, cookie.length() - 1), log.get("ralterel_token"));
        // An original click posts only the click log, never the button log.
        assertTrue(server.received("/api/log/button-click").isEmpty());
    }

    @Test
    public void aCloseButtonCancelsTheNotificationAndPostsTheButtonLog() throws Exception {
        Ralterel.initialize(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted with tag 'msg-1' and id 0, the same pair showNotification uses, so a close click
        // on that message finds it.
        manager.notify("msg-1", 0, new Notification.Builder(app, "c").setSmallIcon(R.drawable.notif_btn_icon_1).build());

        // A close click has no target, so its address is just a placeholder.
        click("close", "-", ClickType.BUTTON_CLICK_TYPE.value, 2);

        assertNull(shadowOf(manager).getNotification("msg-1", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, shadowOf(app).getBroadcastIntents().get(0).getIntExtra(Ralterel.BUTTON_ID, 0));
        assertTrue(Host.waitFor(() -> !server.received("/api/log/button-click").isEmpty()));
        assertEquals("2", server.received("/api/log/button-click").get(0).get("button_id"));
        assertTrue(server.received("/api/log/click").isEmpty());
    }

    @Test
    public void eachActionOpensWhatItNames() {
        // Each row holds an action, its address, the expected intent action and the expected data
        // string.
        String[][] cases = {
                {"open-call", "123", Intent.ACTION_DIAL, "tel:123"},
                {"open-sms", "456", Intent.ACTION_VIEW, "sms:456"},
                {"open-telegram-channel", "news", Intent.ACTION_VIEW, "tg://resolve?domain=news"},
                {"join-telegram-channel", "https://t.me/joinchat/x", Intent.ACTION_VIEW, "https://t.me/joinchat/x"},
        };
        for (String[] c : cases) {
            click(c[0], c[1], ClickType.BUTTON_CLICK_TYPE.value, -1);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(c[0], c[2], started.getAction());
            assertEquals(c[0], c[3], started.getDataString());
        }
        // As an original click, open-sms passes the notification content as the SMS body.
        click("open-sms", "456", ClickType.ORIGINAL_CLICK_TYPE.value, -1);
        assertEquals("hello", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
        // For open-activity, the address is the class name of the activity to start.
        click("open-activity", Activity.class.getName(), ClickType.ORIGINAL_CLICK_TYPE.value, -1);
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
