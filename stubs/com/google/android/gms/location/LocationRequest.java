// Stand-in for the play-services location request (com.google.android.gms.location.LocationRequest),
// which no registry serves at the version with LocationClient: how often LocationClient asks the
// platform for fixes.
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public static LocationRequest create() {
        return new LocationRequest(5000L);
    }
}
