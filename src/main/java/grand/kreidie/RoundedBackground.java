package grand.kreidie;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

/**
 * A rounded background: fill colour (pressed and focused colours for those states), stroke and corner radius.
 */
public class RoundedBackground extends GradientDrawable {

    public RoundedBackground(int fillColor, int pressedColor, int focusedColor, int strokeWidth, int strokeColor, float radius) {
        // The first matching state set wins, so the empty set must stay last as the default.
        // Pressed takes priority over focused.
        setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}},
                new int[]{pressedColor, focusedColor, fillColor}));
        setStroke(strokeWidth, strokeColor);
        setCornerRadius(radius);
    }
}
