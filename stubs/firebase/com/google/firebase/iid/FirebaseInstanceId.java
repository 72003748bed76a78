// STAND-IN for Firebase's FirebaseInstanceId: no push server can issue tokens here. Each app gets
// a random token on first use; the host (example, tests) hands over a new one with setToken,
// then calls the messaging service's onNewToken, as FCM would.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> instances = new HashMap<>();

    private String token;

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app.getName());
        if (instance == null) {
            instance = new FirebaseInstanceId();
            instances.put(app.getName(), instance);
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
