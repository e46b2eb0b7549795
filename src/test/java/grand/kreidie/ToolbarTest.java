/*
 * Robolectric tests of the home page's toolbar, each begun by DrawerTest.startHome once setUp has
 * called TestApp.startServer. One test clicks four icons in turn and checks the top fragment and
 * the title after each, then checks the chat icon. The other switches to Arabic and back through
 * restartIn. restartIn clicks the language icon, uses find to reach the popup's ListView, and
 * clicks the item with the language's text. It then expects the page to finish and start
 * SplashScreen, whose intent TestApp.startFromSplash turns into the new MainPage.
 */
package grand.kreidie;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void iconsOpenTheirPages() throws Exception {
        MainPage page = DrawerTest.startHome();
        // Each row holds a view id, the expected top fragment class and the expected title;
        // because the array is Object[][], the id needs the Integer cast below.
        Object[][] icons = {{R.id.search, SearchFragment.class, "Search"}, {R.id.favourite, FavouritesFragment.class, "Favourites"},
                {R.id.notification, NotificationsFragment.class, "Notifications"}, {R.id.basket, BasketFragment.class, "Basket"}};
        for (Object[] icon : icons) {
            page.findViewById((Integer) icon[0]).performClick();
            TestApp.idle(100);
            assertEquals(icon[1], DrawerTest.top(page).getClass());
            assertEquals(icon[2], MainPage.titleView.getText().toString());
        }
        page.findViewById(R.id.chat).performClick();
        // Chat is checked on the page DrawerTest.follow returns, not on page, and without the idle
        // call used for the other icons.
        assertEquals(Chat.class, DrawerTest.top(DrawerTest.follow(page)).getClass());
    }

    @Test
    public void choosingTheOtherLanguageRestartsTheAppInIt() throws Exception {
        MainPage page = DrawerTest.startHome();
        assertEquals("Kreidie Shop", MainPage.titleView.getText().toString());

        // The old page is finishing, so the later checks must use the MainPage that restartIn
        // returns.
        page = restartIn(page, "العربية");
        assertEquals("ar", AppHelper.defaultLanguage);
        assertEquals("متجر كريدي", MainPage.titleView.getText().toString());
        assertEquals("المتجر", page.menuItems.get(1).getTitle());

        page = restartIn(page, "English");
        assertEquals("Kreidie Shop", MainPage.titleView.getText().toString());
        assertEquals("Shop", page.menuItems.get(1).getTitle());
    }

    /** Taps the language icon, picks the language from its menu and follows the restart through the splash. */
    static MainPage restartIn(MainPage page, String language) throws Exception {
        page.findViewById(R.id.language).performClick();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView menu = name.startsWith("PopupWindow") ? find(windows.getRootView(name)) : null;
            for (int i = 0; menu != null && i < menu.getCount(); i++) {
                // There is no break, so every item whose text equals the label is clicked; if none
                // matches, nothing is clicked and the isFinishing assertion below fails.
                if (menu.getAdapter().getItem(i).toString().equals(language)) menu.performItemClick(null, i, 0);
            }
        }
        assertTrue(page.isFinishing());
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        return TestApp.startFromSplash(restart);
    }

    /**
     * Returns the first ListView in depth-first child order, or null when the tree has none.
     */
    static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
