package grand.kreidie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.JsonResponse;
import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contact US Fragment
 * Form to send a message to the server
 */

public class ContactFragment extends android.support.v4.app.Fragment {
    EditText nameInput;
    EditText mailInput;
    EditText phoneInput;
    EditText messageInput;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.send_message, container, false);
        nameInput = (EditText) rootView.findViewById(R.id.name);
        mailInput = (EditText) rootView.findViewById(R.id.mail);
        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        messageInput = (EditText) rootView.findViewById(R.id.message);

        Button send = (Button) rootView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (("" + mailInput.getText()).equals("") && ("" + phoneInput.getText()).equals("")) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.mail_or_phone));
                } else if (!("" + mailInput.getText()).equals("") && !grand.kreidie.core.helpers.Validator.isValidEmail("" + mailInput.getText())) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.valid_mail));
                } else if (!("" + phoneInput.getText()).equals("") && ("" + phoneInput.getText()).length() < 4) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.valid_phone));
                } else if (("" + messageInput.getText()).equals("")) {
                    grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.enter_message));
                } else {

                    ApiRequest mRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                        @Override
                        public void onResponse(JsonResponse mResponse) {
                            if (getActivity() == null) return;   // the form was closed before the reply
                            if (mResponse.getStatus().equals("ConnectionError")) {
                                grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                            } else if(mResponse.getBody().contains("wrong")){
                                grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.wrong_mail));
                            }else if(mResponse.getBody().contains("sent")){
                                try {
                                    final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                                    dialog.setContentText(getResources().getString(R.string.message_sent));
                                    dialog.setTitleText(getResources().getString(R.string.send_message));
                                    dialog.setConfirmText(getResources().getString(R.string.back));
                                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            dialog.cancel();
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new HomeFragment()).addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp").commit();                                        }
                                    });
                                    dialog.show();
                                }catch (Exception ignored){}
                                nameInput.setText("");
                                mailInput.setText("");
                                phoneInput.setText("");
                                messageInput.setText("");
                            }else {
                                grand.kreidie.core.helpers.Alerts.showMessage(getActivity(), getResources().getString(R.string.server_error));
                            }
                        }
                    });
                    JSONObject data = new JSONObject();
                    try {
                        data.put("method", "send_message");
                        data.put("email", "" + mailInput.getText());
                        data.put("message", "" + messageInput.getText());
                        data.put("subject", "" + nameInput.getText());
                        data.put("phone", "" + phoneInput.getText());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mRequest.execute(data);
                }
            }
        });
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }
}
