/*
 * Robolectric tests of an item's comments, each opening the third entry of the home page's list
 * and reaching its comments through the item page. They cover the list, a new comment that first
 * asks for a name, an empty comment, a picked file that fails to decode, paging while scrolling,
 * and a late reply after leaving. Tests share the static request and comment lists of ShopServer
 * and the "userSetting" preferences. That is why they record counts before acting and why the
 * paging test trims the comment list back afterwards.
 */
package grand.kreidie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import grand.kreidie.server.ShopServer;

import static grand.kreidie.DrawerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Before
    public void setUp() {
        // Every test starts with the in-process ShopServer running; assertions read its static
        // request and comment lists.
        TestApp.startServer();
    }

    @Test
    public void theListShowsTheItemsComments() throws Exception {
        View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);   // item 101 has two comments in the seed
        // contains checks presence only, so the order in which the list shows comments is not
        // tested.
        List<String> comments = comments(item);
        assertTrue(comments.contains("Great phone, fast delivery."));
        assertTrue(comments.contains("Good value for the price."));
    }

    @Test
    public void writingOneAsksForANameFirstThenSendsItAndTheListShowsIt() throws Exception {
        final View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);
        user().edit().putString("name", "").commit();   // no name stored yet
        // The counter is read before writing so the later wait can look for exactly one more.
        final int count = Integer.parseInt(text(item, R.id.comments_number));
        // The cast holds because opening an item leaves ItemDetailsFragment on top; the leftover
        // picture state set next is what the last assertion expects to be dropped before sending.
        ItemDetailsFragment details = (ItemDetailsFragment) DrawerTest.top((MainPage) item.getContext());
        details.hasImage = true;   // as a picture picked for an earlier comment leaves it
        details.base64Image = "AAAA";

        // With the stored name empty, the first dialog is the name prompt rather than the comment
        // writer.
        item.findViewById(R.id.makeComment).performClick();
        Dialog addName = ShadowDialog.getLatestDialog();
        ((TextView) addName.findViewById(R.id.name)).setText("Maya");
        addName.findViewById(R.id.send).performClick();
        // The name prompt is a plain Dialog, so the latest dialog becoming an AlertDialog means
        // the comment writer has replaced it.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Maya", user().getString("name", ""));

        AlertDialog write = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.comment)).setText("Arrived in two days");
        write.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "save"
        // The counter updates only after the server replies, so the test waits on it rather than
        // checking at once.
        TestApp.waitUntil(() -> text(item, R.id.comments_number).equals("" + (count + 1)));
        assertTrue(ShopServer.requests.contains("comment_item"));
        assertEquals(item.getContext().getString(R.string.comment_added), ShadowToast.getTextOfLatestToast());
        assertTrue(comments(item).contains("Arrived in two days"));
        // The server appends, so the last stored comment is the one just sent.
        assertEquals("", ShopServer.comments.get(ShopServer.comments.size() - 1).getString("attach"));   // sent without a picture
    }

    @Test
    public void anEmptyCommentAsksToFillIn() throws Exception {
        View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);
        user().edit().putString("name", "Maya").commit();
        // Snapshot of the request log; an unchanged size afterwards proves the empty comment never
        // reached the server.
        int sent = ShopServer.requests.size();

        item.findViewById(R.id.makeComment).performClick();
        AlertDialog write = (AlertDialog) ShadowDialog.getLatestDialog();
        write.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any queued work run, so a request sent late would still be counted.
        TestApp.idle(50);
        assertEquals(item.getContext().getString(R.string.fill_data), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, ShopServer.requests.size());
    }

    @Test
    public void aPickedFileThatIsNoPictureIsNotAttached() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decoding fails as on a device
        View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);
        user().edit().putString("name", "Maya").commit();
        ItemDetailsFragment details = (ItemDetailsFragment) DrawerTest.top((MainPage) item.getContext());
        item.findViewById(R.id.makeComment).performClick();
        // The file is named like a picture but holds text, so only the decoding step can tell it
        // is none.
        File notes = new File(item.getContext().getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "a shopping list".getBytes());
        // The pick result is fed straight to the fragment, as the picker would return it.
        details.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertFalse(details.hasImage);
    }

    @Test
    public void scrollingDownAddsTheLaterPagesUnderTheFirstOnes() throws Exception {
        // Kept so the finally block can remove exactly the comments this test adds.
        int seeded = ShopServer.comments.size();
        for (int i = 1; i <= 43; i++) {   // with the seed's two, 45 on item 101: pages of 20, 20 and 5
            // Every added comment has its own text, so the set built later counts each one shown
            // once.
            ShopServer.comments.add(new JSONObject().put("id", 1000 + i).put("post_id", "101").put("name", "Sami")
                    .put("comment", "Comment " + i).put("created", "2024-07-01 10:00:00").put("attach", "").put("active", 1));
        }
        // The finally block restores the server's comment list to the seed, because later tests
        // expect item 101 to have only its two.
        try {
            View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);
            // Baseline of comment-list requests, so the later count covers only the pages this
            // screen asks for.
            int asked = Collections.frequency(ShopServer.requests, "items_comments");
            item.findViewById(R.id.commentsLayout).performClick();
            TestApp.idle(100);
            final ListView list = (ListView) DrawerTest.top((MainPage) item.getContext()).getView().findViewById(R.id.list);
            TestApp.waitUntil(() -> list.getAdapter() != null);
            // First pass: 1 header + 20 + 20 = 41 rows after one scroll; second pass: 1 + 45 = 46
            // after the last short page.
            for (int shown : new int[]{1 + 40, 1 + 45}) {   // the header and the comments
                list.setSelection(list.getCount() - 1);
                TestApp.waitUntil(() -> list.getCount() == shown);
                // A non-zero first visible row shows the list kept its place instead of jumping
                // back to the top.
                assertTrue(list.getFirstVisiblePosition() > 0);   // where the user had scrolled to
            }
            list.setSelection(list.getCount() - 1);
            TestApp.idle(300);
            // Three requests, for pages of 20, 20 and 5, so the scroll past the short last page
            // asked for nothing more.
            assertEquals(asked + 3, Collections.frequency(ShopServer.requests, "items_comments"));
            HashSet<String> texts = new HashSet<>();
            for (int i = 1; i < list.getCount(); i++) {
                texts.add(text(list.getAdapter().getView(i, null, list), R.id.comment));
            }
            // 45 distinct texts show that no page was repeated or lost.
            assertEquals(45, texts.size());
        } finally {
            while (ShopServer.comments.size() > seeded) ShopServer.comments.remove(seeded);
        }
    }

    @Test
    public void aReplyAfterLeavingTheCommentsIsDropped() throws Exception {
        View item = ItemDetailsTest.open(DrawerTest.startHome(), 2);
        // The shared helper gets the request name to hold back and the tap that sends it.
        NotificationsTest.leaveBeforeReply((MainPage) item.getContext(), "items_comments", () -> item.findViewById(R.id.commentsLayout).performClick());
    }

    /** Taps the item page's comments area and reads the comments of the list it opens. */
    static List<String> comments(View item) throws Exception {
        item.findViewById(R.id.commentsLayout).performClick();
        TestApp.idle(100);
        final ListView list = (ListView) DrawerTest.top((MainPage) item.getContext()).getView().findViewById(R.id.list);
        // The adapter is set only once the server's reply arrives, so reading earlier would find
        // nothing.
        TestApp.waitUntil(() -> list.getAdapter() != null);
        List<String> comments = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {   // after the header
            comments.add(text(list.getAdapter().getView(i, null, list), R.id.comment));
        }
        return comments;
    }

    /**
     * The name entered in the prompt is read back from this file under "name".
     */
    static android.content.SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
    }
}
