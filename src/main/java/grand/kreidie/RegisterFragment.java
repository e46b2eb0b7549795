/*
 * Builds the sign-up screen from the fixed inputs in the layout plus extra fields whose types the
 * server supplies, then validates and posts a register request. onCreateView wires the listeners
 * and starts loadFormFields, which appends views for each server field to registerLayout and
 * queues a matching FormField in pendingFields. On sign-up, when the email_activation setting is
 * "1", sendVerificationCode runs first and showCodeDialog resubmits with the entered code;
 * otherwise submitRegistration runs at once. buildRequestParams reads the generated views back in
 * queue order, and the shared requestParams object also carries any image chosen in
 * onActivityResult.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.view.Gravity;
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
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.core.helpers.FileHelper;
import grand.kreidie.core.helpers.JsonResponse;
import grand.kreidie.core.helpers.Validator;

public class RegisterFragment extends Fragment {
    View rootView;
    /**
     * Set by onActivityResult from the picked content URI.
     */
    String imagePath;

    EditText phoneInput, mailInput, passwordInput, confirmPasswordInput, nameInput;
    Button signUpButton;
    ImageView imageSelector, userImage;

    /**
     * Empty until the user enters a code in the dialog; sent as code only when email activation is
     * on.
     */
    String verificationCode = "";
    /**
     * Reused by every image pick and every submit, so keys put earlier, such as file_data and
     * photo, travel with the register request, and later puts overwrite keys of the same name.
     */
    JSONObject requestParams;
    LinearLayout registerLayout;
    /**
     * FormField entries in the same order as the views added for them; buildRequestParams walks a
     * copy, so this queue stays full across repeated submits.
     */
    Queue<FormField> pendingFields;
    /**
     * Number of layout children generated for server fields; types 3, 4 and 9 add two, each other
     * counted type adds one.
     */
    int fieldCount = 0;

    FileHelper mediaHelper;
    /**
     * Compressed copy of the picked image, whose bitmap is both shown and encoded into the
     * request.
     */
    ImageHolder thumbnail;

    private final String senderId = "YOUR_GCM_SENDER_ID";
    /**
     * Filled on the background thread of loadFormFields; it stays empty if the token call fails or
     * has not finished before submit.
     */
    String googleId = "";

    /**
     * Appends the generated field views to registerLayout.
     */
    FormBuilder formBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.register, container, false);

        mediaHelper = new FileHelper();
        registerLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
        requestParams = new JSONObject();

        formBuilder = new FormBuilder(registerLayout, getActivity());

        phoneInput = (EditText) rootView.findViewById(R.id.phone);
        mailInput = (EditText) rootView.findViewById(R.id.mail);
        passwordInput = (EditText) rootView.findViewById(R.id.password);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.confirmPassword);
        nameInput = (EditText) rootView.findViewById(R.id.name);
        signUpButton = (Button) rootView.findViewById(R.id.signUp);

        imageSelector = (ImageView) rootView.findViewById(R.id.imageSelector);
        userImage = (ImageView) rootView.findViewById(R.id.userImage);

        // Mobile registration hides the mail input; submitRegistration then fills it from the
        // phone number.
        if (AppHelper.getSetting(getActivity(), "register_mobile_active").equals("1")) {
            mailInput.setVisibility(View.GONE);
        }

        imageSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1; onActivityResult checks neither it nor the result code.
                startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With activation on, registration is sent only from the code dialog, once the
                // server confirms a code was mailed.
                if (AppHelper.getSetting(getActivity(), "email_activation").equals("1")) {
                    sendVerificationCode();
                } else {
                    try {
                        submitRegistration(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The queue must exist before loadFormFields, whose callback appends to it.
        pendingFields = new LinkedList<FormField>();
        loadFormFields();

        return rootView;
    }

    public void sendVerificationCode() {
        ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
            @Override
            public void onResponse(JsonResponse result) {
                String response = result.getStatus();
                // The dialog opens only for a body of exactly "1"; any other reply leaves the
                // screen unchanged.
                if (!response.equals("ConnectionError")) {
                    response = result.getBody();
                    if (response.equals("1")) {
                        showCodeDialog();
                    }
                }
            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "send_code");
            jsonObject.put("mail", mailInput.getText() + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiRequest.execute(jsonObject);
    }

    public void submitRegistration(Boolean verified) throws JSONException {
        if (AppHelper.getSetting(getActivity(), "register_mobile_active").equals("1")) {
            mailInput.setText(phoneInput.getText() + "" + "@mail.com");
        }

        // && binds tighter than ||, so this reads (phone empty and mail empty) or password empty
        // or confirm empty; e.g. phone filled, mail empty and both passwords filled gives false,
        // and validation moves on to the email check.
        if (Validator.isEmpty(phoneInput.getText() + "") && Validator.isEmpty(mailInput.getText() + "") || Validator.isEmpty(passwordInput.getText() + "") || Validator.isEmpty(confirmPasswordInput.getText() + "")) {
            new AppHelper().showAlertDialog(getActivity(), "" + getResources().getString(R.string.error), "" + getResources().getString(R.string.fill_data), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);
        } else if (!Validator.isValidEmail(mailInput.getText() + "")) {
            //show wrong mail notice
            new AppHelper().showAlertDialog(getActivity(), "" + getResources().getString(R.string.error), "" + getResources().getString(R.string.wrong_mail), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);
        } // check of the password and confirm password
        else if (!Validator.isMatching(passwordInput.getText() + "", confirmPasswordInput.getText() + "")) {
            //show password mismatch notice
            new AppHelper().showAlertDialog(getActivity(), "" + getResources().getString(R.string.error), "" + getResources().getString(R.string.not_match), getResources().getString(R.string.cancel), SweetAlertDialog.ERROR_TYPE);
        } else {
            ApiRequest apiRequest = new ApiRequest(getActivity(), new ApiRequest.JsonResponseListener() {
                @Override
                public void onResponse(JsonResponse result) {
                    String response = result.getStatus();
                    if (!response.equals("ConnectionError")) {
                        response = result.getBody();
                        // contains is a substring test and "ok" is tested first, so a body holding
                        // both words counts as success.
                        if (response.contains("ok")) {
                            // codeDialog is null when activation is off; the empty catch absorbs
                            // the resulting exception.
                            try {
                                codeDialog.cancel();
                            } catch (Exception e) {
                            }
                            if (AppHelper.getSetting(getActivity(), "admin_approval").equals("1")) {
                                Alerts.showMessage(getActivity(), getResources().getString(R.string.admin_aprroval));
                            } else {
                                Alerts.showMessage(getActivity(), getResources().getString(R.string.registered));
                            }

                            // Saves mail, phone and password under userSetting with login set to
                            // true, so the app starts signed in; commit writes synchronously
                            // before the activity is finished.
                            SharedPreferences pref = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("mail", "" + mailInput.getText());
                            editor.putString("phone", "" + phoneInput.getText());
                            editor.putBoolean("login", true);
                            editor.putString("password", "" + passwordInput.getText());
                            editor.commit();

                            //finish this activity and the ones below it in the task
                            getActivity().finishAffinity();

                            //show splash screen
                            Alerts.openActivity(getActivity(), SplashScreen.class);
                        } else if (response.contains("used")) {
                            Alerts.showMessage(getActivity(), getResources().getString(R.string.used_before));
                            if (codeDialog != null) {
                                codeDialog.cancel();
                            }
                        }
                    }
                }
            });

            try {
                // False means a required generated field was empty and its message is already
                // shown, so nothing is sent; a JSONException is only printed, and the request
                // still goes out with whatever was put so far.
                if (!buildRequestParams()) return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apiRequest.execute(requestParams);
        }
    }


    // fetch the form fields from the server
    private void loadFormFields() {
        // A non-cancelable loading dialog blocks the form until the field list arrives;
        // onItemsLoaded cancels it in every case, including failure.
        final Dialog loadingBar2 = new Dialog(getActivity());
        loadingBar2.setCancelable(false);
        loadingBar2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingBar2.setContentView(R.layout.loadingbar);
        loadingBar2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingBar2.show();

        new AsyncTask<Void, Void, JsonResponse>() {
            @Override
            protected JsonResponse doInBackground(Void... arg0) {
                JsonResponse result = null;
                try {
                    // The GCM token call blocks, so it runs here off the main thread; any failure
                    // leaves googleId empty.
                    InstanceID instanceID = InstanceID.getInstance(getActivity());
                    try {
                        googleId = instanceID.getToken(senderId, "GCM", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return result;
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

                    // Synchronous send on the worker thread; an exception leaves result null,
                    // which onItemsLoaded treats as having no fields.
                    result = apiRequest.sendRequest(ApiRequest.url, jsonObject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(JsonResponse response) {
                // Runs on the main thread, so views can be added to the layout here.
                onItemsLoaded(response);
            }

            protected void onItemsLoaded(JsonResponse result) {
                // A null result or a ConnectionError adds no fields; a JSON error stops at the
                // failing item and keeps the fields already added.
                if (result != null && !result.getStatus().equals("ConnectionError")) {
                    String response = result.getBody();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            FormField formField = new FormField();

                            int type = jsonObject.getInt("type");
                            // The title key follows the app language, e.g. title_ar when
                            // defaultLanguage is ar.
                            String title = jsonObject.getString("title_" + AppHelper.defaultLanguage);

                            formField.setTitle(title);
                            formField.setType(type);
                            formField.setFieldName(jsonObject.getString("filed_name"));

                            // Only the exact value 1 marks a field as required.
                            if (jsonObject.getInt("required") == 1) {
                                formField.setRequired(true);
                            } else {
                                formField.setRequired(false);
                            }

                            if (type == 5 || type == 7) {
                                continue;   // no view is added for these types: neither counted nor queued
                            }
                            // Counts the views each field adds, e.g. fields of types 1, 3 and 4
                            // give 1 + 2 + 2 = 5. A type with no branch below, such as 0 or 10, is
                            // still counted and queued although no view is added for it.
                            fieldCount++;
                            if (type == 1) {
                                // Types map to input kinds: 1 is phone, 2 is postal address text
                                // and 8 is email text.
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_PHONE);
                            } else if (type == 2) {
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                            } else if (type == 3) {
                                formBuilder.addCheckBox(title);
                                fieldCount++;
                            } else if (type == 4) {
                                fieldCount++;
                                formBuilder.addTitle(title);
                                // The same select_value string feeds the spinner and is kept on
                                // the field.
                                formBuilder.addSpinner(jsonObject.getString("select_value"));

                                formField.setSelectValues(jsonObject.getString("select_value"));
                            } else if (type == 5) {
                                // no view is added for this type
                            } else if (type == 6) {
                                formBuilder.addAttachButton(title);
                            } else if (type == 7) {
                                // no view is added for this type
                            } else if (type == 8) {
                                formBuilder.addInputLayout(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            } else if (type == 9) {
                                fieldCount++;
                                formBuilder.addTitle(title);
                                formBuilder.addDatePicker();
                            }

                            // Queued in the same order the views were appended, which
                            // buildRequestParams depends on to pair each view with its field.
                            pendingFields.add(formField);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                loadingBar2.cancel();
            }
        }.execute();
    }

    // false when a required field is left empty (its message is shown): nothing is to be sent
    public boolean buildRequestParams() throws JSONException {
        // The fixed keys are rewritten on each call, so a retry after a validation failure sends
        // the current values.
        requestParams.put("method", "register");
        requestParams.put("name", nameInput.getText() + "");
        requestParams.put("phone", phoneInput.getText() + "");
        requestParams.put("password", passwordInput.getText() + "");
        requestParams.put("email", mailInput.getText() + "");
        requestParams.put("device_id", AppHelper.getDeviceId(getActivity()));
        requestParams.put("type", 1);

        // With activation on, the account is sent inactive together with the entered code; with it
        // off, the account is sent active.
        if (AppHelper.getSetting(getActivity(), "email_activation").equals("1")) {
            requestParams.put("active", 0);
            requestParams.put("code", verificationCode);   // the server checks it against the code it mailed
        } else {
            requestParams.put("active", 1);
        }

        requestParams.put("google_id", googleId);

        String checkboxValues = "";
        // Walking a copy keeps the field queue intact when this returns early and the user submits
        // again.
        Queue<FormField> tempPendingFields = new LinkedList<FormField>(pendingFields);
        // Only the last fieldCount children are read, so the generated views must stay at the end
        // of registerLayout; e.g. 12 children with a fieldCount of 5 reads indices 7 to 11.
        for (int i = (registerLayout.getChildCount() - fieldCount); i < registerLayout.getChildCount(); i++) {
            // A child that matches none of the branches below consumes no queue entry, so the next
            // child is paired with the same field.
            View view = registerLayout.getChildAt(i);

            if (tempPendingFields.isEmpty()) {
                break;
            }

            // element peeks without removing; each handled branch removes the entry afterwards.
            FormField formField = tempPendingFields.element();

            if (view instanceof TextInputLayout) {
                TextInputLayout textInputLayout = (TextInputLayout) view;
                // The input layouts in this window must hold a CustomEditText, or this cast
                // throws.
                CustomEditText editText = (CustomEditText) textInputLayout.getEditText();

                // A required but empty value here is left out of the request rather than stopping
                // it.
                if (!formField.isRequired() || (editText.getText() != null && !editText.getText().toString().equals(""))) {
                    requestParams.put(formField.getFieldName(), editText.getText().toString());
                }

                tempPendingFields.remove();
            } else if (view instanceof CheckBox) {
                // This branch is tested before the Button branch because CheckBox is a Button
                // subclass and would otherwise land there.
                CheckBox checkBox = (CheckBox) view;
                checkboxValues += formField.getTitle() + "*" + formField.getType() + "*" + checkBox.isChecked() + "|";

                requestParams.put(formField.getFieldName(), checkBox.isChecked());
                tempPendingFields.remove();
            } else if (view instanceof EditText) {
                // An empty required EditText stops the whole build and shows the fill_data
                // message.
                EditText editText = (EditText) view;
                if (formField.isRequired() && (editText.getText() == null || editText.getText().toString().equals(""))) {
                    Alerts.showMessage(getActivity(), "" + getResources().getString(R.string.fill_data));
                    return false;
                } else {
                    requestParams.put(formField.getFieldName(), editText.getText().toString());
                }
                tempPendingFields.remove();
            } else if (view instanceof Button) {
                // A Button child sends its current label text as the value.
                Button editText = (Button) view;
                requestParams.put(formField.getFieldName(), editText.getText());
                tempPendingFields.remove();
            } else if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                // A required spinner whose selected item prints as empty stops the build the same
                // way.
                if (formField.isRequired() && (spinner.getSelectedItem().toString() == null || spinner.getSelectedItem().toString().equals(""))) {
                    Alerts.showMessage(getActivity(), "" + getResources().getString(R.string.fill_data));
                    return false;
                } else {
                    requestParams.put(formField.getFieldName(), spinner.getSelectedItem().toString());
                }
                tempPendingFields.remove();
            }
        }
        // True once every child in the window has been handled without a required-field failure.
        return true;
    }

    @SuppressLint("InflateParams")
    public void showCodeDialog() {
        View parentView = LayoutInflater.from(getActivity()).inflate(R.layout.enter_code, null);
        final EditText codeInput = (EditText) parentView.findViewById(R.id.code);

        AlertDialog.Builder verificationAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_DropDownUp));
        verificationAlertDialog.setMessage(getResources().getString(R.string.code));
        verificationAlertDialog.setView(parentView);
        verificationAlertDialog.setCancelable(false);
        verificationAlertDialog.setTitle(getResources().getString(R.string.enter_code));
        // Both listeners given here are empty; the real handlers are attached after show(),
        // because getButton returns null before the dialog is shown.
        verificationAlertDialog.setPositiveButton(getResources().getString(R.string.send_again), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        }).setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        codeDialog = verificationAlertDialog.create();
        codeDialog.show();
        codeDialog.getWindow().setGravity(Gravity.CENTER);

        // Setting the button's own OnClickListener replaces the dialog's dismiss-on-click
        // behaviour, so the dialog stays open for an empty code and while the server replies; the
        // negative button carries the ok label and submits.
        codeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Validator.isEmpty(codeInput.getText() + "")) {
                    verificationCode = codeInput.getText() + "";
                    try {
                        submitRegistration(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The positive button, labelled send_again, requests a new code and closes this dialog;
        // the reply opens a fresh dialog when its body is 1.
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerificationCode();
                codeDialog.cancel();
            }
        });

        // Colours can be set only now, since the buttons exist only after show().
        codeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.primaryColor));
    }

    /**
     * Null until the first code dialog is shown, then reassigned for each new one; the
     * registration reply cancels it.
     */
    AlertDialog codeDialog = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // If data is null, this dereference throws and the catch ends the handler, keeping any
            // earlier image and params.
            imagePath = mediaHelper.getPath(getActivity(), data.getData());
            File imageFile = new File(imagePath);
            // Seconds since the epoch, used as the stored file name.
            String tsLong = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            String extension = "";

            // An extension is taken only when the dot comes after index 0: photo.jpg gives jpg,
            // while .jpg or a name without a dot gives an empty extension, making the name e.g.
            // 42. with nothing after the dot.
            int i = imageFile.getName().lastIndexOf('.');
            if (i > 0) {
                extension = imageFile.getName().substring(i + 1);
            }

            ImageCompressor imageCompressor = new ImageCompressor(getActivity());
            // Compresses the picked file into an ImageHolder whose bitmap is shown and sent.
            thumbnail = imageCompressor.compressImage(imagePath, imageFile.getName());

            userImage.setImageBitmap(thumbnail.getBitmap());

            // The encoded bitmap stays in requestParams until a later pick overwrites it, and goes
            // out with the next register call.
            requestParams.put("file_data", mediaHelper.encodeBitmap(thumbnail.getBitmap()));
            requestParams.put("file_name", imagePath);

            // With seconds 42 and extension jpg this stores 42.jpg, the same name that is sent as
            // photo.
            requestParams.put("file_name", tsLong + "." + extension);
            requestParams.put("photo", tsLong + "." + extension);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }
}
