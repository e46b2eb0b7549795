/*
 * Builds the app's home screen from one "main_page" API call. It shows a blocking loading dialog
 * and sends the request. A background task then splits the returned "icons" array into icon
 * entries and slider images, and parses the "items" array into Place posts. On the main thread it
 * fills an image slider, a list or grid of icons chosen by the cached icon style, and a footer
 * list of posts. Layout choices come from string flags in AppHelper.cacheMap, read both at view
 * creation and when the response arrives. Taps open an external URL, add another fragment to the
 * back stack, or open an item page.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.avlloading.wang.avi.AVLoadingIndicatorView;
import com.daimajia.slider.library.SliderLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InflateParams suppression covers the header inflated with a null parent in onCreateView.
 */
@SuppressLint("InflateParams")
public class HomeFragment extends android.support.v4.app.Fragment {

    /**
     * Icon entries (kind 1), kept only while icon_active is "1". The icon adapter is built from
     * this list, and icon taps index into it.
     */
    ArrayList<SliderItem> iconItems = null;
    /**
     * Insertion order is kept so the running index in setupSlider matches positions in
     * sliderItems. For kinds [1,2,2] the keys are slider1 and slider2, with slider indexes 0 and
     * 1.
     */
    HashMap<String, String> sliderImages;
    /**
     * Non-icon entries, in the same order as the sliderImages keys.
     */
    ArrayList<SliderItem> sliderItems = null;
    /**
     * Styles 2, 3 and 4 select the grid layout; any other value selects the list.
     */
    int iconStyle = 1;
    int layoutResId = R.layout.first_page_list_style;
    View contentView;
    View headerView;
    ListView listView;
    GridViewWithHeaderAndFooter gridView = null;
    SliderAdapter iconAdapter = null;
    SliderLayout sliderLayout;
    /**
     * Set to the number of icons once the list or grid has been set up.
     */
    int itemCount = 0;
    /**
     * True only when icon_active is "1" and slider_full is not "1". showPosts reads it to decide
     * whether the slider goes above the post list.
     */
    Boolean iconActive = false;
    /**
     * Header positions subtracted from list tap positions: 1 for the list, 2 for grid styles, and
     * 0 once the slider header is turned off.
     */
    int headerCount = 1;
    Boolean sliderFull = false;
    ItemAdapter postAdapter = null;
    ListView footerListView;
    Dialog loadingDialog;
    LayoutInflater layoutInflater;
    ArrayList<Place> postItems = null;
    View loadingView;
    /**
     * Becomes 1 when the slider header is added above the posts, so post taps are shifted by it.
     */
    int postHeaderCount = 0;

