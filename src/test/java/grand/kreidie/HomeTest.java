/*
 * Robolectric tests of the home page: the icon grid, slides and item list built from the server's
 * seed, taps that open a category page and an item's details, and the loading dialog closing when
 * the server is down. Each test starts the test server, and the server-down test restarts it in a
 * finally block so later tests still find it running.
 */
package grand.kreidie;

import android.widget.ListView;

import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import grand.kreidie.server.ShopServer;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void showsIconsSlidesAndItems() throws Exception {
        MainPage page = DrawerTest.startHome();

        GridViewWithHeaderAndFooter icons = (GridViewWithHeaderAndFooter) page.findViewById(R.id.grid);
        assertEquals(2 + 6, icons.getChildCount());   // the slides header (a full row) and the six icons of the seed
        assertEquals("Phones", text(icons.getChildAt(2), R.id.title));
        assertEquals("Website", text(icons.getChildAt(7), R.id.title));

        ViewPagerEx slides = (ViewPagerEx) page.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // getRealCount gives the number of real slides rather than the count the infinite adapter
        // reports for looping.
        assertEquals(3, ((InfinitePagerAdapter) slides.getAdapter()).getRealCount());
        TestApp.waitUntil(() -> TestApp.hasPicture(slides) && TestApp.hasPicture(icons.getChildAt(2)));   // the seed's pictures arrive
        // slides in the server's order, the order their taps open: the first is "Phone of the week"
        assertTrue(((InfinitePagerAdapter) slides.getAdapter()).getRealAdapter().getSliderView(0).getUrl().endsWith("slide1.jpg"));

        ListView items = (ListView) page.findViewById(R.id.fotter_list);
        assertEquals(6, items.getChildCount());   // setting item_num_app
        assertEquals("Nova 1 phone", text(items.getChildAt(0), R.id.title));
        assertEquals("130", text(items.getChildAt(0), R.id.priceAfter));
        assertEquals("150", text(items.getChildAt(0), R.id.priceBefore));
        assertEquals("USD", text(items.getChildAt(0), R.id.curAfter));
    }

    @Test
    public void anIconOpensItsPageAndAnItemItsDetails() throws Exception {
        MainPage page = DrawerTest.startHome();
        GridViewWithHeaderAndFooter icons = (GridViewWithHeaderAndFooter) page.findViewById(R.id.grid);

        icons.performItemClick(icons.getChildAt(3), 3, 0);   // "Offers" (the first icon sits at position 2, after the header row)
        TestApp.idle(100);
        ItemsFragment offers = (ItemsFragment) DrawerTest.top(page);
        // The title bar is a static view on MainPage, so it shows the title of whichever page was
        // opened last.
        assertEquals("Offers", MainPage.titleView.getText().toString());
        final ListView offerList = (ListView) offers.getView().findViewById(R.id.list);
        TestApp.waitUntil(() -> offerList.getAdapter() != null);
        assertEquals("Fast charger", text(offerList.getAdapter().getView(1, null, offerList), R.id.title));   // after the categories row

        ListView items = (ListView) page.findViewById(R.id.fotter_list);
        // Position 1 is the second item; the tap starts a new MainPage, which follow returns so
        // the details can be read from it.
        items.performItemClick(items.getChildAt(1), 1, 0);
        MainPage details = DrawerTest.follow(page);
        assertEquals(ItemDetailsFragment.class, DrawerTest.top(details).getClass());
        assertEquals("Orbit 1 phone", MainPage.titleView.getText().toString());
        // The details view fills its title only after its own request answers, so the test polls
        // for it instead of reading it once.
        TestApp.waitUntil(() -> text(DrawerTest.top(details).getView(), R.id.title).equals("Orbit 1 phone"));
    }

    @Test
    public void aMainPageThatCannotLoadClosesItsLoadingDialog() throws Exception {
        MainPage home = DrawerTest.startHome();
        // With the server stopped the next page load fails; the finally block restarts it so the
        // following tests are not left without a server.
        ShopServer.stop();
        try {
            MainPage page = DrawerTest.tapDrawer(home, 0, -1);   // Home, while the server is down
            // The toast marks that the failed request has been handled, and only then is the
            // dialog expected to be closed.
            TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertFalse(((HomeFragment) DrawerTest.top(page)).loadingDialog.isShowing());
        } finally {
            TestApp.startServer();
        }
    }
}
