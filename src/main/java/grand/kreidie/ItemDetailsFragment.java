/*
 * Shows one item fetched from the server by the typeId argument: its title, prices, details, image
 * slider or gallery, related items, a random banner, and optional like, comment, basket, chat,
 * file, link and location actions. onCreateView binds the views, hides actions that settings
 * switch off, wires the listeners and starts loadEventDetails. The reply fills itemId and
 * eventJson, which later click handlers read, and then drives handleRelated and handleSlider, plus
 * setupLoveButton and setupComments when they are enabled. A comment with a picture goes through
 * showCommentDialog, the system picker and onActivityResult, which share hasImage, base64Image,
 * imageFileName and commentImage.
 */
package grand.kreidie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.pkmmte.view.CircularImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.daimajia.slider.library.SliderLayout;
import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.FileHelper;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.jess.TwoWayGridView;
import grand.kreidie.like.LikeButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll callbacks so the scroll view can move the image slider as the page
 * scrolls; only onScrollChanged does any work.
 */
public class ItemDetailsFragment extends android.support.v4.app.Fragment implements com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks {
    TextView titleText;
    TextView detailsView;
    TextView priceBefore;
    TextView priceAfter;
    TextView priceLabel;
    TextView detailsLabel;
    TextView currencyBefore;
    TextView currencyAfter;
    ImageView shareButton;
    ImageView chatButton;
    Button downloadButton;
    Button linkButton;
    Button locationButton;
    LikeButton likeButton;
    LinearLayout basketLayout;
    /**
     * When non-null, the chat click sends this bundle in place of the fragment's own arguments.
     */
    Bundle incomingBundle;
    /**
     * File name of the first slider image, set in handleSlider and passed to the chat and comments
     * pages; stays empty until the reply arrives.
     */
    String imageName = "";
    String placeholderText = "";
    /**
     * Like state of the main like button. It is loaded from the comma-separated likes list in the
     * userItems preferences and replaced with whatever toggleLike returns.
     */
    Boolean liked = false;
    /**
     * True only when both global like settings are "1" and the item's own likes_active is "1";
     * decides whether setupLoveButton runs.
     */
    Boolean likesActive = false;
    /**
     * Set from the comments_active setting alone and decides whether setupComments runs;
     * commentsEnabled also needs the item's own flag.
     */
    Boolean commentsActive = false;
    Boolean showComments = false;
    SharedPreferences userPrefs;
    /**
     * Server id of the shown item as text. It stays empty until loadEventDetails gets a reply, and
     * the basket, like, chat and comment actions all send it.
     */
    String itemId = "";
    /**
     * The basket click acts only while this is 0, its starting value.
     */
    int basketMode = 0;
    /**
     * Picture mode from the item's image_show. 0 puts every image in the slider; 1 puts the first
     * image in the slider and the rest in the gallery; 2 or more puts no image in the slider and
     * every image after the first in the gallery. handleSlider raises 1 to 2.
     */
    int imageShow = 0;
    /**
     * Holds the whole reply briefly, then only the first object of its event array; the download,
     * link and location clicks read it later.
     */
    JSONObject eventJson;
    View sliderView;
    private ObservableScrollView scrollView;
    View rootView;
    ArrayList<Post> galleryItems;
    int unusedCounter = 0;
    /**
     * Maps slide label to image URL in insertion order, so slides follow the order of the JSON
     * array. handleSlider fills it and then builds one slide per entry.
     */
    HashMap<String, String> slideUrls;
    /**
     * URL zoomed when blockLayout is tapped. It is set from the item's image and then replaced by
     * the first slider image, if there is one.
     */
    String imageUrl = "";
    ProgressBar progressBar;
    TwoWayGridView randomGrid;
    PostAdapter relatedAdapter;
    ArrayList<ItemModel> relatedItems = null;
    /**
     * Keeps the whole reply so the slider array can still be read after eventJson is narrowed to
     * the item.
     */
    JSONObject fullJson;
    TextView commentsNumber;
    TextView loversNumber;
    ImageView commentImage;
    /**
     * True when both global comment settings are "1" and the item's comments_active is 1; gates
     * the new-comment button in setupComments.
     */
    Boolean commentsEnabled = false;
    /**
     * Base64 text of the compressed picked picture. onActivityResult fills it, and it is sent with
     * a comment only while hasImage is true.
     */
    String base64Image = "";
    String imageFileName = "";
    Boolean hasImage = false;
    /**
     * Avatar file chosen in the name dialog; the boy image is the default until the other avatar
     * is tapped.
     */
    String photoName = "temp_boy.png";
    private SliderLayout slider;

