/*
 * Builds the login form, checks that both fields are filled, then posts a login request through
 * ApiRequest. The response listener either shows a connection or wrong-login message, or stores
 * the returned user in the userSetting preferences, closes the task's activities and reopens
 * SplashScreen. The same preferences supply the stored googleId sent with the request.
 */
package grand.kreidie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.core.helpers.Validator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in form: mail or phone and password, sent as SplashScreen.loginUser sends them
 */
public class LoginFragment extends Fragment {
    View rootView;
    EditText mailPhoneInput, passwordInput;
    Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mailPhoneInput = (EditText) rootView.findViewById(R.id.mailPhone);
        passwordInput = (EditText) rootView.findViewById(R.id.loginPassword);
        loginButton = (Button) rootView.findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appending "" turns the Editable into a String. Validator.isEmpty decides what
                // counts as empty, and a request goes out only when both fields pass.
                if (Validator.isEmpty(mailPhoneInput.getText() + "") || Validator.isEmpty(passwordInput.getText() + "")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.fill_data));
                } else {
                    login();
                }
            }
        });

        return rootView;
    }

    public void login() {
        // The listener is set up before the body is built; nothing is sent until execute at the
        // end of this method.
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse response) {
                // The ConnectionError status is checked first, so a network failure is reported
                // before the body is read.
                if (response.getStatus().equals("ConnectionError")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                } else if (response.getBody().equals("null")) {
                    Alerts.showMessage(getActivity(), getResources().getString(R.string.wrong_login));
                } else {
                    try {
                        // A body that is not a JSON array, or an empty array, throws
                        // JSONException, which is only printed; the screen stays as it was and
                        // shows no message.
                        saveUserData(new JSONArray(response.getBody()).getJSONObject(0));

                        //finish this activity and the ones below it in the task
                        getActivity().finishAffinity();

                        //show splash screen, which logs in with the stored user
                        Alerts.openActivity(getActivity(), SplashScreen.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        JSONObject postObject = new JSONObject();
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            postObject.put("method", "login");
            postObject.put("mail_phone", mailPhoneInput.getText() + "");
            postObject.put("password", passwordInput.getText() + "");
            // Sends an empty string when no googleId has been stored yet.
            postObject.put("google_id", preferences.getString("googleId", ""));
            postObject.put("device_id", AppHelper.getDeviceId(getActivity()));
        } catch (JSONException e) {
            // A failed put is only printed, and the request is still sent with whatever keys were
            // already added.
            e.printStackTrace();
        }

        apiRequest.execute(postObject);
    }

    // stores the user as SplashScreen.saveUserData does, plus the password and the login flag
    private void saveUserData(JSONObject json_data) {
        SharedPreferences preferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            // Copies every key except password. Values that SplashScreen.isNumeric accepts are
            // stored as ints, apart from active and phone, which stay strings. For example, id
            // "12" becomes int 12, while phone "0123" keeps its leading zero.
            for (int k = 0; k < json_data.names().length(); k++) {
                String key = json_data.names().getString(k);
                // The else belongs to the inner if, so password is skipped entirely rather than
                // stored as a string.
                if (!key.equals("password"))
                    if (SplashScreen.isNumeric(json_data.getString(key)) && !key.equals("active") && !key.equals("phone"))
                        editor.putInt(key, json_data.getInt(key));
                    else
                        editor.putString(key, json_data.getString(key));
            }
            // The server's email is also stored under mail. An exception anywhere in the block
            // stops the copy, but keys already put stay in the editor and are still committed.
            editor.putString("mail", json_data.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Taken from the input field rather than the response, because the response's password key
        // is skipped above.
        editor.putString("password", passwordInput.getText() + "");
        editor.putBoolean("login", true);

        // commit writes synchronously, so the values are on disk before SplashScreen starts.
        editor.commit();
    }
}
