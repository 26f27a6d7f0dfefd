// Stand-in for the old play-services location client (com.google.android.gms.location.LocationClient),
// which no registry serves. It works on Android's LocationManager: connect() reports onConnected on
// the main thread, getLastLocation() is the newest last fix of the enabled providers, and location
// updates come from those providers (but the passive one) until disconnect().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Play services client, this one needs no connection before getLastLocation or
 * requestLocationUpdates, and of a LocationRequest it uses only the interval, with no minimum
 * distance.
 */
public final class LocationClient {
    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> updates = new ArrayList<>();
    private boolean connected;

    /**
     * failedListener is ignored, so no connection failure is ever reported, where the Play
     * services client reports failures to it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (android.location.LocationListener l : updates) {
            locationManager.removeUpdates(l);
        }
        updates.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            final Location l = locationManager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        updates.add(forward);
        for (String provider : locationManager.getProviders(true)) {
            // The passive provider only repeats the fixes of the others.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, request.intervalMillis, 0, forward,
                        Looper.getMainLooper());
            }
        }
    }
}
