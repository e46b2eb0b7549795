package grand.kreidie;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of the side drawer built from the seed's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void entriesFromTheSeedOpenTheirPagesWithTheirTitles() throws Exception {
        MainPage home = startHome();
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.left_drawer);
        ExpandableListAdapter menu = drawer.getExpandableListAdapter();
        assertEquals(18, menu.getGroupCount());   // 17 top entries of the seed + "Log in" (members on, not logged in)
        assertEquals("Shop", text(menu.getGroupView(1, false, null, drawer), R.id.title));
        // The last group, index 17, is "Log in".
        assertEquals("Log in", text(menu.getGroupView(17, false, null, drawer), R.id.title));
        assertEquals(4, menu.getChildrenCount(1));
        assertEquals("Offers & news", text(menu.getChildView(1, 1, false, null, drawer), R.id.title));

        // {group, child (-1: the entry itself), page}: one entry per page type of the menu
        Object[][] pages = {{0, -1, HomeFragment.class}, {1, 0, ItemsFragment.class}, {1, 2, ItemDetailsFragment.class},
                {1, 3, ItemDetailsFragment.class}, {2, 0, ItemDetailsFragment.class}, {2, 1, ItemDetailsFragment.class},
                {3, -1, SearchFragment.class}, {4, -1, BasketFragment.class}, {5, -1, FavouritesFragment.class},
                {6, -1, OrdersFragment.class}, {7, -1, Chat.class}, {8, -1, NotificationsFragment.class},
                {9, -1, BranchesFragment.class}, {10, -1, ContactFragment.class}, {11, -1, FaqFragment.class}, {12, -1, PartnersFragment.class},
                {13, -1, PartnersFragment.class}, {14, -1, SaidAboutUsFragment.class}, {15, -1, RegisterFragment.class}, {16, -1, UpdateProfileFragment.class},
                {17, -1, LoginFragment.class}};
        for (Object[] p : pages) {
            int group = (Integer) p[0], child = (Integer) p[1];
            // Read from the home drawer before tapping, to get the title the page should show.
            View entry = child < 0 ? menu.getGroupView(group, false, null, drawer) : menu.getChildView(group, child, false, null, drawer);
            MainPage page = tapDrawer(home, group, child);
            assertEquals(p[2], top(page).getClass());
            // Home shows the app's name instead of its entry's title.
            assertEquals(group == 0 ? "Kreidie Shop" : text(entry, R.id.title), MainPage.titleView.getText().toString());
        }
    }

    @Test
    public void backReturnsToThePreviousTitle() throws Exception {
        MainPage page = tapDrawer(startHome(), 1, 0);
        assertEquals("Phones", MainPage.titleView.getText().toString());
        page.findViewById(R.id.search).performClick();
        TestApp.idle(100);
        assertEquals("Search", MainPage.titleView.getText().toString());

        page.onBackPressed();
        assertEquals("Phones", MainPage.titleView.getText().toString());
        page.onBackPressed();
        assertTrue(page.isFinishing());   // back on the page's first screen returns to the page that opened it
    }

    // ---- shared by the other test classes that open the main page

    /** Starts the app from its splash screen and waits until the home page has loaded. */
    static MainPage startHome() throws Exception {
        MainPage page = TestApp.startFromSplash(null);
        // This list gets its adapter only once the home page has loaded.
        final ListView items = (ListView) page.findViewById(R.id.fotter_list);
        TestApp.waitUntil(() -> items.getAdapter() != null);
        return page;
    }

    /** Taps a drawer entry (child -1: a top entry) and builds the MainPage the app starts for it. */
    static MainPage tapDrawer(MainPage page, int group, int child) throws Exception {
        ExpandableListView drawer = (ExpandableListView) page.findViewById(R.id.left_drawer);
        // A group tap toggles it. Tapping an already expanded group would collapse it and hide the
        // child, so a group is tapped only when it is a top entry or is closed.
        if (child < 0 || !drawer.isGroupExpanded(group)) {
            // The click takes a flat list position, which shifts as groups expand, so it is worked
            // out from the packed position.
            drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        }
        if (child >= 0) {
            drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        }
        return follow(page);
    }

    /** Builds the MainPage that the activity started last, as Android would. */
    static MainPage follow(Activity activity) throws Exception {
        // Reading the intent removes it, so each call follows only the latest start.
        return TestApp.startMainPage(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The page shown on top is the fragment in the frame container.
     */
    static Fragment top(MainPage page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
