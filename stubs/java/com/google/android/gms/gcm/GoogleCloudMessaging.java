/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
 * registry serves. There are no Google servers here: registration answers at once with an id made
 * from the sender ids and the device (its ANDROID_ID), the same id for the same app, senders and
 * device, as GCM keeps it. Pushes reach the app as a notification tap would bring them: the
 * launch intent's "app_push_bundle" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        final String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String key = mContext.getPackageName() + '|' + TextUtils.join(",", senderIds) + '|' + device;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
