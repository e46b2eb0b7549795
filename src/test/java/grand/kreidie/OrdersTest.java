/*
 * Robolectric tests of the orders pages for a signed-in user. An order placed directly through
 * ApiRequest shows in the list with its total and a status text and colour. Tapping it opens its
 * lines read only. The second test uses leaveBeforeReply to check that a late orders reply is
 * dropped.
 */
package grand.kreidie;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import grand.kreidie.core.helpers.ApiRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void ordersShowTheirStatusColourAndATapShowsTheLinesReadOnly() throws Exception {
        MainPage mainPage = AccountTest.signedIn("orders@two.example", "1");
        // The user id comes from the "userSetting" preferences written at sign-in; 0 is only the
        // default when it is missing.
        int userId = BasketTest.prefs("userSetting").getInt("id", 0);
        // Items, counts and comments are comma-terminated lists matched by position, so item 102
        // comes three times and item 131 twice; the status given here is what the list row then
        // shows.
        new ApiRequest().sendRequest(null, new JSONObject().put("method", "buy_now").put("items", "102,131,")
                .put("count", "3,2,").put("comments", "fast,null,").put("user_id", userId).put("status", 2));

        mainPage.openMenuItem(AccountTest.menu(mainPage, "My orders"));
        Fragment orders = BasketTest.page(mainPage);
        ListView list = BasketTest.lines(orders, 1);
        View row = list.getChildAt(0);
        assertEquals(View.GONE, orders.getView().findViewById(R.id.noOrders).getVisibility());
        // The row total is checked again on the details page below.
        assertEquals("564", BasketTest.text(row, R.id.total));
        TextView status = (TextView) row.findViewById(R.id.orderCase);
        assertEquals("قيد المراجعة", status.getText().toString());
        assertEquals(Color.parseColor("#f39c12"), status.getCurrentTextColor());

        list.performItemClick(row, 0, 0);
        Fragment order = BasketTest.page(mainPage);
        ListView lines = BasketTest.lines(order, 2);
        assertEquals(View.VISIBLE, order.getView().findViewById(R.id.orderDetailsLayout).getVisibility());
        assertEquals(BasketTest.text(row, R.id.orderNumber), BasketTest.text(order.getView(), R.id.orderNumber));
        // The buy button is hidden because this is an order already placed.
        assertEquals(View.GONE, order.getView().findViewById(R.id.buyNow).getVisibility());
        assertEquals("Orbit 1 phone", BasketTest.text(lines.getChildAt(0), R.id.title));
        assertEquals("3", BasketTest.text(lines.getChildAt(0), R.id.quantity));
        assertEquals("fast", BasketTest.text(lines.getChildAt(0), R.id.addedComment));
        assertEquals("564", BasketTest.text(order.getView(), R.id.totalPrice));
        // The plus, minus and delete buttons of the second line are invisible, so a placed order's
        // lines cannot be changed.
        for (int id : new int[]{R.id.plus, R.id.mins, R.id.delete}) {
            assertEquals(View.INVISIBLE, lines.getChildAt(1).findViewById(id).getVisibility());
        }
    }

    @Test
    public void aReplyAfterLeavingTheOrdersIsDropped() throws Exception {
        MainPage mainPage = AccountTest.signedIn("early@two.example", "1");
        NotificationsTest.leaveBeforeReply(mainPage, "orders", () -> mainPage.openMenuItem(AccountTest.menu(mainPage, "My orders")));
    }
}