    /**
     * Reads cached flags, inflates the views and starts the fetch. setupListView and setupGridView
     * read contentView, which is assigned after fetchMainPage is called here. They therefore
     * depend on the response being handled after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        iconActive = false;
        // Each flag read here must exist in cacheMap, because equals is called on the value that
        // get returns.
        if (AppHelper.cacheMap.get("icon_active").equals("1")) {
            iconActive = true;
        }
        // A non-numeric icon_style throws NumberFormatException out of onCreateView.
        iconStyle = Integer.parseInt(AppHelper.cacheMap.get("icon_style"));
        layoutInflater = inflater;
        // A full-screen slider turns icons off, even when icon_active is "1".
        if (AppHelper.cacheMap.get("slider_full").equals("1")) iconActive = false;

        if (iconStyle == 2 || iconStyle == 3 || iconStyle == 4) {
            headerCount = 2;
            layoutResId = R.layout.grid_style_layout;
        }
        // This view belongs to the activity layout. It is hidden once icons arrive and again in
        // onDestroy.
        loadingView = getActivity().findViewById(R.id.view);
        headerView = (View) inflater.inflate(R.layout.first_page_header, null, false);
        // A malformed primary colour makes parseColor throw. The exception is swallowed, so the
        // header keeps its layout colour.
        try {
            headerView.findViewById(R.id.view).setBackgroundColor(Color.parseColor(AppHelper.primaryColor));
        } catch (Exception e) {
        }
        // Fresh collections for each view creation; the background task appends into them.
        sliderImages = new LinkedHashMap<>();
        iconItems = new ArrayList<>();
        sliderItems = new ArrayList<>();
        // In full-slider mode the header alone is the screen, and footerListView is never
        // assigned.
        if (AppHelper.cacheMap.get("slider_full").equals("1")) {
            headerView = (View) inflater.inflate(R.layout.first_page_header, container, false);
            fetchMainPage();
            return headerView;
        } else {
            fetchMainPage();
            contentView = inflater.inflate(layoutResId, container, false);
            // The title comes from the saved "name_en" preference, and is empty when none is
            // saved.
            SharedPreferences mPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            footerListView = (ListView) contentView.findViewById(R.id.fotter_list);
            MainPage.titleView.setText(mPrefs.getString("name_en", ""));
            return contentView;
        }
    }

    /**
     * Fills the icon list. The slider header is added only when icon_slider is "1"; otherwise
     * headerCount drops to 0, so tap positions map straight onto iconItems. With no icons, no
     * adapter or tap listener is set.
     */
    public void setupListView() {
        listView = (ListView) contentView.findViewById(R.id.list);
        // The cached colour is stored without "#", so "FFFFFF" becomes "#FFFFFF".
        listView.setBackgroundColor(Color.parseColor("#" + AppHelper.cacheMap.get("background_color_icon")));
        if (AppHelper.cacheMap.get("icon_slider").equals("1")) {
            // The header is added before setAdapter, as ListView requires on older Android
            // releases.
            listView.addHeaderView(headerView);
            setupSlider();
        } else {
            headerCount = 0;
        }
        if (iconItems != null && iconItems.size() > 0) {
            iconAdapter = new SliderAdapter(getActivity(), iconStyle, iconItems);
            listView.setAdapter(iconAdapter);
            // Sizes the list so every row shows at once, using the measurement helper below.
            ListHeightHelper.setListHeight((ListView) listView, 0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    // positions include the header rows
                    openItem(iconItems.get(i - headerCount));
                }
            });
        }
    }

    /**
     * Grid counterpart of setupListView. When the slider header is present, footersCount becomes 2
     * and is passed to GridHeightHelper, which measures extra rows because of it.
     */
    public void setupGridView() {
        int footersCount = 0;
        gridView = (GridViewWithHeaderAndFooter) contentView.findViewById(R.id.grid);
        gridView.setBackgroundColor(Color.parseColor("#" + AppHelper.cacheMap.get("background_color_icon")));
        if (AppHelper.cacheMap.get("icon_slider").equals("1")) {
            gridView.addHeaderView(headerView);
            setupSlider();
            footersCount = 2;
        } else {
            headerCount = 0;
        }

        if (iconItems != null && iconItems.size() > 0) {
            iconAdapter = new SliderAdapter(getActivity(), iconStyle, iconItems);
            gridView.setAdapter(iconAdapter);
            GridHeightHelper.setGridHeight((GridViewWithHeaderAndFooter) gridView, footersCount);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    openItem(iconItems.get(i)); // the grid already leaves out its header cells
                }
            });
        }
    }

    /**
     * Shows a non-cancelable loading dialog, then builds the request and its listener, then the
     * parameters, and only then executes. On a "ConnectionError" status the dialog is closed and
     * an alert is shown. Any other status hands the JSON to a background parse followed by view
     * setup.
     */
    public void fetchMainPage() {
        loadingDialog = new Dialog(getActivity());
        loadingDialog.setCancelable(false);
        // The static indicator colour is assigned before the loading layout is inflated on the
        // next lines.
        AVLoadingIndicatorView.indicatorColor = AppHelper.primaryColor;
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loadingbar);
        // A transparent window background leaves only the indicator visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadingDialog.show();
        // requestDone is a static flag shared through ApiRequest. It is cleared here and set again
        // as the first step of the response.
        ApiRequest.requestDone = false;
        ApiRequest jsObjRequest = new ApiRequest(null, new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                ApiRequest.requestDone = true;
                final JSONObject data = response.getJson();
                if (response.getStatus().equals("ConnectionError")) {
                    loadingDialog.cancel();
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else {
                    // Parsing runs off the main thread and only appends to iconItems,
                    // sliderImages, sliderItems and postItems. Views are touched only in
                    // onPostExecute.
                    new AsyncTask<Void, Void, Void>() {
                        // Becomes true only when the raw icons array is non-empty.
                        Boolean hasIcons = false;
                        @Override
                        protected Void doInBackground(Void... params) {
                            JSONObject json = null;
                            JSONArray jsonArray = null;
                            try {
                                json = data;
                            } catch (Exception e) {
                                System.out.println("error2 " + e.getStackTrace());
                                e.printStackTrace();
                            }
                            try {
                                // A missing "icons" key leaves jsonArray null. The loop below then
                                // throws and is caught, leaving every collection empty.
                                jsonArray = json.getJSONArray("icons");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                // An error in any entry stops the loop; entries added before it
                                // stay.
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    JSONObject busnsJson = jsonArray.getJSONObject(k);
                                    SliderItem item = new SliderItem();
                                    item.setId(busnsJson.getInt("id"));

                                    // Arabic uses "title"; every other language uses "title_en".
                                    if (AppHelper.defaultLanguage.equals("ar")) {
                                        item.setTitle(busnsJson.getString("title"));
                                    } else {
                                        item.setTitle(busnsJson.getString("title_en"));
                                    }

                                    item.setExternalUrl(busnsJson.getString("ext_url"));
                                    item.setImagePath(busnsJson.getString("image"));
                                    item.setType(busnsJson.getInt("type"));
                                    item.setTypeId(busnsJson.getInt("target_id"));
                                    // kind 1 is an icon, anything else a slider image
                                    if (busnsJson.getInt("kind") == 1) {
                                        // Icons are dropped when icon_active is not "1", yet they
                                        // still count toward hasIcons, which checks the raw array
                                        // length.
                                        if (AppHelper.cacheMap.get("icon_active").equals("1")) {
                                            iconItems.add(item);
                                        }
                                    } else {
                                        // For an image "a.jpg" the slide URL is filesUrl +
                                        // "sliders/a.jpg".
                                        sliderImages.put("slider" + k, AppHelper.filesUrl + "sliders/" + busnsJson.getString("image"));
                                        sliderItems.add(item);
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("error2 " + e.getStackTrace());
                                e.printStackTrace();
                            }
                            // Posts are parsed when either the item flag or the post flag is on. A
                            // missing "items" array is only logged.
                            if (AppHelper.cacheMap.get("item_active").equals("1") || AppHelper.cacheMap.get("post_active").equals("1")) {
                                try {
                                    parsePostItems(json.getJSONArray("items"));
                                } catch (Exception e) {
                                    System.out.println("error1 " + e.getMessage());
                                }
                            }

                            try {
                                if (jsonArray != null && jsonArray.length() > 0) hasIcons = true;
                            } catch (Exception e) {
                            }
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            // When the icons array is empty, the loading view stays visible until
                            // onDestroy.
                            if (hasIcons) { // dismiss loading if has data
                                loadingView.setVisibility(View.GONE);
                            }

                            try {
                                // Full-slider mode builds only the slider. Otherwise the same
                                // style test as onCreateView picks the grid or the list.
                                if (AppHelper.cacheMap.get("slider_full").equals("1")) {
                                    setupSlider();
                                } else {
                                    if (iconStyle == 4 || iconStyle == 2 || iconStyle == 3) {
                                        setupGridView();
                                    } else {
                                        setupListView();
                                    }
                                    itemCount = iconItems.size();
                                }
                            } catch (Exception e) {
                                System.out.println("error19 " + e.getMessage());
                            }

                            try {
                                // Errors from showPosts are ignored so the dialog below is still
                                // closed.
                                showPosts(postItems);
                            }catch (Exception e){}

                            loadingDialog.cancel();
                            super.onPostExecute(result);
                        }
                    }.execute();
                }
            }
        });
        // The sent post_active flag is the inverse of the cached one. Cached "1" sends "0" with
        // limit post_num_app; anything else sends "1" with limit item_num_app.
        JSONObject params = new JSONObject();
        try {
            params.put("method", "main_page");
            String post_active = "1";
            String item_num_app = AppHelper.cacheMap.get("item_num_app");
            if (AppHelper.cacheMap.get("post_active").equals("1")) {
                post_active = "0";
                item_num_app = AppHelper.cacheMap.get("post_num_app");
            }
            params.put("post_active", post_active);
            params.put("limit", item_num_app);
        } catch (JSONException e) {
            System.out.println("error3 " + e.getMessage());
            e.printStackTrace();
        }
        jsObjRequest.execute(params);
    }

    /**
     * Rebuilds postItems from the items array. Post fields are kept in Place setters whose names
     * differ from the JSON keys: price goes to latitude, the discounted price to longitude, the
     * image to phone, category_id to review count and sold to stars. Keys ending in the default
     * language pick the localized text.
     */
    public void parsePostItems(JSONArray arrJson) {
        postItems = new ArrayList<>();
        JSONObject json = null;
        try {
            SharedPreferences mPrefs = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
            // The saved likes are a comma-separated list of ids, with "999999" when nothing is
            // saved. With "4,17", the post with id 17 gets setOpen(true).
            String likes = mPrefs.getString("likes", "999999");
            String[] separated = likes.split("\\,");

        for (int index = 0; index < arrJson.length(); index++) {
            json = arrJson.getJSONObject(index);
            Place place = new Place();
            place.setReviewCount(json.getInt("category_id"));
            place.setId(json.getInt("id"));
            place.setName(json.getString("name_" + AppHelper.defaultLanguage));
            place.setSortOrder(json.getInt("type"));
            place.setAddress("" + Html.fromHtml(json.getString("details_" + AppHelper.defaultLanguage)));
            place.setStars(json.getInt("sold"));
            place.setRating(json.getInt("kind"));
            place.setDescription("" +  json.getString("created"));
            place.setWebsite(json.getString("url_" + AppHelper.defaultLanguage));
            place.setPhone(json.getString("image"));
            place.setLatitude(json.getDouble("price"));
            place.setLongitude(json.getDouble("price_after_disc"));
            // A zero discounted price falls back to the full price: price 50 with price_after_disc
            // 0 stores 50.
            if (place.getLongitude() == 0) {
                place.setLongitude(json.getDouble("price"));
            }
            place.setPhone(json.getString("image"));
            List<String> liksList = Arrays.asList(separated);
            place.setOpen(Boolean.valueOf(liksList.contains(place.getId() + "")));
            // Optional fields sit in their own try. The first missing key skips the fields after
            // it, but the post is still kept.
            try {
                place.setViews(json.getInt("comments_num"));
                place.setLikes(json.getInt("likes_num"));
                place.setCategory(json.getString("comments_active"));
                place.setEmail(json.getString("likes_active"));
                place.setTagline(json.getString("post_url"));
                place.setNotes(json.getString("post_file"));
                place.setPrice(json.getDouble("location_lat"));
                place.setScore(json.getDouble("location_lng"));
                place.setSchedule(json.getString("file_text_" + AppHelper.defaultLanguage));
                place.setImageUrl(json.getString("url_text_" + AppHelper.defaultLanguage));
                place.setSummary(json.getString("location_text_" + AppHelper.defaultLanguage));
                place.setVotes(json.getInt("image_show"));
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Posts whose name or HTML-stripped details are empty are skipped.
            if (!place.getName().equals("") && !place.getAddress().equals("")) {
                postItems.add(place);
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When icons are off and icon_slider is "1", the slider is placed above the posts instead of
     * above the icons. The adapter style comes from post_style or item_style, matching the post
     * flag. The tap listener is set even when there are no posts.
     */
    public void showPosts(final ArrayList<Place> famousItems) {
        int style = 0;
        try {
            if (!iconActive && AppHelper.cacheMap.get("icon_slider").equals("1")) {
                // headerView is replaced here, so the setupSlider call that follows binds to this
                // new header. Inflating against footerListView gives the header layout params from
                // that list.
                headerView = (View) layoutInflater.inflate(R.layout.first_page_header, footerListView, false);
                setupSlider();
                postHeaderCount = 1;
                footerListView.addHeaderView(headerView);
            }
            if (famousItems != null && famousItems.size() > 0) {
                if (AppHelper.cacheMap.get("post_active").equals("1")) {
                    style = Integer.parseInt(AppHelper.cacheMap.get("post_style"));
                } else {
                    style = Integer.parseInt(AppHelper.cacheMap.get("item_style"));
                }
                postAdapter = new ItemAdapter(getActivity(), style, false, false, famousItems, "posts_mid/");
                footerListView.setAdapter(postAdapter);
                ListHeightHelper.setListHeight((ListView) footerListView, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        footerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                AppHelper pagetMethodes = new AppHelper();
                // With the slider header present, tapping position 1 opens famousItems[0].
                pagetMethodes.openItemPage(getActivity(), famousItems.get(i - postHeaderCount));
            }
        });
    }

    /**
     * Adds one text slide per image in map order. Each slide's bundle carries its running index,
     * and a tap uses that index to look up sliderItems. Slides are added to the layout's existing
     * ones, so a second call on the same header adds them again.
     */
    public void setupSlider() {
        sliderLayout = (SliderLayout)headerView.findViewById(R.id.slider);
        // In full-slider mode the slider fills its parent.
        if (AppHelper.cacheMap.get("slider_full").equals("1")) {
            sliderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        com.daimajia.slider.library.SliderTypes.TextSliderView textSliderView;
        int index = 0;
        for(String name : sliderImages.keySet()) {
            textSliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(getActivity());
            textSliderView.description(name).image(sliderImages.get(name)).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", name);
            textSliderView.getBundle().putInt("index", index);

            textSliderView.setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView slider) {
                    openItem(sliderItems.get(slider.getBundle().getInt("index")));
                }
            });
            sliderLayout.addSlider(textSliderView);
            index++;
        }
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
        // Each slide stays for 4000 ms.
        sliderLayout.setDuration(4000);
    }

    /**
     * Compares the name of the top back-stack entry. With an empty stack the index is -1, and a
     * null entry name makes equals throw; both are caught and return false.
     */
    public Boolean isCurrentPage(String name) {
        try {
            if (getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals(name)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A non-empty external URL takes priority and opens in a view intent. Otherwise, unless the
     * same entry is already on top, the item type picks a fragment. It is added over this one, not
     * replaced, with typeId and styleType as arguments. Types with no branch create no fragment,
     * but the title is still changed before the check.
     */
    public void openItem(MenuEntry selectedItem) {
        android.support.v4.app.Fragment fragment;
        int myID = selectedItem.getType();
        if (!selectedItem.getExternalUrl().equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem.getExternalUrl()));
                // A failure to start the activity, for example when no app handles the URI, is
                // swallowed.
                startActivity(intent);
            } catch (Exception e) {e.getStackTrace();}
        } else if (!isCurrentPage(selectedItem.getTitle() + ",m" + selectedItem.getId())) {
            Bundle bundle = new Bundle();
            bundle.putInt("typeId", selectedItem.getTypeId());
            bundle.putInt("styleType", selectedItem.getStyleType());
            fragment = null;
            MainPage.titleView.setText(selectedItem.getTitle());
            if (myID == 1) {
                fragment = new ItemDetailsFragment();
            } else if (myID == 2) {
                fragment = new PartnersFragment();
            } else if (myID == 3) {
                fragment = new PartnersFragment();
            } else if (myID == 4) {
                fragment = new ItemsFragment();
            } else if (myID == 5) {
                fragment = new ItemDetailsFragment();
            } else if (myID == 6) {
                // Type 6 opens the same details screen as type 1, plus a haveBasket flag.
                bundle.putBoolean("haveBasket", true);
                fragment = new ItemDetailsFragment();
            } else if (myID == 7) {
                fragment = new FaqFragment();
            } else if (myID == 13) {
                fragment = new ItemDetailsFragment();
            } else if (myID == 9) {
                fragment = new BranchesFragment();
            } else if (myID == 10) {
                fragment = new NotificationsFragment();
            } else if (myID == 12) {
                fragment = new ContactFragment();
            } else if (myID == 8) {
                fragment = new RegisterFragment();
            } else if (myID == 15) {
                fragment = new SearchFragment();
            } else if (myID == 16) {
                fragment = new Chat();
            }
            if (fragment != null) {
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, fragment)
                        .addToBackStack(selectedItem.getTitle() + ",m" + selectedItem.getId())
                        .commit();
                MainPage.titleView.setText(selectedItem.getTitle());
            }
        }
    }

    /**
     * Hides the activity's loading view when this fragment goes away, since it may still be
     * showing if no icons arrived.
     */
    @Override
    public void onDestroy() {
        loadingView.setVisibility(View.GONE);
        super.onDestroy();
    }

    /**
     * Sets a ListView's height to the sum of its measured rows plus the dividers between them,
     * minus footersCount. Three rows of 100 px with a 2 px divider and footersCount 0 give 304.
     * Once headers are added, getAdapter returns the header-wrapping adapter, so header rows are
     * measured too.
     */
    public static class ListHeightHelper {
        public static void setListHeight(ListView listView, int footersCount) {
            ListAdapter  mAdapter = listView.getAdapter();
            if (mAdapter == null) {
                return;
            }
            // The UNSPECIFIED mode lets each row report its preferred size, whatever the list's
            // current width is.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View mView = null;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mView = mAdapter.getView(i, null, listView);
                mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += mView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The divider height is taken as an absolute value before it is multiplied by the gap
            // count.
            params.height = totalHeight + (Math.abs(listView.getDividerHeight()) * (mAdapter.getCount() - 1)) - footersCount;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Sets a two-column grid's height from measured rows plus the vertical spacing. The loop count
     * (count + 1 + footersCount) / 2 uses integer division. Five cells with footersCount 0 measure
     * 3 views, and with footersCount 2 measure 4. The spacing term adds count / 2 gaps, which is 2
     * for five cells.
     */
    public static class GridHeightHelper {
        public static void setGridHeight(GridViewWithHeaderAndFooter listView, int footersCount) {
            ListAdapter  mAdapter = listView.getAdapter();
            if (mAdapter == null) {
                return;
            }
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View mView = null;
            // two columns: one measured view per row
            for (int i = 0; i < (mAdapter.getCount() + 1 + footersCount) / 2; i++) {
                mView = mAdapter.getView(i, null, listView);
                mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += mView.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getVerticalSpacing() * (mAdapter.getCount() / 2));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
}
