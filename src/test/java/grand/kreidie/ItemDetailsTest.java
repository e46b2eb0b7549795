/*
 * Robolectric tests of the item details page reached through the drawer: title, prices, currency
 * and slides, the heart kept in the "userItems" preferences, the love button that sends one like,
 * the basket badge, the download, link and location buttons, and a slide that opens a zoomed
 * image. The helpers open, started and prefs are shared with other tests. open taps a drawer entry
 * and waits until the page's title is filled, so every check reads a loaded page.
 */
package grand.kreidie;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import grand.kreidie.server.ShopServer;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void showsTitlePricesWithTheCurrencyAndSlides() throws Exception {
        View item = open(DrawerTest.startHome(), 2);   // Shop > Featured phone: item 101
        assertEquals("Nova 1 phone", text(item, R.id.title));
        // The details page shows prices as decimals, "130.0", where the home list rows show "130".
        assertEquals("130.0", text(item, R.id.priceAfter));
        assertEquals("150.0", text(item, R.id.priceBefore));
        assertEquals("USD", text(item, R.id.curAfter));
        assertEquals("USD", text(item, R.id.curBefore));
        ViewPagerEx slides = (ViewPagerEx) item.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // Item 101 has two slides, and the first must be its main picture.
        assertEquals(2, ((InfinitePagerAdapter) slides.getAdapter()).getRealCount());
        assertTrue(((InfinitePagerAdapter) slides.getAdapter()).getRealAdapter().getSliderView(0).getUrl().endsWith("posts/item101.jpg"));   // the main picture first
    }

    @Test
    public void theHeartIsStoredAndShownAgain() throws Exception {
        MainPage home = DrawerTest.startHome();
        open(home, 2).findViewById(R.id.like).performClick();
        // Likes are kept as ids each followed by a comma, so a single like of item 101 stores
        // "101,".
        assertEquals("101,", prefs().getString("likes", ""));

        // Opening the same item again builds a new page, which has to read the stored like back
        // from the preferences.
        View again = open(home, 2);
        // liked is a field of the heart view read by reflection, since the test has no other way
        // to see its state.
        assertTrue((Boolean) ReflectionHelpers.getField(again.findViewById(R.id.like), "liked"));
        again.findViewById(R.id.like).performClick();
        // The second click removes the id again, leaving an empty string rather than a stray
        // comma.
        assertEquals("", prefs().getString("likes", ""));
    }

    @Test
    public void loveSendsLikeAndCountsOnce() throws Exception {
        final View item = open(DrawerTest.startHome(), 3);   // Shop > Special item: item 102
        // lovers is the count shown before the click; if it reads 5, the wait below expects 6.
        int lovers = Integer.parseInt(text(item, R.id.lovers_number));
        item.findViewById(R.id.love).performClick();
        TestApp.waitUntil(() -> text(item, R.id.lovers_number).equals("" + (lovers + 1)));
        // The like request must reach the server, and the item id is stored in "loves" in the same
        // comma-terminated form as likes.
        assertTrue(ShopServer.requests.contains("like"));
        assertTrue(prefs().getString("loves", "").contains("102,"));

        // sent counts the requests so far; the two further clicks must each send one, bringing the
        // total to sent + 2.
        int sent = ShopServer.requests.size();
        item.findViewById(R.id.love).performClick();
        item.findViewById(R.id.love).performClick();
        TestApp.waitUntil(() -> ShopServer.requests.size() == sent + 2);
        // Idling lets any late answers reach the view before the count is checked again.
        TestApp.idle(100);
        // The count stays at lovers + 1, so repeated loves reach the server but are counted only
        // once on the page.
        assertEquals("" + (lovers + 1), text(item, R.id.lovers_number));
    }

    @Test
    public void addToBasketRaisesTheBadge() throws Exception {
        MainPage page = DrawerTest.startHome();
        View item = open(page, 2);
        item.findViewById(R.id.addToBasket).performClick();
        item.findViewById(R.id.addToBasket).performClick();
        // Two clicks on the same item make the badge show 2, while the basket keeps one id with a
        // count of 2, both comma-terminated.
        assertEquals("2", MainPage.itemCountView.getText().toString());
        assertEquals("101,", prefs().getString("basketItems", ""));
        assertEquals("2,", prefs().getString("itemsCount", ""));
    }

    @Test
    public void fileLinkAndLocationButtonsStartTheirIntents() throws Exception {
        MainPage home = DrawerTest.startHome();
        View fair = open(home, 2, 1);   // News > Event: post 202 with a file and a link
        fair.findViewById(R.id.downloadFile).performClick();
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueued download's URI is the files URL plus the post's file path, and fetching it
        // proves the server serves a PDF there.
        assertEquals(AppHelper.filesUrl + "posts/fair_program.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertTrue(new String(TestApp.fetch(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString())).startsWith("%PDF"));
        fair.findViewById(R.id.link).performClick();
        // started reads the intent the link button started from the page's activity.
        Intent link = started(fair);
        assertEquals("https://www.example.com/fair", link.getDataString());

        View opening = open(home, 2, 0);   // News > Latest news: post 201 with a location
        assertEquals(View.VISIBLE, opening.findViewById(R.id.goLocation).getVisibility());
        opening.findViewById(R.id.goLocation).performClick();
        Intent location = started(opening);
        assertEquals(BranchLocation.class.getName(), location.getComponent().getClassName());
        // The latitude is a double extra, so it is compared within 1e-9; 0 is only the default for
        // a missing extra.
        assertEquals(33.8938, location.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void aSlideOpensZoomedImageWhoseDownloadEnqueuesTheFile() throws Exception {
        View item = open(DrawerTest.startHome(), 2);
        ((SliderLayout) item.findViewById(R.id.slider)).getCurrentSlider().getView().performClick();
        // Clicking the current slide's view starts ZoomedImage, with the picture's address in the
        // "image" extra.
        Intent zoom = started(item);
        assertEquals(ZoomedImage.class.getName(), zoom.getComponent().getClassName());

        // The zoom activity is built from the started intent itself, so it receives the same
        // "image" extra.
        ZoomedImage zoomed = Robolectric.buildActivity(ZoomedImage.class, zoom).setup().get();
        TestApp.waitUntil(() -> zoomed.image != null);   // the picture shows
        zoomed.findViewById(R.id.download).performClick();
        DownloadManager downloads = (DownloadManager) zoomed.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(zoom.getStringExtra("image").startsWith(AppHelper.filesUrl + "posts/item101"));   // a slide of item 101
        // The download enqueues exactly the address passed in the "image" extra.
        assertEquals(zoom.getStringExtra("image"), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        assertTrue(TestApp.fetch(zoom.getStringExtra("image")).length > 0);
    }

    static View open(MainPage home, int child) throws Exception {
        // Group 1 is the drawer group these tests describe as Shop, so child 2 opens item 101 and
        // child 3 item 102.
        return open(home, 1, child);
    }

    /** Opens an item page from the drawer and waits until it has loaded. */
    static View open(MainPage home, int group, int child) throws Exception {
        final MainPage page = DrawerTest.tapDrawer(home, group, child);
        final View item = DrawerTest.top(page).getView();
        // The title is empty until the page's request answers; the extra idle then lets the
        // remaining answers, such as slides and counts, settle.
        TestApp.waitUntil(() -> !text(item, R.id.title).isEmpty());
        TestApp.idle(100);
        return item;
    }

    /** The intent the page of this view started last. */
    static Intent started(View view) {
        // The view's context must be an Activity or the cast fails; Robolectric's shadow of that
        // activity records the intents it started.
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    static android.content.SharedPreferences prefs() {
        // This is the preferences file the app writes likes, loves and basket entries into, read
        // through the test application.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userItems", Context.MODE_PRIVATE);
    }
}
