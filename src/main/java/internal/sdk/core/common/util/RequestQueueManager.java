/*
 * Lazily creates one Volley queue and shares it among every SDK caller. The queue is tied to the
 * application context, so no Activity is kept alive by it.
 */
package internal.sdk.core.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue, on the application context.
 */
public class RequestQueueManager {

    private static RequestQueueManager instance;
    private final RequestQueue queue;

    private RequestQueueManager(Context context) {
        // The application context is used because a passed Activity context would otherwise
        // outlive its Activity inside the static instance.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * It is synchronized so that concurrent first calls from worker threads create only one queue.
     */
    public static synchronized RequestQueueManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}
