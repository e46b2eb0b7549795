/*
 * Shows the partners as a grid under a header image that moves with a parallax effect.
 * onCreateView loads the header picture named by the partner_header setting and starts
 * loadPartners. When the reply arrives, the partners are parsed and padded with a hidden entry if
 * their count is odd. setupGrid then builds a header view holding the partners description and a
 * more/less toggle, and attaches that header and a PartnerAdapter to the grid. The grid reports
 * scrolling through onScrollChanged, which shifts the header image and the list background.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

public class PartnersFragment extends BaseFragment implements ObservableScrollViewCallbacks {

    ArrayList<Partner> partners = null;
    ObservableGridView grid;
    View rootView;
    TextView aboutView;
    TextView moreLessView;
    String description = "";
    /**
     * Pixel height of the header image area, read from the animation_image dimension. The list
     * background rests this far down before any scrolling.
     */
    private int imageHeight;
    private View listBackground;
    ImageView headerImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.partners, container, false);

        headerImage = (ImageView) rootView.findViewById(R.id.image);

        this.imageHeight = getResources().getDimensionPixelSize(R.dimen.animation_image);

        listBackground = rootView.findViewById(R.id.list_background);

        AppHelper appHelper = new AppHelper();
        // The header picture's file name is a server setting, looked up under partner_header and
        // loaded from the img folder.
        appHelper.loadAdminImage(getActivity(), headerImage, "img/" + AppHelper.getSetting(getActivity(), "partner_header"));

        loadPartners();
        return rootView;
    }

    @SuppressLint("InflateParams")
    public void setupGrid() {

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.partners_header, null, false);

        final PartnerAdapter adapter = new PartnerAdapter(getActivity(), partners);

        aboutView = (TextView) headerView.findViewById(R.id.about);
        moreLessView = (TextView) headerView.findViewById(R.id.moreLess);

        // The toggle is hidden when the description is short: up to 600 characters on a tablet, up
        // to 200 otherwise. A 450-character text shows the toggle on a phone but not on a tablet.
        if (AppHelper.isTablet(getActivity())) {
            if (AppHelper.getSetting(getActivity(), "partners_desc_" + AppHelper.defaultLanguage).length() <= 600)
                moreLessView.setVisibility(View.GONE);
        } else {
            if (AppHelper.getSetting(getActivity(), "partners_desc_" + AppHelper.defaultLanguage).length() <= 200)
                moreLessView.setVisibility(View.GONE);
        }
        description = AppHelper.getSetting(getActivity(), "partners_desc_" + AppHelper.defaultLanguage) + "";

        // With no description, both the text and its toggle are hidden.
        if (description.equals("")) {
            aboutView.setVisibility(View.GONE);
            moreLessView.setVisibility(View.GONE);
        }
        moreLessView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current state is read from the toggle's own label. While it reads more, the
                // text is cut, so a click shows the full description and switches the label to
                // less; the next click cuts the text again.
                if (moreLessView.getText().toString().equals(getResources().getString(R.string.more))) {
                    aboutView.setText(description);
                    moreLessView.setText(getResources().getString(R.string.less));
                } else {
                    AppHelper appHelper = new AppHelper();
                    aboutView.setText(appHelper.truncateText(description, getActivity()));
                    moreLessView.setText(getResources().getString(R.string.more));
                }
                // Tells the grid its data changed so it redraws after the header text grows or
                // shrinks.
                adapter.notifyDataSetChanged();
            }
        });

        AppHelper appHelper = new AppHelper();
        // The header starts with the text as cut by AppHelper.truncateText.
        aboutView.setText(appHelper.truncateText(description, getActivity()));

        grid = (ObservableGridView) rootView.findViewById(R.id.grid);
        // The description header becomes the grid's first row and scrolls with the cells. The
        // fragment itself receives the scroll callbacks.
        grid.addHeaderView(headerView);
        grid.setScrollViewCallbacks(this);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

        });

    }

    public void loadPartners() {

        // Each load starts a new list, which the adapter built in setupGrid reads.
        partners = new ArrayList<>();

        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the page was left before the reply


                // On a connection error nothing is shown and the grid is not built.
                if (!response.getStatus().equals("ConnectionError")) {
                    try {

                        JSONArray jsonArray = new JSONArray(response.getBody());

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);

                            Partner partner = new Partner();
                            partner.setId(object.getInt("id"));
                            partner.setName(object.getString("name_" + AppHelper.defaultLanguage));
                            partner.setLogo(object.getString("logo"));
                            partners.add(partner);

                        }
                        // pad an odd count with an invisible cell to fill the last grid row
                        if ((jsonArray.length() & 1) == 1) {
                            // The placeholder's values are never displayed, because PartnerAdapter
                            // hides every view of a hidden cell. For 5 partners the list ends up
                            // with 6 entries.
                            Partner extraPartner = new Partner();
                            extraPartner.setId(909999991);
                            extraPartner.setName("klkjljk");
                            extraPartner.setLogo("abcv");
                            extraPartner.setHidden(true);
                            partners.add(extraPartner);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse failure the error is shown, and setupGrid still runs with
                        // whatever was parsed before it.
                        Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                    }

                    setupGrid();
                }
            }
        });

        //passing params
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "partners");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(jsonObject);

    }


    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Translate image
        com.nineoldandroids.view.ViewHelper.setTranslationY(headerImage, scrollY * -1 / 2);

        // Translate list background
        com.nineoldandroids.view.ViewHelper.setTranslationY(listBackground, Math.max(0, -scrollY + imageHeight));

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }
}
