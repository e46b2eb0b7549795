/*
 * Robolectric tests of the contact form opened from the drawer's "Contact us" entry. One checks
 * the validation toasts in order, then a send stored in ShopServer.contacts, the confirmation
 * dialog and the return home. Another shows a mail or a phone alone is enough. A third shows a
 * reply arriving after the user left the form does not move the page.
 */
package grand.kreidie;

import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    /**
     * All four fields are typed each time, so every call overwrites what an earlier case left
     * behind.
     */
    static void fill(View form, String name, String mail, String phone, String message) {
        AccountTest.type(form, R.id.name, name);
        AccountTest.type(form, R.id.mail, mail);
        AccountTest.type(form, R.id.phone, phone);
        AccountTest.type(form, R.id.message, message);
    }

    @Test
    public void contactFormValidatesSendsTheMessageAndReturnsHome() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "Contact us"));
        View form = BasketTest.page(mainPage).getView();
        // Rows of mail, phone and expected toast: both empty, then a bad mail with a good phone,
        // then a good mail with a too-short phone.
        String[][] cases = {
                {"", "", "Please enter your mail or phone"},
                {"samir-at-mail", "70123456", "Please enter a valid mail"},
                {"samir@two.example", "701", "Please enter a valid phone number"}};
        for (String[] c : cases) {
            fill(form, "Samir", c[0], c[1], "Hello");
            form.findViewById(R.id.send).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With valid contact data, only the empty message is left to report.
        fill(form, "Samir", "samir@two.example", "70123456", "");
        form.findViewById(R.id.send).performClick();
        assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());

        // Index the next stored message will take, read before sending.
        int sent = ShopServer.contacts.size();
        fill(form, "Samir", "samir@two.example", "70123456", "Do you deliver on Sunday?");
        form.findViewById(R.id.send).performClick();
        // sweet() becomes non-null once the confirmation dialog appears.
        TestApp.waitUntil(() -> BasketTest.sweet() != null);
        JSONObject message = ShopServer.contacts.get(sent);
        // The sender's name is stored under "subject".
        assertEquals("Samir", message.getString("subject"));
        assertEquals("Do you deliver on Sunday?", message.getString("message"));
        assertEquals("Your message was sent", BasketTest.sweet().getContentText());
        // The message field is emptied after a successful send.
        assertEquals("", BasketTest.text(form, R.id.message));

        BasketTest.sweet().findViewById(R.id.confirm_button).performClick();
        assertTrue(BasketTest.page(mainPage) instanceof HomeFragment);
    }

    @Test
    public void aMailOrAPhoneAloneIsEnough() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "Contact us"));
        View form = BasketTest.page(mainPage).getView();
        int sent = ShopServer.contacts.size();
        fill(form, "Samir", "samir@two.example", "", "Hello");
        form.findViewById(R.id.send).performClick();
        // Waiting for each message to land keeps the two sends in order, so sent + 1 is Rana's.
        TestApp.waitUntil(() -> ShopServer.contacts.size() == sent + 1);
        fill(form, "Rana", "", "70123456", "Hello");
        form.findViewById(R.id.send).performClick();
        TestApp.waitUntil(() -> ShopServer.contacts.size() == sent + 2);
        assertEquals("70123456", ShopServer.contacts.get(sent + 1).getString("phone"));
    }

    @Test
    public void aReplyAfterLeavingTheFormIsDropped() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "Contact us"));
        View form = BasketTest.page(mainPage).getView();
        fill(form, "Samir", "samir@two.example", "70123456", "Hello");
        // With the server stopped the request fails, so its reply arrives only after the user has
        // left.
        ShopServer.stop();
        try {
            form.findViewById(R.id.send).performClick();
            mainPage.onBackPressed();   // before the reply comes
            TestApp.waitUntil(() -> shadowOf(mainPage).peekNextStartedActivity() != null);   // the no-connection page
            // Gives the late failure time to be handled before checking the page.
            TestApp.idle(300);
            assertTrue(BasketTest.page(mainPage) instanceof HomeFragment);
        } finally {
            // Restarted even on failure so later tests find the server up.
            TestApp.startServer();
        }
    }
}
