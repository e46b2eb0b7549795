/*
 * Robolectric tests of the favourites page opened from the home page. Liking rows of the home item
 * list and then opening favourites lists exactly those items. With no likes, the empty view and
 * its message show. Going back before the server answers leaves the home page on top. Each test
 * starts the test server first and builds the home page through the drawer test helpers.
 */
package grand.kreidie;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void likedItemsAreListed() throws Exception {
        MainPage page = DrawerTest.startHome();
        ListView home = (ListView) page.findViewById(R.id.fotter_list);
        home.getChildAt(1).findViewById(R.id.like).performClick();   // the heart of "Orbit 1 phone"
        home.getChildAt(3).findViewById(R.id.like).performClick();   // and of "Pulse 1 phone"

        // Favourites are opened only after both hearts are set, so the page built next has both
        // liked items to list.
        page.findViewById(R.id.favourite).performClick();
        TestApp.idle(100);
        final ListView favourites = (ListView) DrawerTest.top(page).getView().findViewById(R.id.list);
        // The adapter is set only once the server's answer arrives, so without this wait the count
        // check would read a list with no adapter.
        TestApp.waitUntil(() -> favourites.getAdapter() != null);
        assertEquals(2, favourites.getCount());
        assertEquals("Orbit 1 phone", text(favourites.getAdapter().getView(0, null, favourites), R.id.title));
        assertEquals("Pulse 1 phone", text(favourites.getAdapter().getView(1, null, favourites), R.id.title));
        // Row 1 is the second liked item, so this old price belongs to that item and not to the
        // first.
        assertEquals("225", text(favourites.getAdapter().getView(1, null, favourites), R.id.priceBefore));
    }

    @Test
    public void withoutLikesTheEmptyViewShows() throws Exception {
        MainPage page = DrawerTest.startHome();
        page.findViewById(R.id.favourite).performClick();
        TestApp.idle(100);
        View favourites = DrawerTest.top(page).getView();
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.noCartLayout).getVisibility());
        assertEquals("You have no favourites yet", text(favourites, R.id.noCart));
    }

    @Test
    public void leavingTheFavouritesBeforeTheirAnswerArrives() throws Exception {
        MainPage page = DrawerTest.startHome();
        ((ListView) page.findViewById(R.id.fotter_list)).getChildAt(1).findViewById(R.id.like).performClick();
        // The favourites tap and the back press run while the server holds back its answers, so
        // the favourites answer arrives only after the page has been left.
        ItemsTest.answerAfter("favourites", () -> {
            page.findViewById(R.id.favourite).performClick();
            TestApp.idle(100);
            page.onBackPressed();
            TestApp.idle(100);
            return null;
        });
        // After the late answer the home fragment must still be on top, not replaced by the
        // favourites page.
        assertEquals(HomeFragment.class, DrawerTest.top(page).getClass());
    }
}
