/*
 * Robolectric tests of a category page: a grid or list of items under a row of the other
 * categories, paging by scrolling to the end, an empty category, a failed load, and leaving a page
 * before its answer arrives. Two tests append a category to the server's shared seed and remove
 * the last one in finally, so later tests see the seed unchanged. answerAfter, also used by
 * FavouritesTest, holds the server's lock while the user's steps run. randomRow finds the strip of
 * other categories.
 */
package grand.kreidie;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import grand.kreidie.server.ShopServer;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void aCategoryListsItsItemsTheOtherCategoriesAndTheNextPage() throws Exception {
        MainPage page = DrawerTest.tapDrawer(DrawerTest.startHome(), 1, 0);   // Shop > Phones, a grid
        final GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) DrawerTest.top(page).getView().findViewById(R.id.grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null);
        assertEquals(2 + 20, grid.getAdapter().getCount());   // the categories row (two cells) and the first page
        assertEquals("Nova 1 phone", text(grid.getAdapter().getView(2, null, grid), R.id.title));
        // The first cell of the strip is the first other category in the seed.
        assertEquals("Offers & news", text(randomRow(page).getChildAt(0), R.id.title));

        ItemsFragment phones = (ItemsFragment) DrawerTest.top(page);   // another category from the strip, then back
        randomRow(page).getChildAt(0).performClick();
        // The tap replaces the phones fragment; the wait needs both a new top fragment and its
        // adapter, so the back press below comes after that page has loaded.
        TestApp.waitUntil(() -> DrawerTest.top(page) != phones && ((ItemsFragment) DrawerTest.top(page)).adapter != null);
        page.onBackPressed();
        // Selecting position 21, the last of 22 rows (2 category cells plus 20 items), scrolls to
        // the end and makes the page ask for the next page.
        grid.setSelection(21);
        TestApp.waitUntil(() -> grid.getAdapter().getCount() == 2 + 22);   // the next page: the last two phones
        // Position 23 is the last of 24 rows: two category cells and 22 phones.
        assertEquals("Pulse 4 phone", text(grid.getAdapter().getView(23, null, grid), R.id.title));

        // A null view at position 2 clicks the first item, since the two category cells come
        // before it.
        grid.performItemClick(null, 2, 0);
        MainPage details = DrawerTest.follow(page);
        assertEquals(ItemDetailsFragment.class, DrawerTest.top(details).getClass());
        assertEquals("Nova 1 phone", MainPage.titleView.getText().toString());
    }

    @Test
    public void aListStyleCategoryPagesPastItsBannerRows() throws Exception {
        MainPage page = DrawerTest.startHome();
        GridViewWithHeaderAndFooter icons = (GridViewWithHeaderAndFooter) page.findViewById(R.id.grid);
        icons.performItemClick(icons.getChildAt(2), 2, 0);   // the Phones icon opens a list: a banner after every fourth phone
        TestApp.idle(100);
        final ListView list = (ListView) DrawerTest.top(page).getView().findViewById(R.id.list);
        TestApp.waitUntil(() -> list.getAdapter() != null);
        // Selecting the last row scrolls to the end, which makes the list ask for the next page.
        list.setSelection(list.getCount() - 1);
        TestApp.waitUntil(() -> list.getCount() == 1 + 20 + 4 + 2);   // the categories row, 20 phones and 4 banners, then the last two
        // Position 26 is the last of the 27 rows counted above.
        assertEquals("Pulse 4 phone", text(list.getAdapter().getView(26, null, list), R.id.title));
    }

    @Test
    public void anEmptyCategoryShowsNoProducts() throws Exception {
        JSONArray categories = ShopServer.seed.getJSONArray("categories");
        // The added category has no items, and it is appended last so the finally block can remove
        // it by index.
        categories.put(new JSONObject().put("id", 9).put("name_ar", "أجهزة").put("name_en", "Tablets").put("image", "category9.jpg"));
        try {
            MainPage page = DrawerTest.tapDrawer(DrawerTest.startHome(), 1, 0);
            // The strip must hold two cells: the seed's other category and the new one.
            TestApp.waitUntil(() -> randomRow(page) != null && randomRow(page).getChildCount() == 2);
            assertEquals("Tablets", text(randomRow(page).getChildAt(1), R.id.title));

            randomRow(page).getChildAt(1).performClick();
            // The no-products view becomes visible only when the answer arrives, so the wait
            // checks both that the view exists and that it shows.
            TestApp.waitUntil(() -> DrawerTest.top(page).getView() != null
                    && DrawerTest.top(page).getView().findViewById(R.id.noProducts).getVisibility() == View.VISIBLE);
            assertEquals("Tablets", MainPage.titleView.getText().toString());
            assertEquals("No products", text(DrawerTest.top(page).getView(), R.id.noProducts));
        } finally {
            // Removing the added category keeps the shared seed as the other tests expect it.
            categories.remove(categories.length() - 1);
        }
    }

    @Test
    public void aCategoryOpenedWhileTheServerIsDownSaysSo() throws Exception {
        MainPage home = DrawerTest.startHome();
        ShopServer.stop();
        try {
            MainPage page = DrawerTest.tapDrawer(home, 1, 0);
            TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // The failed load shows the connection_error string as a toast and also starts
            // NoConnection.
            assertEquals(page.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertEquals(NoConnection.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        } finally {
            TestApp.startServer();
        }
    }

    @Test
    public void leavingAnEmptyCategoryBeforeItsAnswerArrives() throws Exception {
        JSONArray categories = ShopServer.seed.getJSONArray("categories");
        categories.put(new JSONObject().put("id", 9).put("name_ar", "أجهزة").put("name_en", "Tablets").put("image", "category9.jpg"));
        try {
            MainPage page = DrawerTest.tapDrawer(DrawerTest.startHome(), 1, 0);
            TestApp.waitUntil(() -> randomRow(page) != null && randomRow(page).getChildCount() == 2);
            Fragment phones = DrawerTest.top(page);
            // The tap on the empty category and the back press both happen while answers are held,
            // so the items answer arrives after that page was left.
            answerAfter("items_and_random_items", () -> {
                randomRow(page).getChildAt(1).performClick();
                TestApp.idle(100);
                page.onBackPressed();   // the user goes back before the answer arrives
                TestApp.idle(100);
                return null;
            });
            // The phones fragment must still be on top after the late answer.
            assertEquals(phones, DrawerTest.top(page));
        } finally {
            categories.remove(categories.length() - 1);
        }
    }

    @Test
    public void aCategoryShowsItsFirstPageAgainAfterTheBasket() throws Exception {
        MainPage page = DrawerTest.tapDrawer(DrawerTest.startHome(), 1, 0);   // Shop > Phones, a grid
        ItemsFragment phones = (ItemsFragment) DrawerTest.top(page);
        TestApp.waitUntil(() -> phones.adapter != null);
        page.findViewById(R.id.basket).performClick();   // the basket takes the page's place
        TestApp.idle(100);
        // Going back from the basket returns to the phones fragment, which builds its view again.
        page.onBackPressed();
        final GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) phones.getView().findViewById(R.id.grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null);
        // Position 2 holds the first item again, showing the category reloaded from its first
        // page.
        assertEquals("Nova 1 phone", text(grid.getAdapter().getView(2, null, grid), R.id.title));
    }

    /** Runs the user's steps while the server holds back its answers, then lets its answer to method arrive. */
    static void answerAfter(String method, Callable<?> steps) throws Exception {
        // sent is read while the lock is still held, so the wait below matches only a request for
        // method logged after the steps, once the server is free to answer.
        final int sent;
        // The lock is a static field of ShopServer read by reflection; holding it keeps the
        // server's answers back.
        synchronized (ReflectionHelpers.getStaticField(ShopServer.class, "lock")) {
            steps.call();
            sent = ShopServer.requests.size();
        }
        TestApp.waitUntil(() -> ShopServer.requests.lastIndexOf(method) >= sent);
        // A full second lets the late answer reach the app before the caller checks which page is
        // on top.
        TestApp.idle(1000);
    }

    /** The row of the other categories shown above the items. */
    static ViewGroup randomRow(MainPage page) {
        View random = DrawerTest.top(page).getView().findViewById(R.id.random_grid);
        // Returns null while the top page has no random_grid, so waits can poll before the strip
        // exists; otherwise it returns the grid's first child, the row of cells.
        return random == null ? null : (ViewGroup) ((ViewGroup) random).getChildAt(0);
    }
}
