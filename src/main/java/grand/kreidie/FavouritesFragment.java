/*
 * Shows the items the user has liked. It reuses the basket layout, hides its total bar and
 * relabels its empty state for favourites. The liked ids are kept in the "likes" string of the
 * "userItems" shared preferences. When that string is empty, the empty state is shown and no
 * request is made; otherwise loadFavourites sends the string to the server with method
 * "favourites". Each object in the reply is mapped onto a Place, the list is bound through
 * ItemAdapter, and a tap opens that item's page.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

public class FavouritesFragment extends android.support.v4.app.Fragment {
    View rootView;
    RelativeLayout totalLayout;
    TextView emptyText;
    LinearLayout emptyLayout;
    public FavouritesFragment() {

    }

    // Inflates the screen; shows the empty state when no item is liked
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be read before the check below and before loadFavourites, because both use it.
        preferences = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);

        rootView = inflater.inflate(R.layout.basket, container, false);

        totalLayout = (RelativeLayout) rootView.findViewById(R.id.totalLayout);
        emptyText = (TextView)rootView.findViewById(R.id.noCart);
        emptyText.setText(getResources().getString(R.string.favourite_empty));
        ImageView emptyImage = (ImageView)rootView.findViewById(R.id.emptyCartImage);
        emptyImage.setImageResource(R.drawable.empty_favorite);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.noCartLayout);
        totalLayout.setVisibility(View.GONE);
        // A missing or empty likes value means nothing is liked. In that case the empty layout is
        // shown and the list is never loaded.
        if(preferences.getString("likes","").equals("")){
            emptyLayout.setVisibility(View.VISIBLE);
        }else {
            loadFavourites();
        }
        return rootView;

    }
    ArrayList<Place> posts = null;
    @SuppressLint("ClickableViewAccessibility")
    public void showPosts(){
        ItemAdapter adapter = new ItemAdapter(getActivity(), 6, true, true, posts, "posts_mid/");

        final ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Opens the page for the Place at the tapped position in posts, the same list the
                // adapter draws from.
                new AppHelper().openItemPage(getActivity(),posts.get(position));

            }
        });
    }
    Boolean firstLoad = true;
    float offset = 0;
    final int delayMs =500;
    SharedPreferences preferences;
    public void loadFavourites() {
        // A new list is made for each load, so a second load does not add to the first.
        posts = new ArrayList<>();

        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the page was left before the reply
                // On a connection error nothing is parsed and the list is not bound.
                if(!response.getStatus().equals("ConnectionError") ){
                    try {
                        JSONArray obj = new JSONArray(response.getBody());
                        for(int i=0;i < obj.length(); i++){
                            JSONObject r = obj.getJSONObject(i);
                            // Server fields are stored through Place setters with different names.
                            // For example, sold goes into stars, category_id into review count,
                            // type into sort order, image into phone, price into latitude and
                            // price_after_disc into longitude.
                            Place post = new Place();
                            post.setId(r.getInt("id"));
                            post.setStars(r.getInt("sold"));
                            post.setReviewCount(r.getInt("category_id"));
                            post.setSortOrder(r.getInt("type"));
                            post.setName(r.getString("name_"+ AppHelper.defaultLanguage));
                            post.setAddress(""+r.getString("details_"+AppHelper.defaultLanguage));
                            post.setPhone(r.getString("image"));
                            post.setSortOrder(r.getInt("type"));
                            post.setLatitude(r.getDouble("price"));
                            post.setLongitude(r.getDouble("price_after_disc"));
                            // A zero discounted price falls back to the full price. For example,
                            // price 50 with price_after_disc 0 leaves longitude at 50.
                            if (post.getLongitude() == 0) {
                                post.setLongitude(r.getDouble("price"));
                            }
                            // These fields are optional. The first one that is missing or of the
                            // wrong type ends this block and leaves it and the later fields unset,
                            // but the item is still added.
                            try {
                                post.setViews(r.getInt("comments_num"));
                                post.setLikes(r.getInt("likes_num"));
                                post.setCategory(r.getString("comments_active"));
                                post.setEmail(r.getString("likes_active"));
                                post.setTagline(r.getString("post_url"));
                                post.setNotes(r.getString("post_file"));
                                post.setPrice(r.getDouble("location_lat"));
                                post.setScore(r.getDouble("location_lng"));
                                post.setSchedule(r.getString("file_text_"+AppHelper.defaultLanguage));
                                post.setImageUrl(r.getString("url_text_"+AppHelper.defaultLanguage));
                                post.setSummary(r.getString("location_text_"+AppHelper.defaultLanguage));
                                post.setVotes(r.getInt("image_show"));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                                // Every favourite loaded here is marked open.
                                post.setOpen(Boolean.valueOf(true));
                                posts.add(post);
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    showPosts();

                }
            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("method","favourites");
            // The stored likes string is sent unchanged as the favourite parameter.
            param.put("favourite",preferences.getString("likes",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(param);
    }
}
