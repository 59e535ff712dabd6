/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
 * registry serves. Push registration needs Google's servers and Play services, which are not
 * here, so it fails the way GCM does on a device without them.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
