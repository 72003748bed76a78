package internal.sdk.core.common.util;

/**
 * When enabled, push tokens come from the host's default FirebaseApp instead of the one the SDK
 * initializes under its api key.
 */
public class SdkFlags {
    public static boolean enabled = false;
}
