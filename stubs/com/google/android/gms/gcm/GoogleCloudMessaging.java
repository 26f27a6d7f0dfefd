// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging) of the old
// play-services, which no registry serves. There is no GCM server here: registering fails the way
// GCM fails when its service cannot be reached.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public final class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
