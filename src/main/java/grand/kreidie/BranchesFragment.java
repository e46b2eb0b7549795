/*
 * Builds the branches page: a tab host with a contact tab and a location tab, set up only after
 * the branch list has loaded. onCreateView initialises the image loader, inflates the layout and
 * calls loadBranches. loadBranches sends a "branches" request and parses the JSON array into
 * Branch objects in the static branches list, using English or local titles and addresses
 * depending on the app language. After parsing, it adds the tabs and colours them. It shows
 * BranchFragment for exactly one branch and BranchMapFragment otherwise, then switches to the
 * location tab.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BranchesFragment extends android.support.v4.app.Fragment {

    FragmentTabHost tabHost;
    LayoutInflater li;

    /**
     * Static and shared with BranchMapFragment. It stays null until the first load and is replaced
     * by a new empty list at the start of every load.
     */
    public static ArrayList<Branch> branches = null;
    View rootView = null;

    public BranchesFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        li = inflater;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .build();
        ImageLoader.getInstance().init(config);
        try {
            // On failure the exception is printed, rootView stays null, and that null is what this
            // method returns.
            rootView = inflater.inflate(R.layout.branches_main_tab, container, false);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only the request starts here; the tabs are added later in the response listener, so the
        // view is returned without tabs.
        loadBranches();

        return rootView;
    }

    /**
     * The label and icon arguments are resource ids, not text or drawables. The indicator is
     * inflated against the tab widget without being attached, so that the tab host can attach it.
     */
    public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, int label, int icon) {

        View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);

        ImageView icn = (ImageView) tabIndicator.findViewById(R.id.icon);
        icn.setImageResource(icon);

        return tabIndicator;
    }

    public void updateTabTextColors(TabHost tabHost) {


        // The title view is looked up by the R.id.title child that createTabIndicator filled, so
        // it only works for indicators built there.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            ((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));

        }


        ((TextView) tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab()).findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));


    }

    /**
     * Every tab is reset to the primary colour before the current one is darkened by 3 through
     * AppHelper.darkenColor. Without that reset, a tab selected earlier would keep its darker
     * shade.
     */
    public static void updateTabBackgrounds(TabHost tabHost) {


        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(AppHelper.primaryColor));

        }


        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3));


    }

    public void loadBranches() {
        // The new empty list is in place before the request is sent, so readers see no branches
        // until the response is parsed.
        branches = new ArrayList<>();

        ApiRequest branchesRequests = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse result) {

                // On a connection error no branches are parsed, but the tabs are still built. With
                // zero branches, the location tab gets the map fragment.
                if (!result.getStatus().equals("ConnectionError")) {
                    try {
                        // The body must be a JSON array. Any missing key or wrong type throws
                        // JSONException, which ends the loop, while branches parsed before it stay
                        // in the list.
                        JSONArray items = new JSONArray(result.getBody());
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            Branch branch = new Branch();
                            branch.setId(item.getInt("id"));
                            // Only the language code "en" picks the _en title and address; every
                            // other language uses the plain fields.
                            if (AppHelper.
                                    defaultLanguage.
                                    equals("en")) {
                                branch.setTitle(item.getString("title_en"));
                                branch.setAddress(item.getString("address_en"));
                            } else {
                                branch.setTitle(item.getString("title"));
                                branch.setAddress(item.getString("address"));
                            }
                            branch.setPhone1(item.getString("phone1"));
                            branch.setPhone2(item.getString("phone2"));
                            branch.setLatitude(item.getDouble("location_lat"));
                            branch.setLongitude(item.getDouble("location_lng"));
                            branch.setMail(item.getString("mail"));
                            branch.setFax(item.getString("fax"));
                            branch.setFromWorking(item.getString("from_working"));
                            branch.setToWorking(item.getString("to_working"));
                            branch.setPhone1Whats(item.getString("phone1_whats"));
                            branch.setPhone2Whats(item.getString("phone2_whats"));
                            // Overwritten for each item, so after the loop it holds the last
                            // parsed branch, which is the only one when the list has a single
                            // entry.
                            BranchMapFragment.selectedBranch = branch;
                            branches.add(branch);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // the page was left before the answer came: it has no tabs to set up
                if (!isAdded()) {
                    return;
                }

                // The tab host is set up with the child fragment manager, so the tab fragments
                // become children of this fragment.
                tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
                tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

                // The contact tab is added first, so it is index 0 and current until the switch
                // below.
                tabHost.addTab(tabHost.newTabSpec("fragmenta").setIndicator(createTabIndicator(li,
                        tabHost, R.string.send_message_tab_word, R.drawable.send)),
                        ContactFragment.class, null);
                // True only for exactly one branch. Zero branches, as after an error, or two or
                // more, give the map tab.
                boolean singleBranch=false;
                if (branches!=null)
                    if(branches.size()==1)
                        singleBranch=true;

                if(singleBranch) {
                    tabHost.addTab(tabHost.newTabSpec("fragmentb").setIndicator(createTabIndicator(
                            li, tabHost, R.string.our_location, R.drawable.info)),
                            BranchFragment.class, null);
                }
                else {
                    tabHost.addTab(tabHost.newTabSpec("fragmentb").setIndicator(createTabIndicator(
                            li, tabHost, R.string.our_location, R.drawable.info)),
                            BranchMapFragment.class, null);
                }
                // Colours are applied once both tabs exist, so that the loops cover every
                // indicator.
                updateTabBackgrounds(tabHost);
                updateTabTextColors(tabHost);
                // Each tab change repaints all titles and backgrounds, so the darker shade follows
                // the selection.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        updateTabTextColors(tabHost);
                        updateTabBackgrounds(tabHost);
                    }
                });

                // Switching from index 0 to the location tab at index 1 fires the listener above,
                // which recolours the tabs.
                tabHost.setCurrentTab(1);
            }
        });

        // The request parameters are the method name "branches" and active set to 1.
        JSONObject param = new JSONObject();
        try {
            param.put("method", "branches");
            param.put("active", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The parameters are sent through ApiRequest, and the result is handled by the listener
        // given above.
        branchesRequests.execute(param);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
