package app.login;

import app.core.config.ConfigKey;
import app.sdk.core.common.DeviceUtils;
import app.sdk.core.common.api.ApiUrl;
import app.util.SdkUtils;
import internal.sdk.core.common.util.CookieHelper;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * execute() and run() do the same steps; keep the two in step.
 */
public class LoginTimeUpdater extends Thread implements UpdateTask {

    public final Context context;
    public final String apiKey;
    public final int websiteId;

    public LoginTimeUpdater(Context context, String apiKey, int websiteId) {
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
    }

    public static void persistLoginTime(LoginTimeUpdater updater) {
        updater.saveLoginTime();
    }

    @Override
    public void execute() {

        boolean needUpdate = true;

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);

        // When no time is stored, the request is always due.
        String lastStoredLoginTime = SdkUtils.readFile(context, ConfigKey.LAST_UPDATE_LOGIN_TIME.key);

        if (lastStoredLoginTime != null) {

            try {

                Date lastTime = dateFormat.parse(lastStoredLoginTime);
                // Skips the request only when the stored time lies within the last 24 hours and
                // has the same getDay(), getMonth() and getYear() as now.
                if (new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)).before(lastTime)) {
                    if (lastTime.getDay() == new Date(System.currentTimeMillis()).getDay()) {
                        if (lastTime.getMonth() == new Date(System.currentTimeMillis()).getMonth()) {
                            if (lastTime.getYear() == new Date(System.currentTimeMillis()).getYear()) {
                                needUpdate = false;
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                // An unparseable stored value leaves needUpdate true, so the request is sent.
                e.printStackTrace();
            }
        }

        // Nothing is sent for a user who is not subscribed, even when an update is due.
        if (needUpdate && DeviceUtils.isTokenSaved(context)) {

            StringBuilder url = new StringBuilder(ApiUrl.API_CURRENT_USER.value + "?");
            Map<String, String> dataToPost = new HashMap<>();
            dataToPost.put("update_time", "1");
            dataToPost.put("get_token", "1");
            dataToPost.put("api_key", apiKey);
            dataToPost.put("website", String.valueOf(websiteId));

            String token = CookieHelper.getCookie(context).build();
            if (token != null) {

                try {
                    // Keeps characters from index 12 up to, but not including, the last one. A
                    // 20-character token yields 7 characters. A 13-character token yields "", and
                    // a shorter one throws and is left out.
                    dataToPost.put("ralterel_token", token.substring(12, token.length() - 1));
                } catch (Exception e) {
                    // a malformed token is left out
                }
            }

            // HashMap order is unspecified, so the order of the parameters in the URL can vary.
            for (String key : dataToPost.keySet()) {

                url.append(key).append("=").append(Uri.encode(dataToPost.get(key))).append("&");
            }

            // Removes the trailing '&'; the map always holds at least four entries here.
            if (dataToPost.size() > 0) {

                url.deleteCharAt(url.length() - 1);
            }

            FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
            builder.url = url.toString();
            OneTimeWorkRequest request = builder.build();

            WorkManager.getInstance().enqueue(request);
            LiveData<WorkInfo> liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId());

            // saveLoginTime runs only after the request succeeds, so the next call retries a
            // request that did not succeed.
            new Handler(Looper.getMainLooper()).post(

                    new WorkObserverTask(this, liveData)
            );
        }
    }

    /**
     * Writes the current time in the pattern that execute() and run() parse; the three patterns
     * must stay identical.
     */
    public final void saveLoginTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);

        SdkUtils.writeFilesFile(context, ConfigKey.LAST_UPDATE_LOGIN_TIME.key, dateFormat.format(new Date(System.currentTimeMillis())));
    }

    @Override
    public void run() {

        boolean needUpdate = true;

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);

        String lastStoredLoginTime = SdkUtils.readFile(context, ConfigKey.LAST_UPDATE_LOGIN_TIME.key);

        if (lastStoredLoginTime != null) {

            try {

                Date lastTime = dateFormat.parse(lastStoredLoginTime);
                if (new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)).before(lastTime)) {
                    if (lastTime.getDay() == new Date(System.currentTimeMillis()).getDay()) {
                        if (lastTime.getMonth() == new Date(System.currentTimeMillis()).getMonth()) {
                            if (lastTime.getYear() == new Date(System.currentTimeMillis()).getYear()) {
                                needUpdate = false;
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (needUpdate && DeviceUtils.isTokenSaved(context)) {

            StringBuilder url = new StringBuilder(ApiUrl.API_CURRENT_USER.value + "?");
            Map<String, String> dataToPost = new HashMap<>();
            dataToPost.put("update_time", "1");
            dataToPost.put("get_token", "1");
            dataToPost.put("api_key", apiKey);
            dataToPost.put("website", String.valueOf(websiteId));

            String token = CookieHelper.getCookie(context).build();
            if (token != null) {

                try {
                    dataToPost.put("ralterel_token", token.substring(12, token.length() - 1));
                } catch (Exception e) {
                    // a malformed token is left out
                }
            }

            for (String key : dataToPost.keySet()) {

                url.append(key).append("=").append(Uri.encode(dataToPost.get(key))).append("&");
            }

            if (dataToPost.size() > 0) {

                url.deleteCharAt(url.length() - 1);
            }

            FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
            builder.url = url.toString();
            OneTimeWorkRequest request = builder.build();

            WorkManager.getInstance().enqueue(request);
            LiveData<WorkInfo> liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(request.getId());

            new Handler(Looper.getMainLooper()).post(

                    new WorkObserverTask(this, liveData)
            );
        }
    }
}
