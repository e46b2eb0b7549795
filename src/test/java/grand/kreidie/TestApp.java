package grand.kreidie;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.server.ShopServer;
import grand.kreidie.util.RouteFetcher;

/**
 * What the tests share: the backend replacement started in-process with the app pointed at it,
 * and running the main looper while the app's background requests finish.
 */
public class TestApp {

    // Robolectric's own TabHost shadow fakes the tabs (indicators never reach the TabWidget): these empty
    // shadows (robolectric.properties) take its place so the platform's TabHost code runs, as on a device
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Every URL the app uses is pointed at the in-process server; the base URL is returned for
     * printing.
     */
    public static String startServer() {
        String base = ShopServer.start();
        AppHelper.baseUrl = base;
        AppHelper.filesUrl = base + "admin/files/";
        RouteFetcher.directionsUrl = base + "maps/api/directions/json";
        NoConnection.checkedHost = "localhost";
        ApiRequest.url = null;   // MainPage points it at the base URL it starts with; a restart changes the port
        return base;
    }

    /** Runs the main looper (its clock in step) until done answers true; fails after 20 s. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // A wall-clock deadline, because the looper's clock is advanced by hand and cannot time
        // this loop.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    /**
     * Order matters. The looper's clock is advanced first so delayed posts run. The sleep gives
     * background requests real time to finish. The last idle runs what they posted, which would
     * otherwise wait for the next call.
     */
    public static void idle(long millis) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an image view in this view shows a downloaded picture (failure images are XML drawables). */
    public static boolean hasPicture(View view) {
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() instanceof BitmapDrawable;
        // True if any image view below this view has a picture, searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasPicture(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** What the server answers for a URL, as a download fetches it (fails when it is not found). */
    public static byte[] fetch(String url) throws IOException {
        return new URL(url).openStream().readAllBytes();
    }

    /** Launches SplashScreen as Android does and builds the MainPage it starts. */
    public static MainPage startFromSplash(Intent launch) throws Exception {
        // setup runs create, start, resume and visible, so the splash begins its work at once.
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // An array, so the anonymous Callable can hand the intent out.
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = Shadows.shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return startMainPage(next[0]);
    }

    public static MainPage startMainPage(Intent intent) throws Exception {
        ActivityController<MainPage> controller = Robolectric.buildActivity(MainPage.class, intent).create();
        // android-all is on the JVM's class path too, so a Resources built with the plain constructor (ThemedResources)
        // would load framework drawables outside the sandbox: give it the app's class loader, as Android does
        ReflectionHelpers.setField(controller.get().getResources(), "mClassLoader", MainPage.class.getClassLoader());
        // Cleared so the inflater is made again with the class loader just set, not kept with the
        // old one.
        ReflectionHelpers.setField(controller.get().getResources(), "mDrawableInflater", null);
        MainPage mainPage = controller.start().postCreate(null).resume().visible().get();
        // Lets the page's first posted work run before tests use it.
        idle(200);
        return mainPage;
    }
}
