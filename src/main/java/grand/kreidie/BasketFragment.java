/*
 * Shows either the user's current basket, kept in the "userItems" shared preferences, or the lines
 * of a past order passed in the fragment arguments, and lets a registered user send the basket as
 * an order. onCreateView reads the isOrder flag and starts a location settings check.
 * parseBasketItems then turns the comma-separated id, count and comment strings into itemsById,
 * and, when there is anything to show, loadBasket requests product data for those ids. The reply
 * is merged with itemsById into basketItems, which BasketAdapter displays and edits in place. The
 * total and count views are static so the adapter can rewrite them, and sendOrder reads the final
 * total back from that text together with any location fix the listener has stored.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.ApiRequest.JsonResponseListener;
import grand.kreidie.core.helpers.JsonResponse;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class BasketFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    View rootView;
    LinearLayout noCartLayout;
    TextView noCartText;
    Button buyNowButton;

    SharedPreferences userItemsPrefs;
    /**
     * Maps each id string from the stored or passed list to its quantity and comment.
     * parseBasketItems fills it and loadBasket's reply reads from it.
     */
    Map<String, BasketEntry> itemsById;
    /**
     * Created afresh by loadBasket and handed as-is to BasketAdapter, so the adapter's edits
     * change this same list.
     */
    ArrayList<BasketLine> basketItems = null;
    /**
     * Static so BasketAdapter can reach them without a reference to this fragment. Every
     * onCreateView points them at the newest views.
     */
    public static TextView totalPriceView;
    public static TextView basketCountView;

    RelativeLayout totalLayout;

    final int updateIntervalMs = 500;

    /**
     * True when showing a past order. The adapter then runs read-only, the buy button stays
     * hidden, and the lines come from the arguments instead of preferences.
     */
    Boolean isOrder;
    String orderNote = "";
    String orderAddress = "";
    /**
     * Rebuilt from the server reply in loadBasket, and overwritten in sendOrder from the total
     * view's text.
     */
    double totalPrice = 0;
    double totalQuantity = 0;

    GoogleApiClient apiClient;


    /**
     * Both stay empty strings until the first location fix. They are sent as-is with an order.
     */
    String latitude = "";
    String longitude = "";

    LocationManager locationManager = null;
    LocationListener locationListener = null;
    boolean locationStarted = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.basket, container, false);

        // False is the default. If there are no arguments, getArguments() returns null, the
        // exception is swallowed below, and the fragment shows the stored basket.
        isOrder = false;
        userItemsPrefs = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
        itemsById = new HashMap<>();
        totalPriceView = (TextView) rootView.findViewById(R.id.totalPrice);
        basketCountView = (TextView) rootView.findViewById(R.id.basketCount);
        buyNowButton = (Button) rootView.findViewById(R.id.buyNow);
        noCartText = (TextView) rootView.findViewById(R.id.noCart);
        noCartLayout = (LinearLayout) rootView.findViewById(R.id.noCartLayout);
        totalLayout = (RelativeLayout) rootView.findViewById(R.id.totalLayout);
        buyNowButton.setVisibility(View.VISIBLE);

        try {

            isOrder = getArguments().getBoolean("isOrder");

            if (isOrder) {

                RelativeLayout orderDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.orderDetailsLayout);
                TextView orderCaseView = (TextView) rootView.findViewById(R.id.orderCase);
                TextView orderNumberView = (TextView) rootView.findViewById(R.id.orderNumber);

                orderDetailsLayout.setVisibility(View.VISIBLE);
                orderCaseView.setText(getArguments().getString("status_name_ar"));
                orderNumberView.setText(getArguments().getString("orderNumber"));

            }
        } catch (Exception e) {
        }

        // The location check runs only while no fix is stored. A view recreated for the same
        // fragment instance that already has a fix skips it.
        if (latitude.equals(""))
            checkLocationSettings();


        // False only for a stored basket that is empty. Order mode always continues to loadBasket.
        if (parseBasketItems()) {


            loadBasket();

            buyNowButton.setVisibility(View.VISIBLE);
            buyNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    SharedPreferences prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

                    // Buying needs a stored mail, a password, a non-zero id and an active flag
                    // other than "0". Anyone else is sent to the registration prompt.
                    if (!prefs.getString("mail", "").equals("") && !prefs.getString("password", "").equals("") && prefs.getInt("id", 0) != 0 && !prefs.getString("active", "").equals("0")) {

                        // The same comment layout, here also used for its address field, collects
                        // an order note and a delivery address.
                        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.comment, null);

                        final EditText commentInput = (EditText) mView.findViewById(R.id.comment);
                        final EditText addressInput = (EditText) mView.findViewById(R.id.address);

                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_Dialog));

                        mBuilder.setTitle("");
                        mBuilder.setView(mView);
                        // As in the adapter, the positive button is labelled cancel and only
                        // closes. The negative button, labelled save, goes on to the purchase
                        // confirmation.
                        mBuilder.setCancelable(false).setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The note and address are kept in fields before the
                                        // confirmation, because sendOrder reads them from there.
                                        orderNote = "" + commentInput.getText();
                                        orderAddress = "" + addressInput.getText();

                                        // The label "later" sits on the confirm button, which only
                                        // closes. "yes_buy" sits on the cancel button, whose
                                        // listener sends the order.
                                        final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);

                                        pDialog.setContentText(getResources().getString(R.string.sure_buy));
                                        pDialog.setTitleText(getResources().getString(R.string.finish_order));
                                        pDialog.setConfirmText(getResources().getString(R.string.later));
                                        pDialog.setCancelText(getResources().getString(R.string.yes_buy));
                                        pDialog.setCustomImage(R.mipmap.info);
                                        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {

                                                sendOrder();

                                                pDialog.cancel();
                                            }
                                        });
                                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {

                                                pDialog.cancel();
                                            }
                                        });
                                        pDialog.show();
                                    }
                                });

                        AlertDialog alertDialog = mBuilder.create();

                        alertDialog.show();
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
                        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));

                    } else {

                        new AppHelper().showRegisterRequired(getActivity());
                    }

                }
            });
        } else {

            // An empty basket hides the totals and the buy button and shows the no-cart message.
            totalLayout.setVisibility(View.GONE);
            noCartLayout.setVisibility(View.VISIBLE);

            buyNowButton.setVisibility(View.GONE);
        }


        // Checked after both branches, so order mode hides the button even though the basket
        // branch made it visible.
        if (isOrder)
            buyNowButton.setVisibility(View.GONE);

        return rootView;
    }

    public void setupItemList() {

        // readOnly equals isOrder, so a past order's rows have no plus, minus or delete.
        BasketAdapter itemListAdapter = new BasketAdapter(getActivity(), basketItems, isOrder);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(itemListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens the product page for the tapped line, taken from basketItems by the row
                // index.
                new AppHelper().openItemPage(getActivity(), basketItems.get(i));
            }
        });

    }

    /**
     * Sends the basket as a "buy_now" request. A reply body of exactly "1" clears the stored
     * basket, sets the main count to 0, pops this fragment and opens OrdersFragment. Any other
     * body gets the server_error message.
     */
    public void sendOrder() {


        JsonResponseListener listener = new JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse) {
                if (jsonResponse.getStatus().equals("ConnectionError")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                    return;
                }
                // The raw reply body is shown before it is checked, so the user sees it in every
                // case except a connection error.
                Alerts.showMessage(getActivity(), "" + jsonResponse.getBody());

                if (jsonResponse.getBody().equals("1")) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // All three aligned strings are emptied together. commit() writes
                    // synchronously, before the page changes.
                    editor.putString("basketItems", "");
                    editor.putString("itemsCount", "");
                    editor.putString("basketComments", "");

                    editor.commit();

                    try {
                        if (MainPage.itemCountView == null)
                            MainPage.itemCountView = (TextView) getActivity().findViewById(R.id.itemCount);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    MainPage.itemCountView.setText("0");

                    // This fragment is popped, then OrdersFragment is added on top of
                    // frame_container with its own back-stack entry.
                    getActivity().getSupportFragmentManager().popBackStack();

                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new OrdersFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();

                    new AppHelper().showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.confirm_order), getActivity().getResources().getString(R.string.order_sent), getActivity().getResources().getString(R.string.ok), SweetAlertDialog.SUCCESS_TYPE);

                } else {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                }
            }
        };


        ApiRequest apiRequest = new ApiRequest(getActivity(), listener);

        JSONObject parameters = new JSONObject();
        try {

            SharedPreferences prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

            parameters.put("method", "buy_now");
            // Items, counts and comments are sent as the stored comma-separated strings, not
            // rebuilt from basketItems. The adapter keeps them current through AppHelper.
            parameters.put("items", userItemsPrefs.getString("basketItems", ""));
            parameters.put("count", userItemsPrefs.getString("itemsCount", ""));
            parameters.put("comments", userItemsPrefs.getString("basketComments", ""));
            // The total sent is whatever the total view shows. A non-numeric text throws
            // NumberFormatException here, which the JSONException catch does not handle.
            totalPrice = Double.parseDouble(AppHelper.convertArabicDigits("" + totalPriceView.getText()));   // as plus and minus left it
            parameters.put("total_price", totalPrice);
            parameters.put("user_id", prefs.getInt("id", 0));
            // The quantity comes from the main page's count view, the same unit count that the
            // adapter raises and lowers.
            totalQuantity = Double.parseDouble(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText()));
            parameters.put("quantity", totalQuantity);
            parameters.put("note", orderNote);
            parameters.put("comments", userItemsPrefs.getString("basketComments", ""));
            parameters.put("address", orderAddress);
            parameters.put("lat", latitude);
            parameters.put("longt", longitude);
            parameters.put("status", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is handled by the listener built above.
        apiRequest.execute(parameters);

    }

    /**
     * Asks the server for the products in the basket: the argument ids in order mode, the stored
     * ids otherwise. It rebuilds basketItems, the totals and the list from the reply.
     */
    public void loadBasket() {

        basketItems = new ArrayList<>();

        JsonResponseListener listener = new JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse) {
                if (getActivity() == null) return;   // the page was left before the reply
                // The totals start again from zero on every reply, so a repeated load does not add
                // to old values.
                totalPrice = 0;
                totalQuantity = 0;

                // After a connection error nothing is shown and the list adapter is never set.
                if (!jsonResponse.getStatus().equals("ConnectionError")) {

                    try {
                        JSONArray itemsArray = new JSONArray(jsonResponse.getBody());

                        for (int i = 0; i < itemsArray.length(); i++) {

                            JSONObject obj = itemsArray.getJSONObject(i);

                            BasketLine location = new BasketLine();

                            // Each returned id must be a key of itemsById. Quantity and comment
                            // come from there, and everything else comes from the server object.
                            double quantity = itemsById.get(obj.getString("id")).getQuantity();

                            location.setId(obj.getInt("id"));
                            location.setComment(itemsById.get(obj.getString("id")).getComment());
                            location.setCategoryId(obj.getInt("category_id"));
                            // Text fields are chosen by language suffix, so with defaultLanguage
                            // "ar" the key read is "name_ar".
                            location.setName(obj.getString("name_" + AppHelper.defaultLanguage));
                            location.setDetails(obj.getString("details_" + AppHelper.defaultLanguage));
                            location.setType(obj.getInt("type"));
                            location.setImage(obj.getString("image"));
                            location.setQuantity(quantity);

                            location.setPrice(obj.getDouble("price_after_disc"));
                            location.setPrice(obj.getDouble("price_after_disc"));

                            // A discounted price of 0 falls back to the list price. For example,
                            // price_after_disc 0 and price 12 give 12.
                            if (location.getPrice() == 0)
                                location.setPrice(obj.getDouble("price"));

                            // Optional fields. The first one missing stops the rest of this block,
                            // but the line is still added with what it already has.
                            try {

                                location.setCommentsNum(obj.getInt("comments_num"));
                                location.setLikesNum(obj.getInt("likes_num"));
                                location.setCommentsActive(obj.getString("comments_active"));
                                location.setLikesActive(obj.getString("likes_active"));
                                location.setPostUrl(obj.getString("post_url"));
                                location.setPostFile(obj.getString("post_file"));
                                location.setLocationLat(obj.getDouble("location_lat"));
                                location.setLocationLng(obj.getDouble("location_lng"));
                                location.setFileText(obj.getString("file_text_" + AppHelper.defaultLanguage));
                                location.setUrlText(obj.getString("url_text_" + AppHelper.defaultLanguage));
                                location.setLocationText(obj.getString("location_text_" + AppHelper.defaultLanguage));
                                location.setImageShow(obj.getInt("image_show"));

                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // For example, quantity 3 at 4.5 gives a line total of 13.5, which is
                            // added to the running total.
                            location.setTotal(quantity * location.getPrice());
                            totalPrice = totalPrice + location.getTotal();
                            totalQuantity = totalQuantity + location.getQuantity();
                            basketItems.add(location);
                        }
                        // The count shows one decimal at most, for example 3.0 as "(3 " plus the
                        // products string plus ")".
                        basketCountView.setText("(" + new DecimalFormat("0.#").format(totalQuantity) + " " + getResources().getString(R.string.products) + ")");
                        totalPriceView.setText("" + new DecimalFormat("0.##").format(totalPrice));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                        totalPriceView.setText("" + new DecimalFormat("0.##").format(totalPrice));
                        buyNowButton.setVisibility(View.GONE);
                    }

                    setupItemList();
                }

            }
        };

        ApiRequest apiRequest = new ApiRequest(getActivity(), listener);

        JSONObject parameters = new JSONObject();
        try {

            parameters.put("method", "baskets");
            // In order mode the ids come from the "items" argument instead of the stored basket.
            if (isOrder)
                parameters.put("basket", getArguments().getString("items"));
            else
                parameters.put("basket", userItemsPrefs.getString("basketItems", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(parameters);
    }

    /**
     * Splits three comma-separated strings that line up by index: the i-th id, count and comment
     * belong together. For example, "12,7", "2,1" and "nice" give 12 mapped to (2, "nice") and 7
     * mapped to (1, "null").
     */
    public Boolean parseBasketItems() {

        final String[] items;
        final String[] itemsCount;
        final String[] itemsComments;

        if (isOrder) {
            items = getArguments().getString("items").split("\\,");
            itemsCount = getArguments().getString("count").split("\\,");
            itemsComments = getArguments().getString("comments").split("\\,");

        } else {
            items = userItemsPrefs.getString("basketItems", "").split("\\,");
            itemsCount = userItemsPrefs.getString("itemsCount", "").split("\\,");
            itemsComments = userItemsPrefs.getString("basketComments", "").split("\\,");

            // An empty stored string still splits into one empty id, so it is rejected here. Order
            // mode has no such check.
            if (userItemsPrefs.getString("basketItems", "").equals(""))
                return false;
        }


        for (int i = 0; i < items.length; i++) {
            BasketEntry entry = new BasketEntry();

            // A missing comment becomes the "null" marker. "%2C" is decoded before "%25", so an
            // encoded "%252C" comes out as the literal "%2C" and not as a comma.
            entry.setComment((i < itemsComments.length) ? itemsComments[i].replace("%2C", ",").replace("%25", "%") : "null");
            // Every id needs a count at the same index. A shorter count list throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. A
            // repeated id keeps the last entry.
            entry.setQuantity(Double.parseDouble(itemsCount[i]));
            itemsById.put(items[i], entry);
        }

        return true;

    }

    /**
     * Connection callbacks required by the implemented interfaces. The settings check does not
     * wait on any of them.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Stops the location updates and disconnects the client, each only if it was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        if (apiClient != null)
            apiClient.disconnect();
    }

    /**
     * Any fix from either provider overwrites latitude and longitude, so the order carries the
     * most recent one.
     */
    public void startLocationUpdates() {

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found.
                latitude = "" + location.getLatitude();
                longitude = "" + location.getLongitude();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Updates are asked for every 1000 ms with no minimum distance. Without location
        // permission this throws SecurityException, which the caller catches and ignores.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
    }

    /**
     * Runs at most once per fragment instance because of the apiClient guard. It builds the client
     * and checks whether high-accuracy location settings are met, starting updates when they are
     * and asking the system to show its settings dialog when that can resolve them.
     */
    private void checkLocationSettings() {

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();

            apiClient.connect();

            final LocationRequest locationRequest = LocationRequest.create();

            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30000L);
            locationRequest.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // setAlwaysShow(true) makes the system dialog appear without a "never" choice.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult r) {
                    final Status status = r.getStatus();
                    r.getLocationSettingsStates();
                    // If settings cannot be changed, nothing starts, and latitude and longitude
                    // stay empty.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied; start listening for updates.
                            try {
                                startLocationUpdates();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                            try {

                                // Show the dialog that lets the user change the settings.
                                status.startResolutionForResult(getActivity(), 1000);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                            break;
                    }
                }
            });
        }
    }

}
