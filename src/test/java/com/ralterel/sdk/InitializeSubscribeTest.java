/*
 * Robolectric tests of start-up. Ralterel.initialize should send one subscribe call carrying the
 * push token, api key and website id, store the server's session cookie and hand it to the
 * subscription listener, and send device info and app version. A token refresh subscribes again
 * only when the token differs. Initialize should stop with a fixed message when either manifest
 * meta-data key is missing.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralterel.sdk.example.Host;
import com.ralterel.sdk.push_notification.service.RalterelMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InitializeSubscribeTest extends HostTest {

    @Test
    public void initializeSubscribesTheTokenAndSendsDeviceInfoAndAppVersion() throws Exception {
        final List<String> cookies = new ArrayList<>();
        // Collects every cookie handed to the listener, so the count check below shows exactly one
        // delivery.
        Ralterel.setUserSubscriptionListener(cookies::add);
        Ralterel.initialize(app);

        assertTrue(Host.waitFor(() -> !server.received("/api/device-info").isEmpty()
                && server.received("/api/operator/update").size() == 2));
        List<Map<String, String>> subscribers = server.received("/api/subscriber/add");
        assertEquals(1, subscribers.size());
        // The expected token_id is read from the instance-id token of the app registered under the
        // api key's name.
        String pushToken = FirebaseInstanceId.getInstance(FirebaseApp.getInstance(Host.API_KEY)).getToken();
        assertEquals(pushToken, subscribers.get(0).get("token_id"));
        assertEquals(Host.API_KEY, subscribers.get(0).get("api_key"));
        assertEquals("42", subscribers.get(0).get("website_id"));
        assertEquals(1, cookies.size());
        assertTrue(cookies.get(0).startsWith("rlt_session="));
        // The stored token is the whole cookie string, prefix included.
        assertEquals(cookies.get(0), Ralterel.getSubscribedToken(app));
        Map<String, String> device = server.received("/api/device-info").get(0);
        assertEquals(app.getPackageName(), device.get("android_package_info"));
        assertEquals("1.0", device.get("app_version"));
        // once at start, once as the subscription's manager
        assertEquals("1.0", server.received("/api/operator/update").get(0).get("app_version"));
    }

    @Test
    public void aTokenSubscribesOnceAndANewTokenSubscribesAgain() throws Exception {
        // The instance token is unchanged, so this onNewToken leads to no second subscribe call;
        // the test changes the instance token before the next call, and the subscribe then carries
        // that new value.
        subscribe();
        RalterelMessagingService service = Robolectric.setupService(RalterelMessagingService.class);
        service.onNewToken("same");
        assertTrue(Host.waitFor(Host::idle));
        assertEquals(1, server.received("/api/subscriber/add").size());
        FirebaseInstanceId.getInstance(FirebaseApp.getInstance(Host.API_KEY)).setToken("new-token");
        service.onNewToken("new-token");

        // A fresh subscription sends device info again, so the second device-info post marks it as
        // done.
        assertTrue(Host.waitFor(() -> server.received("/api/device-info").size() == 2));
        List<Map<String, String>> subscribers = server.received("/api/subscriber/add");
        assertEquals(2, subscribers.size());
        assertEquals("new-token", subscribers.get(1).get("token_id"));
    }

    @Test
    public void missingMetaDataStopsInitialize() throws Exception {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        for (String key : new String[] {"com.ralterel.sdk.metadata.API_KEY", "com.ralterel.sdk.metadata.WEBSITE_ID"}) {
            // Copied before the removal and restored with putAll, so each round removes one key
            // while the other is still present.
            Bundle declared = new Bundle(metaData);
            metaData.remove(key);
            try {
                Ralterel.initialize(app);
                fail("initialize went on without " + key);
            } catch (RuntimeException expected) {
                assertEquals("Error read MetaData : did you forget to add MetaData to manifest?", expected.getMessage());
            }
            metaData.putAll(declared);
        }
    }
}
