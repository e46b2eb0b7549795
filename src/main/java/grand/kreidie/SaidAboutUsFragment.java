/*
 * Fetches partner quotes and shows one at a time (name, scrolling note and logo), with arrow
 * buttons that step through them with wrap-around, plus a grid of every partner where a tap shows
 * that partner. currentIndex is shared state: the arrows, the grid and the first-load display all
 * set it or read it. partners is replaced before each request and filled in the reply, which then
 * shows the first entry and builds the grid.
 */
package grand.kreidie;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pkmmte.view.CircularImageView;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.jess.TwoWayGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaidAboutUsFragment extends Fragment {
    View rootView;
    ImageView leftArrow, rightArrow;
    CircularImageView logoImage;
    TextView companyNameView, noteView;

    /**
     * Set to an empty list in loadPartners before the request goes out, so the arrow guards find
     * it non-null and empty until the reply fills it.
     */
    ArrayList<PartnerQuote> partners = null;
    /**
     * Index of the partner on display, shared by the arrows and the grid.
     */
    int currentIndex = 0;
    DisplayImageOptions imageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.said_about_us_2, container, false);

        leftArrow = (ImageView) rootView.findViewById(R.id.leftArrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.rightArrow);
        companyNameView = (TextView) rootView.findViewById(R.id.companyName);
        noteView = (TextView) rootView.findViewById(R.id.whatSaid);
        noteView.setMovementMethod(new ScrollingMovementMethod());
        logoImage = (CircularImageView) rootView.findViewById(R.id.image);
        logoImage.setBorderColor(Color.parseColor(AppHelper.primaryColor));

        // Logos are cached in memory and on disk, so revisiting a partner needs no new download.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // For ar the left arrow is turned half a turn, while 360 degrees is a full turn that
        // leaves the right arrow as drawn.
        if (AppHelper.defaultLanguage.equals("ar")) {
            rightArrow.setRotation(360);
            leftArrow.setRotation(180);
        }

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (partners.isEmpty()) return;   // nothing loaded to show
                // Wraps forward: with 3 partners, index 2 becomes 3, equals the size, and resets
                // to 0.
                currentIndex++;
                if (currentIndex == partners.size()) {
                    currentIndex = 0;
                }
                showPartner(currentIndex);
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (partners.isEmpty()) return;
                // Wraps backward: from 0 the index becomes -1 and is set to size - 1, which is 2
                // for 3 partners.
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = partners.size() - 1;
                }
                showPartner(currentIndex);
            }
        });

        // Called after the listeners are set, so the list exists before any click.
        loadPartners();

        return rootView;
    }

    public void setupGrid() {
        // The adapter receives this same list by reference, and a new adapter is built on each
        // load.
        PartnerQuoteAdapter partnersAdapter = new PartnerQuoteAdapter(getActivity(), partners);
        TwoWayGridView gridView = (TwoWayGridView) rootView.findViewById(R.id.saidGrid);
        gridView.setAdapter(partnersAdapter);

        gridView.setOnItemClickListener(new TwoWayGridView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayGridView parent, View view, int position, long id) {
                // Assigning currentIndex makes the arrows continue from the tapped partner.
                showPartner(currentIndex = position);
            }
        });
    }

    public void loadPartners() {
        partners = new ArrayList<PartnerQuote>();
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse result) {
                if (getActivity() == null) return;   // the page was left before the reply
                String response = result.getStatus();
                if (!response.equals("ConnectionError")) {
                    response = result.getBody();
                    try {
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PartnerQuote partner = new PartnerQuote();

                            partner.setId(jsonObject.getInt("id"));
                            // Name and note keys follow the app language, e.g. name_ar and note_ar
                            // when defaultLanguage is ar.
                            partner.setName(jsonObject.getString("name_" + AppHelper.defaultLanguage));
                            partner.setNote(jsonObject.getString("note_" + AppHelper.defaultLanguage));
                            partner.setLogo(jsonObject.getString("logo"));

                            partners.add(partner);

                            // The first partner is shown as soon as it is parsed, before the loop
                            // finishes.
                            if (i == 0) {
                                showPartner(i);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Partners parsed before the JSON error stay in the list and in the grid.
                        Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                    }
                }

                // The grid is set up even after a ConnectionError, in which case the list is
                // empty.
                setupGrid();
            }
        });
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("method", "said_about_us");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiRequest.execute(jsonObject);
    }

    public void showPartner(int i) {
        companyNameView.setText(partners.get(i).getName());
        noteView.setText(partners.get(i).getNote());

        // The icon reset and cancelling any pending load make sure a slower earlier download
        // cannot put the previous partner's logo over this one.
        logoImage.setImageResource(R.mipmap.ic_launcher);
        ImageLoader imageLoader = ImageLoader.getInstance();
        try {
            imageLoader.cancelDisplayTask(logoImage);
        } catch (Exception ex) {
        }

        // The full URL is filesUrl, then partners/, then the logo name, e.g. partners/a.png
        // appended to filesUrl.
        imageLoader.displayImage(AppHelper.filesUrl + "partners/" + partners.get(i).getLogo(), logoImage, imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // Failed and cancelled loads both fall back to the launcher icon.
                logoImage.setImageResource(R.mipmap.ic_launcher);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                logoImage.setImageResource(R.mipmap.ic_launcher);
            }
        });
    }
}
