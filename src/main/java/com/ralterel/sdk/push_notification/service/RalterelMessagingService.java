/*
 * A Firebase messaging service that forwards each non-null received message, and each token
 * refresh, to RalterelPushNotificationHandler using the application context.
 */
package com.ralterel.sdk.push_notification.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

public class RalterelMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);
        // A null message is dropped after the superclass call and before any logging.
        if (message == null){
            return;
        }
        Log.d("RalterelMessagingService", "new notification received");
        RalterelPushNotificationHandler.handleMessage(getApplicationContext(), message);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d("RalterelMessagingService", "onNewToken");
        // The refreshed token argument is not passed on; handleNewToken fetches the token itself.
        RalterelPushNotificationHandler.handleNewToken(getApplicationContext());
    }
}
