/*
 * Opens the "What they said" page against the seeded said_about_us entries and checks which entry
 * is shown after arrow and grid taps. One test empties the server's list and puts it back
 * afterwards. Another checks that a reply reaching a page already left is dropped.
 */
package grand.kreidie;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SaidAboutUsTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void firstEntryShownAndArrowsAndGridSwitchEntries() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "What they said"));
        final View page = BasketTest.page(mainPage).getView();
        // The entry grid is the first child of saidGrid; its three children match the three seeded
        // entries.
        final ViewGroup grid = (ViewGroup) ((ViewGroup) page.findViewById(R.id.saidGrid)).getChildAt(0);
        TestApp.waitUntil(() -> grid.getChildCount() == 3);
        assertEquals("Sami", BasketTest.text(page, R.id.companyName));
        assertEquals("Excellent service and fast delivery.", BasketTest.text(page, R.id.whatSaid));

        // Seeded order is Sami, Rana, Al Nour company, so right from Sami shows Rana.
        page.findViewById(R.id.rightArrow).performClick();
        assertEquals("Rana", BasketTest.text(page, R.id.companyName));
        page.findViewById(R.id.leftArrow).performClick();
        // Left from Rana gives Sami, and left again wraps from the first entry to the last one.
        page.findViewById(R.id.leftArrow).performClick();
        assertEquals("Al Nour company", BasketTest.text(page, R.id.companyName));
        // Tapping grid entry 1 shows Rana, and the arrows then move on from there.
        grid.getChildAt(1).performClick();
        assertEquals("Rana", BasketTest.text(page, R.id.companyName));
        assertEquals("Fair prices and a friendly team.", BasketTest.text(page, R.id.whatSaid));
        page.findViewById(R.id.rightArrow).performClick();   // goes on from the tapped entry
        assertEquals("Al Nour company", BasketTest.text(page, R.id.companyName));
    }

    @Test
    public void withNothingSaidTheArrowsShowNothing() throws Exception {
        // The seeded list is saved and put back in finally, so a failing check cannot leave other
        // tests with no entries.
        JSONArray said = ShopServer.seed.getJSONArray("said_about_us");
        ShopServer.seed.put("said_about_us", new JSONArray());
        try {
            MainPage mainPage = TestApp.startFromSplash(null);
            // Counting first makes the wait below pass only on a said_about_us request sent by
            // this page.
            int sent = ShopServer.requests.size();
            mainPage.openMenuItem(AccountTest.menu(mainPage, "What they said"));
            View page = BasketTest.page(mainPage).getView();
            TestApp.waitUntil(() -> ShopServer.requests.lastIndexOf("said_about_us") >= sent);
            // Gives the empty answer time to be handled before the arrows are tapped.
            TestApp.idle(200);
            page.findViewById(R.id.rightArrow).performClick();
            page.findViewById(R.id.leftArrow).performClick();
            // With no entries the arrows leave the name empty and throw nothing.
            assertEquals("", BasketTest.text(page, R.id.companyName));
        } finally {
            ShopServer.seed.put("said_about_us", said);
        }
    }

    @Test
    public void aReplyAfterLeavingWhatTheySaidIsDropped() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        // Passes the request name and the action that opens the page.
        NotificationsTest.leaveBeforeReply(mainPage, "said_about_us", () -> mainPage.openMenuItem(AccountTest.menu(mainPage, "What they said")));
    }
}
