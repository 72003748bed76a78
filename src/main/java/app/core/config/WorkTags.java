package app.core.config;

/**
 * Tags of the SDK's WorkManager requests.
 */
public final class WorkTags {
    public static final String LOCATION = "location";

    private WorkTags() {
    }
}
