/*
 * Shows one category's products as a list or grid, fetching them from the server in pages and, on
 * the first request, a set of random categories shown as a header strip. onCreateView resets state
 * and calls loadItems; its reply parses items into Place objects, appends them to the shared items
 * list, and then setupListView or setupGridView attaches a fresh ItemAdapter and restores the
 * scroll position. EndlessScrollListener calls loadItems(true) at the end of the list, which asks
 * only for items from the loadedCount offset and keeps the existing view and header. headerOffset
 * tracks how many header positions come before the first item so taps map to the right item.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import grand.kreidie.jess.TwoWayGridView;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ItemsFragment extends android.support.v4.app.Fragment implements TwoWayGridView.OnItemClickListener {

    View rootView;
    /**
     * Backs every ItemAdapter built here; each page is appended to it, not swapped in.
     */
    ArrayList<Place> items = null;
    Boolean firstLoad = true;
    ArrayList<ItemModel> randomItems = null;
    GridViewWithHeaderAndFooter grid = null;
    ItemAdapter adapter = null;
    /**
     * loadedCount is the running number of entries received so far and is sent as the from offset;
     * headerOffset is how many adapter positions the random header takes, 1 in list style, 2 in
     * grid style and 0 when there is no header.
     */
    int loadedCount = 0, headerOffset = 1;
    /**
     * Read by the scroll listener, which stops asking for pages once this is false.
     */
    Boolean hasMore = true;
    View randomHeader;
    SharedPreferences userPrefs;
    /**
     * Ids of liked items read from preferences, used to mark each parsed item's liked state.
     */
    String []likedIds;
    TwoWayGridView randomGrid;
    PostAdapter randomAdapter;
    TextView noProductsView;
    /**
     * pageSize is replaced by the length of each reply's items array, so it is the size of the
     * last page received.
     */
    int pageSize = 10, styleType = 1, layoutId = R.layout.items;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // styleType 1 uses the grid layout with a two-position header offset; other values keep
        // the list layout.
        styleType = getArguments().getInt("styleType");

        if (styleType == 1) { //grid
            headerOffset = 2;
            layoutId = R.layout.grid_style_layout;
        }

        rootView = inflater.inflate(layoutId, container, false);

        randomHeader = LayoutInflater.from(getActivity()).inflate(R.layout.random_list, null);
        randomGrid = (TwoWayGridView) randomHeader.findViewById(R.id.random_grid);

        items = new ArrayList<>();
        loadedCount = 0; // a page shown again (e.g. back from the basket) starts from its first item
        userPrefs = getActivity().getSharedPreferences(
                "userItems", Context.MODE_PRIVATE);
        noProductsView = (TextView) rootView.findViewById(R.id.noProducts);

        //cached liked item ids
        String likes = userPrefs.getString("likes", "999999");

        // Outside grid style the search icon row is hidden.
        if (layoutId != R.layout.grid_style_layout) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.searchIconLayout);
            layout.setVisibility(View.GONE);
        }

        // The stored likes string is comma separated, so "3,17" gives ids "3" and "17", matched
        // later as strings against each item id.
        likedIds = likes.split("\\,"); //store liked ids inside array
        loadItems(false); //start loading items from server

        return rootView;
    }

    /**
     * isReset false means first setup: find the list, add the random header if there is one and
     * attach the scroll listener. Both paths build a new adapter over the same items list; after a
     * later page the selection jumps back by one page, e.g. loadedCount 20 and pageSize 10 select
     * position 10.
     */
    public void setupListView(Boolean isReset) {

        if (!isReset) {
            listView = (ListView) rootView.findViewById(R.id.list);
            // The header is added only here, since calls with isReset true skip this block.
            if (randomItems != null && randomItems.size() > 0)
                listView.addHeaderView(randomHeader);

            listView.setOnScrollListener(new EndlessScrollListener());
        }
        adapter = new ItemAdapter(getActivity(), styleType, getArguments().getBoolean("haveBasket", false), false, items, "posts_mid/");  //post image middle size
        listView.setAdapter(adapter);

        if (firstLoad) {
            listView.setSelection(0);
        } else {
            listView.setSelection(loadedCount - pageSize);
        }
        firstLoad = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header positions so the tap maps to its item; with one header row,
                // position 3 opens items[2].
                new AppHelper().openItemPage(getActivity(), items.get(position-headerOffset));
            }
        });
    }


    /**
     * Grid counterpart of setupListView with the same reset rule, but a missing random header sets
     * headerOffset to 0 here, and after a later page the selection is half the previous count,
     * e.g. (20 - 10) / 2 = 5.
     */
    public void setupGridView(Boolean isReset) {
        if (!isReset) {
            grid = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.grid);

            if (randomItems != null && randomItems.size() > 0)
                grid.addHeaderView(randomHeader);
            else
                headerOffset = 0;
            grid.setOnScrollListener(new EndlessScrollListener());
        }

        adapter = new ItemAdapter(getActivity(), styleType, getArguments().getBoolean("haveBasket", false), false, items, "posts_mid/");  //post image middle size
        grid.setAdapter(adapter);
        if (firstLoad) {
            grid.setSelection(0);
        } else {
            grid.setSelection((loadedCount - pageSize) /2);
        }
        firstLoad = false;
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new AppHelper().openItemPage(getActivity(), items.get(position)); // the grid already leaves out its header cells
            }
        });
    }

    /**
     * isOnlyItemsNeeded true requests just the next page of items; false also requests the random
     * header items. The body carries the category id from the arguments and the current
     * loadedCount as from, and the reply is handled by the listener below.
     */
    public void loadItems(final Boolean isOnlyItemsNeeded) {
        // ApiRequest.loading is a static flag set false when a request starts and true again once
        // its reply has been handled.
        ApiRequest.loading = false;
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the page was left before the reply
                // A ConnectionError status only shows a message; nothing is added and the counters
                // stay unchanged.
                if (response.getStatus().equals("ConnectionError")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else {
                    try {
                        JSONArray _jsonArray = response.getJson().getJSONArray("items");
                        // pageSize counts every array entry, including ones dropped below for an
                        // empty name or details.
                        pageSize = _jsonArray.length();

                        int itemsCount = 0;

                        for (int i = 0; i < _jsonArray.length(); i++) {
                            JSONObject object = _jsonArray.getJSONObject(i);
                            Place placeModel = new Place();
                            // Server fields go into generically named Place fields: category_id in
                            // reviewCount, type in sortOrder, sold in stars, kind in rating,
                            // created in description, image in phone, price in latitude and the
                            // discounted price in longitude; ItemAdapter reads them back under
                            // those names.
                            placeModel.setReviewCount(object.getInt("category_id"));
                            placeModel.setId(object.getInt("id"));
                            placeModel.setName(object.getString("name_" + AppHelper.defaultLanguage));
                            placeModel.setSortOrder(object.getInt("type"));
                            placeModel.setAddress("" + object.getString("details_" + AppHelper.defaultLanguage));
                            placeModel.setStars(object.getInt("sold"));
                            placeModel.setRating(object.getInt("kind"));
                            placeModel.setDescription("" + object.getString("created"));
                            placeModel.setWebsite(object.getString("url_" + AppHelper.defaultLanguage));
                            placeModel.setPhone(object.getString("image"));
                            placeModel.setLatitude(object.getDouble("price"));
                            placeModel.setLongitude(object.getDouble("price_after_disc"));
                            // A zero discounted price means no discount, so the original price is
                            // used and the adapter then sees equal prices.
                            if (placeModel.getLongitude() == 0)
                                placeModel.setLongitude(object.getDouble("price"));
                            placeModel.setPhone(object.getString("image"));
                            // Liked when the id as a string, e.g. "17", is among the stored likes.
                            placeModel.setOpen(Arrays.asList(likedIds).contains("" + placeModel.getId()));
                            //featured
                            try {

                                // These fields are optional; the first missing one skips the rest
                                // of this block, leaving later fields unset, but the item is still
                                // kept.
                                placeModel.setViews(object.getInt("comments_num"));
                                placeModel.setLikes(object.getInt("likes_num"));
                                placeModel.setCategory(object.getString("comments_active"));
                                placeModel.setEmail(object.getString("likes_active"));
                                placeModel.setTagline(object.getString("post_url"));
                                placeModel.setNotes(object.getString("post_file"));
                                placeModel.setPrice(object.getDouble("location_lat"));
                                placeModel.setScore(object.getDouble("location_lng"));
                                placeModel.setSchedule(object.getString("file_text_" + AppHelper.defaultLanguage));
                                placeModel.setImageUrl(object.getString("url_text_" + AppHelper.defaultLanguage));
                                placeModel.setSummary(object.getString("location_text_" + AppHelper.defaultLanguage));
                                placeModel.setVotes(object.getInt("image_show"));
                            } catch (Exception excp) {
                                excp.getStackTrace();
                            }

                            // Items with an empty name or details are left out.
                            if (!placeModel.getName().equals("") && !placeModel.getAddress().equals(""))
                                items.add(placeModel);

                            //insert a featured entry after every fourth item
                            if (styleType != 1) {
                                try {
                                    // In list and gallery styles a featured entry follows the
                                    // items at indices 4, 8, 12 and so on, taking banners in turn
                                    // from index 1 and wrapping to 0: with three banners, i = 4,
                                    // 8, 12 use banners 1, 2, 0. The counter is local, so it
                                    // restarts with each reply; an empty banner list makes get
                                    // throw, which the catch absorbs, so no entry is added.
                                    if (i % 4 == 0 && i != 0) {
                                        Place _Item = new Place();
                                        itemsCount++;
                                        if (itemsCount == AppHelper.banners.size())
                                            itemsCount = 0;

                                        _Item.setHandler(AppHelper.banners.get(itemsCount));
                                        _Item.setFeatured(true);
                                        items.add(_Item);
                                    }

                                } catch (Exception excp) {
                                }
                            }
                        }

                        //load random items and show them in the header
                        try {
                            // Only the first request parses the random array, read from the raw
                            // body rather than the items JSON.
                            if (!isOnlyItemsNeeded) {
                                randomItems = new ArrayList<ItemModel>();
                                JSONObject jsonObject = new JSONObject(response.getBody());
                                JSONArray itemsArray = jsonObject.getJSONArray("random");
                                for (int i = 0; i < itemsArray.length(); i++) {
                                    JSONObject object = itemsArray.getJSONObject(i);
                                    ItemModel itemModel = new ItemModel();
                                    itemModel.setId(object.getInt("id"));
                                    itemModel.setName(object.getString("name_" + AppHelper.defaultLanguage));
                                    itemModel.setImage(object.getString("image"));
                                    randomItems.add(itemModel);
                                }
                            }

                            if (!isOnlyItemsNeeded) {
                                if (randomItems.size() > 0) {
                                    randomAdapter = new PostAdapter(getActivity(), randomItems, "categories/"); //categories image path
                                    randomGrid.setAdapter(randomAdapter);
                                    randomGrid.setOnItemClickListener(new TwoWayGridView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(TwoWayGridView parent, View v,
                                                      int position, long id) {
                                            // Tapping a random entry opens another ItemsFragment
                                            // for that id with the current arguments copied, sets
                                            // the main title to its name, and adds it over this
                                            // one on the back stack.
                                            ItemsFragment itemsFragment = new ItemsFragment();
                                            Bundle extras = new Bundle(getArguments());
                                            extras.putInt("typeId", randomItems.get(position).getId());
                                            MainPage.titleView.setText("" + randomItems.get(position).getName());
                                            itemsFragment.setArguments(extras);
                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                    .add(R.id.frame_container, itemsFragment)
                                                    .addToBackStack(randomItems.get(position).getName() + ",m" + getArguments().getInt("typeId"))
                                                    .commit();

                                        }
                                    });
                                } else {
                                    headerOffset = 0;
                                }
                            }
                        } catch (Exception excp) {
                            excp.getStackTrace();
                        }

                        // Covers a missing or empty random array, including load-more replies
                        // where randomItems is still the first reply's list.
                        if (randomItems == null || randomItems.size() <= 0)
                            headerOffset = 0;

                        // Advances the from offset for the next request by the entries received,
                        // e.g. 0, then 10, then 20.
                        loadedCount += pageSize;

                        // isOnlyItemsNeeded doubles as the setup's reset flag, so load-more
                        // replies reuse the existing view and header.
                        if (styleType == 1)
                            setupGridView(isOnlyItemsNeeded);
                        else
                            setupListView(isOnlyItemsNeeded);

                        // hasMore turns false only while the running count is under 20: a first
                        // reply of 10 entries stops paging, one of 20 does not.
                        if (loadedCount < 20) {
                            hasMore = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs after connection errors too, so a failed first load shows the empty
                // message.
                if (items.size() == 0) {
                    noProductsView.setVisibility(View.VISIBLE);
                    noProductsView.setText(getResources().getString(R.string.no_products));
                }

                ApiRequest.loading = true;
            }
        });


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("category_id", getArguments().getInt("typeId"));
            // from is the count of entries already received, so the server returns the following
            // page.
            jsonObject.put("from", loadedCount);
            if (isOnlyItemsNeeded) {
                jsonObject.put("method", "items");
            } else {
                jsonObject.put("method", "items_and_random_items");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        apiRequest.execute(jsonObject);
    }

    /**
     * Required by the implemented interface; the header grid uses its own listener set in
     * loadItems.
     */
    @Override
    public void onItemClick(TwoWayGridView parent, View v, int position, long id) {

    }

    /**
     * Requests the next page when the user scrolls to the end, with at most one request
     * outstanding.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 1;
        private int previousTotal = 0;
        /**
         * Starts true so nothing is requested until the first rows arrive; each later growth of
         * totalItemCount, after a reply adds rows, clears it.
         */
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            //wait while loading or when there is nothing more to load
            if (!hasMore || loading) {
                return;
            } else if ((totalItemCount - visibleItemCount) < (firstVisibleItem + visibleThreshold)) {
                loadItems(true); // needed items only (for load more)
                // Set after the call so further scroll events wait until the list grows.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
