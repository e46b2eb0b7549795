/*
 * Checks the app's start through SplashScreen against the in-process server. A first start loads
 * the settings, makes a device account through a fake_account request, builds the menu and loads
 * the home page. A stored login is sent again, and the main page then opens with fragmentType 2. A
 * MainPage created without its menu restarts the splash screen exactly once, and the default
 * language is taken from the settings. Static values a test changes are put back in finally.
 */
package grand.kreidie;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ExpandableListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void splashLoadsSettingsMakesTheDeviceAccountAndOpensTheMainPage() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);

        // The primary colour comes from the server's settings.
        assertEquals("#d23001", AppHelper.primaryColor);
        SharedPreferences prefs = mainPage.getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        // The device account is stored under a generated mail ending in "@mail.com" and a positive
        // id.
        assertTrue(prefs.getString("mail", "").endsWith("@mail.com"));
        assertTrue(prefs.getInt("id", 0) > 0);
        assertTrue(ShopServer.requests.contains("fake_account"));
        assertEquals("Kreidie Shop", MainPage.titleView.getText().toString());

        ExpandableListView drawer = (ExpandableListView) mainPage.findViewById(R.id.left_drawer);
        assertEquals("Shop", mainPage.menuItems.get(1).getTitle());
        assertEquals("Phones", ((MenuEntry) drawer.getExpandableListAdapter().getChild(1, 0)).getTitle());
        HomeFragment home = (HomeFragment) mainPage.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The home fragment loads its posts and icons after the page is shown, hence the wait.
        TestApp.waitUntil(() -> home.postItems != null && home.iconItems.size() > 0);
    }

    @Test
    public void aStoredUserIsLoggedInAgain() throws Exception {
        // Registers the user with the server directly, so the stored login below matches an
        // existing account.
        new ApiRequest().sendRequest(null, new JSONObject().put("method", "register").put("email", "sam@shop.example")
                .put("phone", "5550101").put("name", "Sam").put("password", "secret"));
        // Stores the login a previous session would have left, before the splash screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
                .putBoolean("login", true).putString("mail", "sam@shop.example").putString("password", "secret").commit();

        MainPage mainPage = TestApp.startFromSplash(null);

        assertTrue(ShopServer.requests.contains("login"));
        // A logged-in start opens the main page with fragmentType 2.
        assertEquals(2, mainPage.getIntent().getIntExtra("fragmentType", 0));
        assertEquals("Sam", mainPage.getSharedPreferences("userSetting", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test
    public void aMainPageWithoutItsMenuOpensTheSplashScreenOnce() throws Exception {
        MenuEntry[] menu = AppHelper.menuItems;
        AppHelper.menuItems = null;   // as when Android brings the page back after ending the app's process
        try {
            // Only create is run, since starting MainPage without its menu already sends it back
            // to the splash screen.
            MainPage page = Robolectric.buildActivity(MainPage.class).create().get();
            assertEquals(SplashScreen.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            // A second poll finds nothing, so the splash screen was started only once.
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            AppHelper.menuItems = menu;
        }
    }

    @Test
    public void onFirstLaunchTheBannersAreReadInTheSettingsLanguage() throws Exception {
        // The start is expected to replace this with the settings' language, here "en".
        AppHelper.defaultLanguage = "ar";   // as a new process has it
        TestApp.startFromSplash(null);
        assertEquals("en", AppHelper.defaultLanguage);
        // The first banner's title is in that language.
        assertEquals("Offers of the week", AppHelper.banners.get(0).getTitle());
    }
}
