/*
 * One Robolectric test of the no-connection flow. With the server stopped, opening the FAQ menu
 * item starts NoConnection. With the server back, its reload button starts SplashScreen and
 * finishes NoConnection, and the app starts again from that intent. The finally block restarts the
 * server for the tests that follow.
 */
package grand.kreidie;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import grand.kreidie.server.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    @Test
    public void aFailedRequestOpensNoConnectionAndReloadRestartsTheApp() throws Exception {
        final MainPage mainPage = TestApp.startFromSplash(null);
        ShopServer.stop();
        try {
            mainPage.openMenuItem(AccountTest.menu(mainPage, "FAQ"));
            final Intent[] next = new Intent[1];
            // The one-slot array lets the lambda keep the intent it polls for.
            TestApp.waitUntil(() -> (next[0] = shadowOf(mainPage).getNextStartedActivity()) != null);
            assertEquals(NoConnection.class.getName(), next[0].getComponent().getClassName());

            TestApp.startServer();
            // The server is started again before NoConnection is built from the captured intent,
            // so the reload that follows can succeed.
            final NoConnection noConnection = Robolectric.buildActivity(NoConnection.class, next[0]).setup().get();
            noConnection.findViewById(R.id.reload).performClick();
            TestApp.waitUntil(() -> (next[0] = shadowOf(noConnection).getNextStartedActivity()) != null);
            assertEquals(SplashScreen.class.getName(), next[0].getComponent().getClassName());
            assertEquals(true, noConnection.isFinishing());
            // Starting from the splash intent checks that the restart reaches a working main page.
            TestApp.startFromSplash(next[0]);
        } finally {
            TestApp.startServer();
        }
    }
}
