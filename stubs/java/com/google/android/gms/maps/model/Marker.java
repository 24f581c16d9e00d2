// Stand-in for Google Play services' Marker: keeps its position, icon and visibility; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A removed marker is no longer shown. */
    public void remove() {
        visible = false;
    }
}
