package grand.kreidie;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.jess.TwoWayGridView;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Fragment
 * Sends the entered query to the server and lists the found items
 */

@SuppressLint("InflateParams")
public class SearchFragment extends android.support.v4.app.Fragment implements TwoWayGridView.OnItemClickListener {

    View rootView;
    SearchView searchView;
    ListView resultList;
    ArrayList<Place> results = null;
    RelativeLayout searchLayout;
    LinearLayout searchIconLayout;
    String query = "";

    int pageSize = 10;
    int layoutId = R.layout.items;
    GridViewWithHeaderAndFooter gridView = null;
    ItemAdapter adapter = null;
    TextView pressToSearchText;
    int offset = 0;
    Button searchButton;
    int page = 1;
    Boolean loading = false;
    EndlessScrollListener scrollListener;   // one per search: it keeps the count of rows already paged

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId, container, false);
        results = new ArrayList<>();
        searchView = (SearchView) rootView.findViewById(R.id.searchView);
        searchLayout = (RelativeLayout) rootView.findViewById(R.id.searchLayout);
        pressToSearchText = (TextView) rootView.findViewById(R.id.pressToSearch);
        searchLayout.setVisibility(View.VISIBLE);
        searchButton = (Button) rootView.findViewById(R.id.search);
        searchIconLayout = (LinearLayout) rootView.findViewById(R.id.searchIconLayout);
        searchIconLayout.setVisibility(View.VISIBLE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (query.length() < 1) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.fill_data));
                } else {
                    offset = 0;
                    page = 1;
                    results = new ArrayList<>();
                    scrollListener = new EndlessScrollListener();
                    query = "" + searchView.getQuery();
                    search();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String searchText) {
                if (searchText.length() < 1) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.fill_data));
                } else {
                    offset = 0;
                    page = 1;
                    results = new ArrayList<>();
                    scrollListener = new EndlessScrollListener();
                    query = searchText;
                    search();
                }
                return false;
            }
        });
        return rootView;
    }

    public void showResults() {
        if (results.size() == 0) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.no_result), getResources().getString(R.string.try_other), getResources().getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
        } else {
            searchIconLayout.setVisibility(View.GONE);
        }
        resultList = (ListView) rootView.findViewById(R.id.list);
        adapter = new ItemAdapter(getActivity(), 2, false, false, results, "posts_mid/");
        resultList.setAdapter(adapter);
        resultList.setOnScrollListener(scrollListener);
        resultList.setSelection(offset - pageSize);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Place mPlace = results.get(position);
                new AppHelper().openItemPage(getActivity(), mPlace);
            }
        });


    }

    public void search() {

        ApiRequest mRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse mResponse) {
                if (getActivity() == null) return;   // the page was left before the reply
                if (mResponse.getStatus().equals("ConnectionError")) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else {
                    try {
                        JSONObject mainObject = new JSONObject(mResponse.getBody());
                        JSONArray data = mainObject.getJSONArray("items");
                        pageSize = data.length();
                        for (int n = 0; n < data.length(); n++) {
                            JSONObject t = data.getJSONObject(n);
                            Place place = new Place();
                            place.setId(t.getInt("id"));
                            place.setName(t.getString("name_" + AppHelper.defaultLanguage));
                            place.setSortOrder(t.getInt("type"));
                            place.setAddress("" + t.getString("details_" + AppHelper.defaultLanguage));
                            place.setPhone(t.getString("image"));
                            place.setRating(t.getInt("kind"));
                            place.setLatitude(t.getDouble("price"));
                            place.setLongitude(t.getDouble("price_after_disc"));
                            place.setPhone(t.getString("image"));
                            place.setStars(t.getInt("sold"));
                            // Without a discounted price the regular price is used
                            if (place.getLongitude() == 0) {
                                place.setLongitude(t.getDouble("price"));
                            }

                            results.add(place);
                        }
                        offset = results.size();
                        showResults();
                    } catch (Exception e) {
                        if (results.size() == 0) {
                            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.no_result), getResources().getString(R.string.try_other), getResources().getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                        }
                        e.printStackTrace();

                    }

                }
            }
        });
        JSONObject data = new JSONObject();
        try {
            data.put("query", query);
            data.put("from", offset);
            data.put("method", "search");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRequest.execute(data);
    }

    @Override
    public void onItemClick(TwoWayGridView parent, View view, int position, long id) {

    }

    /**
     * Requests the next page of results when the list is scrolled near its end
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 1;
        private int previousTotal = 0;
        private boolean loading = true;


        public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
            if (loading && totalCount > previousTotal) {
                loading = false;
                previousTotal = totalCount;
            }
            if (!loading && (totalCount - visibleCount) < (first + visibleThreshold)) {

                search();
                adapter.notifyDataSetChanged();
                loading = true;
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
