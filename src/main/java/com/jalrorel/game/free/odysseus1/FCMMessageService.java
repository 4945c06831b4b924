package com.jalrorel.game.free.odysseus1;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.DebugLogging;
import com.google.firebase.messaging.cpp.ListenerService;
import com.google.firebase.messaging.cpp.RegistrationIntentService;
import com.tapjoy.Tapjoy;

import java.util.Map;

/**
 * Firebase listener that forwards incoming message data to Tapjoy and stores new tokens.
 */
public class FCMMessageService extends ListenerService {

    /**
     * The base method is not called, so ListenerService's own handling does not run for incoming
     * messages.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData(); // Obtain the remote message data
        Tapjoy.setReceiveRemoteNotification(this.getApplicationContext(), data); // Pass the message data into TapJoy's plugin

        Log.v("MyTapJoy", "hooray!!!");

    }


    /**
     * Called when a new token is generated. The token is written to internal storage.
     *
     * @param token Instance ID token
     */
    @Override
    public void onNewToken(String token) {
        DebugLogging.log("FIREBASE_LISTENER", String.format("onNewToken token=%s", token));
        // Internal storage holds the latest token.
        RegistrationIntentService.writeTokenToInternalStorage(this, token);
    }


}
