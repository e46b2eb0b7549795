/*
 * Drives the registration page against the in-process ShopServer. Each test opens the page from
 * the menu and waits for the nine views built from the server's extra fields. It fills the fixed
 * inputs and the extra ones, taps sign up, and checks the message shown or the user record the
 * server stored. serveFields and restoreSeed share the static seededFields: the seed's field list
 * is saved once and every change starts from that saved text. tearDown restores that list and
 * turns mail activation off, so each test starts from the same server data; tests that change the
 * fields call open again to show the new list.
 */
package grand.kreidie;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The activity under test, shared by every test; setUp builds it from the splash screen.
     */
    MainPage mainPage;
    /**
     * The register page's root view, replaced on each open; it is null only before the first open.
     */
    View form;
    /**
     * The layout holding one view per extra field; the tests reach fields by child index (0 second
     * phone, 2 check box, 4 city spinner, 5 attach, 6 work mail, 8 date).
     */
    LinearLayout fields;

    static String seededFields;   // the server's form fields as seeded, put back after each test

    @Before
    public void setUp() throws Exception {
        // The server has to run before the splash screen starts, since the app is pointed at its
        // base URL here.
        TestApp.startServer();
        mainPage = TestApp.startFromSplash(null);
        open();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so a changed seed never leaks into the next test.
        restoreSeed();
    }

    /**
     * Resets the two seed values that tests change; register_fields is put back only once
     * serveFields has saved it, and a seed nobody changed is left as it is.
     */
    static void restoreSeed() throws Exception {
        ShopServer.seed.getJSONObject("settings").put("email_activation", "0");
        if (seededFields != null) ShopServer.seed.put("register_fields", new JSONArray(seededFields));
    }

    /** Has the server list its seeded form fields with a change to their JSON text. */
    static void serveFields(String text, String replacement) throws Exception {
        // Saved only on the first call, so each later replacement works on the seeded text and not
        // on an already changed one.
        if (seededFields == null) seededFields = ShopServer.seed.getJSONArray("register_fields").toString();
        // String.replace changes every occurrence; for example "[{" becomes a new field object
        // followed by the old first one.
        ShopServer.seed.put("register_fields", new JSONArray(seededFields.replace(text, replacement)));
    }

    void open() throws Exception {
        if (form != null) {   // the page shown is not opened again: another one first
            mainPage.openMenuItem(AccountTest.menu(mainPage, "Log in"));
            TestApp.idle(100);
        }
        // Opens the page through the same menu entry a user would tap; the page's view is taken
        // from the fragment now shown.
        mainPage.openMenuItem(AccountTest.menu(mainPage, "Register"));
        form = BasketTest.page(mainPage).getView();
        fields = (LinearLayout) form.findViewById(R.id.registerLayout);
        // Polls every 20 ms for up to 20 s until all nine field views are built; it fails with
        // "timed out" if the list never arrives.
        TestApp.waitUntil(() -> fields.getChildCount() == 9);
    }

    /**
     * Confirm is a separate argument so a test can make it differ from the password.
     */
    void fill(String name, String phone, String mail, String password, String confirm) {
        AccountTest.type(form, R.id.name, name);
        AccountTest.type(form, R.id.phone, phone);
        AccountTest.type(form, R.id.mail, mail);
        AccountTest.type(form, R.id.password, password);
        AccountTest.type(form, R.id.confirmPassword, confirm);
    }

    /**
     * Taps sign up and waits until the app starts another activity, which is how a successful sign
     * up ends here.
     */
    Intent signUp() throws Exception {
        form.findViewById(R.id.signUp).performClick();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each started intent once, so the array keeps the one
        // the lambda found.
        TestApp.waitUntil(() -> (next[0] = shadowOf(mainPage).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Returns the first stored user with this mail, or null; optString gives "" for a user with no
     * email key, so such a user never matches and never throws.
     */
    static JSONObject user(String mail) {
        for (JSONObject user : ShopServer.users) if (user.optString("email").equals(mail)) return user;
        return null;
    }

    @Test
    public void theFormShowsTheServerFieldsAndValidates() throws Exception {
        assertEquals("Second phone", ((TextInputLayout) fields.getChildAt(0)).getHint().toString());
        assertEquals("Subscribe to the newsletter", ((CheckBox) fields.getChildAt(2)).getText().toString());
        assertEquals(3, ((Spinner) fields.getChildAt(4)).getCount());

        // With every input empty, the first check to fail is the one for missing data.
        form.findViewById(R.id.signUp).performClick();
        assertEquals("Please fill in all the data", BasketTest.sweet().getContentText());
        fill("Nour", "7110101", "nour-at-mail", "pw1", "pw1");
        form.findViewById(R.id.signUp).performClick();
        assertEquals("Wrong mail address", BasketTest.sweet().getContentText());
        fill("Nour", "7110101", "nour@two.example", "pw1", "pw2");
        form.findViewById(R.id.signUp).performClick();
        assertEquals("The passwords do not match", BasketTest.sweet().getContentText());
        // Lets any request the taps might have sent reach the server before checking that no user
        // was stored.
        TestApp.idle(300);
        assertEquals(null, user("nour@two.example"));
    }

    @Test
    public void registerSendsEachFieldTypeUnderItsKeyAndRestartsSignedIn() throws Exception {
        fill("Hadi", "7110102", "hadi@two.example", "pw1", "pw1");
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("7110103");
        ((CheckBox) fields.getChildAt(2)).setChecked(true);
        ((Spinner) fields.getChildAt(4)).setSelection(1);
        ((TextInputLayout) fields.getChildAt(6)).getEditText().setText("work@hadi.example");
        // The date field opens a DatePickerDialog; its month is zero based, so 2 here is March,
        // and the stored date reads "15/3/2000".
        fields.getChildAt(8).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2000, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's answer reach the field before the form is read.
        TestApp.idle(50);
        Intent next = signUp();

        // A successful sign up starts the app over from the splash screen.
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("You registered successfully", ShadowToast.getTextOfLatestToast());
        JSONObject user = user("hadi@two.example");
        assertEquals("7110103", user.getString("phone2"));
        assertFalse(user.has("address"));                        // required and left empty: not sent
        assertEquals(1, user.getInt("newsletter"));               // a check box is sent as a boolean
        assertEquals("Tripoli", user.getString("city"));
        assertEquals("ID picture", user.getString("id_picture")); // an attach field sends its button text
        assertEquals("work@hadi.example", user.getString("work_mail"));
        assertEquals("15/3/2000", user.getString("birth_date"));
        assertFalse(user.has("hidden_field") || user.has("reserved_field"));
        // Activation is off (restoreSeed), so the account is stored active.
        assertEquals("1", user.getString("active"));

        // Starting from the returned intent shows the restarted app opening signed in with the new
        // user's id.
        MainPage restarted = TestApp.startFromSplash(next);
        assertEquals(2, restarted.getIntent().getIntExtra("fragmentType", 0));
        assertEquals(user.getInt("id"), BasketTest.prefs("userSetting").getInt("id", 0));
    }

    @Test
    public void aUsedMailIsRefused() throws Exception {
        // Stores a user with this mail first, so the form's sign up hits a used mail.
        AccountTest.register("taken@two.example", "1");
        fill("Maya", "7110104", "taken@two.example", "pw1", "pw1");
        form.findViewById(R.id.signUp).performClick();
        // The refusal arrives as a toast once the server has answered, hence the wait.
        TestApp.waitUntil(() -> "This mail or phone is already registered".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Turns mail activation on, in the app's settings and the server's, and signs up: the code dialog. */
    android.support.v7.app.AlertDialog signUpWithActivation() throws Exception {
        // Activation is turned on in the app's in-memory cache, its stored cache and the server's
        // settings, so app and server agree.
        AppHelper.cacheMap.put("email_activation", "1");
        BasketTest.prefs("cacheSetting").edit().putString("email_activation", "1").commit();
        ShopServer.seed.getJSONObject("settings").put("email_activation", "1");
        form.findViewById(R.id.signUp).performClick();
        // Waits for the code dialog, which appears once the server has answered the sign up.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withMailActivationTheMailedCodeIsAskedFirst() throws Exception {
        fill("Rita", "7110105", "rita@two.example", "pw1", "pw1");
        android.support.v7.app.AlertDialog codeDialog = signUpWithActivation();
        // The last code the server recorded is the one mailed for this sign up.
        JSONObject mailed = ShopServer.codes.get(ShopServer.codes.size() - 1);
        assertEquals("rita@two.example", mailed.getString("mail"));
        ((EditText) codeDialog.findViewById(R.id.code)).setText(mailed.getString("code"));

        // In this dialog the negative button submits the typed code.
        codeDialog.getButton(android.app.Dialog.BUTTON_NEGATIVE).performClick();
        final Intent[] next = new Intent[1];
        TestApp.waitUntil(() -> (next[0] = shadowOf(mainPage).getNextStartedActivity()) != null);
        // Signing up through the code dialog stores the user with active set to "0".
        assertEquals("0", user("rita@two.example").getString("active"));
    }

    @Test
    public void withMailActivationOnlyTheMailedCodeRegisters() throws Exception {
        fill("Zein", "7110112", "zein@two.example", "pw1", "pw1");
        android.support.v7.app.AlertDialog codeDialog = signUpWithActivation();
        EditText code = (EditText) codeDialog.findViewById(R.id.code);
        assertEquals("", code.getText().toString());   // the user types what was mailed
        // Any text other than the mailed code will do here.
        code.setText("000000x");
        // Requests are counted before the tap, so the wait below only passes on a register request
        // sent after it.
        int asked = ShopServer.requests.size();
        codeDialog.getButton(android.app.Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> ShopServer.requests.lastIndexOf("register") >= asked);
        TestApp.idle(300);
        assertEquals(null, user("zein@two.example"));
        // The dialog stays open after a wrong code so the user can try again.
        assertTrue(codeDialog.isShowing());

        // Types the mailed code into the same dialog, which now completes the sign up.
        code.setText(ShopServer.codes.get(ShopServer.codes.size() - 1).getString("code"));
        codeDialog.getButton(android.app.Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> shadowOf(mainPage).getNextStartedActivity() != null);
        assertEquals("Zein", user("zein@two.example").getString("name"));
    }

    @Test
    public void aRequiredChoiceLeftEmptyStopsTheSignUp() throws Exception {
        serveFields("\"Beirut,", "\",Beirut,");   // the city's first choice is empty
        open();
        fill("Lama", "7110108", "lama@two.example", "pw1", "pw1");
        form.findViewById(R.id.signUp).performClick();
        // An empty required choice is reported in a toast, not in the alert the fixed inputs use.
        assertEquals("Please fill in all the data", ShadowToast.getTextOfLatestToast());

        ((Spinner) fields.getChildAt(4)).setSelection(1);
        signUp();
        assertEquals("Beirut", user("lama@two.example").getString("city"));
    }

    @Test
    public void aFieldWithoutViewLeavesTheOthersUnderTheirNames() throws Exception {
        // Puts a type 5 field named hidden_first before the others; child 0 is still the second
        // phone below, so that field adds no view.
        serveFields("[{", "[{\"type\":5,\"title_en\":\"Hidden\",\"filed_name\":\"hidden_first\",\"required\":0},{");
        open();
        fill("Dana", "7110106", "dana@two.example", "pw1", "pw1");
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("7110107");
        signUp();
        JSONObject user = user("dana@two.example");
        assertEquals("7110107", user.getString("phone2"));
        // The field without a view is not sent.
        assertFalse(user.has("hidden_first"));
    }

    @Test
    public void aSecondSignUpAfterAUsedMailSendsTheFieldsAsNowFilled() throws Exception {
        AccountTest.register("used@two.example", "1");
        fill("Sara", "7110109", "used@two.example", "pw1", "pw1");
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("7110110");
        form.findViewById(R.id.signUp).performClick();
        TestApp.waitUntil(() -> "This mail or phone is already registered".equals(ShadowToast.getTextOfLatestToast()));

        // Only the mail and the second phone change; the next sign up has to send those new
        // values.
        AccountTest.type(form, R.id.mail, "sara@two.example");
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("7110111");
        signUp();
        // The value typed after the refusal (7110111) is stored, not the first one (7110110).
        assertEquals("7110111", user("sara@two.example").getString("phone2"));
    }

    @Test
    public void theAttachFieldOpensAPickerThatAnswersTheApp() throws Exception {
        // Child 5 is the attach field; tapping it starts a GET_CONTENT picker for a result.
        fields.getChildAt(5).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mainPage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.requestCode >= 0);   // the picked file is answered to the page
    }
}
