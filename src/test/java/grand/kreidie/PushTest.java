/*
 * Robolectric tests of push messages handed to PushListenerService. A chat message while the chat
 * is open joins it as an incoming bubble and stays after reopening. Messages that arrive while the
 * chat is not in the foreground become notifications whose taps start SplashScreen and lead to the
 * item page or the chat. push builds a fresh service for each message, while notification and tap
 * read what the shadow NotificationManager holds under an id.
 */
package grand.kreidie;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    static void push(Bundle data) {
        // A new service is created for each call and receives the bundle as if sent by "sender".
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("sender", data);
    }

    @Test
    public void aChatMessageWhileTheChatIsOpenAppearsAsAnIncomingBubbleAndIsKept() throws Exception {
        MainPage home = TestApp.startFromSplash(null);
        Chat chat = ChatTest.openChat(home);
        push(chatMessage("Your order is ready"));
        TestApp.idle(100);

        View bubble = ChatTest.lastRow(chat);
        assertEquals("Your order is ready", ChatTest.text(bubble, R.id.messageDetailsTextView));
        // The delivered mark is hidden, which sets this bubble apart from one the user sent.
        assertEquals(View.GONE, bubble.findViewById(R.id.deliveredImageView).getVisibility());
        // Reopening the chat builds its rows again, so the message must have been stored to show
        // up there.
        assertEquals("Your order is ready", ChatTest.text(ChatTest.lastRow(ChatTest.openChat(home)), R.id.messageDetailsTextView));
    }

    static Bundle chatMessage(String message) {
        Bundle data = new Bundle();
        // Type "25" is the value these tests use for a chat message.
        data.putString("notification_type", "25");
        data.putString("message", message);
        data.putString("sender_id", "435363475");
        return data;
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read from Robolectric's shadow of the notification manager under the
        // given id.
        return shadowOf(manager).getNotification(id);
    }

    static Intent tap(int id) {
        // A tap starts the intent saved in the notification's content PendingIntent.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void waitingChatAndItemNotificationsEachOpenTheirOwnPage() throws Exception {
        // With the chat marked as not in the foreground, the chat message is posted as a
        // notification rather than a bubble.
        Chat.isForeground = false;
        push(chatMessage("We have it in blue"));
        Bundle data = new Bundle();
        data.putString("notification_type", "1");
        data.putString("target_id", "101");
        data.putString("id", "7");
        data.putString("title", "New price");
        data.putString("message", "The Nova 1 phone costs less now");
        push(data);

        assertEquals("New price", shadowOf(notification(PushListenerService.PAGE_NOTIFICATION)).getContentTitle());
        // The item notification starts SplashScreen, and the page it opens is chosen after that.
        assertEquals(SplashScreen.class.getName(), tap(PushListenerService.PAGE_NOTIFICATION).getComponent().getClassName());

        MainPage page = TestApp.startFromSplash(tap(PushListenerService.PAGE_NOTIFICATION));
        ItemDetailsFragment item = (ItemDetailsFragment) page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        TestApp.waitUntil(() -> ((TextView) item.getView().findViewById(R.id.title)).getText().toString().equals("Nova 1 phone"));
        // The title bar shows the notification's title, not the item's name.
        assertEquals("New price", MainPage.titleView.getText().toString());

        // The chat notification keeps its own id, so it is still there after the item notification
        // and opens the chat with the waiting message.
        page = TestApp.startFromSplash(tap(PushListenerService.CHAT_NOTIFICATION));
        Chat chat = (Chat) page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("We have it in blue", ChatTest.text(ChatTest.row(chat, 0), R.id.messageDetailsTextView));
    }

    @Test
    public void aChatRequestOpensTheChat() throws Exception {
        Bundle data = new Bundle();
        data.putString("notification_type", "2");
        data.putString("type", "1");
        data.putString("id", "8");
        push(data);

        MainPage page = TestApp.startFromSplash(tap(PushListenerService.PAGE_NOTIFICATION));
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof Chat);
    }

    @Test
    public void aChatMessageForTheOpenChatIsBroadcastOnlyInsideTheApp() throws Exception {
        ChatTest.openChat(TestApp.startFromSplash(null));
        push(chatMessage("Still there?"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is limited to the app's own package.
        assertEquals("grand.kreidie", sent.get(sent.size() - 1).getPackage());
    }
}
