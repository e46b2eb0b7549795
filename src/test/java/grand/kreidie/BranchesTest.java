/*
 * Robolectric tests of the Branches page, run against the test shop server's seeded branches. Each
 * test reaches the page in one of three ways: through the drawer, through the home grid icon, or
 * through a second MainPage. It then waits for the BranchesFragment child tagged "fragmentb" and
 * drives it. With two seeded branches that tab is a BranchMapFragment, with one marker and one
 * list row per branch. With one branch it is a BranchFragment that shows the detail at once.
 * Tapping a row or a marker puts a BranchFragment into the activity's frame_container, and
 * shownBranch reads it back from there.
 */
package grand.kreidie;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import grand.kreidie.server.ShopServer;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BranchesTest {

    @Before
    public void setUp() {
        // Every test needs the server to answer the branches request. Because ShopServer.seed
        // outlives a single test, the one-branch test must put back what it removes.
        TestApp.startServer();
    }

    /** Opens "Branches" from the drawer of the page the start shows; returns the fragment of its second tab. */
    static Fragment openBranches() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        // Scans the drawer groups by title. There is no bound on the scan, so a menu without
        // "Branches" ends in an IndexOutOfBoundsException rather than a failed assert.
        int group = 0;
        while (!home.menuItems.get(group).getTitle().equals("Branches")) group++;
        ((ExpandableListView) home.findViewById(R.id.left_drawer)).expandGroup(group);
        MainPage page = TestApp.startMainPage(shadowOf(home).getNextStartedActivity());
        BranchesFragment branches = (BranchesFragment) page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The child tab is added only after the branches answer arrives, so the test polls instead
        // of reading it at once.
        TestApp.waitUntil(() -> branches.getChildFragmentManager().findFragmentByTag("fragmentb") != null);
        // The runtime type depends on the branch count: BranchMapFragment for two branches,
        // BranchFragment for one.
        return branches.getChildFragmentManager().findFragmentByTag("fragmentb");
    }

    /** The fragment of the second tab of the Branches page on top of this page, once it is there. */
    static Fragment secondTab(MainPage page) throws Exception {
        // Both checks are needed because the page can still show the previous fragment, or a
        // BranchesFragment whose tab is not yet added.
        TestApp.waitUntil(() -> DrawerTest.top(page) instanceof BranchesFragment
                && DrawerTest.top(page).getChildFragmentManager().findFragmentByTag("fragmentb") != null);
        return DrawerTest.top(page).getChildFragmentManager().findFragmentByTag("fragmentb");
    }

    /** Taps the home page's "Branches" icon (the first icon sits at position 2, after the header row). */
    static void tapBranchesIcon(MainPage home) {
        GridViewWithHeaderAndFooter icons = (GridViewWithHeaderAndFooter) home.findViewById(R.id.grid);
        icons.performItemClick(icons.getChildAt(4), 4, 0);
    }

    static String text(View view, int id) {
        // Throws if the view at this id is not a TextView, so the helper only suits text fields.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static BranchFragment shownBranch(Fragment from) {
        // The detail replaces the whole page in the activity's frame_container, not the tab inside
        // BranchesFragment, so the lookup goes through the activity's manager.
        return (BranchFragment) from.getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void twoBranchesShowTheContactTabAndAMapWithAMarkerPerBranchAndAList() throws Exception {
        BranchMapFragment map = (BranchMapFragment) openBranches();
        BranchesFragment branches = (BranchesFragment) map.getParentFragment();
        assertEquals(2, branches.tabHost.getTabWidget().getTabCount());
        // Tab 0 is the contact tab labelled with send_message_tab_word. Tab 1, the map, is
        // selected on arrival.
        assertEquals(map.getString(R.string.send_message_tab_word), text(branches.tabHost.getTabWidget().getChildTabViewAt(0), R.id.title));
        assertEquals(1, branches.tabHost.getCurrentTab());

        // googleMap is set only once the map is ready, and the markers follow the seed order: Main
        // branch first, Tripoli branch second.
        TestApp.waitUntil(() -> map.googleMap != null);
        assertEquals(2, map.googleMap.markers.size());
        assertEquals("Main branch", map.googleMap.markers.get(0).getTitle());
        assertEquals("Tripoli branch", map.googleMap.markers.get(1).getTitle());
        ListView list = (ListView) map.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // List row 1 is Tripoli, the same order as the markers.
        assertEquals("Tripoli branch", text(list.getAdapter().getView(1, null, list), R.id.name));

        branches.tabHost.getTabWidget().getChildTabViewAt(0).performClick();
        // The idle lets the tab switch's fragment transaction run before "fragmenta" is looked up.
        TestApp.idle(100);
        assertTrue(branches.getChildFragmentManager().findFragmentByTag("fragmenta") instanceof ContactFragment);
    }

    @Test
    public void tappingABranchOpensItsDetailWithWhatsAppAndCall() throws Exception {
        BranchMapFragment map = (BranchMapFragment) openBranches();
        ListView list = (ListView) map.getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.idle(100);

        View detail = shownBranch(map).getView();
        // MainPage.titleView is static and holds the toolbar title, which opening a branch sets to
        // the branch name.
        assertEquals("Main branch", MainPage.titleView.getText().toString());
        assertEquals("Main branch", text(detail, R.id.name));
        assertEquals("Beirut, Hamra street", text(detail, R.id.address));
        assertEquals("009611234567", text(detail, R.id.phone));
        assertEquals("0096170123456", text(detail, R.id.mobile));
        assertEquals("9:00 AM", text(detail, R.id.startWork));
        assertEquals("8:00 PM", text(detail, R.id.endtWork));

        detail.findViewById(R.id.whatsApp2).performClick();
        Intent whatsApp = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", whatsApp.getComponent().getClassName());
        assertEquals("96170123456@s.whatsapp.net", whatsApp.getStringExtra("jid"));
        detail.findViewById(R.id.phone).performClick();
        Intent call = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The phone row dials the number as stored, with the "00" kept.
        assertEquals("tel:009611234567", call.getDataString());
    }

    @Test
    public void withOneBranchTheDetailOpensDirectly() throws Exception {
        JSONArray seeded = ShopServer.seed.getJSONArray("branches");
        // remove returns the dropped entry, Tripoli, so it can be restored. Only Main branch stays
        // seeded.
        Object tripoli = seeded.remove(1);
        try {
            BranchFragment branch = (BranchFragment) openBranches();
            assertEquals("Main branch", text(branch.getView(), R.id.name));
        } finally {
            // Runs in finally so a failed assert still restores the seed. put appends, so Tripoli
            // goes back to index 1 of the now one-element array.
            seeded.put(tripoli);
        }
    }

    @Test
    public void emptyPhonesMailsAndWhatsAppFlagsHideTheirRowsForTheShownBranchOnly() throws Exception {
        BranchMapFragment map = (BranchMapFragment) openBranches();
        TestApp.waitUntil(() -> map.googleMap != null);
        GoogleMap googleMap = map.googleMap;
        // Calls the map's marker listener directly with marker 1, acting as a tap on Tripoli.
        googleMap.onMarkerClickListener.onMarkerClick(googleMap.markers.get(1));
        TestApp.idle(100);
        View detail = shownBranch(map).getView();
        assertEquals("Tripoli branch", text(detail, R.id.name));
        // These asserts expect Tripoli's mail and mobile rows hidden and its whatsApp1 flag shown.
        assertEquals(View.GONE, detail.findViewById(R.id.mailLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.mobileLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.whatsApp1).getVisibility());

        ListView others = (ListView) detail.findViewById(R.id.list);
        // The detail's own list offers only the branches other than the one shown, so two branches
        // leave one row.
        assertEquals(1, others.getAdapter().getCount());
        others.performItemClick(others.getAdapter().getView(0, null, others), 0, 0);
        // No idle and the same detail view are used because the fragment rebinds its views in
        // place. The flipped visibilities below show that every row is reset per branch, not only
        // hidden once.
        assertEquals("Main branch", text(detail, R.id.name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mailLayout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mobileLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.whatsApp1).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.whatsApp2).getVisibility());
    }

    @Test
    public void branchesOpenedAgainFromHomeOpenATappedBranchAndShowTheirMap() throws Exception {
        MainPage home = DrawerTest.startHome();
        tapBranchesIcon(home);
        secondTab(home);
        // Back returns to home, so the second tap builds the Branches page again in the same
        // activity.
        home.onBackPressed();
        tapBranchesIcon(home);
        BranchMapFragment map = (BranchMapFragment) secondTab(home);
        TestApp.idle(100);
        ListView list = (ListView) map.getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        TestApp.idle(100);
        assertEquals("Tripoli branch", text(shownBranch(map).getView(), R.id.name));
        // Exactly two markers: reopening must neither leave the map empty nor add the markers
        // twice.
        assertEquals(2, map.googleMap.markers.size());
    }

    @Test
    public void aBranchOpensOnTheBranchesPageLeftUnderASecondOneThatShowedABranch() throws Exception {
        BranchMapFragment first = (BranchMapFragment) openBranches();
        // A second MainPage built from a copy of the first page's intent, so it also shows
        // Branches.
        MainPage second = TestApp.startMainPage(new Intent(first.getActivity().getIntent()));
        ListView list = (ListView) secondTab(second).getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.idle(100);
        // The second page is left after it showed a branch, and the first page is still beneath
        // it.
        second.onBackPressed();

        list = (ListView) first.getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        TestApp.idle(100);
        View detail = shownBranch(first).getView();
        assertEquals("Tripoli branch", text(detail, R.id.name));
        // The detail must open in the first activity, not in the second one that has already been
        // left.
        assertEquals(first.getActivity(), detail.getContext());
    }

    @Test
    public void leavingBranchesBeforeTheirAnswerKeepsTheHomePage() throws Exception {
        MainPage home = DrawerTest.startHome();
        tapBranchesIcon(home);
        home.getSupportFragmentManager().executePendingTransactions();   // the page asks for its branches
        home.onBackPressed();   // Back before the answer: it comes after the page is gone
        // BranchesFragment.branches is static and fills once the late answer lands. Only after
        // that does the check show the answer did not push Branches over home.
        TestApp.waitUntil(() -> BranchesFragment.branches.size() == 2);
        assertTrue(DrawerTest.top(home) instanceof HomeFragment);
    }
}
