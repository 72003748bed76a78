package com.ralterel.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralterel.sdk.example.Host;
import com.ralterel.sdk.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts in the host app, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        app = Host.start();
        server = Host.server();
    }

    @After
    public void stopHost() throws Exception {
        Host.stop();
    }

    /** Initializes the SDK and waits until the server's cookie token is stored. */
    protected String subscribe() throws Exception {
        Ralterel.initialize(app);
        assertTrue(Host.waitFor(() -> Ralterel.getSubscribedToken(app) != null));
        return Ralterel.getSubscribedToken(app);
    }
}
