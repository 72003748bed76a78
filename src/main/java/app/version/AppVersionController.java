/*
 * Detects a change of the host app's version by comparing a stored version string with the current
 * one. execute and run do the same work: when the stored value can't be read they write the
 * current version, and when the stored text differs case-insensitively they put the new version
 * into the builder's preferences and enqueue a POST form work request to the update-operator URL.
 * Because the class also implements SubscribeManager, it can serve as the manager that
 * CampaignControllerImpl runs after a successful subscription.
 */
package app.version;

import app.util.SdkUtils;
import app.sdk.core.common.DeviceUtils;
import app.sdk.core.common.api.ApiUrl;
import app.sdk.core.common.api.ClickType;
import app.sdk.core.subscribe.SubscribeManager;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

public class AppVersionController extends Thread implements AppVersionControl, SubscribeManager {

    public final Context context;

    public AppVersionController(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        String stored = SdkUtils.readFile(context, ClickType.APP_VERSION_FILE_NAME.value);
        String currentAppVersion = DeviceUtils.getAppVersion(context);

        // A null from readFile means the stored value could not be read; the current version is
        // then written and no request is sent.
        if (stored == null) {
            SdkUtils.writeFilesFile(context, ClickType.APP_VERSION_FILE_NAME.value, DeviceUtils.getAppVersion(context));
        } else {
            // equalsIgnoreCase means versions that differ only in letter case, such as 1.0-RC and
            // 1.0-rc, count as the same.
            if (!stored.equalsIgnoreCase(currentAppVersion)) {
                Log.d("AppVersionController", "Work for update app version");
                FormRequestWorker.WorkRequestBuilder worker = new FormRequestWorker.WorkRequestBuilder(context);
                worker.url = ApiUrl.UPDATE_OPERATOR.value;
                worker.method = Request.Method.POST;

                // keep the new version in the builder's preferences
                worker.preferences.edit().putString("app_version", currentAppVersion).apply();

                OneTimeWorkRequest request = worker.build();
                // The request is only enqueued; its result is not observed here.
                WorkManager.getInstance().enqueue(request);
            }
        }
    }

    /**
     * Same steps as execute, so the check also runs when the controller is started as a Thread.
     */
    @Override
    public void run() {
        String stored = SdkUtils.readFile(context, ClickType.APP_VERSION_FILE_NAME.value);
        String currentAppVersion = DeviceUtils.getAppVersion(context);

        if (stored == null) {
            SdkUtils.writeFilesFile(context, ClickType.APP_VERSION_FILE_NAME.value, DeviceUtils.getAppVersion(context));
        } else {
            if (!stored.equalsIgnoreCase(currentAppVersion)) {
                Log.d("AppVersionController", "Work for update app version");
                FormRequestWorker.WorkRequestBuilder worker = new FormRequestWorker.WorkRequestBuilder(context);
                worker.url = ApiUrl.UPDATE_OPERATOR.value;
                worker.method = Request.Method.POST;

                // keep the new version in the builder's preferences
                worker.preferences.edit().putString("app_version", currentAppVersion).apply();

                OneTimeWorkRequest request = worker.build();
                WorkManager.getInstance().enqueue(request);
            }
        }
    }
}
