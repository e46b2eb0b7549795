/*
 * Carries one route request and its result. The caller sets origin and destination before
 * RouteFetcher.execute, and the fetcher fills the polyline, distance and duration on a background
 * thread before handing the same object back.
 */
package grand.kreidie.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * A driving route between two points: its line on the map and its distance and duration texts
 */
public class RouteInfo {
    private LatLng origin;
    private LatLng destination;
    /**
     * Stays null until a fetch reads the leg's steps; distance and duration also stay null when
     * their texts could not be read.
     */
    private PolylineOptions polylineOptions;
    private String distance;
    private String duration;

    public LatLng getOrigin() {
        return origin;
    }

    public void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    public LatLng getDestination() {
        return destination;
    }

    public void setDestination(LatLng destination) {
        this.destination = destination;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
