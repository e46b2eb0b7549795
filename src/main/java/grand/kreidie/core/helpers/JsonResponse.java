/*
 * Holds a request's status, such as ApiRequest's "OK" or "ConnectionError", together with its raw
 * text body.
 */
package grand.kreidie.core.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {

    String status;
    String body;

    public JsonResponse(String status, String body) {
        this.status = status;
        this.body = body;
    }

    public String getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public JSONObject getJson() {
        try {
            // The body is parsed again on each call; the result is null when the body is not a
            // JSON object.
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