    /**
     * Builds the page before any data exists. Views are bound, the settings are applied and the
     * request is started, and the listeners read itemId and the prices only when clicked, by which
     * time the reply may have filled them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.item_details, container, false);
        // These preferences hold the login fields that requireLogin and the chat check read.
        userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        randomGrid = rootView.findViewById(R.id.random_grid);
        slider = rootView.findViewById(R.id.slider);
        priceLabel = rootView.findViewById(R.id.priceText);
        detailsLabel = rootView.findViewById(R.id.detailsText);
        priceLabel.setTextColor(Color.parseColor(AppHelper.primaryColor));
        detailsLabel.setTextColor(Color.parseColor(AppHelper.primaryColor));
        titleText = rootView.findViewById(R.id.title);
        priceAfter = rootView.findViewById(R.id.priceAfter);
        priceBefore = rootView.findViewById(R.id.priceBefore);
        currencyBefore = rootView.findViewById(R.id.curBefore);
        currencyAfter = rootView.findViewById(R.id.curAfter);
        // The pre-discount price and its currency are drawn struck through; loadEventDetails hides
        // both when there is no discount.
        priceBefore.setPaintFlags(priceBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        currencyBefore.setPaintFlags(currencyBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        detailsView = rootView.findViewById(R.id.details);
        likeButton = rootView.findViewById(R.id.like);
        basketLayout = rootView.findViewById(R.id.addToBasket);
        shareButton = rootView.findViewById(R.id.share);
        chatButton = rootView.findViewById(R.id.chat);
        linkButton = rootView.findViewById(R.id.link);
        downloadButton = rootView.findViewById(R.id.downloadFile);
        locationButton = rootView.findViewById(R.id.goLocation);
        slideUrls = new LinkedHashMap<>();
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#878787"), PorterDuff.Mode.MULTIPLY);
        // Each action whose admin setting is "0" becomes INVISIBLE, so it still keeps its space in
        // the layout.
        if (AppHelper.getSetting(getActivity(), "chat_admin").equals("0")) {
            chatButton.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getSetting(getActivity(), "carts").equals("0")) {
            basketLayout.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getSetting(getActivity(), "fav_admin").equals("0")) {
            likeButton.setVisibility(View.INVISIBLE);
        }
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);
        currencyBefore.setText(AppHelper.currency);
        currencyAfter.setText(AppHelper.currency);
        // Read before the request; at the end of the reply handling, it decides whether
        // setupComments runs.
        commentsActive = AppHelper.getSetting(getActivity(), "comments_active").equals("1");
        loadEventDetails();
        basketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (basketMode == 0) {
                    AppHelper appHelper = new AppHelper();
                    appHelper.addToBasket(getActivity(), itemId);
                    // The header counter is parsed and raised by one, so "2" becomes "3". The
                    // shown count changes here without any server round trip.
                    int start = Integer.parseInt("" + MainPage.itemCountView.getText()) + 1;
                    MainPage.itemCountView.setText("" + start);
                    final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.setContentText(getResources().getString(R.string.item_sent_to_basket));
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.added_to_basket));
                    sweetAlertDialog.setConfirmText(getResources().getString(R.string.go_basket));
                    sweetAlertDialog.setCancelText(getResources().getString(R.string.buy_again));
                    sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    });
                    // Confirm replaces the current screen with BasketFragment and adds it to the
                    // back stack, so Back returns here. Cancel only closes the alert.
                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new BasketFragment()).addToBackStack(getResources().getString(R.string.basket) + ",30bs14").commit();
                            sDialog.cancel();
                        }
                    });
                    sweetAlertDialog.show();
                }
            }
        });

        likeButton.setOnLikeListener(new grand.kreidie.like.OnLikeListener() {
            @Override
            public void liked(LikeButton button) {
                AppHelper appHelper = new AppHelper();
                // toggleLike gets the stored liked field, not the callback that fired, so both
                // callbacks flip the same state. The returned state is written back to both the
                // field and the button so they stay in step.
                Boolean like = appHelper.toggleLike(getActivity(), liked, itemId);
                liked = like;
                likeButton.setLiked(like);
            }

            @Override
            public void unLiked(LikeButton button) {

                AppHelper appHelper = new AppHelper();
                Boolean like = appHelper.toggleLike(getActivity(), liked, itemId);
                liked = like;
                likeButton.setLiked(like);

            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are reloaded on each click, so a login made since the view was built
                // is seen.
                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                // When requireLogin returns true it has already opened the login page, so nothing
                // more happens here.
                if (!requireLogin()) {
                    // When chat is for members only, the same four checks as requireLogin (mail,
                    // password, id 0, inactive flag) show the register prompt instead of opening
                    // chat.
                    if (AppHelper.getSetting(getActivity(), "chat_for_members_only").equals("1") && (userPrefs.getString("mail", "").equals("") || userPrefs.getString("password", "").equals("")
                            || userPrefs.getInt("id", 0) == 0 || userPrefs.getString("active", "").equals("0"))) {
                        new AppHelper().showRegisterRequired(getActivity());
                    } else {
                        // The fragment's own arguments are reused and extended with the item's id,
                        // title, discounted price and image. priceAfter is parsed back from its
                        // shown text, which loadEventDetails writes from a double.
                        Bundle bundle = getArguments();
                        bundle.putBoolean("isItem", true);
                        bundle.putInt("productId", Integer.parseInt(itemId));
                        bundle.putString("title", "" + titleText.getText());
                        bundle.putDouble("priceAfter", Double.parseDouble("" + priceAfter.getText()));
                        bundle.putString("image", imageName);
                        // Chat opens in a new MainPage with page type 5 and goPage set. The menu
                        // extra is passed on from the current intent.
                        Intent intent = new Intent(getActivity(), MainPage.class);
                        intent.putExtra("pageType", 5);
                        intent.putExtra("goPage", true);
                        intent.putExtra("menue", getActivity().getIntent().getSerializableExtra("menue"));
                        if (incomingBundle != null) {
                            incomingBundle.putBoolean("isItem", true);
                            incomingBundle.getInt("productId", Integer.parseInt(itemId));
                            intent.putExtra("bundle", incomingBundle);
                        } else {
                            intent.putExtra("bundle", bundle);
                        }
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(intent);
                    }
                }
            }
        });

        ImageView banner = rootView.findViewById(R.id.banner);
        // With no banners the view is hidden. The try below also hides it when the list is null or
        // empty, because size() on null and nextInt(0) both throw.
        if (AppHelper.banners == null || AppHelper.banners.size() == 0) {
            banner.setVisibility(View.GONE);
        }
        // Empty or failing URIs show no image (resource 0), and loaded banners are cached in
        // memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).build();
        new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext()).threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO).build();
        try {
            // One banner is picked at random from the whole list on each build of the view.
            final Banner product = AppHelper.banners.get(new Random().nextInt(AppHelper.banners.size()));
            AppHelper appHelper = new AppHelper();
            appHelper.loadImageWithOptions(getActivity(), banner, AppHelper.baseUrl + "admin/img/" + product.getImage(), options);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner with empty details opens an in-app menu page built from its title,
                    // its price used as the type and its index used as the id. Otherwise details
                    // is treated as a URL for any app that can view it, and a failure to open it
                    // is ignored.
                    if (product.getDetails().equals("")) {
                        MenuEntry category = new MenuEntry();
                        category.setTitle(product.getTitle());
                        category.setType(product.getPrice());
                        category.setId(product.getIndex());
                        new AppHelper().openMenuPage(category, getActivity());

                    } else {
                        try {
                            String url = product.getDetails();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                }
            });

        } catch (Exception e) {
            banner.setVisibility(View.GONE);
            e.getStackTrace();

        }
        return rootView;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        try {
            // The slider moves down by half the scroll offset, giving a parallax effect. The
            // integer division means scrollY 301 moves it by 150.
            com.nineoldandroids.view.ViewHelper.setTranslationY(slider, scrollY / 2);
        } catch (Exception e) {
        }

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(com.github.ksoichiro.android.observablescrollview.ScrollState scrollState) {

    }

    /**
     * Returns true when the app is members-only and any stored field shows no usable login: empty
     * mail, empty password, id 0 or active "0". In that case it also adds LoginFragment over the
     * current screen and sets the title. The back-stack name is the title joined by a comma to a
     * fixed tag. Otherwise it returns false.
     */
    public Boolean requireLogin() {
        if (AppHelper.getSetting(getActivity(), "member_app").equals("1") && (userPrefs.getString("mail", "").equals("") || userPrefs.getString("password", "").equals("")
                || userPrefs.getInt("id", 0) == 0 || userPrefs.getString("active", "").equals("0"))) {
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new LoginFragment()).addToBackStack(getResources().getString(R.string.log_in) + ",09li32").commit();
            MainPage.titleView.setText(getString(R.string.log_in));
            return true;
        }
        return false;
    }

    /**
     * Sends method event, type 0 and the typeId argument, then fills the page from the reply. Any
     * failure outside the inner try blocks stops the rest of the listener and is only printed.
     */
    public void loadEventDetails() {
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                try {
                    eventJson = new JSONObject(response.getBody());
                    fullJson = eventJson;
                    try {
                        // Related items are parsed in their own try, so a missing random array
                        // still lets the item itself load.
                        handleRelated(eventJson.getJSONArray("random"));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    JSONArray array = eventJson.getJSONArray("event");
                    // Only the first object of the event array is shown. eventJson is narrowed to
                    // it, while fullJson keeps the whole reply for the slider.
                    eventJson = array.getJSONObject(0);
                    itemId = eventJson.getString("id");
                    // Localized fields are read by joining the base key with
                    // AppHelper.defaultLanguage, here and for details, file, url and location
                    // texts.
                    titleText.setText(eventJson.getString("name_" + AppHelper.defaultLanguage));
                    imageShow = eventJson.getInt("image_show");
                    // This is a fallback; handleSlider replaces it with the first slider image.
                    imageUrl = AppHelper.filesUrl + "posts/" + eventJson.getString("image");
                    detailsView.setText(eventJson.getString("details_" + AppHelper.defaultLanguage));
                    // Example: price 50 and price_after_disc 0 show "50.0" and hide the
                    // struck-through price. Price 50 and price_after_disc 40 show "50.0" struck
                    // through and "40.0" as the current price.
                    if (eventJson.getDouble("price_after_disc") == 0) {
                        priceAfter.setText("" + eventJson.getDouble("price"));
                        priceBefore.setVisibility(View.GONE);
                        currencyBefore.setVisibility(View.GONE);

                    }
                    // This try covers prices, counters, settings and the file, link and location
                    // buttons. A missing key skips the rest of it, but the slider and like state
                    // below still run.
                    try {
                        double i = eventJson.getDouble("price");
                        double b = eventJson.getDouble("price_after_disc");
                        priceBefore.setText("" + eventJson.getDouble("price"));
                        priceAfter.setText("" + eventJson.getDouble("price_after_disc"));
                        if (b == 0) {
                            priceAfter.setText("" + eventJson.getDouble("price"));
                        }
                        loversNumber = rootView.findViewById(R.id.lovers_number);
                        commentsNumber = rootView.findViewById(R.id.comments_number);
                        loversNumber.setText("" + eventJson.getString("likes_num"));
                        commentsNumber.setText("" + eventJson.getString("comments_num"));
                        // All three flags must be "1": the grand setting, the app setting and the
                        // item's own field. The same holds for commentsEnabled below, where the
                        // item flag is read as an int.
                        likesActive = AppHelper.getSetting(getActivity(), "grand_likes_active").equals("1")
                                && AppHelper.getSetting(getActivity(), "likes_active").equals("1")
                                && eventJson.getString("likes_active").equals("1");
                        commentsEnabled = AppHelper.getSetting(getActivity(), "grand_comments_active").equals("1")
                                && AppHelper.getSetting(getActivity(), "comments_active").equals("1")
                                && eventJson.getInt("comments_active") == 1;
                        // The file and link buttons always get their text and click handlers here,
                        // but the checks below set them VISIBLE only when their setting is on and
                        // the field is neither empty nor the text "null".
                        downloadButton.setText(eventJson.getString("file_text_" + AppHelper.defaultLanguage));
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    AppHelper appHelper = new AppHelper();
                                    // post_file is read from eventJson at click time. Any error, a
                                    // missing key included, is shown to the user as its message.
                                    appHelper.downloadFile(getActivity(), AppHelper.filesUrl + "posts/" + eventJson.getString("post_file"));
                                } catch (Exception e) {
                                    Alerts.showMessage(getActivity(), e.getMessage());
                                }
                            }
                        });

                        linkButton.setText(eventJson.getString("url_text_" + AppHelper.defaultLanguage));
                        linkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(eventJson.getString("post_url")));
                                    startActivity(i);
                                } catch (Exception e) {

                                }
                            }
                        });
                        // The location button becomes VISIBLE only when the posts location setting
                        // is on and the item's location_active is "1".
                        if (AppHelper.getSetting(getActivity(), "posts_enable_location").equals("1") && eventJson.getString("location_active").equals("1")) {
                            locationButton.setVisibility(View.VISIBLE);
                        }
                        if (AppHelper.getSetting(getActivity(), "posts_enable_file").equals("1") && !eventJson.getString("post_file").equals("null") && !eventJson.getString("post_file").equals("")) {
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                        if (AppHelper.getSetting(getActivity(), "posts_enable_url").equals("1") && !eventJson.getString("post_url").equals("null") && !eventJson.getString("post_url").equals("")) {
                            linkButton.setVisibility(View.VISIBLE);
                        }
                        locationButton.setText(eventJson.getString("location_text_" + AppHelper.defaultLanguage));
                        locationButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // BranchLocation receives the item's coordinates and localized
                                    // name, with isItem set to true; any failure to build or start
                                    // the intent is ignored.
                                    Intent intent = new Intent(getActivity(), BranchLocation.class);
                                    intent.putExtra("lat", eventJson.getDouble("location_lat"));
                                    intent.putExtra("lng", eventJson.getDouble("location_lng"));
                                    intent.putExtra("name", eventJson.getString("name_" + AppHelper.defaultLanguage));
                                    intent.putExtra("isItem", true);
                                    startActivity(intent);
                                } catch (Exception e) {

                                }
                            }
                        });
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // The slider array comes from fullJson because eventJson now holds only the
                    // item.
                    handleSlider(fullJson.getJSONArray("slider"));
                    SharedPreferences pref = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
                    // Liked ids are kept as one comma-separated string, with a single-entry
                    // default when nothing is saved. The item counts as liked only if its exact id
                    // is one of the parts, so "4,12" matches 12 but not 1.
                    String likes = pref.getString("likes", "999999");
                    List<String> items = Arrays.asList(likes.split("\\,"));
                    liked = items.contains("" + itemId);
                    likeButton.setLiked(liked);
                    scrollView.setVerticalScrollbarPosition(0);
                    // These run last because they need itemId, likesActive and commentsEnabled,
                    // which are all set above.
                    if (likesActive) {
                        setupLoveButton();
                    }
                    if (commentsActive) {
                        setupComments();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Request body: method event, type 0, and the typeId integer from the fragment arguments.
        JSONObject postData = new JSONObject();
        try {
            postData.put("method", "event");
            postData.put("type", 0);
            postData.put("id", getArguments().getInt("typeId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(postData);
    }

    /**
     * Rebuilds relatedItems from the random array and shows them in the two-way grid, using the
     * posts_mid/ image folder. With no usable items, both the grid and the progress bar are
     * hidden.
     */
    public void handleRelated(JSONArray jsonArray) {
        try {
            relatedItems = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // An entry missing a core field such as id, name or price is skipped. Another
                // entry can still be added after it.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ItemModel item = new ItemModel();
                    item.setCategoryId(jsonObject.getInt("category_id"));
                    item.setId(jsonObject.getInt("id"));
                    item.setName(jsonObject.getString("name_" + AppHelper.defaultLanguage));
                    item.setType(jsonObject.getInt("type"));
                    item.setDetails(jsonObject.getString("details_" + AppHelper.defaultLanguage));
                    item.setUrl(jsonObject.getString("url_" + AppHelper.defaultLanguage));
                    item.setImage(jsonObject.getString("image"));
                    item.setPrice(jsonObject.getDouble("price"));
                    item.setPriceAfterDisc(jsonObject.getDouble("price_after_disc"));
                    item.setImage(jsonObject.getString("image"));
                    // Optional fields may fail part way; the item is then still added, with
                    // whatever was set before the failure.
                    try {
                        item.setCommentsNum(jsonObject.getInt("comments_num"));
                        item.setLikesNum(jsonObject.getInt("likes_num"));
                        item.setCommentsNum(jsonObject.getInt("comments_num"));
                        item.setLikesNum(jsonObject.getInt("likes_num"));
                        item.setCommentsActive(jsonObject.getString("comments_active"));
                        item.setLikesActive(jsonObject.getString("likes_active"));
                        item.setPostUrl(jsonObject.getString("post_url"));
                        item.setPostFile(jsonObject.getString("post_file"));
                        item.setLocationLat(jsonObject.getDouble("location_lat"));
                        item.setLocationLng(jsonObject.getDouble("location_lng"));
                        item.setFileText(jsonObject.getString("file_text_" + AppHelper.defaultLanguage));
                        item.setUrlText(jsonObject.getString("url_text_" + AppHelper.defaultLanguage));
                        item.setLocationText(jsonObject.getString("location_text_" + AppHelper.defaultLanguage));
                        item.setImageShow(jsonObject.getInt("image_show"));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    relatedItems.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (relatedItems.size() > 0) {
                relatedAdapter = new PostAdapter(getActivity(), relatedItems, "posts_mid/");
                randomGrid.setAdapter(relatedAdapter);
                randomGrid.setOnItemClickListener(new TwoWayGridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(TwoWayGridView view, View item, int position, long id) {
                        AppHelper appHelper = new AppHelper();
                        // The position indexes relatedItems directly, which is the same list the
                        // adapter shows.
                        appHelper.openItemPage(getActivity(), relatedItems.get(position));
                    }
                });

            } else {
                randomGrid.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the slider and, depending on imageShow, the gallery from the slider array. It also
     * decides whether blockLayout is shown. It must run after imageShow is read from the item.
     */
    public void handleSlider(JSONArray jsonArray) {
        galleryItems = new ArrayList<>();
        SliderLayout sliderLayout = rootView.findViewById(R.id.slider);
        sliderLayout.setVisibility(View.VISIBLE);
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Index 0 is the main image: it sets imageName and imageUrl and never enters the
                // gallery. Later images become gallery posts whose id is their index.
                if (i > 0) {
                    Post post = new Post();
                    post.setId("" + i);
                    post.setImage(jsonObject.getString("image"));
                    galleryItems.add(post);
                }
                if (i == 0) {
                    imageName = jsonObject.getString("image");
                    imageUrl = AppHelper.filesUrl + "posts/" + jsonObject.getString("image");
                }
                // Trace with three images and imageShow 1: index 0 goes into slideUrls and
                // imageShow becomes 2, so indexes 1 and 2 skip the slider. The gallery is then
                // shown with those two images. With imageShow 0, all three become slides.
                if (imageShow < 2) {
                    slideUrls.put("Slide " + i, AppHelper.filesUrl + "posts/" + jsonObject.getString("image"));
                }
                if (imageShow == 1) {
                    imageShow = 2;
                }
            }
            // The gallery is shown only for modes above 1, which includes the raised mode 1.
            if (imageShow > 1) {
                setupGallery();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Tapping blockLayout zooms imageUrl. The view is made VISIBLE only when exactly one slide
        // exists.
        RelativeLayout blockLayout = rootView.findViewById(R.id.blockLayout);
        blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ZoomedImage.class);
                intent.putExtra("image", imageUrl);
                intent.putExtra("offline", false);
                startActivity(intent);
            }
        });
        if (slideUrls.size() == 1) {
            blockLayout.setVisibility(View.VISIBLE);
        }
        sliderView = sliderLayout;
        for (String name : slideUrls.keySet()) {
            com.daimajia.slider.library.SliderTypes.TextSliderView sliderItem = new com.daimajia.slider.library.SliderTypes.TextSliderView(getActivity());
            // Tapping a slide zooms that slide's own URL rather than imageUrl.
            sliderItem.description(name)
                    .image(slideUrls.get(name))
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(new com.daimajia.slider.library.SliderTypes.BaseSliderView.OnSliderClickListener() {
                        @Override
                        public void onSliderClick(com.daimajia.slider.library.SliderTypes.BaseSliderView clickedSlide) {
                            Intent intent = new Intent(getActivity(), ZoomedImage.class);
                            intent.putExtra("image", clickedSlide.getUrl());
                            intent.putExtra("offline", false);
                            ItemDetailsFragment.this.startActivity(intent);
                        }
                    });
            // This second chain sets the same description and image again, together with the Fit
            // scale type, after the CenterCrop set just above.
            sliderItem.description(name)
                    .image(slideUrls.get(name))
                    .setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);

            //add your extra information
            sliderItem.bundle(new Bundle());
            // Each slide's bundle carries its label under the key extra.
            sliderItem.getBundle().putString("extra", name);

            sliderLayout.addSlider(sliderItem);
        }
        // Slides use the accordion transition and a centered bottom indicator, and advance every
        // 4000 ms.
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
        sliderLayout.setDuration(4000);
    }


    /**
     * Shows the counter row and a second LikeButton (love) whose clicks are sent to the server.
     * Its starting state comes from isLoved for this itemId. The local likeButton and liked shadow
     * the fields of the same names, so the main like button is untouched.
     */
    public void setupLoveButton() {
        loversNumber = rootView.findViewById(R.id.lovers_number);
        RelativeLayout relativeLayout = rootView.findViewById(R.id.likesCommentLayout);
        relativeLayout.setVisibility(View.VISIBLE);
        final LikeButton likeButton = (LikeButton) rootView.findViewById(R.id.love);
        likeButton.setVisibility(View.VISIBLE);
        loversNumber.setVisibility(View.VISIBLE);
        final AppHelper appHelper = new AppHelper();
        boolean liked = appHelper.isLoved(getActivity(), "" + itemId);
        likeButton.setLiked(liked);
        likeButton.setOnLikeListener(new grand.kreidie.like.OnLikeListener() {
            @Override
            public void unLiked(LikeButton button) {
                ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response) {
                        // A connection error or server_error shows an alert. On done, the counter
                        // drops by one ("8" becomes "7"), and toggleLove records the change
                        // locally with true.
                        if (response.getStatus().equals("ConnectionError")) {
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                        } else if (response.getBody().contains("done")) {
                            likeButton.setLiked(false);
                            loversNumber.setText("" + (Integer.parseInt("" + loversNumber.getText()) - 1));
                            new AppHelper().toggleLove(getActivity(), true, "" + itemId);
                        } else if (response.getBody().contains("server_error")) {
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                        }
                    }
                });
                // Both directions send the same like method with the stored user id, or 0 when
                // none is saved, and itemId.
                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject postData = new JSONObject();
                try {
                    postData.put("method", "like");
                    postData.put("user_id", userPrefs.getInt("id", 0));
                    postData.put("post_id", itemId);
                    apiRequest.execute(postData);
                } catch (Exception e) {

                }
                // The button shows unliked at once without waiting for the reply.
                likeButton.setLiked(false);
            }

            @Override
            public void liked(LikeButton button) {
                ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response) {
                        if (response.getStatus().equals("ConnectionError")) {
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                        } else if (response.getBody().contains("liked_before")) {

                        } else if (response.getBody().contains("done")) {
                            loversNumber.setText("" + (Integer.parseInt("" + loversNumber.getText()) + 1));
                            likeButton.setLiked(true);
                            new AppHelper().toggleLove(getActivity(), false, "" + itemId);

                        }
                    }
                });
                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject postData = new JSONObject();
                try {
                    postData.put("method", "like");
                    postData.put("user_id", userPrefs.getInt("id", 0));
                    postData.put("post_id", itemId);
                    apiRequest.execute(postData);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Handles the picture chosen through the comment dialog's picker. Any RESULT_OK reply is read
     * as a content URI, turned into a file path, compressed, shown in the dialog's preview and
     * kept as Base64 for the next save. A cancelled pick leaves the earlier state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            FileHelper fileHelper = new FileHelper();
            final String filePath = fileHelper.getPath(getActivity(), intent.getData());
            File pickedFile = new File(filePath);
            if (pickedFile.exists()) {
                ImageCompressor compressor = new ImageCompressor(getActivity());
                final ImageHolder compressHolder = compressor.compressImage(filePath, pickedFile.getName());
                if (compressHolder == null) return;   // not a picture
                commentImage.setImageBitmap(compressHolder.getBitmap());
                // hasImage is set only after the Base64 text is ready, so a save sees either no
                // image or one with its data.
                base64Image = Base64.encodeToString(compressHolder.getStream().toByteArray(), Base64.DEFAULT);
                hasImage = true;
                imageFileName = pickedFile.getName();
            }
        }
    }

    /**
     * Shows the comments area and counter row and wires the new-comment button and the comments
     * list. The button stays hidden unless the settings and commentsEnabled allow new comments.
     */
    public void setupComments() {
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
        linearLayout.setVisibility(View.VISIBLE);
        commentsNumber = rootView.findViewById(R.id.comments_number);
        RelativeLayout relativeLayout = rootView.findViewById(R.id.likesCommentLayout);
        relativeLayout.setVisibility(View.VISIBLE);
        final ImageView makeComment = rootView.findViewById(R.id.makeComment);
        makeComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with no stored name must first choose a name and avatar; on success,
                // showAddNameDialog opens the comment dialog itself.
                if (userPrefs.getString("name", "").equals("")) {
                    showAddNameDialog();
                } else {
                    showCommentDialog();
                }
            }
        });
        // The button needs visitor comments on or a stored login, new comments switched on, and
        // commentsEnabled.
        if ((AppHelper.getSetting(getActivity(), "visitors_comments_active").equals("1") || userPrefs.getBoolean("login", false)) && AppHelper.getSetting(getActivity(), "new_comments_active").equals("1") && commentsEnabled) {
            makeComment.setVisibility(View.VISIBLE);
        }
        LinearLayout linearLayout1 = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comments page is added over this one with the item's id, title and main
                // image, and Back returns here.
                CommentsFragment commentsFragment = new CommentsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", "" + itemId);
                bundle.putString("name", "" + titleText.getText());
                bundle.putString("image", imageName);
                commentsFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, commentsFragment).addToBackStack(getString(R.string.show_comments) + ",24nu50").commit();
            }
        });
        if (showComments) {
            makeComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for a display name and avatar, saves them on the server and then locally, and then
     * opens the comment dialog.
     */
    public void showAddNameDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_name);
        // The dialog cannot be dismissed by Back or an outside tap, so only send or cancel close
        // it.
        dialog.setCancelable(false);
        final Button sendButton = dialog.findViewById(R.id.send);
        final Button cancelButton = dialog.findViewById(R.id.cancel);
        final CircularImageView boy = dialog.findViewById(R.id.boy);
        final CircularImageView girl = dialog.findViewById(R.id.girl);
        final TextView name = dialog.findViewById(R.id.name);
        boy.setBorderColor(Color.parseColor(AppHelper.primaryColor));
        // Border colour 0 is fully transparent, so only the selected avatar is outlined. The boy
        // avatar starts selected to match photoName's default.
        girl.setBorderColor(0);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.getStackTrace();
        }
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                girl.setBorderColor(0);
                boy.setBorderColor(Color.parseColor(AppHelper.primaryColor));
                photoName = "temp_boy.png";
            }
        });
        girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boy.setBorderColor(0);
                girl.setBorderColor(Color.parseColor(AppHelper.primaryColor));
                photoName = "temp_girl.png";
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response) {
                        // Only a body of exactly "1" counts as success. Name and photo are then
                        // saved, userPrefs is reloaded so the comment dialog and later clicks see
                        // the name, and the comment dialog opens. Other replies are silent unless
                        // the status is a connection error.
                        if (response.getBody().equals("1")) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
                            editor.putString("name", "" + name.getText());
                            editor.putString("photo", "" + photoName);
                            editor.commit();
                            dialog.cancel();
                            userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                            showCommentDialog();
                        } else {
                            if (response.getStatus().equals("ConnectionError")) {
                                Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                            }
                        }
                    }
                });
                JSONObject postData = new JSONObject();
                try {
                    postData.put("method", "add_name");
                    // The stored user id is sent, or 0 when none is saved.
                    postData.put("id", userPrefs.getInt("id", 0));
                    postData.put("name", "" + name.getText());
                    postData.put("photo", photoName);
                } catch (Exception e) {

                }
                apiRequest.execute(postData);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancelling closes the dialog and also finishes the host activity, leaving the
                // whole screen.
                dialog.cancel();
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Builds and shows the comment dialog. Its commentImage view becomes the field that
     * onActivityResult draws the picked picture into.
     */
    public void showCommentDialog() {
        hasImage = false;   // a picture picked for an earlier comment is not sent again
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.make_comment, null);
        commentImage = view.findViewById(R.id.commentImage);
        // When comments_attash is "0", the picture picker cannot be reached, so hasImage stays
        // false.
        if (AppHelper.getSetting(getActivity(), "comments_attash").equals("0")) {
            commentImage.setVisibility(View.GONE);
        }
        commentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser result, with request code 1, comes back in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
            }
        });
        final EditText comment = (EditText) view.findViewById(R.id.comment);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_Dialog));
        builder.setTitle("");
        builder.setView(view);
        // The button slots differ from their labels. The positive button carries the cancel text
        // and only closes, while the negative button carries the save text and sends the comment.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty comment shows fill_data and sends nothing. The dialog still
                        // closes, because AlertDialog buttons dismiss it after their handler runs.
                        if (("" + comment.getText()).equals("")) {
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.fill_data));
                        } else {
                            ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                                @Override
                                public void onResponse(JsonResponse response) {
                                    if (response.getStatus().equals("ConnectionError")) {
                                        Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                                    } else if (response.getBody().contains("done")) {
                                        // On done, the shown comment count rises by one and a
                                        // confirmation is shown; the count is not refetched.
                                        commentsNumber.setText("" + (Integer.parseInt("" + commentsNumber.getText()) + 1));
                                        Alerts.showMessage(getActivity(), getResources().getString(R.string.comment_added));
                                    }
                                }
                            });
                            userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                            JSONObject postData = new JSONObject();
                            try {
                                postData.put("method", "comment_item");
                                postData.put("user_id", userPrefs.getInt("id", 0));
                                postData.put("post_id", itemId);
                                postData.put("comment", "" + comment.getText());
                                // The stored name is sent with each comment, and
                                // comment_have_image starts at 0 and becomes 1 below only when a
                                // picture is attached.
                                postData.put("name", userPrefs.getString("name", ""));
                                postData.put("comment_have_image", 0);
                                // comments go live at once only when approval is switched off
                                int active = 0;
                                if (AppHelper.getSetting(getActivity(), "comment_approval_active").equals("0")) {
                                    active = 1;
                                }
                                postData.put("active", active);
                                if (hasImage) {
                                    postData.put("comment_have_image", 1);
                                    postData.put("image", base64Image);
                                    // The image name joins itemId, user id and file name with no
                                    // separator. For example, item "12", user 5 and "a.jpg" give
                                    // "125a.jpg".
                                    postData.put("image_name", itemId + userPrefs.getInt("id", 0) + imageFileName);
                                }
                                apiRequest.execute(postData);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after show(), so the colours are applied here.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
    }

    /**
     * Lists the gallery images, which exclude the first image. The list is sized to all its rows,
     * and tapping a row zooms that image by its position in galleryItems.
     */
    public void setupGallery() {
        ListView listView = rootView.findViewById(R.id.gallaryList);
        GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(), galleryItems);
        listView.setAdapter(galleryAdapter);
        listView.setVisibility(View.VISIBLE);
        ListViewHeightHelper listViewHeightHelper = new ListViewHeightHelper();
        // The list is given the full height of its rows, with 0 pixels subtracted.
        listViewHeightHelper.setHeightToContent(listView, 0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ZoomedImage.class);
                intent.putExtra("image", AppHelper.filesUrl + "posts/" + galleryItems.get(position).getImage());
                intent.putExtra("offline", false);
                startActivity(intent);
            }
        });

    }

    /**
     * Sizes a ListView to the total height of its rows and dividers, so every row is laid out at
     * once.
     */
    public class ListViewHeightHelper {
        /**
         * Sets the ListView's height to the measured height of all its rows and dividers.
         *
         * @param listView            the ListView
         * @param numberOfItemsToShow pixels subtracted from the computed height
         */
        public void setHeightToContent(ListView listView, int numberOfItemsToShow) {
            ListAdapter listAdapter = listView.getAdapter();

            if (listAdapter != null) {
                int totalViewHeight = 0;
                int adapterCount = listAdapter.getCount();
                // Rows are measured with the list's current width and no height limit, so each
                // reports its natural height.
                int adapterWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

                for (int index = 0; index < adapterCount; index++) {
                    // Each row view is built fresh, with no recycled view, only so it can be
                    // measured.
                    View listItem = listAdapter.getView(index, null, listView);
                    listItem.measure(adapterWidthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                    totalViewHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                // Example: 3 rows of 200 px with 2 px dividers and 0 subtracted give 600 + 4 - 0 =
                // 604 px.
                layoutParams.height = totalViewHeight + (listView.getDividerHeight() * (adapterCount - 1)) - numberOfItemsToShow;
                listView.setLayoutParams(layoutParams);
                listView.requestLayout();
            }
        }

    }

}
