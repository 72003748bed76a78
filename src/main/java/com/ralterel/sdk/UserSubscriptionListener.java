package com.ralterel.sdk;

/**
 * Told when the server has subscribed this device.
 */
public interface UserSubscriptionListener {
    void onUserSubscribed(String token);
}
