/*
 * Shows a paged list of notifications fetched from the server and opens one in detail when it is
 * tapped. Each call to loadNotifications sends the current offset in from. The reply is parsed and
 * appended to the shared notifications list, from and lastCount are updated, and setupList either
 * builds the list view once or reattaches the adapter and scrolls to the new page. A
 * ScrollListener calls loadNotifications again near the end of the list while hasMore stays true.
 * hasMore turns false once a page brings fewer than 20 entries or cannot be parsed.
 */
package grand.kreidie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

public class NotificationsFragment extends Fragment {
    View rootView;
    ListView listView;
    NotificationAdapter adapter;
    /**
     * This list grows across pages and is the same list the adapter reads, so list positions index
     * it directly. It is created fresh in onCreateView before the first request.
     */
    ArrayList<NotificationItem> notifications = null;
    Boolean hasMore = true;
    /**
     * Offset sent to the server. After each parsed reply it is set to the number of notifications
     * held, e.g. 0, then 20, then 40.
     */
    int from = 0;
    /**
     * Size of the last parsed page, or -1 when the reply was not a JSON array. setupList uses it
     * to find where the new page starts.
     */
    int lastCount = 0;
    /**
     * Stays true until setupList has created the adapter and listeners, so later pages only
     * refresh the existing list.
     */
    Boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notifications, container, false);
        notifications = new ArrayList<NotificationItem>();
        loadNotifications();
        return rootView;
    }

    public void loadNotifications() {

        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the screen was left before the reply

                // On a connection error only a message is shown; from, lastCount and hasMore keep
                // their values.
                if (response.getStatus().equals("ConnectionError")) {
                    Alerts.showMessage(getContext(), getResources().getString(R.string.connection_error));
                } else {

                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(response.getBody());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            NotificationItem item = new NotificationItem();
                            item.setId(object.getInt("id"));
                            // Server types 4, 5 and 6 become local types 1, 4 and 3. For any other
                            // type setType is not called.
                            if (object.getInt("type") == 4) {
                                item.setType(1);
                            } else {
                                if (object.getInt("type") == 5) {
                                    item.setType(4);
                                } else {
                                    if (object.getInt("type") == 6) {
                                        item.setType(3);
                                    }
                                }
                            }
                            item.setTitle(object.getString("title"));
                            item.setDetails("" + object.getString("details"));
                            item.setImage(object.getString("image"));
                            item.setCreated(object.getString("created"));
                            item.setVideo(object.getString("youtube"));
                            item.setVoice(object.getString("voice"));
                            notifications.add(item);
                        }
                    } catch (JSONException e) {
                        // A bad field ends the loop but keeps the items already added. Because
                        // jsonArray is already set, the else branch below still shows them and
                        // sets lastCount to the full array length.
                        e.printStackTrace();
                    }

                    // A body that is not a JSON array leaves jsonArray null. lastCount -1 then
                    // also ends paging through the check below.
                    if (jsonArray == null) {
                        lastCount = -1;
                    } else {
                        from = notifications.size();
                        lastCount = jsonArray.length();
                        setupList();
                    }

                    // A page shorter than 20 entries, including an empty page or a failed parse,
                    // stops further loading.
                    if (lastCount < 20) {
                        hasMore = false;
                    }
                }
            }
        });

        //passing params
        JSONObject jsonObject = new JSONObject();
        SharedPreferences preferences = getActivity()
                .getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        try {
            // send_to is 2 when no mail is stored under userSetting and 3 otherwise. A missing key
            // reads as the empty default.
            if (preferences.getString("mail", "").equals("")) {
                jsonObject.put("send_to", 2);
            } else {
                jsonObject.put("send_to", 3);
            }
            jsonObject.put("method", "notifications");
            // from is read when the request is built, so it carries the offset set by the previous
            // reply.
            jsonObject.put("from", from);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(jsonObject);

    }

    public void setupList() {
        // First page: create the adapter over the shared list and attach the scroll and click
        // listeners once.
        if(firstLoad)
        {
            firstLoad = false;
            adapter = new NotificationAdapter(getActivity(), notifications);

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new NotificationsFragment.ScrollListener());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    NotificationFragment itemFragment = new NotificationFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("title", notifications.get(i).getTitle());
                    arguments.putString("details", notifications.get(i).getDetails());
                    arguments.putString("video", notifications.get(i).getVideo());
                    arguments.putString("voice", notifications.get(i).getVoice());
                    arguments.putString("image", notifications.get(i).getImage());
                    itemFragment.setArguments(arguments);
                    // The detail fragment is added on top of frame_container rather than replacing
                    // it. The back stack entry is named from the title and id joined by a comma.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.frame_container, itemFragment)
                            .addToBackStack(notifications.get(i).getTitle() + "," + notifications.get(i).getId())
                            .commit();
                    // MainPage.titleView is reached through the class, so the opened
                    // notification's title shows in that shared view.
                    MainPage.titleView.setText(notifications.get(i).getTitle());
                }
            });
        }else{
            // Later pages: setting the adapter again rebuilds the rows from the grown list, then
            // setSelection jumps to the first new row. For example, 40 held with lastCount 20
            // selects position 20.
            listView.setAdapter(adapter);
            listView.setSelection(notifications.size()-lastCount);
        }

    }

    /**
     * Requests the next page when the list is scrolled near its end, with at most one request each
     * time the list grows.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {
        // how many entries earlier to start loading next page
        private int threshold = 1;
        private int previousTotal = 0;
        /**
         * loading starts true and is cleared only when totalItemCount grows past previousTotal. No
         * new request fires until the previous page has enlarged the list, so a failed request
         * keeps paging stopped.
         */
        private boolean loading = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading && totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
            // Near the end means fewer than threshold rows remain below the visible ones. With 20
            // rows, 8 visible and the first at 12, 20 - 8 = 12 < 13, so the next page loads.
            if (hasMore && !loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + threshold)) {
                loadNotifications();
                loading = true;
            }
        }
    }
}
