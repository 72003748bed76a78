package app.sdk.core.common.api;

/**
 * The SDK's names: the click types of the notification intents and the files it stores.
 */
public enum ClickType {
    ORIGINAL_CLICK_TYPE("original"),
    BUTTON_CLICK_TYPE("button"),
    TOKEN_FILE_NAME("ralterel_token"),
    SUBSCRIBED_TOKEN_FILE_NAME("ralterel_subscribed_token"),
    OPERATOR_NAME_FILE_NAME("ralterel_operator_name"),
    APP_VERSION_FILE_NAME("ralterel_app_version"),
    RALTEREL_CACHE_FILE_NAME("ralterel_json_cache");

    public final String value;

    ClickType(String value) {
        this.value = value;
    }
}
