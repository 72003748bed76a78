package internal.sdk.core.common.util;

import app.sdk.core.common.api.ClickType;
import app.util.SdkUtils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Gives the cookie token that the server answered to the add-subscriber request.
 */
public class CookieHelper {

    public final Context context;

    public CookieHelper(@NonNull Context context) {
        this.context = context;
    }

    public static CookieHelper getCookie(@NonNull Context context) {
        return new CookieHelper(context);
    }

    /**
     * The stored cookie token, or null when none is stored.
     */
    @Nullable
    public String build() {
        String token = SdkUtils.readFile(context, ClickType.TOKEN_FILE_NAME.value);
        return token == null || token.isEmpty() ? null : token;
    }
}
