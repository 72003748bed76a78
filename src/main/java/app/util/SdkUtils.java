/*
 * Holds the SDK's process-wide settings in static fields and offers helpers shared by the campaign
 * and version code. Values set through the setters or saveApiKey are read back by
 * getSubscriptionParams, and the two listeners receive the subscription token and JSON payloads.
 * File helpers resolve names under the app's files or cache directory and create missing files, so
 * later reads and writes find them. The remaining helpers map Volley errors to WorkManager
 * results, choose a notification button icon and check a runtime permission.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import androidx.work.ListenableWorker;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.internal.Preconditions;
import com.ralterel.sdk.RalterelJsonDataListener;
import com.ralterel.sdk.R;
import com.ralterel.sdk.UserSubscriptionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class SdkUtils {
    /**
     * Stays 0 until setWebsiteId runs, and is then sent as "0" by getSubscriptionParams.
     */
    public static int websiteId;
    public static String tokenId;
    /**
     * In-memory copy of the key kept in the "ralterel" preferences, filled by saveApiKey or lazily
     * by getApiKey.
     */
    public static String apiKey;
    /**
     * Static and shared by all callers, so registering a new listener replaces the one before it.
     */
    public static UserSubscriptionListener subscriptionListener;
    public static RalterelJsonDataListener jsonDataListener;

    public static void setTokenId(@NonNull String tokenId) {
        SdkUtils.tokenId = tokenId;
    }

    public static void saveApiKey(@NonNull Context context, @NonNull String key) {
        SharedPreferences pref = context.getSharedPreferences("ralterel", Context.MODE_PRIVATE);
        // apply() writes the preference asynchronously, while the field below is set at once, so
        // getApiKey returns the new key immediately in this process.
        pref.edit().putString("api_key", key).apply();
        apiKey = key;
    }

    public static void setWebsiteId(int id) {
        websiteId = id;
    }

    /**
     * Falls back to the "ralterel" preferences only when the cached key is null or empty. The result
     * can still be null if no key was ever saved, and that null is cached until the next call.
     */
    public static String getApiKey(@NonNull Context context) {
        if (apiKey == null || apiKey.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("ralterel", Context.MODE_PRIVATE);
            apiKey = pref.getString("api_key", null);
        }
        return apiKey;
    }

    /**
     * Reads the static fields directly rather than through getApiKey, so a key stored only in
     * preferences goes out as null until saveApiKey or getApiKey has filled the field in this
     * process; token_id is likewise null until setTokenId runs.
     */
    public static HashMap<String, String> getSubscriptionParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("token_id", tokenId);
        params.put("api_key", apiKey);
        params.put("website_id", String.valueOf(websiteId));
        return params;
    }

    public static ApplicationInfo getApplicationInfo(@NonNull Context context) {
        // application info with metadata flag
        try {
            // GET_META_DATA makes the returned info carry the manifest meta-data bundle; null
            // comes back if the package lookup fails.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when a listener is registered and received the JSON; with none, the JSON
     * is dropped.
     */
    public static boolean dispatchJson(String json) {
        if (jsonDataListener != null) {
            jsonDataListener.onReceiveJson(json);
            return true;
        } else {
            return false;
        }
    }

    public static File getFilesFile(@NonNull Context context, @NonNull String path) {
        Uri.Builder builder = Uri.fromFile(context.getFilesDir()).buildUpon();
        builder = builder.appendPath(path);
        Uri uri = builder.build();
        File file = new File(uri.getPath());
        try {
            // Creating the parent directories and an empty file here means a missing name comes
            // back as an empty file; null comes only from an IOException during creation.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same as getFilesFile, but rooted at getCacheDir, whose contents the system may delete when
     * storage runs low.
     */
    public static File getCacheFile(@NonNull Context context, @NonNull String path) {
        Uri.Builder builder = Uri.fromFile(context.getCacheDir()).buildUpon();
        builder = builder.appendPath(path);
        Uri uri = builder.build();
        File file = new File(uri.getPath());
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile(@NonNull Context context, @NonNull String path) {
        try {
            // Because getFilesFile creates a missing file, a name that was never written reads as
            // an empty string; null comes back only when opening or reading throws.
            FileInputStream is = new FileInputStream(getFilesFile(context, path));
            // The buffer is sized from available() and filled by a single read call, and the bytes
            // are decoded with the platform default charset, which is also the one writeFilesFile
            // encodes with.
            byte[] inputBuffer = new byte[is.available()];
            is.read(inputBuffer);
            is.close();
            return new String(inputBuffer);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFilesFile(@NonNull Context context, @NonNull String path, @NonNull String text) {
        try {
            // The stream is opened without append mode, so each call replaces the file's whole
            // content.
            FileOutputStream os = new FileOutputStream(getFilesFile(context, path));
            os.write(text.getBytes());
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            // Retries once by creating the parent directories and the file. mkdirs returns false
            // when the directories already exist, so the recursive write runs only when they were
            // missing and both creations succeed.
            try {
                File file = getFilesFile(context, path);
                boolean mkdirs = file.getParentFile().mkdirs();
                boolean createNewFile = mkdirs && file.createNewFile();
                if (mkdirs && createNewFile) {
                    writeFilesFile(context, path, text);
                }
            } catch (IOException et) {
            }
        } catch (IOException e) {
        }
    }

    public static void writeCacheFile(@NonNull Context context, @NonNull String path, @NonNull String text) {
        try {
            // Same write and retry rules as writeFilesFile, applied under the cache directory; the
            // caller gets no signal when writing fails.
            FileOutputStream os = new FileOutputStream(getCacheFile(context, path));
            os.write(text.getBytes());
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            try {
                File file = getCacheFile(context, path);
                boolean mkdirs = file.getParentFile().mkdirs();
                boolean createNewFile = mkdirs && file.createNewFile();
                if (mkdirs && createNewFile) {
                    writeCacheFile(context, path, text);
                }
            } catch (IOException et) {

            }
        } catch (IOException e) {

        }
    }

    /**
     * Maps a Volley error to a WorkManager result. Only NetworkError and TimeoutError lead to
     * retry, with or without a network response. A null error, or another error without a
     * response, gives failure.
     */
    public static ListenableWorker.Result toWorkerResult(@Nullable VolleyError volleyError) {
        // Example: a TimeoutError with no response passes this test and returns retry, while a
        // ServerError carrying a 500 response passes too but returns failure at its own branch,
        // before the status switch is reached.
        if (volleyError != null && (volleyError.networkResponse != null
                || volleyError instanceof NetworkError || volleyError instanceof TimeoutError)) {
            // some error has happened
            if (volleyError instanceof NetworkError) {
                return ListenableWorker.Result.retry();
            } else if (volleyError instanceof ServerError) {
                return ListenableWorker.Result.failure();
            } else if (volleyError instanceof AuthFailureError) {
                return ListenableWorker.Result.failure();
            } else if (volleyError instanceof ParseError) {
                return ListenableWorker.Result.failure();
            } else if (volleyError instanceof TimeoutError) {
                return ListenableWorker.Result.retry();
            } else {
                // Reached only for an error of another class that carries a response, such as a
                // plain VolleyError; every status, listed or not, gives failure.
                switch (volleyError.networkResponse.statusCode) {
                    case 400: // Bad Request
                    case 401: // Unauthorized
                    case 403: // Forbidden
                    case 404: // Not Found
                    case 405: // Method not Allowed
                    case 415: // Unsupported Media Type
                    case 500: // Internal Server Error
                    case 501: // Not Implemented
                    case 503: // Service Unavailable
                        return ListenableWorker.Result.failure();
                    default:
                        return ListenableWorker.Result.failure();
                }
            }
        }
        return ListenableWorker.Result.failure();
    }

    public static int getNotifButtonIcon(int ic) {
        // default shares the -1 branch, so any value outside 1 to 11, such as 0 or 12, gets the
        // default icon.
        switch (ic) {
            default:
            case -1:
                return R.drawable.notif_btn_icon_default;
            case 1:
                return R.drawable.notif_btn_icon_1;
            case 2:
                return R.drawable.notif_btn_icon_2;
            case 3:
                return R.drawable.notif_btn_icon_3;
            case 4:
                return R.drawable.notif_btn_icon_4;
            case 5:
                return R.drawable.notif_btn_icon_5;
            case 6:
                return R.drawable.notif_btn_icon_6;
            case 7:
                return R.drawable.notif_btn_icon_7;
            case 8:
                return R.drawable.notif_btn_icon_8;
            case 9:
                return R.drawable.notif_btn_icon_9;
            case 10:
                return R.drawable.notif_btn_icon_10;
            case 11:
                return R.drawable.notif_btn_icon_11;
        }
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // checkNotNull throws a NullPointerException on a null argument before the permission is
        // checked.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(permission);
        // True only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
