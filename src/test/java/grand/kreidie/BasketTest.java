/*
 * Robolectric tests of the basket page and of ordering, driven through the real activity against
 * the local server. A basket is set up by writing three parallel comma-terminated lists into the
 * userItems preferences. basketItems holds the item ids, itemsCount the quantity of each, and
 * basketComments the comment of each, with null for none. The helpers wait on the page's list and
 * dialogs. The tests check what is shown, the item-count badge, and what is written back to
 * preferences or to the server's orders.
 */
package grand.kreidie;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Idles 100 ms so that a just-committed fragment is in the container before it is looked up.
     */
    static Fragment page(MainPage mainPage) throws Exception {
        TestApp.idle(100);
        return mainPage.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static ListView lines(final Fragment fragment, final int count) throws Exception {
        final ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // Waits until the adapter is set and exactly count rows are laid out, so rows can then be
        // read by position.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == count);
        return list;
    }

    /** The SweetAlertDialog shown last (other dialogs, e.g. a page's loading bar, may come after it). */
    static SweetAlertDialog sweet() {
        SweetAlertDialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog && dialog.isShowing()) last = (SweetAlertDialog) dialog;
        }
        return last;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void comment(View line, String text) throws Exception {
        line.findViewById(R.id.addedCommentLayout).performClick();
        // The newest dialog is the comment prompt; its negative button saves the text, and 100 ms
        // of idling lets the line update.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText(text);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(100);
    }

    @Test
    public void basketLinesChangeWithPlusMinusDeleteAndComment() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,132,").putString("itemsCount", "2,1,")
                .putString("basketComments", "blue,null,").commit();
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.basket).performClick();
        Fragment basket = page(mainPage);
        // Prices follow from the figures: the phone costs 130 (260 for 2), so item 132 costs 320 -
        // 260 = 60.
        ListView list = lines(basket, 2);

        View phone = list.getChildAt(0);
        assertEquals("Nova 1 phone", text(phone, R.id.title));
        assertEquals("2", text(phone, R.id.quantity));
        assertEquals("260 USD", text(phone, R.id.total));
        assertEquals("blue", text(phone, R.id.addedComment));
        assertEquals("Add a comment", text(list.getChildAt(1), R.id.addedComment));
        // The product count and the badge add up quantities, 2 + 1 = 3, not lines.
        assertEquals("320", text(basket.getView(), R.id.totalPrice));
        assertEquals("(3 Products)", text(basket.getView(), R.id.basketCount));
        assertEquals("3", MainPage.itemCountView.getText().toString());

        list.getChildAt(1).findViewById(R.id.plus).performClick();
        TestApp.idle(100);
        assertEquals("2", text(list.getChildAt(1), R.id.quantity));
        // One more of item 132 adds 60, so 320 + 60 = 380, and its quantity is written back in its
        // own slot of itemsCount.
        assertEquals("380", text(basket.getView(), R.id.totalPrice));
        assertEquals("4", MainPage.itemCountView.getText().toString());
        assertEquals("2,2,", prefs("userItems").getString("itemsCount", ""));

        list.getChildAt(0).findViewById(R.id.mins).performClick();
        TestApp.idle(100);
        assertEquals("1", text(list.getChildAt(0), R.id.quantity));
        // One phone fewer takes off 130, so 380 - 130 = 250, and the product count is again 1 + 2
        // = 3.
        assertEquals("250", text(basket.getView(), R.id.totalPrice));
        assertEquals("(3 Products)", text(basket.getView(), R.id.basketCount));
        assertEquals("1,2,", prefs("userItems").getString("itemsCount", ""));

        comment(list.getChildAt(1), "");   // saved empty first, then written
        comment(list.getChildAt(1), "gift wrap");
        assertEquals("gift wrap", text(list.getChildAt(1), R.id.addedComment));
        // The first comment slot keeps "blue" while the second holds the new text.
        assertEquals("blue,gift wrap,", prefs("userItems").getString("basketComments", ""));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        SweetAlertDialog ask = sweet();
        assertEquals("Do you want to delete this item?", ask.getTitleText());
        // In this delete prompt the cancel button is the one that removes the line.
        ask.findViewById(R.id.cancel_button).performClick();
        TestApp.idle(100);
        assertEquals(1, list.getAdapter().getCount());
        // Only item 132 remains: 2 × 60 = 120, with a badge of 2 and its id alone in basketItems.
        assertEquals("120", text(basket.getView(), R.id.totalPrice));
        assertEquals("2", MainPage.itemCountView.getText().toString());
        assertEquals("132,", prefs("userItems").getString("basketItems", ""));
    }

    @Test
    public void totalsKeepDecimalsAndMinusAtOneAsksBeforeRemoving() throws Exception {
        prefs("userItems").edit().putString("basketItems", "131,133,").putString("itemsCount", "3,1,")
                .putString("basketComments", "null,null,").commit();
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.basket).performClick();
        Fragment basket = page(mainPage);
        ListView list = lines(basket, 2);
        assertEquals("19.5 USD", text(list.getChildAt(0), R.id.price));      // the discount price wins over the price
        // 19.5 × 3 = 58.5 for the line and 58.5 + 9 = 67.5 for the basket, so the totals keep
        // their decimals.
        assertEquals("58.5 USD", text(list.getChildAt(0), R.id.total));
        assertEquals("9 USD", text(list.getChildAt(1), R.id.price));
        assertEquals("67.5", text(basket.getView(), R.id.totalPrice));

        // Minus at a quantity of 1 asks before removing instead of going to 0.
        list.getChildAt(1).findViewById(R.id.mins).performClick();
        assertEquals("Do you want to delete this item?", sweet().getTitleText());
        sweet().findViewById(R.id.confirm_button).performClick();   // "No"
        TestApp.idle(100);
        // Declining keeps the line at 1 and leaves the total and the stored quantities as they
        // were.
        assertEquals("1", text(list.getChildAt(1), R.id.quantity));
        assertEquals("67.5", text(basket.getView(), R.id.totalPrice));
        assertEquals("3,1,", prefs("userItems").getString("itemsCount", ""));
    }

    @Test
    public void buyNowAsksNoteAndAddressStoresTheOrderAndOpensTheOrders() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,131,").putString("itemsCount", "2,1,")
                .putString("basketComments", "null,red,").commit();
        MainPage mainPage = AccountTest.signedIn("buyer@two.example", "1");
        mainPage.findViewById(R.id.basket).performClick();
        Fragment basket = page(mainPage);
        lines(basket, 2).getChildAt(1).findViewById(R.id.plus).performClick();   // one more charger: 299 for 4

        // Buy now first asks for a note and an address; the negative button sends them on to the
        // finish prompt.
        basket.getView().findViewById(R.id.buyNow).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.comment)).setText("ring twice");
        ((EditText) ask.findViewById(R.id.address)).setText("Main street 5");
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(100);
        SweetAlertDialog confirm = sweet();
        assertEquals("Finish the order?", confirm.getTitleText());
        // Here the cancel button confirms the order, after which the orders page opens.
        confirm.findViewById(R.id.cancel_button).performClick();
        TestApp.waitUntil(() -> page(mainPage) instanceof OrdersFragment);

        // The newest order on the local server carries the signed-in user's id, the basket ids,
        // the total of 260 + 2 × 19.5 = 299, the note and the address.
        JSONObject order = ShopServer.orders.get(ShopServer.orders.size() - 1);
        assertEquals(prefs("userSetting").getInt("id", 0), order.getInt("user_id"));
        assertEquals("101,131,", order.getString("items"));
        assertEquals(299, order.getDouble("total_price"), 0.001);
        assertEquals(299, ((BasketFragment) basket).totalPrice, 0.001);   // the figures the request carried
        assertEquals(4, ((BasketFragment) basket).totalQuantity, 0.001);
        assertEquals("ring twice", order.getString("note"));
        assertEquals("Main street 5", order.getString("address"));
        // The default "x" shows that the basket list was written as empty, not removed.
        assertEquals("", prefs("userItems").getString("basketItems", "x"));
        assertEquals("0", MainPage.itemCountView.getText().toString());   // was 4
        assertEquals("Your order was sent", sweet().getContentText());
    }

    @Test
    public void anOrderOpenedOverTheBasketLeavesTheBasketItsOwnLines() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,").putString("itemsCount", "1,")
                .putString("basketComments", "null,").commit();
        MainPage mainPage = AccountTest.signedIn("lines@two.example", "1");
        // An order of items 102 and 131 is placed directly for this user, so the order page has
        // lines the basket does not.
        new ApiRequest().sendRequest(null, new JSONObject().put("method", "buy_now").put("items", "102,131,")
                .put("count", "3,2,").put("comments", "null,null,").put("user_id", prefs("userSetting").getInt("id", 0)));
        mainPage.findViewById(R.id.basket).performClick();
        ListView list = lines(page(mainPage), 1);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "My orders"));
        ListView orders = lines(page(mainPage), 1);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        // The order shows its two lines, then two back presses leave the order and the orders
        // list.
        lines(page(mainPage), 2);
        mainPage.onBackPressed();
        mainPage.onBackPressed();
        TestApp.idle(100);
        list.getChildAt(0).findViewById(R.id.plus).performClick();
        TestApp.idle(100);
        // The plus on the basket's own line still acts on item 101 alone: one line, quantity 2,
        // and the preferences "101," and "2,".
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2", text(list.getChildAt(0), R.id.quantity));
        assertEquals("101,", prefs("userItems").getString("basketItems", ""));
        assertEquals("2,", prefs("userItems").getString("itemsCount", ""));
    }

    @Test
    public void aCommentWithACommaKeepsToItsLine() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,132,").putString("itemsCount", "1,1,")
                .putString("basketComments", "null,null,").commit();
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.basket).performClick();
        comment(lines(page(mainPage), 2).getChildAt(0), "red, large");
        mainPage.findViewById(R.id.basket).performClick();
        ListView list = lines(page(mainPage), 2);
        assertEquals("red, large", text(list.getChildAt(0), R.id.addedComment));
        assertEquals("Add a comment", text(list.getChildAt(1), R.id.addedComment));
    }

    @Test
    public void leavingTheBasketStopsItsLocationUpdates() throws Exception {
        // Fine location is granted so the basket page can request updates; the listener count
        // before it opens is the baseline.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        MainPage mainPage = TestApp.startFromSplash(null);
        int before = locations.getLocationUpdateListeners().size();
        mainPage.findViewById(R.id.basket).performClick();
        TestApp.waitUntil(() -> locations.getLocationUpdateListeners().size() > before);
        mainPage.onBackPressed();
        TestApp.idle(100);
        // Going back from the basket must bring the listener count down to the baseline.
        assertEquals(before, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void savingACommentOfAnOrdersLineLeavesTheBasketsComments() throws Exception {
        prefs("userItems").edit().putString("basketItems", "102,").putString("itemsCount", "1,")
                .putString("basketComments", "blue,").commit();
        MainPage mainPage = AccountTest.signedIn("notes@two.example", "1");
        new ApiRequest().sendRequest(null, new JSONObject().put("method", "buy_now").put("items", "102,")
                .put("count", "1,").put("comments", "null,").put("user_id", prefs("userSetting").getInt("id", 0)));
        mainPage.openMenuItem(AccountTest.menu(mainPage, "My orders"));
        ListView orders = lines(page(mainPage), 1);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        // Saving an empty comment on an order's line must leave the basket's "blue," as it was.
        comment(lines(page(mainPage), 1).getChildAt(0), "");
        assertEquals("blue,", prefs("userItems").getString("basketComments", ""));
    }

    @Test
    public void aReplyAfterLeavingTheBasketIsDropped() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,").putString("itemsCount", "1,")
                .putString("basketComments", "null,").commit();
        MainPage mainPage = TestApp.startFromSplash(null);
        // NotificationsTest.leaveBeforeReply is given the name "baskets" and the click that opens
        // the basket.
        NotificationsTest.leaveBeforeReply(mainPage, "baskets", () -> mainPage.findViewById(R.id.basket).performClick());
    }

    @Test
    public void aGuestIsToldToRegisterBeforeBuying() throws Exception {
        prefs("userItems").edit().putString("basketItems", "101,").putString("itemsCount", "1,")
                .putString("basketComments", "null,").commit();
        // No user is signed in here, so buying is refused with a register message in the
        // SweetAlert.
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.basket).performClick();
        Fragment basket = page(mainPage);
        lines(basket, 1);
        basket.getView().findViewById(R.id.buyNow).performClick();
        assertEquals("You need to register first", sweet().getContentText());
    }

    @Test
    public void anEmptyBasketShowsItsEmptyView() throws Exception {
        // With no basket lists written in this test, the empty view shows and the totals bar is
        // gone.
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.findViewById(R.id.basket).performClick();
        View basket = page(mainPage).getView();
        assertEquals(View.VISIBLE, basket.findViewById(R.id.noCartLayout).getVisibility());
        assertEquals(View.GONE, basket.findViewById(R.id.totalLayout).getVisibility());
    }
}
