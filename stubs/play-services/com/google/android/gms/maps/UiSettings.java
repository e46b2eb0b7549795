// Stand-in for Google Play services (maps), not the library.
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean zoomControlsEnabled;
    public boolean myLocationButtonEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
