/*
 * Wraps an existing Resources with the same assets, display metrics and configuration, and changes
 * only color lookup: the entry named app_color returns a fixed ARGB constant whatever the theme,
 * and every other id is delegated. The one-argument getColor passes a null theme, so both entry
 * points go through the name check.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;

@SuppressLint("NewApi")
public class ThemedResources extends Resources {

    public ThemedResources(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }

    @Override
    public int getColor(int id) {
        return getColor(id, null);
    }

    @Override
    public int getColor(int id, Theme theme) {
        String resourceName = getResourceEntryName(id);
        int color;
        switch (resourceName) {
            case "app_color":
                color = 0xffff0000;
                break;
            default:
                // getColor with a theme exists only from API 23, so older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= 23)
                    color = super.getColor(id, theme);
                else
                    color = super.getColor(id);
                break;
        }
        return color;
    }
}
