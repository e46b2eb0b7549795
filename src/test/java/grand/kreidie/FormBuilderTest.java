package grand.kreidie;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {

    @Test
    public void eachFieldTypeBuildsItsWidget() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LinearLayout form = new LinearLayout(activity);
        FormBuilder builder = new FormBuilder(form, activity);
        builder.addInputLayout("Second phone", InputType.TYPE_CLASS_PHONE);
        builder.addFilledInput("Address", InputType.TYPE_CLASS_TEXT, "Main street");
        builder.addCheckBox("Newsletter");
        builder.addCheckedBox("Offers", true);
        builder.addTitle("City");
        builder.addSpinner("Beirut,Tripoli,Saida");
        builder.addAttachButton("ID picture");
        builder.addDatePicker();

        TextInputLayout phone = (TextInputLayout) form.getChildAt(0);
        assertEquals("Second phone", phone.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getEditText().getInputType());
        assertEquals("Main street", ((TextInputLayout) form.getChildAt(1)).getEditText().getText().toString());
        assertFalse(((CheckBox) form.getChildAt(2)).isChecked());
        assertEquals("Newsletter", ((CheckBox) form.getChildAt(2)).getText().toString());
        assertTrue(((CheckBox) form.getChildAt(3)).isChecked());
        assertEquals("City", ((TextView) form.getChildAt(4)).getText().toString());
        Spinner city = (Spinner) form.getChildAt(5);
        assertEquals(3, city.getCount());
        assertEquals("Saida", city.getItemAtPosition(2));

        Button attach = (Button) form.getChildAt(6);
        assertEquals("ID picture", attach.getText().toString());
        attach.performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());

        EditText date = (EditText) form.getChildAt(7);
        assertFalse(date.isFocusable());
        assertEquals(new SimpleDateFormat("d/M/yyyy").format(new Date()), date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2000, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(50);
        assertEquals("15/3/2000", date.getText().toString());
    }
}
