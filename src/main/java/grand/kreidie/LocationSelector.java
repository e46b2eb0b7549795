/*
 * Shows the location_selector layout and asks its map fragment for the map asynchronously. Once
 * the map is ready, the camera jumps without animation to the last known fix at zoom 15, trying
 * GPS before the network provider.
 */
package grand.kreidie;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map opened by FormBuilder's location button, shown at the current location
 */
public class LocationSelector extends Activity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_selector);

        // The cast is to the framework MapFragment, so the layout must hold that class under
        // locationMap and not a support fragment, or the cast fails.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.locationMap);
        // The map is handed to onMapReady on the main thread once it is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Uses cached fixes only and requests no update, so the position shown may be an old one.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // no fix yet: the map stays at its default position
        if (location != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
    }
}
