// Stand-in for the maps SDK (com.google.android.gms.maps.CameraUpdate), which no registry serves at
// the version with MapFragment.getMap: where to point the camera and at what zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
