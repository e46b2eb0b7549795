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
        android.support.v4.app.l {
    com.google.android.gms.maps.c googleMap;
    public static View rootView;
    MapFragment mapFragment;
    private HashMap<com.google.android.gms.maps.model.c, Integer> markerIndices;
    public static Branch selectedBranch = null;

    @Override
    public View a(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            try {
                rootView = inflater.inflate(
                        R.layout.branches, container, false);
                setupList();
            } catch (Exception e) {
                /* errors are ignored */
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }


    public void setupList() {

        BranchAdapter adapter = new BranchAdapter(k(),
                BranchesFragment.branches);
        adapter.notifyDataSetChanged();

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    selectedBranch = BranchesFragment.branches.get(position);
                    k().e().a()
                            .a(
                                    R.id.frame_container,
                                    new BranchFragment())
                            .a(BranchesFragment.branches.get(position).getTitle() + ",b" + BranchesFragment.branches.get(position).getId()).b();

                    MainPage.titleView.setText(BranchesFragment.branches.get(position).getTitle());
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        try {
            setupMap();
        } catch (Exception ex) {
            ex.getStackTrace();
        }

    }


    public void setupMap() {


        mapFragment = (MapFragment) k()
                .getFragmentManager().findFragmentById(R.id.map);
        LatLngBounds.a builder = new LatLngBounds.a();
        markerIndices = new HashMap<>();
        mapFragment.a(new com.google.android.gms.maps.e() {
            @Override
            @SuppressLint("InflateParams")
            public void a(com.google.android.gms.maps.c map) {
                googleMap = map;
                for (int i = 0; i < BranchesFragment.branches.size(); i++) {

                    LayoutInflater inflater = (LayoutInflater) k()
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
                    options.a(
                            new LatLng(Double.valueOf(BranchesFragment.branches.get(i)
                                    .getLatitude()), Double
                                    .valueOf(BranchesFragment.branches.get(i)
                                            .getLongitude())))
                            .a(
                                    com.google.android.gms.maps.model.b
                                            .a(BranchFragment.viewToBitmap(k(),
                                                    myView))).a(
                                    BranchesFragment.branches.get(i).getTitle()).c();
                    com.google.android.gms.maps.model.c marker = googleMap.a(options);
                    markerIndices.put(marker, i);

                    LatLng ll = new LatLng(Double.valueOf(BranchesFragment.branches
                            .get(i).getLatitude()), Double
                            .valueOf(BranchesFragment.branches.get(i)
                                    .getLongitude()));
                    builder.a(ll);
                }

                googleMap.a(new com.google.android.gms.maps.c.b() {

                    @Override
                    public boolean a(
                            com.google.android.gms.maps.model.c marker) {
                        try {
                            selectedBranch = BranchesFragment.branches.get(markerIndices.get(marker));
                            k().e().a()
                                    .a(
                                            R.id.frame_container,
                                            new BranchFragment())
                                    .a(BranchesFragment.branches.get(markerIndices.get(marker)).getTitle() + ",b" + BranchesFragment.branches.get(markerIndices.get(marker)).getId()).b();

                            MainPage.titleView.setText(BranchesFragment.branches.get(markerIndices.get(marker)).getTitle());
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                        return false;
                    }

                });
                int padding = (int) (l().getDisplayMetrics().widthPixels * 0.10);
                try {
                    googleMap.a(com.google.android.gms.maps.b.a(builder.a(), padding));
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        });
    }


    @Override
    public void e() {
        super.e();
    }
}
