/*
 * Robolectric tests of the notifications list: a first page of 20, the next page on scrolling, and
 * a tap opening a notification's own page, plus a reply that is dropped after leaving the list.
 * leaveBeforeReply is shared with OrdersTest and PartnersTest. It opens a page, goes back at once,
 * waits until the server has logged that page's request, and checks that the earlier page is on
 * top again.
 */
package grand.kreidie;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void firstPageThenTheNextOnScrollingAndATapOpensTheNotification() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.notification).performClick();
        final ListView list = (ListView) BasketTest.page(mainPage).getView().findViewById(R.id.list);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The first page holds 20 rows, and its first row is notification 26.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Notification 26", BasketTest.text(list.getChildAt(0), R.id.title));
        assertTrue(TestApp.fetch(AppHelper.filesUrl + "notifications/notification23.mp3").length > 0);   // the voice its button plays

        // Selecting 19, the last row of the first page, makes the list ask for the next page,
        // which brings the count to 25.
        list.setSelection(19);
        TestApp.waitUntil(() -> list.getAdapter().getCount() == 25);
        TestApp.waitUntil(() -> TestApp.hasPicture(list));   // the pictures of the rows shown

        // Scrolling back to the top makes child 0 notification 26 again before it is tapped.
        list.setSelection(0);
        TestApp.idle(100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Fragment page = BasketTest.page(mainPage);
        assertTrue(page instanceof NotificationFragment);
        assertEquals("Notification 26", BasketTest.text(page.getView(), R.id.title));
        assertTrue(BasketTest.text(page.getView(), R.id.details).startsWith("Details of notification number 26"));
        // The video view shows on this notification's page.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.video).getVisibility());
        assertEquals("Notification 26", MainPage.titleView.getText().toString());
    }

    @Test
    public void aReplyAfterLeavingTheListIsDropped() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        leaveBeforeReply(mainPage, "notifications", () -> mainPage.findViewById(R.id.notification).performClick());
    }

    /** Opens a page and goes back before its reply to method comes: the page under it is shown, the app runs on. */
    static void leaveBeforeReply(MainPage mainPage, String method, Runnable open) throws Exception {
        Fragment under = BasketTest.page(mainPage);
        // sent marks the requests already logged, so the wait below matches only the request that
        // open makes.
        int sent = ShopServer.requests.size();
        open.run();
        // Running the pending fragment transaction now means the back press undoes the page just
        // opened and not an earlier one.
        mainPage.getSupportFragmentManager().executePendingTransactions();
        mainPage.onBackPressed();
        TestApp.waitUntil(() -> ShopServer.requests.lastIndexOf(method) >= sent);
        // The idle gives the reply time to reach the app before the top page is compared.
        TestApp.idle(300);
        assertEquals(under, BasketTest.page(mainPage));
    }
}
