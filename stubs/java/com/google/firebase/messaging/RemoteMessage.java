/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served by any registry):
 * the data payload and the optional notification body of one push.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * Firebase builds this from a Bundle, not these arguments.
     */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data == null ? new HashMap<String, String>() : data;
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
