package app.core.config;

/**
 * Names of the files that hold the SDK's settings.
 */
public enum ConfigKey {
    // location interval in minutes, written by SdkConfigManager and read by LocationScheduler
    RALTEREL_CONFIGURATION_FILE_NAME("ralterel_configuration"),
    LAST_UPDATE_LOGIN_TIME("last_update_login_time");

    public final String key;

    ConfigKey(String key) {
        this.key = key;
    }
}
