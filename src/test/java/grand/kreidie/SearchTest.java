/*
 * Searches from the toolbar's search page against the in-process server. The tests check the
 * paging of results and the "No results found" dialog. A blank query is refused with a toast and
 * sends no request, and going back before the answer arrives leaves home shown. openSearch starts
 * home, taps the toolbar's search button and returns the page then on top.
 */
package grand.kreidie;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.kreidie.server.ShopServer;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void aQueryListsItsResultsAndTheNextPage() throws Exception {
        View search = openSearch();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("phone", true);
        final ListView results = (ListView) search.findViewById(R.id.list);
        // The first answer fills the list with one page of 20 results.
        TestApp.waitUntil(() -> results.getAdapter() != null && results.getCount() == 20);
        assertEquals("Nova 1 phone", text(results.getAdapter().getView(0, null, results), R.id.title));

        // Scrolling to the last row asks for the next page.
        results.setSelection(19);
        TestApp.waitUntil(() -> results.getCount() == 26);   // 22 phones, the earphones and 3 posts that name a phone
        assertEquals("Summer contest", text(results.getAdapter().getView(25, null, results), R.id.title));
    }

    @Test
    public void aQueryWhoseResultsFitTheScreenAsksForOneMorePageOnly() throws Exception {
        View search = openSearch();
        // Counts only "search" requests, so other requests the app sends do not matter.
        int sent = Collections.frequency(ShopServer.requests, "search");
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("earphones", true);
        // Waits a fixed time, as nothing would mark a third request that should not come.
        TestApp.idle(2000);
        assertEquals(1, ((ListView) search.findViewById(R.id.list)).getCount());
        assertEquals(sent + 2, Collections.frequency(ShopServer.requests, "search"));   // the results and an empty next page
    }

    @Test
    public void aQueryWithoutResultsOrWithoutTextSaysSo() throws Exception {
        View search = openSearch();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("zeppelin", true);
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        // A query with no match opens a SweetAlert dialog instead of filling the list.
        assertEquals("No results found", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("", false);
        int sent = ShopServer.requests.size();
        search.findViewById(R.id.search).performClick();
        assertEquals(search.getContext().getString(R.string.fill_data), ShadowToast.getTextOfLatestToast());
        // The blank query is refused before any request is sent.
        assertEquals(sent, ShopServer.requests.size());
    }

    /** Opens the search page from the toolbar. */
    static View openSearch() throws Exception {
        MainPage page = DrawerTest.startHome();
        page.findViewById(R.id.search).performClick();
        // Lets the search fragment become the top one before its view is read.
        TestApp.idle(100);
        return DrawerTest.top(page).getView();
    }

    @Test
    public void leavingASearchBeforeItsAnswerArrives() throws Exception {
        MainPage page = DrawerTest.startHome();
        ItemsTest.answerAfter("search", () -> {
            page.findViewById(R.id.search).performClick();
            TestApp.idle(100);
            ((SearchView) DrawerTest.top(page).getView().findViewById(R.id.searchView)).setQuery("zeppelin", true);
            page.onBackPressed();
            TestApp.idle(100);
            return null;
        });
        // After going back, the home fragment is on top again.
        assertEquals(HomeFragment.class, DrawerTest.top(page).getClass());
    }
}
