package com.ralterel.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.location.LocationTracker;
import app.util.SdkUtils;
import com.ralterel.sdk.core.works.FormRequestWorker;
import com.ralterel.sdk.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The host app's part, as its manifest and Application would do it: the SDK's two meta-data
 * entries and WorkManager's start; also the stand-in server, and waiting on Robolectric's paused
 * main looper, which delivers WorkManager's and Volley's results.
 */
public final class Host {
    public static final String API_KEY = "demo-api-key";
    public static final int WEBSITE_ID = 42;

    private Host() {
    }

    public static StandInServer server() throws Exception {
        return StandInServer.start();
    }

    public static Application start() throws Exception {
        server().clear();
        Application app = RuntimeEnvironment.getApplication();
        WorkManager.initialize(app, new Configuration.Builder().build());
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", API_KEY);
        metaData.putInt("com.ralterel.sdk.metadata.WEBSITE_ID", WEBSITE_ID);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = metaData;
        info.versionName = "1.0";
        return app;
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** True when none of the SDK's threads runs and every form request has ended. */
    public static boolean idle() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().matches("(app|a\\.b\\.a)\\..*")) {
                return false;
            }
        }
        for (WorkInfo info : WorkManager.getInstance().getWorkInfosByTag(FormRequestWorker.class.getName()).get()) {
            if (!info.getState().isFinished()) {
                return false;
            }
        }
        return true;
    }

    /** Lets the SDK's work end, then clears the static state that Robolectric keeps between tests. */
    public static void stop() throws Exception {
        waitFor(Host::idle);
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current != null) {
            current.getWorkDatabase().close();
        }
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        SdkUtils.apiKey = null;
        SdkUtils.tokenId = null;
        SdkUtils.websiteId = 0;
        SdkUtils.subscriptionListener = null;
        SdkUtils.jsonDataListener = null;
        LocationTracker.instance = null;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
