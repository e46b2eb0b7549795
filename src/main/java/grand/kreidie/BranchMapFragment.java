/*
 * Shows every branch in the shared BranchesFragment.branches list twice: as rows in a list and as
 * markers on a map. The inflated view is cached in a static field. A later onCreateView hands back
 * the same view after detaching it, and onDestroyView clears the cache. Tapping a row or a marker
 * follows the same path. It stores the branch in selectedBranch, adds a BranchFragment over
 * frame_container with a back-stack entry named "title,b<id>", and puts the title in the page
 * header. The list must be filled before this view is created, because the adapter and the map
 * loop read it directly.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.joooonho.SelectableRoundedImageView;

import java.util.HashMap;

@SuppressLint({"NewApi", "InflateParams"})
public class BranchMapFragment extends
        android.support.v4.app.Fragment {
    com.google.android.gms.maps.GoogleMap googleMap;
    // Static, so it outlives this instance. It stays set until onDestroyView nulls it.
    public static View rootView;
    MapFragment mapFragment;
    // Maps each marker to its position in BranchesFragment.branches, so a marker click can find
    // its branch; setupMap creates it afresh.
    private HashMap<com.google.android.gms.maps.model.Marker, Integer> markerIndices;
    // Static, written here on every row or marker click and by BranchesFragment while parsing, so
    // it holds whichever write came last.
    public static Branch selectedBranch = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // If inflate throws, rootView stays null and null is returned. If setupList throws,
            // the inflated view is returned with whatever had been bound so far.
            try {
                rootView = inflater.inflate(
                        R.layout.branches, container, false);
                setupList();
            } catch (Exception e) {
                /* errors are ignored */
            }
        } else {
            // A cached view may still be attached to the container of the earlier view, and
            // Android refuses to add a child that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }


    public void setupList() {

        // The adapter is handed the shared list object itself, so the rows reflect its contents at
        // the time they are drawn.
        BranchAdapter adapter = new BranchAdapter(getActivity(),
                BranchesFragment.branches);
        adapter.notifyDataSetChanged();

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position equals the list index, because the adapter is built over
                    // this same list with no filtering.
                    selectedBranch = BranchesFragment.branches.get(position);
                    // Uses add rather than replace, so this view stays underneath; for a branch
                    // titled "Main" with id 7 the back-stack entry is named "Main,b7".
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(
                                    R.id.frame_container,
                                    new BranchFragment())
                            .addToBackStack(BranchesFragment.branches.get(position).getTitle() + ",b" + BranchesFragment.branches.get(position).getId()).commit();

                    MainPage.titleView.setText(BranchesFragment.branches.get(position).getTitle());
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        // Map setup runs after the list is wired. If it throws, for example when no map fragment
        // is found, the list stays usable.
        try {
            setupMap();
        } catch (Exception ex) {
            ex.getStackTrace();
        }

    }


    public void setupMap() {


        // The map fragment in the layout is a platform fragment, so it registers with the
        // activity's platform FragmentManager rather than this fragment's support manager. That is
        // why onDestroyView removes it there.
        mapFragment = (MapFragment) getActivity()
                .getFragmentManager().findFragmentById(R.id.map);
        // Declared outside the callback so that onMapReady can extend it with each branch
        // position.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        markerIndices = new HashMap<>();
        mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            @SuppressLint("InflateParams")
            public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
                googleMap = map;
                for (int i = 0; i < BranchesFragment.branches.size(); i++) {

                    // A fresh marker view is inflated per branch and coloured with the primary
                    // colour before BranchFragment.viewToBitmap turns it into the marker icon.
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View myView = inflater.inflate(
                            R.layout.small_custom_marker, null);
                    SelectableRoundedImageView mCustMarkImage = (SelectableRoundedImageView) myView
                            .findViewById(R.id.image);
                    mCustMarkImage.setBorderColor(Color
                            .parseColor(AppHelper.primaryColor));
                    mCustMarkImage.setBackgroundColor(Color
                            .parseColor(AppHelper.primaryColor));


                    MarkerOptions options = new MarkerOptions();
                    options.position(
                            new LatLng(Double.valueOf(BranchesFragment.branches.get(i)
                                    .getLatitude()), Double
                                    .valueOf(BranchesFragment.branches.get(i)
                                            .getLongitude())))
                            .icon(
                                    com.google.android.gms.maps.model.BitmapDescriptorFactory
                                            .fromBitmap(BranchFragment.viewToBitmap(getActivity(),
                                                    myView))).title(
                                    BranchesFragment.branches.get(i).getTitle()).visible(true);
                    com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(options);
                    // The loop index is stored so that the click handler can map the marker back
                    // to its branch.
                    markerIndices.put(marker, i);

                    // The same coordinates are rebuilt to widen the camera bounds so that every
                    // marker fits.
                    LatLng ll = new LatLng(Double.valueOf(BranchesFragment.branches
                            .get(i).getLatitude()), Double
                            .valueOf(BranchesFragment.branches.get(i)
                                    .getLongitude()));
                    builder.include(ll);
                }

                googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(
                            com.google.android.gms.maps.model.Marker marker) {
                        try {
                            // The stored Integer is unboxed to the list index; a marker not added
                            // in the loop above has no entry.
                            selectedBranch = BranchesFragment.branches.get(markerIndices.get(marker));
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(
                                            R.id.frame_container,
                                            new BranchFragment())
                                    .addToBackStack(BranchesFragment.branches.get(markerIndices.get(marker)).getTitle() + ",b" + BranchesFragment.branches.get(markerIndices.get(marker)).getId()).commit();

                            MainPage.titleView.setText(BranchesFragment.branches.get(markerIndices.get(marker)).getTitle());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Returning false lets the map also run its default marker behaviour,
                        // centring on the marker and showing its title.
                        return false;
                    }

                });
                // Padding is 10% of the screen width on each side, e.g. 108 px on a 1080 px wide
                // screen.
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.10);
                // With no branches the bounds builder has no points and build throws, so the
                // camera simply stays where it was.
                try {
                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the map is a fragment of the activity: take it out with this view, so the next view inflates its own map
        if (mapFragment != null && !getActivity().isDestroyed()) {
            // Commits immediately, even after state is saved, so the next inflate of the layout
            // does not meet the old map still registered under the same id.
            getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commitNowAllowingStateLoss();
        }
        // With the cache cleared, the next onCreateView inflates again and reruns list and map
        // setup.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
