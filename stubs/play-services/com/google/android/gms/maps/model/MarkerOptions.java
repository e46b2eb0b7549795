// Stand-in for Google Play services (maps), not the library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private String title;

    /**
     * Position, icon and visibility are dropped here; only the title is kept.
     */
    public MarkerOptions position(LatLng latlng) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        return this;
    }

    public String getTitle() {
        return title;
    }
}
