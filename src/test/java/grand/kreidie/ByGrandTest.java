/*
 * Checks the contact dialog behind the drawer footer's bygrand button. The footer is read as the
 * last item of the drawer's HeaderViewListAdapter and tapped. The AlertDialog it opens is taken
 * from ShadowDialog, and its call, WhatsApp and close buttons are tapped in turn. Each launched
 * intent is read from the activity's shadow.
 */
package grand.kreidie;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ByGrandTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void footerDialogCallsAndOpensWhatsApp() throws Exception {
        MainPage mainPage = TestApp.startFromSplash(null);
        ExpandableListView drawer = (ExpandableListView) mainPage.findViewById(R.id.left_drawer);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) drawer.getAdapter();
        // The footer sits at the last adapter position, count minus one, after the headers and
        // groups.
        View footer = adapter.getView(adapter.getCount() - 1, null, drawer);
        footer.findViewById(R.id.bygrand).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0096170123456", BasketTest.text(dialog.getWindow().getDecorView(), R.id.mobile));

        dialog.findViewById(R.id.callPhone).performClick();
        Intent call = shadowOf(mainPage).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI keeps the number as shown, with its leading "00".
        assertEquals("tel:0096170123456", call.getData().toString());

        dialog.findViewById(R.id.callWhatsApp).performClick();
        Intent whatsApp = shadowOf(mainPage).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getComponent().getPackageName());
        // As on the branch page, the jid drops the leading "00": 0096170123456 becomes
        // 96170123456.
        assertEquals("96170123456@s.whatsapp.net", whatsApp.getStringExtra("jid"));

        dialog.findViewById(R.id.close).performClick();
        // Close dismisses the dialog rather than only hiding its content.
        assertFalse(dialog.isShowing());
    }
}
