/*
 * Fetches a driving route between a RouteInfo's origin and destination from the Directions web
 * service on an AsyncTask. It fills that same RouteInfo with the distance and duration texts and a
 * blue polyline, then passes it to the callback on the UI thread. The service address is a static
 * field shared by every fetcher.
 */
package grand.kreidie.util;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a driving route from the Google Directions service in the background
 * and hands it to the callback on the UI thread (without a line, distance or duration when it could not be read)
 */
public class RouteFetcher {
    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";

    public interface RouteCallback {
        void onRouteReady(RouteInfo info);
    }

    private RouteCallback callback;

    public RouteFetcher(RouteCallback callback) {
        this.callback = callback;
    }

    public void execute(RouteInfo info) {
        new FetchTask().execute(info);
    }

    private class FetchTask extends AsyncTask<RouteInfo, Void, RouteInfo> {
        @Override
        protected RouteInfo doInBackground(RouteInfo... params) {
            RouteInfo info = params[0];
            HttpURLConnection connection = null;
            try {
                // Only the origin, the destination and the driving mode are sent, as plain
                // latitude,longitude decimals.
                String url = directionsUrl
                        + "?origin=" + info.getOrigin().latitude + "," + info.getOrigin().longitude
                        + "&destination=" + info.getDestination().latitude + "," + info.getDestination().longitude
                        + "&mode=driving";
                connection = (HttpURLConnection) new URL(url).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                // Lines are joined without their line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                connection.disconnect();

                // Only the first route and its first leg are read; an empty routes array throws a
                // JSONException, which ends in the catch.
                JSONObject leg = new JSONObject(body.toString()).getJSONArray("routes").getJSONObject(0)
                        .getJSONArray("legs").getJSONObject(0);
                info.setDistance(leg.getJSONObject("distance").getString("text"));
                info.setDuration(leg.getJSONObject("duration").getString("text"));

                // the line goes through the start of the leg and the end of every step
                PolylineOptions polylineOptions = new PolylineOptions().width(10).color(Color.BLUE);
                // The line joins the step ends with straight segments, so it follows the steps and
                // not the exact road shape.
                polylineOptions.add(toLatLng(leg.getJSONObject("start_location")));
                JSONArray steps = leg.getJSONArray("steps");
                for (int i = 0; i < steps.length(); i++) {
                    polylineOptions.add(toLatLng(steps.getJSONObject(i).getJSONObject("end_location")));
                }
                info.setPolylineOptions(polylineOptions);
                return info;
            } catch (Exception e) {
                e.printStackTrace();
                return info;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(RouteInfo info) {
            // info is null only when execute was given null: the NullPointerException from
            // getOrigin is caught, null is returned, and no callback runs.
            if (info != null) {
                callback.onRouteReady(info);
            }
        }
    }

    /**
     * Throws when the object lacks a numeric lat or lng.
     */
    private static LatLng toLatLng(JSONObject location) throws Exception {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }
}
