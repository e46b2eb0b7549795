/*
 * Robolectric tests of the route screen that a branch page's "Show direction" button starts. The
 * device fix comes from a shadowed LocationManager set before the screen is built. One test checks
 * the distance, time and line the screen draws, then that refresh after a move clears and redraws
 * them. The other shows that with only a GPS fix the loading dialog closes and no line is drawn.
 */
package grand.kreidie;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    /**
     * Set in setUp; tests place last-known fixes on it before opening the screen.
     */
    ShadowLocationManager locations;

    @Before
    public void setUp() {
        TestApp.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the screen may read the device position.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is on in every test; the second test adds GPS.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Only coordinates are set; provider, time and accuracy are left at their defaults.
     */
    static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Taps "Show direction" on the main branch's page and builds the screen it starts. */
    static BranchLocation showDirections() throws Exception {
        BranchMapFragment map = (BranchMapFragment) BranchesTest.openBranches();
        ListView list = (ListView) map.getView().findViewById(R.id.list);
        // Taps the first branch of the list, whose page holds the button.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.idle(100);
        BranchesTest.shownBranch(map).getView().findViewById(R.id.showDirection).performClick();
        // Started activities are only recorded, so the intent is taken and the screen built from
        // it here.
        Intent intent = shadowOf(map.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(BranchLocation.class, intent).setup().get();
    }

    static String text(BranchLocation screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static List<LatLng> line(GoogleMap map) {
        return map.polylines.get(0).getPoints();
    }

    @Test
    public void theRouteShowsItsDistanceDurationAndLineAndRefreshAsksAgain() throws Exception {
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 33.8886, 35.4955));
        BranchLocation screen = showDirections();
        // Waits for the map and exactly one route line.
        TestApp.waitUntil(() -> screen.map != null && screen.map.polylines.size() == 1);

        // The expected texts keep their two leading spaces.
        assertEquals("  1.8 km", text(screen, R.id.distance));
        assertEquals("  3 mins", text(screen, R.id.time));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detailsLayout).getVisibility());
        // The line starts at the device fix and ends at the branch.
        assertEquals(new LatLng(33.8886, 35.4955), line(screen.map).get(0));
        assertEquals(new LatLng(33.8959, 35.4786), line(screen.map).get(line(screen.map).size() - 1));
        // The loading dialog is closed once the route is drawn.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Location moved = fix(LocationManager.NETWORK_PROVIDER, 33.8547, 35.4906);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, moved);
        // The listener is called directly to deliver the new fix as the map would.
        screen.map.onMyLocationChangeListener.onMyLocationChange(moved);
        screen.findViewById(R.id.refresh).performClick();
        // Refresh removes the old line at once, before the new reply arrives.
        assertTrue(screen.map.polylines.isEmpty());
        TestApp.waitUntil(() -> screen.map.polylines.size() == 1);
        assertEquals(new LatLng(33.8547, 35.4906), line(screen.map).get(0));
        assertEquals("  4.7 km", text(screen, R.id.distance));
        assertEquals("  7 mins", text(screen, R.id.time));
    }

    @Test
    public void withOnlyAGpsFixTheLoadingEnds() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The network provider stays on but has no last-known fix, so only GPS supplies one.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.8886, 35.4955));
        BranchLocation screen = showDirections();
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.map.polylines.isEmpty());
    }
}
