/*
 * Lets a signed-in user edit their profile on the register layout. Values stored in the
 * "userSetting" preferences prefill the fixed inputs, and loadFormFields fetches extra field
 * definitions from the server, appends views for them to registerLayout and queues a FormField for
 * each. On submit the fixed inputs are validated, then collectFormData pairs the trailing views
 * with the queue in order and writes every value into the shared requestJson together with a
 * comma-separated "cols" list before an ApiRequest sends it. A picked image is compressed into
 * that same requestJson, so it goes out with the next submit.
 */
package grand.kreidie;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.FileHelper;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.Validator;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileFragment extends Fragment {
    EditText passwordInput, nameInput, mailInput, confirmPasswordInput, phoneInput;
    ImageView imageSelector, userImage;
    Button signUpButton;
    SharedPreferences preferences;
    ImageHolder pickedImage;
    View rootView;
    FileHelper imageUtils;
    LinearLayout registerLayout;
    FormBuilder formBuilder;
    /**
     * One request object shared for the fragment's lifetime: onActivityResult, the sign-up
     * listener and collectFormData all write into it, and keys from earlier attempts stay unless
     * overwritten.
     */
    JSONObject requestJson;
    /**
     * googleId stays "" until the background task in loadFormFields stores the Firebase token; a
     * submit made before then sends the empty value.
     */
    String googleId = "", imagePath;
    /**
     * Number of children at the end of registerLayout that belong to server-defined fields;
     * collectFormData starts its walk at childCount - fieldCount.
     */
    int fieldCount = 0;
    /**
     * Server-defined fields in the same order as their views, so the n-th input view found matches
     * the n-th queued field.
     */
    Queue<FormField> fieldQueue;
    android.support.v7.app.AlertDialog loadingDialog = null;
    /**
     * Rebuilt by every collectFormData call and sent as "cols" to name the columns the request
     * carries.
     */
    String columns ="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.register, container, false);
        // The same "userSetting" file is read here for prefilling and rewritten by the success
        // handler in submit.
        preferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        imageUtils = new FileHelper();
        registerLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
        //set Json Request
        requestJson = new JSONObject();

        formBuilder = new FormBuilder(registerLayout, getActivity());

        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        mailInput = (EditText) rootView.findViewById(R.id.mail);
        passwordInput = (EditText) rootView.findViewById(R.id.password);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.confirmPassword);
        nameInput = (EditText) rootView.findViewById(R.id.name);
        signUpButton = (Button) rootView.findViewById(R.id.signUp);
        imageSelector = (ImageView) rootView.findViewById(R.id.imageSelector);
        userImage = (ImageView) rootView.findViewById(R.id.userImage);

        nameInput.setText(preferences.getString("name",""));
        mailInput.setText(preferences.getString("mail",""));
        phoneInput.setText(preferences.getString("phone",""));

        // The stored photo name is used as a relative path under "profile/"; with no stored photo
        // the path is just "profile/".
        new AppHelper().loadImage(getActivity(), userImage, "profile/" + preferences.getString("photo",""));

        imageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 is passed, but onActivityResult handles every result the same way
                // without checking the code.
                startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);

            }
        });

        // getArguments() is null when the fragment is created without a bundle; the resulting
        // exception is swallowed and the button keeps its layout text.
        try{
            boolean update=getArguments().getBoolean("update");
            if(update){
                signUpButton.setText(getResources().getString(R.string.update_profile));
            }
        }
        catch (Exception e){}

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The stored credentials are sent as current_mail and current_password
                    // alongside the new values, apparently so the server can match the existing
                    // account.
                    requestJson.put("current_mail",""+preferences.getString("mail",""));
                    requestJson.put("current_password",""+preferences.getString("password",""));
                    submit(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Created before loadFormFields because that method's onPostExecute adds to this queue.
        fieldQueue=new LinkedList<>();
        loadFormFields();

        return rootView;
    }

    /**
     * The checks run in order and only the first failing one shows its alert. Both phone and mail
     * empty gives fill_data, a mail rejected by Validator gives wrong_mail, and differing password
     * and confirmation give not_match. Only when all pass is the request built and sent.
     */
    public void submit(Boolean fromCreate) {
        // validate
        if (Validator.isEmpty(phoneInput.getText() + "") && Validator.isEmpty(mailInput.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error),
                    getResources().getString(R.string.fill_data), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);

        } else if (!Validator.isValidEmail(mailInput.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error),
                    getResources().getString(R.string.wrong_mail), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);
        } else if (!Validator.isMatching(passwordInput.getText() + "", confirmPasswordInput.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(R.string.error),
                    getResources().getString(R.string.not_match), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);
        } else {

            ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener(){
                @Override
                public void onResponse(JsonResponse response) {
                    // A connection error, or a body containing neither "good" nor "used", gets no
                    // feedback here.
                    if (!response.getStatus().equals("ConnectionError")) {
                        // "good" is tested first, so a body containing both words takes this
                        // branch.
                        if (response.getBody().contains("good")) {
                            try {
                                // loadingDialog may be null here; the resulting exception is
                                // caught so the rest of the success path still runs.
                                loadingDialog.cancel();
                            }catch (Exception e){

                            }
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
                                editor.putString("mail", mailInput.getText() + "");
                                editor.putString("phone", phoneInput.getText() + "");
                                // An empty password field keeps the stored password, matching
                                // collectFormData, which leaves password out of the columns in
                                // that case.
                                if (!Validator.isEmpty(passwordInput.getText() + "")) {
                                    editor.putString("password", passwordInput.getText() + "");
                                }
                                editor.commit();
                                // The activity is finished before the message and navigation,
                                // which still use getActivity() on the finishing activity.
                                getActivity().finish();
                                Alerts.showMessage(getActivity(),getResources().getString(R.string.password_updated)+"");
                                Alerts.openActivity(getActivity(), SplashScreen.class);
                        } else if (response.getBody().contains("used")) {
                            if (loadingDialog != null) {
                                loadingDialog.cancel();
                            }
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.used_before));
                        }
                    }
                }}
    );


            try {
                // A false result means a required field was empty and its message is already
                // shown, so nothing is sent.
                if (!collectFormData()) return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request goes out with everything now in requestJson, including a picked image
            // and the current_mail and current_password put by the button listener.
            apiRequest.execute(requestJson);
        }
    }




    private void loadFormFields() {
        // Non-cancellable so the form cannot be used while fields are still being added;
        // onPostExecute cancels it on every outcome.
        final Dialog dialog = new Dialog(this.getActivity());
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loadingbar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        new AsyncTask<Void, Void, JsonResponse>() {

            @Override
            protected JsonResponse doInBackground(Void... voids) {
                JsonResponse response = null;
                try {
                    // Firebase failures are only printed, so the field request below still runs
                    // with googleId unchanged.
                    FirebaseApp.initializeApp(getActivity());
                    googleId = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return response;
                    }

                }

                try {
                    ApiRequest apiRequest = new ApiRequest();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("method", "register_items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A null response is returned when the request throws; onPostExecute treats
                    // that like a connection error and adds no fields.
                    response = apiRequest.sendRequest(ApiRequest.url, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(JsonResponse response) {
                // The whole loop shares one catch block, so a malformed item stops the remaining
                // items while views already added stay on screen.
                if (response != null && !response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray itemsArray = new JSONArray(response.getBody());

                        for (int i = 0; i < itemsArray.length(); i++) {
                            JSONObject object = itemsArray.getJSONObject(i);
                            FormField field=new FormField();
                            int type = object.getInt("type");
                            // The title key is built from the current default language, e.g. a
                            // language of "en" reads "title_en".
                            String fieldTitle=object.getString("title_"+AppHelper.defaultLanguage);
                            field.setTitle(fieldTitle);
                            field.setType(type);
                            field.setFieldName(object.getString("filed_name"));
                            if (object.getInt("required") == 1) {
                                field.setRequired(true);
                            } else {
                                field.setRequired(false);
                            }

                            // Types 5 and 7 add no view, so neither fieldCount nor fieldQueue may
                            // include them or the view walk in collectFormData would fall out of
                            // step.
                            if (type == 5 || type == 7) {
                                continue;   // no view is added for these types: neither counted nor queued
                            }
                            // One is counted per field, plus one more for types 3, 4 and 9. For
                            // example, fields of type 1, 4 and 6 give 1 + 2 + 1 = 4, covering the
                            // title view that types 4 and 9 add before their input.
                            fieldCount++;
                            if (type == 1) {
                                // The preference map is wrapped in a JSONObject so optString
                                // returns "" for a field name with no stored value.
                                formBuilder.addFilledInput(fieldTitle,

                                        InputType.TYPE_CLASS_PHONE, new JSONObject(preferences.getAll()).optString(field.getFieldName()));
                            } else if(type == 2){
                                formBuilder.addFilledInput(fieldTitle,

                                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, new JSONObject(preferences.getAll()).optString(field.getFieldName()));
                            }
                            else if (type == 3) {
                                // A stored int other than 0 shows the box as checked; a missing
                                // key gives 0 and an unchecked box.
                                formBuilder.addCheckedBox(fieldTitle, preferences.getInt(field.getFieldName(), 0) != 0);
                                fieldCount += 1;
                            } else if (type == 4) {
                                fieldCount += 1;
                                formBuilder.addTitle(fieldTitle);
                                // The raw select_value string is handed unchanged to both the
                                // spinner and the field.
                                formBuilder.addSpinner(object.getString("select_value"));
                                field.setSelectValues(object.getString("select_value"));
                            } else if (type == 5) {
                            } else if (type == 6) {
                                formBuilder.addAttachButton(fieldTitle);
                            } else if (type == 7) {
                            } else if (type == 8) {
                                formBuilder.addFilledInput(fieldTitle,

                                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, new JSONObject(preferences.getAll()).optString(field.getFieldName()));

                            } else if (type == 9) {
                                fieldCount += 1;
                                formBuilder.addTitle(fieldTitle);
                                formBuilder.addDatePicker();
                            }
                            // Queued in server order, which is also the order their views were
                            // appended to registerLayout.
                            fieldQueue.add(field);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dialog.cancel();
            }
        }.execute();
    }

    // false when a required field is left empty (its message is shown): nothing is to be sent
    public boolean collectFormData() throws JSONException {
        columns = "name,phone,password,email,device_id,type,active";
        if((passwordInput.getText() + "").equals("")){
            columns = "name,phone,email,device_id,type,active";
        } else {
            // A password put on an earlier attempt stays in requestJson when the field is later
            // cleared, but the shorter columns list then omits it.
            requestJson.put("password", passwordInput.getText() + "");
        }
        requestJson.put("method","update_profile");
        requestJson.put("name", nameInput.getText() + "");
        requestJson.put("phone", phoneInput.getText() + "");
        requestJson.put("email", mailInput.getText() + "");
        requestJson.put("device_id", AppHelper.getDeviceId(getActivity()));
        requestJson.put("type", 1);

        // When the "email_activation" setting is "1" the account is sent as inactive (0); any
        // other value sends 1.
        if (AppHelper.getSetting(getActivity(),"email_activation").equals("1"))
            requestJson.put("active", 0);
        else
            requestJson.put("active", 1);

        requestJson.put("google_id", googleId);

        String CheckedBoxes = "";

        // Removing from this copy leaves fieldQueue intact for the next submit.
        Queue<FormField> tempFieldQueue=new LinkedList<>(fieldQueue);

        // The walk assumes the dynamic views are the last fieldCount children; views appended
        // after loading would shift that window.
        for (int i = registerLayout.getChildCount()-fieldCount; i < registerLayout.getChildCount(); i++) {
            View v = registerLayout.getChildAt(i);

            if(tempFieldQueue.isEmpty())
                break;

            FormField field=tempFieldQueue.element();

            if (v instanceof TextInputLayout) {
                View c = ((TextInputLayout) v).getEditText();
                // a required field left empty is skipped without a message
                if (!field.isRequired() || ((CustomEditText) c).getText() != null
                        && !((CustomEditText) c).getText().toString().equals("")) {
                    requestJson.put(field.getFieldName(), ((CustomEditText) c).getText().toString());
                    columns+=","+field.getFieldName();
                }

                tempFieldQueue.remove();

            } else if (v instanceof CheckBox) {

                CheckedBoxes += field.getTitle() + "*" + field.getSelectValues() + "*" + ((CheckBox) v).isChecked() + "|";
                requestJson.put(field.getFieldName(), ((CheckBox) v).isChecked());
                columns+=","+field.getFieldName();
                tempFieldQueue.remove();

            } else if (v instanceof EditText) {
                if (field.isRequired()) {
                    if ((((EditText) v).getText() == null) || (((EditText) v).getText().toString().equals(""))) {
                        Alerts.showMessage(getActivity(),getResources().getString(R.string.fill_data));
                        return false;

                    } else {
                        requestJson.put(field.getFieldName(), ((EditText) v).getText().toString());
                        columns+=","+field.getFieldName();
                    }
                } else {
                    requestJson.put(field.getFieldName(), ((EditText) v).getText().toString());
                    columns+=","+field.getFieldName();
                }
                tempFieldQueue.remove();

            } else if (v instanceof Button) {
                // The button's current text is sent, i.e. whatever the attach button displays at
                // that moment.
                requestJson.put(field.getFieldName(), ((Button) v).getText());
                columns+=","+field.getFieldName();
                tempFieldQueue.remove();

            } else if (v instanceof Spinner) {
                if (field.isRequired()) {
                    // A required spinner fails only when its selected item prints as an empty
                    // string.
                    if ((((Spinner) v).getSelectedItem().toString() == null) || (((Spinner) v).getSelectedItem().toString().equals(""))) {
                        Alerts.showMessage(getActivity(),getResources().getString(R.string.fill_data));
                        return false;
                    } else {
                        requestJson.put(field.getFieldName(), ((Spinner) v).getSelectedItem().toString());
                        columns+=","+field.getFieldName();
                    }
                } else {
                    requestJson.put(field.getFieldName(), ((Spinner) v).getSelectedItem().toString());
                    columns+=","+field.getFieldName();
                }
                tempFieldQueue.remove();

            }

        }
        // cols is written only when every required view passed; the earlier false returns leave
        // the previous cols value in requestJson.
        requestJson.put("cols", columns);
        return true;

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Cancelling the picker gives null data, so this line throws and the catch block
            // leaves the previous image and request keys unchanged.
            imagePath = imageUtils.getPath(getActivity(), data.getData());
            File f = new File(imagePath);
            pickedImage = new ImageCompressor(getActivity()).compressImage(imagePath, f.getName());

            userImage.setImageBitmap(pickedImage.getBitmap());
            // The upload name is the current time in whole seconds plus the picked file's
            // extension. For example, 1234567890 ms and "IMG_1.jpg" give "1234567.jpg", while a
            // name without a dot after its first character, such as "photo", gives "1234567.".
            String timeStamp = (System.currentTimeMillis() / 1000) + "";
            int index = f.getName().lastIndexOf('.');
            String type = "";
            if (index > 0) {
                type = f.getName().substring(index + 1);
            }

            requestJson.put("file_data", imageUtils.encodeBitmap(pickedImage.getBitmap()));
            requestJson.put("file_name", timeStamp + "." + type);
            // file_name and photo get the same value, so the name the server stores matches the
            // one used to reload the image under "profile/".
            requestJson.put("photo", timeStamp + "." + type);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
