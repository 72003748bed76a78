package a.b.a.c.a;

import app.sdk.core.common.api.ClickType;
import app.util.SdkUtils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the JSON of "json_data" messages that arrived with no listener, as a JSON array in the
 * cache file, until Ralterel.getCachedJsonData hands them over.
 */
public class JsonCacheManager {

    private static final JsonCacheManager instance = new JsonCacheManager();

    public static JsonCacheManager getInstance() {
        return instance;
    }

    /**
     * The cached entries in arrival order, or null when nothing (or nothing readable) is cached.
     */
    @Nullable
    public synchronized JSONArray load(@NonNull Context context) {
        String text = SdkUtils.readFile(context, ClickType.RALTEREL_CACHE_FILE_NAME.value);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized void add(@NonNull Context context, @NonNull String json) {
        JSONArray cached = load(context);
        if (cached == null) {
            cached = new JSONArray();
        }
        cached.put(json);
        SdkUtils.writeFilesFile(context, ClickType.RALTEREL_CACHE_FILE_NAME.value, cached.toString());
    }
}
