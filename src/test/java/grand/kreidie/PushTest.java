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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    static void push(Bundle data) {
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("sender", data);
    }

    @Test
    public void aChatMessageWhileTheChatIsOpenAppearsAsAnIncomingBubble() throws Exception {
        Chat chat = ChatTest.openChat(TestApp.startFromSplash(null));
        Bundle data = new Bundle();
        data.putString("notification_type", "25");
        data.putString("message", "Your order is ready");
        data.putString("sender_id", "435363475");
        push(data);
        TestApp.idle(100);

        View bubble = ChatTest.lastRow(chat);
        assertEquals("Your order is ready", ChatTest.text(bubble, R.id.messageDetailsTextView));
        assertEquals(View.GONE, bubble.findViewById(R.id.deliveredImageView).getVisibility());
    }

    @Test
    public void aMessageForAnItemPostsANotificationThatOpensTheItemsPage() throws Exception {
        Bundle data = new Bundle();
        data.putString("notification_type", "1");
        data.putString("target_id", "101");
        data.putString("id", "7");
        data.putString("title", "New price");
        data.putString("message", "The Nova 1 phone costs less now");
        push(data);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New price", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());

        MainPage page = TestApp.startFromSplash(tap);
        ItemDetailsFragment item = (ItemDetailsFragment) page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        TestApp.waitUntil(() -> ((TextView) item.getView().findViewById(R.id.title)).getText().toString().equals("Nova 1 phone"));
        assertEquals("New price", MainPage.titleView.getText().toString());
    }
}
