/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served by any
 * registry, and its push service can't be reached here): an Android Service whose two callbacks a
 * run or a test calls with a RemoteMessage or a token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
