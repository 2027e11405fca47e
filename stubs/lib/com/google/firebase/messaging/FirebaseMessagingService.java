// Stand-in for Firebase Messaging's FirebaseMessagingService: a Service that turns the intents it
// is started with into callbacks, as the library does for the intents Play services sends: action
// com.google.firebase.messaging.NEW_TOKEN (extra "token") makes the token FirebaseInstanceId's and
// gives onNewToken, any other intent is a message whose extras are its data and gives
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                FirebaseInstanceId.getInstance().setToken(intent.getStringExtra("token"));
                onNewToken(intent.getStringExtra("token"));
            } else {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
