/*
 * Checks AppHelper's like and love lists kept in the userItems preferences, its reload of settings
 * after the cache is cleared, and its conversion of Arabic-Indic digits.
 */
package grand.kreidie;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences items = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);
    private final AppHelper helper = new AppHelper();

    @Test
    public void likesAndLovesToggleOnlyTheirOwnId() {
        assertFalse(helper.isLiked(context, "10"));
        // toggleLike takes the current state and returns the new one; the ids are kept as a
        // comma-terminated list.
        assertTrue(helper.toggleLike(context, false, "10"));
        assertTrue(helper.toggleLike(context, false, "110"));
        // Removing 10 must not touch 110, which contains it, so the list ends as "110,".
        assertFalse(helper.toggleLike(context, true, "10"));
        assertEquals("110,", items.getString("likes", ""));
        assertFalse(helper.isLiked(context, "10"));
        assertTrue(helper.isLiked(context, "110"));

        assertTrue(helper.toggleLove(context, false, "7"));
        assertTrue(helper.toggleLove(context, false, "17"));
        // The same check for loves, the other way round: removing 17 leaves 7.
        assertFalse(helper.toggleLove(context, true, "17"));
        assertEquals("7,", items.getString("loves", ""));
        assertTrue(helper.isLoved(context, "7"));
        assertFalse(helper.isLoved(context, "17"));
    }

    @Test
    public void getSettingReloadsTheSettingsFromPrefsWhenTheyAreGone() throws Exception {
        TestApp.startServer();
        TestApp.startFromSplash(null);
        // A null cacheMap makes getSetting read the settings saved by the splash start; an unknown
        // key gives null.
        AppHelper.cacheMap = null;   // as after Android restarted the process

        assertEquals("USD", AppHelper.getSetting(context, "currency_en"));
        assertEquals("d23001", AppHelper.getSetting(context, "app_color"));
        assertNull(AppHelper.getSetting(context, "no_such_setting"));
    }

    @Test
    public void convertArabicDigitsGivesAsciiDigits() {
        assertEquals("0123456789", AppHelper.convertArabicDigits("٠١٢٣٤٥٦٧٨٩"));
        // The Arabic decimal separator also becomes a dot, and other characters are kept, even
        // when mixed with ASCII digits.
        assertEquals("12.5", AppHelper.convertArabicDigits("١٢٫٥"));
        assertEquals("Total 30 USD", AppHelper.convertArabicDigits("Total ٣0 USD"));
    }
}
