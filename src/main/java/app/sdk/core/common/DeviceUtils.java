package app.sdk.core.common;

import app.sdk.core.common.api.ClickType;
import app.util.SdkUtils;
import internal.sdk.core.common.util.CookieHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

/**
 * Device facts sent to the server, and the stored subscription state.
 */
public class DeviceUtils {

    /**
     * True when the server's cookie token has been stored.
     */
    public static boolean isTokenSaved(@NonNull Context context) {
        return CookieHelper.getCookie(context).build() != null;
    }

    /**
     * True when the given push token is the one last sent for subscription.
     */
    public static boolean isSubscribed(@NonNull Context context, String token) {
        String saved = SdkUtils.readFile(context, ClickType.SUBSCRIBED_TOKEN_FILE_NAME.value);
        return token != null && token.equals(saved);
    }

    public static void setSubscribeToken(@NonNull Context context, String token) {
        SdkUtils.writeFilesFile(context, ClickType.SUBSCRIBED_TOKEN_FILE_NAME.value, token == null ? "" : token);
    }

    public static String getOperatorName(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageInfo(@NonNull Context context) {
        return context.getPackageName();
    }

    /**
     * The app's version name, or "" when the package manager does not know it.
     */
    public static String getAppVersion(@NonNull Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
