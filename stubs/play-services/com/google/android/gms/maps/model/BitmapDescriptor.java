// Stand-in for Google Play services (maps), not the library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
