package app.location;

import app.sdk.core.common.DeviceUtils;
import app.util.SdkUtils;
import app.core.config.ConfigKey;
import app.core.config.WorkTags;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.LocationRequestWorker;

import java.util.concurrent.TimeUnit;

/**
 * schedule() and run() do the same steps; keep the two in step.
 */
public class LocationScheduler extends Thread implements Scheduler {

    public final Context context;

    public LocationScheduler(@NonNull Context context) {

        this.context = context;
    }

    @Override
    public void schedule() {

        // Nothing is scheduled for a user who is not subscribed.
        if (DeviceUtils.isTokenSaved(context)) {

            Log.d("LocationControllerImpl", "user subscribed");

            // The stored value is read as minutes. When it is missing or not a number, the catch
            // falls back to 720 minutes, which is 12 hours.
            String interval = SdkUtils.readFile(context, ConfigKey.RALTEREL_CONFIGURATION_FILE_NAME.key);
            long locationWorkDuration;

            try {

                locationWorkDuration = Long.parseLong(interval);
            } catch (Exception e) {

                locationWorkDuration = 720;
            }

            // The worker runs only while a network connection is available.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            PeriodicWorkRequest request =

                    new PeriodicWorkRequest.Builder(
                            LocationRequestWorker.class, locationWorkDuration, TimeUnit.MINUTES)

                            .setConstraints(constraints)
                            .addTag(WorkTags.LOCATION)
                            .addTag("LocationRequestWorker")
                            .build();

            // With KEEP, an existing "locationWorker" is left as it is, so a changed interval is
            // not applied to work that is already enqueued.
            WorkManager.getInstance().enqueueUniquePeriodicWork("locationWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    @Override
    public void run() {

        if (DeviceUtils.isTokenSaved(context)) {

            Log.d("LocationControllerImpl", "user subscribed");

            String interval = SdkUtils.readFile(context, ConfigKey.RALTEREL_CONFIGURATION_FILE_NAME.key);
            long locationWorkDuration;

            try {

                locationWorkDuration = Long.parseLong(interval);
            } catch (Exception e) {

                locationWorkDuration = 720;
            }

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            PeriodicWorkRequest request =

                    new PeriodicWorkRequest.Builder(
                            LocationRequestWorker.class, locationWorkDuration, TimeUnit.MINUTES)

                            .setConstraints(constraints)
                            .addTag(WorkTags.LOCATION)
                            .addTag("LocationRequestWorker")
                            .build();

            WorkManager.getInstance().enqueueUniquePeriodicWork("locationWorker", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }
}
