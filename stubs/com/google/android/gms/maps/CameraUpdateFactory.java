// Stand-in for the maps SDK (com.google.android.gms.maps.CameraUpdateFactory), which no registry
// serves at the version with MapFragment.getMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
