/*
 * Sends form requests either as WorkManager work or as a direct blocking call. WorkRequestBuilder
 * writes each param into a preferences file with a fresh random name and passes only the url, the
 * method and that file's name as input data. doWork reads the file back into a map and calls send,
 * which adds a StringRequest to the shared Volley queue and blocks on a RequestFuture for up to 60
 * s.
 */
package com.ralterel.sdk.core.works;

import app.util.SdkUtils;
import internal.sdk.core.common.util.RequestQueueManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Sends a form to the server with Volley. The form's params are kept in the builder's own
 * preferences file, which has no size limit as WorkManager's input data has; the answer body is
 * the output "response".
 */
public class FormRequestWorker extends Worker {

    public FormRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The "preferences" name comes from WorkRequestBuilder.build, and it locates the params
        // written by addParam.
        Data input = getInputData();
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences(input.getString("preferences"), Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        // getAll returns Object values, so every value is turned into a String. Builder params are
        // always strings, so the values come back unchanged.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            params.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try {
            String response = send(getApplicationContext(), input.getInt("method", Request.Method.GET),
                    input.getString("url"), params);
            // The file is cleared only after success. On failure it is kept, so a retried run
            // sends the same params again.
            preferences.edit().clear().apply();
            return Result.success(new Data.Builder().putString("response", response).build());
        } catch (VolleyError e) {
            // SdkUtils decides whether the error means retry or failure.
            return SdkUtils.toWorkerResult(e);
        }
    }

    /**
     * Sends the form and waits for the answer body. Volley delivers on the main looper, so this
     * must not be called on the main thread.
     */
    public static String send(@NonNull Context context, int method, String url, final Map<String, String> params) throws VolleyError {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is both the success listener and the error listener. Overriding getParams
        // makes Volley send the map as the form body.
        StringRequest request = new StringRequest(method, url, future, future) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Linking the queued request to the future lets a cancel on the future cancel the request.
        future.setRequest(RequestQueueManager.getInstance(context).add(request));
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Volley errors are rethrown as they are, and other causes are wrapped, so callers
            // only handle VolleyError.
            if (e.getCause() instanceof VolleyError) {
                throw (VolleyError) e.getCause();
            }
            throw new VolleyError(e.getCause());
        } catch (Exception e) {
            // A 60 s timeout and an interrupted wait both end here and are reported as
            // TimeoutError.
            throw new TimeoutError();
        }
    }

    /**
     * Builds the one-time request of a form; method is a Volley Request.Method, GET by default.
     */
    public static class WorkRequestBuilder {
        public String url;
        public int method = Request.Method.GET;
        public final SharedPreferences preferences;
        public final String preferencesName;

        public WorkRequestBuilder(@NonNull Context context) {
            // The random name gives each form its own file, so concurrent requests never share or
            // clear each other's params.
            preferencesName = "ralterel_form_" + UUID.randomUUID();
            preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        }

        public WorkRequestBuilder addParam(String key, String value) {
            // apply writes asynchronously, but readers of the same SharedPreferences object in
            // this process see the value at once.
            preferences.edit().putString(key, value).apply();
            return this;
        }

        public WorkRequestBuilder putParams(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addParam(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public OneTimeWorkRequest build() {
            // Only small values go into Data; the params stay in the preferences file.
            Data input = new Data.Builder()
                    .putString("url", url)
                    .putInt("method", method)
                    .putString("preferences", preferencesName)
                    .build();
            return new OneTimeWorkRequest.Builder(FormRequestWorker.class).setInputData(input).build();
        }
    }
}
