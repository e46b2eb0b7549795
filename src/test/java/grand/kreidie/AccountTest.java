/*
 * Robolectric tests of signing in, signing out, the inactive-user page and the update-profile
 * form, run against the local server that TestApp starts before each test. Users are created by
 * sending a register request straight to that server. A signed-in state is made by writing the
 * userSetting preferences before the app starts from its splash screen. The form tests wait for
 * the server-built fields, edit the views by id, and check the server's stored user through
 * RegisterTest.user.
 */
package grand.kreidie;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import grand.kreidie.core.helpers.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        RegisterTest.restoreSeed();
    }

    /** A user registered on the server (password "secret"); active "1" or "0". */
    static void register(String mail, String active) throws Exception {
        // sendRequest runs synchronously here, so the user exists before the app starts; the null
        // url takes the static ApiRequest.url or the default service address.
        new ApiRequest().sendRequest(null, new JSONObject().put("method", "register").put("email", mail)
                .put("name", "Sam").put("password", "secret").put("active", active).put("address", "Hamra street")
                .put("phone2", "09112233"));   // number-like, with a leading zero
    }

    /** Starts the app with a registered user stored as the app stores a signed-in user. */
    static MainPage signedIn(String mail, String active) throws Exception {
        register(mail, active);
        BasketTest.prefs("userSetting").edit().putBoolean("login", true).putString("mail", mail)
                .putString("password", "secret").commit();
        return TestApp.startFromSplash(null);
    }

    static MenuEntry menu(MainPage mainPage, String title) {
        // A missing title fails the test with that title as the message.
        for (MenuEntry record : mainPage.menuItems) if (record.getTitle().equals(title)) return record;
        throw new AssertionError(title);
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Opens the update-profile form and waits for its server fields. */
    static View updateForm(MainPage mainPage) throws Exception {
        mainPage.openMenuItem(menu(mainPage, "Update profile"));
        final View form = BasketTest.page(mainPage).getView();
        // Nine child views is the full form for the served field list; the later tests rely on the
        // positions of those children.
        TestApp.waitUntil(() -> ((LinearLayout) form.findViewById(R.id.registerLayout)).getChildCount() == 9);
        return form;
    }

    @Test
    public void loginPageSignsInAndSaysWhenCredentialsAreWrong() throws Exception {
        register("lina@two.example", "1");
        final MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(menu(mainPage, "Log in"));
        View login = BasketTest.page(mainPage).getView();

        type(login, R.id.mailPhone, "lina@two.example");
        type(login, R.id.loginPassword, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // After the error toast the same login views are filled again for the second try.
        TestApp.waitUntil(() -> "Wrong mail, phone or password".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.loginPassword, "secret");
        login.findViewById(R.id.loginButton).performClick();
        // Success shows in the stored credentials and in the app restarting through SplashScreen.
        TestApp.waitUntil(() -> BasketTest.prefs("userSetting").getBoolean("login", false));
        assertEquals("lina@two.example", BasketTest.prefs("userSetting").getString("mail", ""));
        assertEquals("secret", BasketTest.prefs("userSetting").getString("password", ""));
        assertEquals(SplashScreen.class.getName(), shadowOf(mainPage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheUserAndRestarts() throws Exception {
        MainPage mainPage = signedIn("omar@two.example", "1");
        assertTrue(BasketTest.prefs("userSetting").getInt("id", 0) > 0);
        mainPage.openMenuItem(menu(mainPage, "Log out"));
        // The defaults differ from the expected values (-1, "x", true), so each assertion proves
        // the key was written and is not merely absent.
        assertEquals(0, BasketTest.prefs("userSetting").getInt("id", -1));
        assertEquals("", BasketTest.prefs("userSetting").getString("mail", "x"));
        assertEquals(false, BasketTest.prefs("userSetting").getBoolean("login", true));
        assertEquals(SplashScreen.class.getName(), shadowOf(mainPage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInactiveUserSeesTheActivationPage() throws Exception {
        MainPage mainPage = signedIn("new@two.example", "0");
        // Registering with active "0" makes the app open AwaitingApprovalFragment for the
        // signed-in user.
        assertTrue(BasketTest.page(mainPage) instanceof AwaitingApprovalFragment);
    }

    @Test
    public void updateProfileChangesTheUserAndRestartsWithTheNewData() throws Exception {
        MainPage mainPage = signedIn("rami@two.example", "1");
        mainPage.openMenuItem(menu(mainPage, "Update profile"));
        final View form = BasketTest.page(mainPage).getView();
        final LinearLayout fields = (LinearLayout) form.findViewById(R.id.registerLayout);
        // This test waits only for the first field, then reads child 1, the address input filled
        // from the registered user.
        TestApp.waitUntil(() -> fields.getChildCount() > 0);
        assertEquals("Update profile", BasketTest.text(form, R.id.signUp));
        assertEquals("Sam", BasketTest.text(form, R.id.name));
        assertEquals("rami@two.example", BasketTest.text(form, R.id.mail));
        assertEquals("Hamra street", ((TextInputLayout) fields.getChildAt(1)).getEditText().getText().toString());

        type(form, R.id.name, "Rami K");
        type(form, R.id.phone, "7110199");
        form.findViewById(R.id.signUp).performClick();
        // The activity finishing marks a saved profile; the server's stored user is then checked
        // directly.
        TestApp.waitUntil(() -> mainPage.isFinishing());
        JSONObject user = RegisterTest.user("rami@two.example");
        assertEquals("Rami K", user.getString("name"));
        assertEquals("7110199", user.getString("phone"));

        // Starting again from the intent the form launched shows the new name reaching the local
        // preferences.
        TestApp.startFromSplash(shadowOf(mainPage).getNextStartedActivity());
        assertEquals("Rami K", BasketTest.prefs("userSetting").getString("name", ""));
    }

    @Test
    public void updateProfileKeepsTheFieldsAfterAFieldWithoutViewUnderTheirNames() throws Exception {
        // The replacement puts a type 5 field named hidden_first before the served fields. The
        // form makes no view for it, yet the saved user must keep its address and gain no
        // hidden_first.
        RegisterTest.serveFields("[{", "[{\"type\":5,\"title_en\":\"Hidden\",\"filed_name\":\"hidden_first\",\"required\":0},{");
        MainPage mainPage = signedIn("hani@two.example", "1");
        View form = updateForm(mainPage);
        type(form, R.id.name, "Hani K");
        form.findViewById(R.id.signUp).performClick();
        TestApp.waitUntil(() -> mainPage.isFinishing());
        JSONObject user = RegisterTest.user("hani@two.example");
        assertEquals("Hamra street", user.getString("address"));
        assertFalse(user.has("hidden_first"));
    }

    @Test
    public void updateProfileStopsAtARequiredChoiceLeftEmpty() throws Exception {
        RegisterTest.serveFields("\"Beirut,", "\",Beirut,");   // the city's first choice is empty
        MainPage mainPage = signedIn("hala@two.example", "1");
        View form = updateForm(mainPage);
        type(form, R.id.name, "Hala K");
        form.findViewById(R.id.signUp).performClick();
        // The toast comes at once, and after 500 ms the page is still open and the server's name
        // is still Sam.
        assertEquals("Please fill in all the data", ShadowToast.getTextOfLatestToast());
        TestApp.idle(500);
        assertFalse(mainPage.isFinishing());
        assertEquals("Sam", RegisterTest.user("hala@two.example").getString("name"));

        ((Spinner) ((LinearLayout) form.findViewById(R.id.registerLayout)).getChildAt(4)).setSelection(2);
        form.findViewById(R.id.signUp).performClick();
        TestApp.waitUntil(() -> mainPage.isFinishing());
        assertEquals("Tripoli", RegisterTest.user("hala@two.example").getString("city"));
    }

    @Test
    public void updateProfileSendsANumberLikeFieldBackAsItWasWritten() throws Exception {
        MainPage mainPage = signedIn("rana@two.example", "1");
        View form = updateForm(mainPage);
        form.findViewById(R.id.signUp).performClick();
        TestApp.waitUntil(() -> mainPage.isFinishing());
        // No field is edited, and the leading zero of 09112233 must come back as written, not as
        // the number 9112233.
        assertEquals("09112233", RegisterTest.user("rana@two.example").getString("phone2"));
    }
}
