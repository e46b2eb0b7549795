/*
 * Builds form fields at run time by adding views to one LinearLayout, in the order the add methods
 * are called. Each method creates one kind of input, gives it layout parameters and margins, and
 * adds it to the container. The builder keeps no reference to the fields it adds, apart from the
 * most recent attach button, which it also returns. The date field and its picker share a single
 * piece of state: the field's own text in day/month/year form.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;

import grand.kreidie.core.helpers.Alerts;
import grand.kreidie.core.helpers.FileHelper;

public class FormBuilder {
    LinearLayout container ;
    Context context;
    /**
     * Replaced by a new FileHelper on every attach click.
     */
    FileHelper filePicker = new FileHelper();
    public FormBuilder(LinearLayout container, Context context) {
        this.container = container;
        this.context = context;
    }
    public void addTitle(String txt){
        CustomTextView titleTxt = new CustomTextView(context);
        titleTxt.setText(txt);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        // setMargins takes pixels, not density-independent units, so this spacing looks smaller on
        // denser screens.
        params.setMargins(20,10,20,10);
        titleTxt.setLayoutParams(params);
        container.addView(titleTxt);
    }
    public void addEditText(String title,int inputType){
        // The label is added just before the field, so it sits next to the field in the
        // container's order.
        addTitle(title);
        CustomEditText editText = new CustomEditText(context);
        editText.setInputType(inputType);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        editText.setLayoutParams(params);
        container.addView(editText);



    }
    /**
     * The edit text is wrapped in a TextInputLayout, so its hint serves as the label and no
     * separate title view is added.
     */
    public void addInputLayout(String hint,int inputType){
        TextInputLayout inputLayout = new TextInputLayout(context);
        CustomEditText editText = new CustomEditText(context);
        editText.setInputType(inputType);
        editText.setHint(hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        editText.setTranslationY(5);
        editText.setLayoutParams(params);
        inputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.addView(editText);
        container.addView(inputLayout);



    }
    @SuppressLint("ResourceAsColor")
    public void addCheckBox(String title){
        CheckBox checkBox = new CheckBox(context);
        checkBox.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.edit_text_style));
        checkBox.setBackground(new RoundedBackground(context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), 1, Color.parseColor(AppHelper.primaryColor), 15f));
        checkBox.setText(title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        checkBox.setLayoutParams(params);
        container.addView(checkBox);
    }
    /**
     * Options arrive as one comma-separated string. For example, "Red,Green,Blue" gives three
     * entries. Spaces are kept, so "Red, Green" yields " Green", and an empty string gives a
     * single empty entry.
     */
    public void addSpinner(String options){
         String[] array = options.split("\\,");
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,array);
        spinner.setAdapter(adapter);
        container.addView(spinner);
    }
    public void addLocationButton(String title){
        addTitle(title);
        CustomImageView locationButton = new CustomImageView(context);
        // Full width with a fixed height of 100 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,100) ;
        locationButton.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.edit_text_style));
        locationButton.setBackgroundDrawable(new RoundedBackground(context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.white), 1, Color.parseColor(AppHelper.primaryColor), 15f));
        params.setMargins(30,20,30,20);
        locationButton.setColorFilter(Color.parseColor(AppHelper.primaryColor));
        locationButton.setLayoutParams(params);
        locationButton.setImageResource(R.drawable.ic_btn_current_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens LocationSelector as a new screen.
                Alerts.openActivity(context, LocationSelector.class);
            }
        });
        container.addView(locationButton);
    }

    /**
     * Starts with today's date as day/month/year, with Calendar's 0-based month shown 1-based. For
     * example, the 5th of March becomes 5/3/<year>.
     */
    public void addDatePicker(){

        final CustomEditText input = new CustomEditText(context);
        Calendar calander = Calendar.getInstance();
        day  = calander.get(Calendar.DAY_OF_MONTH);
        month  = calander.get(Calendar.MONTH);
        year = calander.get(Calendar.YEAR);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        input.setLayoutParams(params);
        input.setText(day + "/" + (month + 1) + "/" + year);
        // The field is not focusable, so a tap opens the picker instead of the keyboard.
        input.setFocusable(false);

        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(input);
            }
        });
        // Also opens the picker if the field gains focus in some other way.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    showDatePicker(input);
                }
            }
        });
        container.addView(input);
    }


    public void addFilledInput(String hint,int inputType,String text){
        TextInputLayout inputLayout = new TextInputLayout(context);
        CustomEditText editText = new CustomEditText(context);
        editText.setInputType(inputType);
        editText.setHint(hint);
        editText.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        editText.setTranslationY(5);
        editText.setLayoutParams(params);
        inputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.addView(editText);
        container.addView(inputLayout);



    }
    @SuppressLint("ResourceAsColor")
    public void addCheckedBox(String title,Boolean checked){
        CheckBox checkBox = new CheckBox(context);
        checkBox.setBackgroundColor(context.getResources().getColor(R.color.black));
        checkBox.setText(title);
        checkBox.setChecked(checked);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(checkBox);
    }
    /**
     * Set by addDatePicker to today's date. The picker itself reads the date back from the field's
     * text, not from these fields.
     */
    int day,month,year;

    /**
     * Opens a picker that starts at the date shown in the field and writes the chosen date back in
     * the same day/month/year form.
     */
    public void showDatePicker(final CustomEditText input){
        DatePickerDialog.OnDateSetListener listener =new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are 0-based, so 1 is added for display. For example, picking
                // December writes 12.
                input.setText(dayOfMonth+"/" + (monthOfYear + 1) +"/"+ year);
            }
        };
        String[] shown = (input.getText() + "").split("/");   // the field's date, day/month/year
        // Reverses the display form: shown[1] is 1-based, so 1 is subtracted for the dialog. The
        // text must have three numeric parts separated by "/", or this throws.
        new DatePickerDialog(context,listener,Integer.parseInt(shown[2]),Integer.parseInt(shown[1]) - 1,Integer.parseInt(shown[0])).show();
    }


    CustomButton attachButton ;
    /**
     * Returns the new button to the caller. The attachButton field holds only the most recently
     * added one.
     */
    public CustomButton addAttachButton(String txt){
        attachButton = new CustomButton(context);
        attachButton.setText(txt);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
        params.setMargins(30,20,30,20);
        attachButton.setLayoutParams(params);
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_attach_file_white_24dp);
        attachButton.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        attachButton.setTextColor(Color.parseColor("#ffffff"));

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a fresh FileHelper and asks it to pick a file, with "*"
                // passed as the type.
                filePicker = new FileHelper();
                filePicker.pickFile(context,"*");
            }
        });
        container.addView(attachButton);
        return attachButton;
    }

}
