package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;

import androidx.work.ListenableWorker.Result;

import app.util.SdkUtils;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;

import java.util.ArrayList;

public class WorkerResultTest {

    @Test
    public void networkErrorsAndTimeoutsRetryAndOtherErrorsFail() {
        NetworkResponse response = new NetworkResponse(503, new byte[0], false, 0, new ArrayList<>());
        assertEquals(Result.retry(), SdkUtils.toWorkerResult(new NetworkError(response)));

        assertEquals(Result.retry(), SdkUtils.toWorkerResult(new NoConnectionError()));
        assertEquals(Result.retry(), SdkUtils.toWorkerResult(new TimeoutError()));
        assertEquals(Result.failure(), SdkUtils.toWorkerResult(new ServerError(response)));
        assertEquals(Result.failure(), SdkUtils.toWorkerResult(new VolleyError(response)));
        assertEquals(Result.failure(), SdkUtils.toWorkerResult(null));
    }
}
