/*
 * Turns each incoming push message into a broadcast with AppMainTabActivity.OLA_NOTIFY_STRING's
 * action, carrying the message's title, body, type, image and link data fields as string extras.
 */
package com.garteria.mobile.newapps;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the app's push messages and hands each to the open screen's notification dialog.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // setPackage keeps the broadcast inside this app, so only this app's receivers get it.
        Intent intent = new Intent(AppMainTabActivity.OLA_NOTIFY_STRING).setPackage(getPackageName());
        for (String key : new String[]{"title", "body", "type", "image", "link"}) {
            // A field missing from the data is put as a null extra.
            intent.putExtra(key, data.get(key));
        }
        sendBroadcast(intent);
    }
}
