// Stand-in for the play-services location listener (com.google.android.gms.location.LocationListener),
// which no registry serves at the version with LocationClient.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
