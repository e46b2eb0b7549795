/*
 * Posts a JSON object to the app's web service and wraps the reply in a JsonResponse. sendRequest
 * does this on the calling thread; execute runs it on a background AsyncTask and hands the result
 * to the listener on the UI thread. The static url, when set, replaces the default endpoint for
 * every request. The static context, when set, is used to open the NoConnection page after any
 * failed request.
 */
package grand.kreidie.core.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import grand.kreidie.AppHelper;
import grand.kreidie.NoConnection;

public class ApiRequest {

    public static String url;
    public static Context context;
    public static boolean loading, requestDone;

    JsonResponseListener listener;

    public interface JsonResponseListener {
        void onResponse(JsonResponse response);
    }

    public ApiRequest() {
    }

    /**
     * Only the listener is kept, and execute calls it without a null check, so the no-argument
     * constructor suits direct sendRequest calls such as the tests make.
     */
    public ApiRequest(Context context, JsonResponseListener listener) {
        this.listener = listener;
    }

    public void execute(final JSONObject json) {
        new AsyncTask<Void, Void, JsonResponse>() {
            @Override
            protected JsonResponse doInBackground(Void... voids) {
                return sendRequest(null, json);
            }

            @Override
            protected void onPostExecute(JsonResponse response) {
                listener.onResponse(response);
            }
        }.execute();
    }

    public JsonResponse sendRequest(String url, JSONObject json) {
        if (url == null) {
            // Endpoint order: the argument, then the static url, then AppHelper.baseUrl plus
            // web_service/go.php.
            url = ApiRequest.url != null ? ApiRequest.url : AppHelper.baseUrl + "web_service/go.php";
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 goes the same way as an IOException: on to the
            // no-connection page and a ConnectionError result with an empty body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                }
                in.close();
                // The body is collected as bytes and decoded once, so a UTF-8 character split
                // between two reads is still decoded whole.
                return new JsonResponse("OK", body.toString("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (context != null) {
            // open the no-connection page on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, NoConnection.class);
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            });
        }
        return new JsonResponse("ConnectionError", "");
    }
}
