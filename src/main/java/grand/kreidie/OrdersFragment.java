/*
 * Lists the orders of the user whose id is stored in userSetting and opens one in BasketFragment
 * when tapped. onCreateView finds the no-orders text and calls loadOrders, which sends the orders
 * method with that user id. The reply is parsed into a fresh orders list. setupList then attaches
 * an OrderAdapter over that list and a click listener that passes the tapped order's fields on as
 * arguments.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

@SuppressLint("InflateParams")
public class OrdersFragment extends Fragment {
    ListView listView;
    TextView noOrdersView;
    View rootView;
    ArrayList<Order> orders = null;
    int orderCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.orders, container, false);
        noOrdersView = (TextView) rootView.findViewById(R.id.noOrders);
        loadOrders();
        return rootView;
    }

    public void setupList() {
        listView = (ListView) rootView.findViewById(R.id.list);
        OrderAdapter adapter = new OrderAdapter(getActivity(), orders);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BasketFragment itemFragment = new BasketFragment();
                Bundle arguments = new Bundle();
                // The order's raw items, comments, count and status fields go to BasketFragment as
                // strings, with isOrder set to true.
                arguments.putString("items", orders.get(i).getItems());
                arguments.putString("comments", orders.get(i).getComments());
                arguments.putString("count", orders.get(i).getCount());
                arguments.putString("orderNumber", orders.get(i).getId() + "");
                arguments.putString("status_name_ar", orders.get(i).getStatusName());
                arguments.putString("status_color", orders.get(i).getStatusColor());
                arguments.putBoolean("isOrder", true);
                itemFragment.setArguments(arguments);
                // BasketFragment is added on top of frame_container. Its back stack entry is named
                // from the basket string plus a fixed suffix.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, itemFragment)
                        .addToBackStack(getResources().getString(R.string.basket) + "," + 45 + "gp" + 13)
                        .commit();
            }
        });
    }

    public void loadOrders() {

        // Each call starts a new list, so a reload does not mix old and new orders. The adapter
        // and the click listener both read this list.
        orders = new ArrayList<>();

        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the page was left before the reply

                if (response.getStatus().equals("ConnectionError")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else {

                    try {

                        JSONArray jsonArray = new JSONArray(response.getBody());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The no-orders text is hidden only when at least one order arrives.
                            // An empty array leaves it visible and still builds an empty list.
                            if (i == 0)
                                noOrdersView.setVisibility(View.GONE);
                            JSONObject object = jsonArray.getJSONObject(i);

                            Order order = new Order();

                            order.setId(object.getInt("id"));
                            order.setTotal(object.getString("total_price"));
                            order.setDate(object.getString("created"));
                            order.setStatusName(object.getString("status_name_ar"));
                            order.setComments(object.getString("comments"));
                            order.setItems(object.getString("items"));
                            order.setCount(object.getString("count"));
                            order.setStatusColor(object.getString("status_color"));

                            orders.add(order);
                        }


                        // This runs inside the try, so a failure while building the list is
                        // reported as a server error, just like a parse failure.
                        setupList();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                    }
                }
            }
        });

        //passing params
        JSONObject jsonObject = new JSONObject();
        try {
            SharedPreferences preferences = getActivity()
                    .getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            jsonObject.put("method", "orders");
            // The user id comes from userSetting, or 0 when none is stored.
            jsonObject.put("user_id", preferences.getInt("id", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(jsonObject);
    }
}
