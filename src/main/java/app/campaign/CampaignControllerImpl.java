/*
 * Adds the device as a campaign subscriber and, once the server answers, reports device details.
 * execute and run follow the same steps: unless a token is saved and the device counts as
 * subscribed for the params' token_id, they record that token_id, enqueue a POST form work request
 * with the params to the add-subscriber URL, and post a SubscriptionResultObserver to the main
 * looper. When that work succeeds, the observer passes its response to handleSubscribeResponse.
 * That method runs the manager, stores and reports the cookie token, enqueues a device-info POST
 * and saves the operator name.
 */
package app.campaign;

import app.util.SdkUtils;
import app.sdk.core.common.DeviceUtils;
import app.sdk.core.common.api.ApiUrl;
import app.sdk.core.common.api.ClickType;
import app.sdk.core.config.CampaignConfig;
import app.sdk.core.subscribe.SubscribeManager;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignControllerImpl extends Thread implements CampaignControl {

    public final Context context;
    public final SubscribeManager manager;
    /**
     * Form fields sent as they are with the add-subscriber request; their token_id entry also
     * drives the already-subscribed check, so a map without it passes null to that check.
     */
    public final HashMap<String, String> params;


    public CampaignControllerImpl(@NonNull Context context, @NonNull SubscribeManager manager, @NonNull CampaignConfig config, @NonNull HashMap<String, String> params) {
        this.context = context;
        this.manager = manager;
        this.params = params;
    }

    /**
     * Called by SubscriptionResultObserver after the add-subscriber work succeeds, with the string
     * the worker stored under "response". The manager runs before the response is parsed, so it
     * runs even when parsing fails.
     */
    public static void handleSubscribeResponse(CampaignControllerImpl self, String response) {

        self.manager.execute();

        try {
            // A response that is not JSON or has no cookie_token throws here, which skips the
            // listener call and the token file but not the device-info request below.
            JSONObject object = new JSONObject(response);
            String token = object.getString("cookie_token");

            Log.d("CampaignControllerImpl", "handleSubscribeToCampaignResponse>>>token received");
            // The listener is a process-wide static in SdkUtils; with none registered, the token
            // is still written to the file.
            if (SdkUtils.subscriptionListener != null) {
                SdkUtils.subscriptionListener.onUserSubscribed(token);
            }

            SdkUtils.writeFilesFile(self.context, ClickType.TOKEN_FILE_NAME.value, token);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException n) {

        }

        // send device info
        Context context = self.context;
        FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
        builder.url = ApiUrl.CREATE_DEVICE_INFO.value;


        // A fresh map, separate from the subscription params, so none of the campaign fields go
        // with the device-info request.
        HashMap<String, String> params = new HashMap<>();

        params.put("sim_operator_name", DeviceUtils.getOperatorName(context));
        params.put("device_model", DeviceUtils.getDeviceModel());
        params.put("android_version", DeviceUtils.getAndroidVersion());
        params.put("android_id", DeviceUtils.getAndroidId(context));
        String androidPackageInfo = DeviceUtils.getPackageInfo(context);
        String encodedPackageInfo;
        // Every Java platform must support UTF-8, so the fallback to the unencoded string is not
        // expected to run.
        try {
            encodedPackageInfo = URLEncoder.encode(androidPackageInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedPackageInfo = androidPackageInfo;
        }
        params.put("android_package_info", encodedPackageInfo);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("app_version", DeviceUtils.getAppVersion(context));

        builder.putParams(params);
        builder.method = Request.Method.POST;
        OneTimeWorkRequest request = builder.build();
        // The device-info request is only enqueued; nothing here waits for or observes its result.
        WorkManager.getInstance().enqueue(request);

        //Storing operator -name info
        SdkUtils.writeFilesFile(self.context, ClickType.OPERATOR_NAME_FILE_NAME.value, DeviceUtils.getOperatorName(context));
    }


    @Override
    public void execute() {
        Context context = this.context;
        HashMap<String, String> parameters = this.params;

        // check token saved
        boolean ready = (DeviceUtils.isTokenSaved(context) && DeviceUtils.isSubscribed(context, parameters.get("token_id")));
        // Skipping needs both a saved token and a subscribed state for this token_id; if either is
        // missing the request is sent again, for example when a different token_id is passed in.
        if (!ready) {
            // The token_id is recorded before the request is enqueued, whatever the request's
            // outcome turns out to be.
            DeviceUtils.setSubscribeToken(context, parameters.get("token_id"));

            FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
            builder.url = ApiUrl.ADD_SUBSCRIBER_URL.value;
            builder.method = Request.Method.POST;
            OneTimeWorkRequest request = builder.putParams(parameters).build();
            WorkManager.getInstance().enqueue(request);


            LiveData liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId());
            Runnable run = new SubscriptionResultObserver(this, liveData);

            // LiveData.observeForever must be called on the main thread, so registration is posted
            // there rather than run on this thread, which is a background thread when the
            // controller is started through run().
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(run);
        } else {
            Log.d("CampaignControllerImpl", "addSubscriberToCampaign: already subscribed!");
        }
    }

    /**
     * Same steps as execute, so the controller also works when started with Thread.start();
     * observer registration is still handed to the main looper.
     */
    @Override
    public void run() {
        Context context = this.context;
        HashMap<String, String> parameters = this.params;

        // check token saved
        boolean ready = (DeviceUtils.isTokenSaved(context) && DeviceUtils.isSubscribed(context, parameters.get("token_id")));
        if (!ready) {
            DeviceUtils.setSubscribeToken(context, parameters.get("token_id"));

            FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
            builder.url = ApiUrl.ADD_SUBSCRIBER_URL.value;
            builder.method = Request.Method.POST;
            OneTimeWorkRequest request = builder.putParams(parameters).build();
            WorkManager.getInstance().enqueue(request);


            LiveData liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId());
            Runnable run = new SubscriptionResultObserver(this, liveData);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(run);
        } else {
            Log.d("CampaignControllerImpl", "addSubscriberToCampaign: already subscribed!");
        }
    }
}
