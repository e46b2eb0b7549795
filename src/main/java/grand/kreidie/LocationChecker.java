/*
 * Wraps the system location service. The constructor records once whether the GPS or the network
 * provider is enabled. Each coordinate getter reads the latest cached fix, GPS first, and never
 * asks for a new update.
 */
package grand.kreidie;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationChecker {

    Context context;
    LocationManager locationManager;
    /**
     * Set only in the constructor, so it does not follow later changes to the provider settings.
     */
    public boolean locationAvailable;

    public LocationChecker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // last known fix of the GPS or network provider, null when there is none
    Location lastLocation() {
        // Without location permission, getLastKnownLocation throws SecurityException; here that
        // becomes no location.
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public double getLatitude() {
        Location location = lastLocation();
        // With no fix this returns 0, which looks the same as a real zero coordinate.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        Location location = lastLocation();
        // Fetches its own fix, separate from getLatitude, so a pair read one after the other can
        // come from two different fixes.
        return location != null ? location.getLongitude() : 0;
    }

    public void promptToEnable() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
