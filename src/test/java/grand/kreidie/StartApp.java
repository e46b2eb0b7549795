package grand.kreidie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does (README: mvn -q test -Dtest=StartApp): the backend replacement, SplashScreen,
 * then the MainPage it opens; prints what the screen shows and saves it as target/start.png.
 * The screen is a common phone's, 411dp wide, where the toolbar has room for the logo and the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("backend: " + TestApp.startServer());
        MainPage mainPage = TestApp.startFromSplash(null);
        HomeFragment home = (HomeFragment) mainPage.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Waits for real pictures in the slider and the third grid cell, so the saved screen shows
        // images, not placeholders.
        TestApp.waitUntil(() -> home.gridView != null && TestApp.hasPicture(home.sliderLayout) && TestApp.hasPicture(home.gridView.getChildAt(2)));
        TestApp.idle(500);

        System.out.println("title: " + MainPage.titleView.getText());
        ExpandableListAdapter menu = ((ExpandableListView) mainPage.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            System.out.println("menu: " + mainPage.menuItems.get(g).getTitle());
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                System.out.println("menu:   " + ((MenuEntry) menu.getChild(g, c)).getTitle());
            }
        }
        for (SliderItem icon : home.iconItems) System.out.println("icon: " + icon.getTitle());
        for (String slide : home.sliderImages.keySet()) System.out.println("slide: " + slide);
        for (Place item : home.postItems) System.out.println("item: " + item.getName() + " " + item.getLongitude());
        System.out.println("basket: " + MainPage.itemCountView.getText());

        // the home page, and beside it the open drawer
        View screen = mainPage.getWindow().getDecorView();
        // Twice the screen's width: the left half takes the home page and the right half the open
        // drawer.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth() * 2, screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The drawer is opened only after the home page has been drawn.
        mainPage.openCloseMenue(null);
        TestApp.idle(500);
        // Shifts drawing by one screen width so the second draw lands in the right half.
        canvas.translate(screen.getWidth(), 0);
        screen.draw(canvas);
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: target/start.png");
    }
}
