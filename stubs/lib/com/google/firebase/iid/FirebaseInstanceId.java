// Stand-in for Firebase's FirebaseInstanceId: the push token last handed to the messaging
// stand-in, or one made up once per process before that (there is no Firebase server to issue one).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** Keeps a token that FirebaseMessagingService was handed as the new one. */
    public void setToken(String token) {
        this.token = token;
    }
}
