/*
 * Fetches the frequently asked questions from the server and lists them. onCreateView inflates the
 * layout and calls loadFaqs, which sends a request with method "faqs". The reply is parsed into
 * FaqItem objects in faqItems, and showFaqs then binds them to the list through FaqAdapter. Titles
 * and details are read from keys that end with the current language. showFaqs relies on rootView
 * and faqItems, so it runs only after onCreateView and after a reply has been parsed.
 */
package grand.kreidie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;

public class FaqFragment extends android.support.v4.app.Fragment {
    View rootView;
    public FaqFragment() {

    }
    ListView listView;
    // Inflates the screen and starts loading the questions
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.faq, container, false);
        loadFaqs();

        return rootView;

    }

    /**
     * Builds a fresh adapter over faqItems on each call. Rows toggle themselves inside the
     * adapter, so the list's own item click handler does nothing.
     */
    public void showFaqs(){
        FaqAdapter faqAdapter = new FaqAdapter(getActivity(), faqItems);
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(faqAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            }
        });

    }
    /**
     * Replaced with a new empty list at the start of each load, so results from an earlier load
     * are dropped.
     */
    ArrayList<FaqItem> faqItems = null;
    public void loadFaqs(){
        faqItems = new ArrayList<>();
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                if (getActivity() == null) return;   // the page was left before the reply
                // On a connection error nothing is parsed or shown, and the list stays as it was.
                if(!response.getStatus().equals("ConnectionError") ){
                    try {
                        // The body must be a JSON array of objects, each with id, title_<lang> and
                        // details_<lang>. For example, if AppHelper.defaultLanguage is "en", the
                        // keys are title_en and details_en.
                        JSONArray obj = new JSONArray(response.getBody());
                        for(int i=0;i < obj.length(); i++){
                            JSONObject r = obj.getJSONObject(i);
                            FaqItem faqItem = new FaqItem();
                            faqItem.setId(r.getInt("id"));
                            faqItem.setTitle(r.getString("title_"+AppHelper.defaultLanguage));
                            faqItem.setDetails(r.getString("details_"+AppHelper.defaultLanguage));
                            faqItems.add(faqItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // After a parse failure the user sees the server error message, but the
                        // items parsed before the bad entry are still shown below.
                        Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                    }

                    showFaqs();
                }

            }
        });
        JSONObject param = new JSONObject();
        try {
            param.put("method","faqs");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends {"method":"faqs"}; the listener built above handles the reply.
        apiRequest.execute(param);
    }

}
