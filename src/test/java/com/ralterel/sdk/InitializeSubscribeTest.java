package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralterel.sdk.example.Host;
import com.ralterel.sdk.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InitializeSubscribeTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        server = Host.server();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void initializeSubscribesTheTokenAndSendsDeviceInfoAndAppVersion() throws Exception {
        final List<String> cookies = new ArrayList<>();
        Ralterel.setUserSubscriptionListener(cookies::add);
        Ralterel.initialize(app);

        assertTrue(Host.waitFor(() -> !server.received("/api/device-info").isEmpty()
                && !server.received("/api/operator/update").isEmpty()));
        List<Map<String, String>> subscribers = server.received("/api/subscriber/add");
        assertEquals(1, subscribers.size());
        assertEquals(Host.API_KEY, subscribers.get(0).get("api_key"));
        assertEquals("42", subscribers.get(0).get("website_id"));
        assertEquals(1, cookies.size());
        assertTrue(cookies.get(0).startsWith("rlt_session="));
        assertEquals(cookies.get(0), Ralterel.getSubscribedToken(app));
        assertEquals(app.getPackageName(), server.received("/api/device-info").get(0).get("android_package_info"));
        assertTrue(server.received("/api/operator/update").get(0).containsKey("app_version"));
    }
}
