/*
 * Drives the SDK end to end inside a Robolectric test. Host.start sets the package meta-data and
 * WorkManager and clears the server, and run() then goes through five steps in order:
 * subscription, a crash that is reported at the next initialize, location and login, push messages
 * fed straight into the messaging service, and clicks on the shown notification. Results reach the
 * output as print lines, and await fails the test when a step never completes. Each wait goes
 * through Host.waitFor, which idles Robolectric's paused main looper, because WorkManager and
 * Volley deliver their results there. tearDown resets the static state so that a later test starts
 * fresh.
 */
package com.ralterel.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.util.SdkUtils;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.Ralterel;
import com.ralterel.sdk.core.works.LocationRequestWorker;
import com.ralterel.sdk.push_notification.service.RalterelMessagingService;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;
import com.ralterel.sdk.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * A host app of the SDK, under Robolectric, with the stand-in server and the Firebase stand-in.
 * Run: mvn test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The fixed prefix lets the example's lines be picked out of the rest of the test output.
     */
    private static void print(String line) {
        System.out.println("EXAMPLE | " + line);
    }

    /**
     * Fails the test with "waited in vain for <what>" when Host.waitFor gives up after its 20 s
     * deadline without the condition ever holding.
     */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        assertTrue("waited in vain for " + what, Host.waitFor(condition));
    }

    /**
     * Arguments alternate key and value, and "ralterel_tag" is always set first, so a pair with
     * that key overrides it. For example, message("type", "config") gives {ralterel_tag=example,
     * type=config}. An odd number of arguments throws at pairs[i + 1].
     */
    private static Map<String, String> message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("ralterel_tag", "example");
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /** What tapping the PendingIntent does: it starts the SDK's click service. */
    private static void click(PendingIntent pendingIntent) {
        // Runs the click service on this thread with the Intent saved in the PendingIntent, which
        // gives the same effect as a user tap without needing the system UI.
        Robolectric.buildIntentService(RalterelNotificationIntentService.class,
                shadowOf(pendingIntent).getSavedIntent()).create().handleIntent();
    }

    /**
     * Lists every broadcast recorded on the app as its action, message id and button id, using -1
     * when no button id extra is present. For example: "<action> message_id=m4 button_id=2; ".
     */
    private static String broadcasts(Application app) {
        StringBuilder out = new StringBuilder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            out.append(intent.getAction()).append(" message_id=").append(intent.getStringExtra(Ralterel.MESSAGE_ID))
                    .append(" button_id=").append(intent.getIntExtra(Ralterel.BUTTON_ID, -1)).append("; ");
        }
        return out.toString();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for the SDK's threads and form requests to end first, so that resetting
        // WorkManager and the SDK statics does not race running work.
        Host.stop();
    }

    @Test
    public void run() throws Exception {
        // Must come before initialize: it writes the API key and website id meta-data and
        // initializes WorkManager, which the SDK's work requests need.
        Application app = Host.start();
        StandInServer server = Host.server();
        print("stand-in server at " + server.baseUrl());

        // 1. initialize: Firebase settings, subscription, device info, app version
        Ralterel.setUserSubscriptionListener(token -> print("listener: subscribed with cookie token " + token));
        // Both listeners are set before initialize, so the subscription that initialize starts can
        // report to them.
        Ralterel.setRalterelJsonDataListener(json -> print("listener: json " + json));
        Ralterel.initialize(app);
        // Also waits for Host.idle, so the subscriber, device-info and app-version calls have all
        // ended before the server's records are printed.
        await("the subscription", () -> Ralterel.getSubscribedToken(app) != null && Host.idle());
        // Reads the FirebaseApp named by the API key, which ConfigFetchThread initializes from the
        // server's Firebase settings.
        String pushToken = FirebaseInstanceId.getInstance(FirebaseApp.getInstance(Host.API_KEY)).getToken();
        print("Firebase stand-in token: " + pushToken);
        print("server got subscriber: " + server.received("/api/subscriber/add"));
        print("getSubscribedToken: " + Ralterel.getSubscribedToken(app));
        print("server got device info: " + server.received("/api/device-info"));
        print("server got app version: " + server.received("/api/operator/update"));

        // 2. an SDK crash, posted at the next initialize
        Thread crashing = new Thread(() -> {
            // getSubscribedToken(null) ends in a NullPointerException. Rethrowing it leaves the
            // exception uncaught on this thread, so it reaches the default uncaught-exception
            // handler that Host.stop later clears.
            try {
                Ralterel.getSubscribedToken(null);
            } catch (NullPointerException e) {
                throw new IllegalStateException("SDK call failed", e);
            }
        }, "example-thread");
        // Joining first ensures crash_log has been written before it is read on the next line.
        crashing.start();
        crashing.join();
        print("crash_log: " + SdkUtils.readFile(app, "crash_log").replace("\n", " | "));
        // The permission and the last known GPS fix (48.85, 2.35) are set before the second
        // initialize, so that the location work it schedules has a fix to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The second initialize posts the stored crash log and makes the login call, and the wait
        // below covers both.
        Ralterel.initialize(app);
        await("the crash report and the login call", () -> !server.received("/api/log/crash").isEmpty()
                && !server.received("/api/user/current").isEmpty() && Host.idle());
        print("server got crash: " + server.received("/api/log/crash"));
        // Shows whether crash_log survives after the report has been posted.
        print("crash_log still there: " + new java.io.File(app.getFilesDir(), "crash_log").exists());

        // 3. location and login time, for the subscribed user
        print("location work: " + WorkManager.getInstance().getWorkInfosForUniqueWork("locationWorker").get());
        // Enqueues one location run directly, instead of waiting for the periodic "locationWorker"
        // work printed just above.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(LocationRequestWorker.class).build());
        await("the location", () -> !server.received("/api/location").isEmpty());
        print("server got location: " + server.received("/api/location"));
        print("server got login call: " + server.received("/api/user/current"));
        print("stored login time: " + SdkUtils.readFile(app, "last_update_login_time"));

        // 4. push messages, handed over as FCM would
        RalterelMessagingService service = Robolectric.setupService(RalterelMessagingService.class);
        // With a listener set, m1's JSON is expected to go straight to the listener.
        service.onMessageReceived(new RemoteMessage("m1", message("type", "json_data", "json-data", "{\"offer\":1}")));
        // Because the condition is already true, this idles the main looper once and returns.
        Host.waitFor(() -> true);
        Ralterel.setRalterelJsonDataListener(null);
        // m2 arrives with no listener set, so its JSON is expected in the cache file read next.
        service.onMessageReceived(new RemoteMessage("m2", message("type", "json_data", "json-data", "{\"offer\":2}")));
        Host.waitFor(() -> true);
        print("cached json: " + SdkUtils.readFile(app, "ralterel_json_cache"));
        Ralterel.setRalterelJsonDataListener(json -> print("listener: cached json " + json));
        // Hands the cached entries to the listener that was just set.
        Ralterel.getCachedJsonData(app);
        // A config message; its "location_interval" of 60 minutes is stored by SdkConfigManager in
        // ralterel_configuration.
        service.onMessageReceived(new RemoteMessage("m3", message("type", "config", "location_interval", "60")));
        print("stored location interval: " + SdkUtils.readFile(app, "ralterel_configuration"));
        // The icon and the big picture are fetched from the server's own images path, so the
        // download succeeds without network access.
        String images = server.baseUrl() + "/images/";
        // A notification with two buttons. Button 1 ("Call") has id 1 and button 2 ("Later",
        // action close) has id 2. The broadcasts printed later report these ids.
        service.onMessageReceived(new RemoteMessage("m4", message("notification_id", "7", "title", "Sale",
                "body", "Half price today", "priority", "High", "onclick_action", "open-link",
                "url", "https%3A%2F%2Fexample.org%2Fsale", "icon", images + "notif_btn_icon_4.png",
                "image", images + "notif_btn_icon_5.png",
                "btn1_enabled", "true", "btn1_title", "Call", "btn1_action", "open-call",
                "btn1_final_address", "5550100", "btn1_icon", "2", "btn1_id", "1",
                "btn2_enabled", "true", "btn2_title", "Later", "btn2_action", "close",
                "btn2_final_address", "-", "btn2_icon", "6", "btn2_id", "2")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification is posted under the message id "m4" as its tag and 0 as its id.
        await("the notification", () -> shadowOf(manager).getNotification("m4", 0) != null);
        Notification shown = shadowOf(manager).getNotification("m4", 0);
        // The actions[0] and actions[1] lookups rely on both buttons having been enabled in m4.
        print("notification: title=" + shown.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " channel=" + shown.getChannelId()
                + " buttons=" + shown.actions[0].title + "," + shown.actions[1].title
                + " largeIcon=" + (shown.getLargeIcon() != null)
                + " bigPicture=" + (shown.extras.get(Notification.EXTRA_PICTURE) != null));
        print("broadcasts: " + broadcasts(app));

        // 5. clicks: the notification, then its "Later" button
        shadowOf(app).clearBroadcastIntents();
        // The content click is expected to start an activity. getNextStartedActivity returns null
        // when none was started, which would make the next print throw.
        click(shown.contentIntent);
        Intent started = shadowOf(app).getNextStartedActivity();
        print("activity started: " + started.getAction() + " " + started.getDataString());
        // actions[1] is the "Later" button, so its broadcast should carry button_id=2.
        click(shown.actions[1].actionIntent);
        print("click broadcasts: " + broadcasts(app));
        print("notification after the button: " + shadowOf(manager).getNotification("m4", 0));
        // The click logs are sent asynchronously, so they are awaited before the server's records
        // are read.
        await("the click logs", () -> !server.received("/api/log/click").isEmpty()
                && !server.received("/api/log/button-click").isEmpty());
        print("server got click log: " + server.received("/api/log/click"));
        print("server got button click log: " + server.received("/api/log/button-click"));
        print("example finished");
    }
}
