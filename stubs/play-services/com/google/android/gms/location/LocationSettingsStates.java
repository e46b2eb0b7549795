// Stand-in for Google Play services (location), not the library: the app only fetches it, it reads nothing from it.
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
