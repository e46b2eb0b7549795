/*
 * Robolectric tests of the partners page. A long description taken from AppHelper's cache shows
 * cut to 200 characters, and a More button toggles between the full text and the cut text. A reply
 * that arrives after leaving the page is dropped.
 */
package grand.kreidie;

import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void partnersGridHasTheHeaderTextWithMoreAndLess() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        // Thirty copies of a 21-character sentence give 630 characters, well past the 200 shown at
        // first.
        String description = new String(new char[30]).replace("\0", "Partners in success. ");
        // The text is put in the cache before the page opens, so the page reads it under this key.
        AppHelper.cacheMap.put("partners_desc_en", description);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "Partners"));
        final GridView grid = (GridView) BasketTest.page(mainPage).getView().findViewById(R.id.grid);
        TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        View page = BasketTest.page(mainPage).getView();
        assertEquals("Nova Telecom", BasketTest.text(page, R.id.title));
        assertEquals(description.substring(0, 200), BasketTest.text(page, R.id.about));

        // The first click shows the whole text and turns the button to Less; the second returns
        // both.
        page.findViewById(R.id.moreLess).performClick();
        assertEquals(description, BasketTest.text(page, R.id.about));
        assertEquals("Less", BasketTest.text(page, R.id.moreLess));
        page.findViewById(R.id.moreLess).performClick();
        assertEquals(description.substring(0, 200), BasketTest.text(page, R.id.about));
        assertEquals("More", BasketTest.text(page, R.id.moreLess));
    }

    @Test
    public void aReplyAfterLeavingThePartnersIsDropped() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        NotificationsTest.leaveBeforeReply(mainPage, "partners", () -> mainPage.openMenuItem(AccountTest.menu(mainPage, "Partners")));
    }
}
