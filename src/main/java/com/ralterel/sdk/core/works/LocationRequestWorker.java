/*
 * Builds LocationTracker on the main looper and waits up to 60 s on a latch for that. It then
 * reads the fix and posts latitude, longitude, api key and website id to the location endpoint
 * with a blocking FormRequestWorker.send. A missing fix fails the work, and a timeout or an
 * interrupt asks WorkManager to retry.
 */
package com.ralterel.sdk.core.works;

import app.location.LocationTracker;
import app.sdk.core.common.api.ApiUrl;
import app.util.SdkUtils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Posts the device's location, as LocationTracker knows it, to the server.
 */
public class LocationRequestWorker extends Worker {

    public LocationRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        // LocationTracker registers for updates on the Looper of the thread that builds it.
        final CountDownLatch built = new CountDownLatch(1);
        // The tracker is built inside a Runnable on the main looper, and the latch tells this
        // worker thread when that has happened.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationTracker.getInstance(context);
                built.countDown();
            }
        });
        try {
            // If the main looper does not run the Runnable within 60 s, for example because it
            // stays paused, the work is retried.
            if (!built.await(60, TimeUnit.SECONDS)) {
                return Result.retry();
            }
        } catch (InterruptedException e) {
            return Result.retry();
        }

        // the instance just built on the main looper; getInstance here could build another one
        Location location = LocationTracker.instance.getLocation(context);
        // No fix means failure, not retry, so this run ends without contacting the server.
        if (location == null) {
            return Result.failure();
        }
        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        params.put("api_key", SdkUtils.getApiKey(context));
        // The website id is read from the static field without a null check, and it is 0 when the
        // SDK has not set it.
        params.put("website_id", String.valueOf(SdkUtils.websiteId));
        try {
            FormRequestWorker.send(context, Request.Method.POST, ApiUrl.LOCATION.value, params);
            return Result.success();
        } catch (VolleyError e) {
            // Network errors are mapped to a worker result the same way as in FormRequestWorker.
            return SdkUtils.toWorkerResult(e);
        }
    }
}
