// Stand-in for the maps SDK (com.google.android.gms.maps.model.Marker), which no registry serves at
// the version with MapFragment.getMap: a marker on the map, holding its position.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
