// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service a push is handed to; with no FCM host, nothing delivers pushes on its own.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called with each push; a test hands one in directly. The base does nothing with it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the token changes; the stand-in's token never does. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
