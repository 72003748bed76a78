package internal.sdk.core.common.util;

import app.core.config.ConfigKey;
import app.util.SdkUtils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

/**
 * Stores the SDK settings of a "config" push message.
 */
public class SdkConfigManager {

    /**
     * "location_interval" (minutes) is stored for LocationScheduler; a message without it leaves
     * the stored interval as it is.
     */
    public static void applyConfig(@NonNull Context context, @NonNull Map<String, String> data, String messageId) {
        String interval = data.get("location_interval");
        if (interval != null) {
            SdkUtils.writeFilesFile(context, ConfigKey.RALTEREL_CONFIGURATION_FILE_NAME.key, interval);
        }
        Log.d("SdkConfigManager", "config applied from message " + messageId);
    }
}
