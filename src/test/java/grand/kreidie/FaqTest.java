/*
 * Robolectric tests of the FAQ page opened from the drawer: questions listed with answers hidden,
 * a question tap opening only its own answer, a tap on the row layout closing it, and a late reply
 * after leaving.
 */
package grand.kreidie;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void questionsAreListedAndATapExpandsAndCollapsesTheAnswer() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        mainPage.openMenuItem(AccountTest.menu(mainPage, "FAQ"));
        ListView list = BasketTest.lines(BasketTest.page(mainPage), 4);
        assertEquals("How long does delivery take?", BasketTest.text(list.getChildAt(1), R.id.question));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.answer).getVisibility());

        // Only the second row's answer should open; the first stays hidden.
        list.getChildAt(1).findViewById(R.id.question).performClick();
        TestApp.idle(100);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.answer).getVisibility());
        assertEquals("Two to three working days.", BasketTest.text(list.getChildAt(1), R.id.answer));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.answer).getVisibility());

        // The row layout, not the question, closes the answer.
        list.getChildAt(1).findViewById(R.id.faqLayout).performClick();
        TestApp.idle(100);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.answer).getVisibility());
    }

    @Test
    public void aReplyAfterLeavingTheQuestionsIsDropped() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        // The helper gets the "faqs" request and the tap that opens the page.
        NotificationsTest.leaveBeforeReply(mainPage, "faqs", () -> mainPage.openMenuItem(AccountTest.menu(mainPage, "FAQ")));
    }
}
