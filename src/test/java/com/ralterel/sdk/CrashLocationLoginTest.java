/*
 * Robolectric tests for three background features of the SDK, each checked against the requests
 * the test server records. Crashes are fed straight into the default handler that CrashHandler
 * leaves installed, then posted on the next Ralterel.initialize. Location work is read back from
 * WorkManager with its stored repeat interval. The login-time call is checked for its once-a-day
 * rule and for saving its time only after an answer.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.core.config.ConfigKey;
import app.crash.CrashHandler;
import app.location.LocationScheduler;
import app.login.LoginTimeUpdater;
import app.sdk.core.common.api.ClickType;
import app.util.SdkUtils;
import com.ralterel.sdk.core.works.LocationRequestWorker;
import com.ralterel.sdk.example.Host;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CrashLocationLoginTest extends HostTest {

    /**
     * Builds a wrapper whose cause has a single frame in the given class; the recorded stack_trace
     * is taken from that cause, giving for example FormRequestWorker.run(X.java:9).
     */
    private static Throwable crash(String message, String frameClass) {
        Throwable cause = new IllegalStateException("boom");
        cause.setStackTrace(new StackTraceElement[] {new StackTraceElement(frameClass, "run", "X.java", 9)});
        return new RuntimeException(message, cause);
    }

    @Test
    public void anSdkCrashIsRecordedAndPostedAtTheNextInitialize() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        // Set before CrashHandler is built; the size check below expects all five crashes to be
        // passed on to it, whether they are recorded or not.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        new CrashHandler(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread thread = new Thread("worker-1");
        // Of these five, only the three whose cause has a frame under com.ralterel.sdk are
        // expected to be posted; the host frame and the exception without a cause are not.
        handler.uncaughtException(thread, crash("sdk", "com.ralterel.sdk.core.works.FormRequestWorker"));
        handler.uncaughtException(thread, crash("", "com.ralterel.sdk.Ralterel"));
        handler.uncaughtException(thread, crash("key=value; id", "com.ralterel.sdk.Ralterel"));
        handler.uncaughtException(thread, crash("host", "org.example.HostActivity"));
        handler.uncaughtException(thread, new RuntimeException("no cause"));

        assertEquals(5, passedOn.size());
        // Each field is stored as key=value and followed by ';', and the first record ends with a
        // newline and '#'.
        assertTrue(SdkUtils.readFile(app, "crash_log").startsWith("error_message=sdk;thread_name=worker-1;stack_trace="
                        + "com.ralterel.sdk.core.works.FormRequestWorker.run(X.java:9)\n#"));

        Ralterel.initialize(app);
        // Posting runs in the background, so the test waits for all three posts and for the host
        // to go idle before reading them.
        assertTrue(Host.waitFor(() -> server.received("/api/log/crash").size() == 3 && Host.idle()));
        Map<String, Map<String, String>> posted = new HashMap<>();
        for (Map<String, String> log : server.received("/api/log/crash")) {
            posted.put(log.get("error_message"), log);
        }
        assertEquals(new HashSet<>(Arrays.asList("sdk", "", "key=value; id")), posted.keySet());
        assertEquals("worker-1", posted.get("sdk").get("thread_name"));
        assertEquals("com.ralterel.sdk.core.works.FormRequestWorker.run(X.java:9)", posted.get("sdk").get("stack_trace"));
        // Exactly three fields arrive even though this message contains '=' and ';', the
        // separators of the stored record, so the message does not split into extra fields.
        assertEquals(3, posted.get("key=value; id").size());
        // After the posts the file is gone, so a later initialize has nothing to resend.
        assertFalse(new File(app.getFilesDir(), "crash_log").exists());
    }

    /**
     * Expects a single entry for the unique work 'locationWorker', tagged 'location', and reads
     * its repeat interval from WorkManager's own database.
     */
    private long scheduledMinutes() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosForUniqueWork("locationWorker").get();
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getTags().contains("location"));
        String id = infos.get(0).getId().toString();
        // Room refuses queries on the main thread
        long interval = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance()
                .getWorkDatabase().workSpecDao().getWorkSpec(id).intervalDuration).get();
        return TimeUnit.MILLISECONDS.toMinutes(interval);
    }

    @Test
    public void locationIsScheduledForASubscribedUserWithTheStoredInterval() throws Exception {
        LocationScheduler scheduler = new LocationScheduler(app);
        scheduler.schedule();
        // Without a stored session token, nothing is scheduled.
        assertTrue(WorkManager.getInstance().getWorkInfosForUniqueWork("locationWorker").get().isEmpty());

        SdkUtils.writeFilesFile(app, ClickType.TOKEN_FILE_NAME.value, "rlt_session=abc;");
        scheduler.schedule();
        // With no stored interval, the default is 720 minutes (12 hours).
        assertEquals(720, scheduledMinutes());

        // Cancel and prune remove the first entry, so after the next schedule there is again one
        // entry to read.
        WorkManager.getInstance().cancelUniqueWork("locationWorker").getResult().get();
        WorkManager.getInstance().pruneWork().getResult().get();
        // The configuration file holds the interval in minutes as plain text, the value that a
        // 'config' push stores.
        SdkUtils.writeFilesFile(app, ConfigKey.RALTEREL_CONFIGURATION_FILE_NAME.key, "30");
        scheduler.schedule();
        assertEquals(30, scheduledMinutes());
    }

    @Test
    public void theLocationWorkerPostsTheFix() throws Exception {
        Ralterel.initialize(app);
        // This run comes before the location permission is granted; the test waits only for it to
        // finish, and the later check of entry 0 expects it to have posted nothing.
        OneTimeWorkRequest beforeGrant = new OneTimeWorkRequest.Builder(LocationRequestWorker.class).build();
        WorkManager.getInstance().enqueue(beforeGrant);
        assertTrue(Host.waitFor(() -> WorkManager.getInstance().getWorkInfoById(beforeGrant.getId()).get().getState().isFinished()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(1000);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(LocationRequestWorker.class).build());
        assertTrue(Host.waitFor(() -> !server.received("/api/location").isEmpty()));
        assertEquals("52.5", server.received("/api/location").get(0).get("latitude"));
        assertEquals("13.4", server.received("/api/location").get(0).get("longitude"));
    }

    @Test
    public void theLoginTimeIsSentOnceADayAndSavedOnlyWhenTheServerAnswers() throws Exception {
        String cookie = subscribe();
        assertTrue(Host.waitFor(Host::idle));
        assertTrue(server.received("/api/user/current").isEmpty());

        LoginTimeUpdater updater = new LoginTimeUpdater(app, Host.API_KEY, Host.WEBSITE_ID);
        updater.execute();
        String timeFile = ConfigKey.LAST_UPDATE_LOGIN_TIME.key;
        // The time file is written only once the call is answered, so any content in it marks
        // success.
        assertTrue(Host.waitFor(() -> !SdkUtils.readFile(app, timeFile).isEmpty()));
        Map<String, String> call = server.received("/api/user/current").get(0);
        // The token is the cookie without its 12-character 'rlt_session=' prefix and trailing ';';
        // for example, 'rlt_session=abc;' gives substring(12, 15) = 'abc'.
        assertEquals(cookie.substring(12, cookie.length() - 1), call.get("ralterel_token"));
        assertEquals(Host.API_KEY, call.get("api_key"));
        assertEquals("42", call.get("website"));

        updater.execute();
        assertTrue(Host.waitFor(Host::idle));
        // A second execute on the same day, with the time already saved, makes no new call.
        assertEquals(1, server.received("/api/user/current").size());

        // a session the server does not know: the call fails and no time is saved
        SdkUtils.writeFilesFile(app, timeFile, "");
        SdkUtils.writeFilesFile(app, ClickType.TOKEN_FILE_NAME.value, "rlt_session=unknown;");
        updater.execute();
        assertTrue(Host.waitFor(() -> server.received("/api/user/current").size() == 2 && Host.idle()));
        assertEquals("unknown", server.received("/api/user/current").get(1).get("ralterel_token"));
        assertEquals("", SdkUtils.readFile(app, timeFile));
    }
}
