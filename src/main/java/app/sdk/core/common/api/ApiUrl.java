package app.sdk.core.common.api;

/**
 * The server addresses the SDK calls. The base address is the system property
 * "ralterel.server.url", read once when this enum is first used.
 */
public enum ApiUrl {
    FIREBASE_CONFIG("/api/firebase-config"),
    ADD_SUBSCRIBER_URL("/api/subscriber/add"),
    CREATE_DEVICE_INFO("/api/device-info"),
    UPDATE_OPERATOR("/api/operator/update"),
    CLICK_LOG("/api/log/click"),
    BUTTON_CLICK_LOG("/api/log/button-click"),
    CRASH_URL("/api/log/crash"),
    API_CURRENT_USER("/api/user/current"),
    LOCATION("/api/location");

    public final String value;

    ApiUrl(String path) {
        this.value = System.getProperty("ralterel.server.url", "https://api.ralterel.com") + path;
    }
}
