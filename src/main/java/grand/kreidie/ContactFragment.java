package grand.kreidie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import grand.kreidie.common.utils.ApiRequest;
import grand.kreidie.common.utils.JsonResponse;
import grand.kreidie.cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Contact US Fragment
 * Form to send a message to the server
 */

public class ContactFragment extends android.support.v4.app.l {
    EditText nameInput;
    EditText mailInput;
    EditText phoneInput;
    EditText messageInput;
    View rootView;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                    grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.mail_or_phone));
                } else if (!grand.kreidie.common.utils.Validator.isValidEmail("" + mailInput.getText())) {
                    grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.valid_mail));
                } else if (("" + phoneInput.getText()).length() < 4) {
                    grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.valid_phone));
                } else if (("" + messageInput.getText()).equals("")) {
                    grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.enter_message));
                } else {

                    ApiRequest mRequest = new ApiRequest(k(), new ApiRequest.JsonResponseListener() {
                        @Override
                        public void onResponse(JsonResponse mResponse) {
                            if (mResponse.getStatus().equals("ConnectionError")) {
                                grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.connection_error));
                            } else if(mResponse.getBody().contains("wrong")){
                                grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.wrong_mail));
                            }else if(mResponse.getBody().contains("sent")){
                                try {
                                    final SweetAlertDialog dialog = new SweetAlertDialog(k(), SweetAlertDialog.SUCCESS_TYPE);
                                    dialog.setContentText(l().getString(R.string.message_sent));
                                    dialog.setTitleText(l().getString(R.string.send_message));
                                    dialog.setConfirmText(l().getString(R.string.back));
                                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            dialog.cancel();
                                            k().e().c();
                                            k().e().a().a(R.id.frame_container, new HomeFragment()).a(l().getString(R.string.main_page) + ",mm67mp11pp").b();                                        }
                                    });
                                    dialog.show();
                                }catch (Exception ignored){}
                                nameInput.setText("");
                                mailInput.setText("");
                                phoneInput.setText("");
                                messageInput.setText("");
                            }else {
                                grand.kreidie.common.utils.Alerts.showMessage(k(), l().getString(R.string.server_error));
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
