/*
 * Draws a spinning three-quarter ring in the colour held by the shared static indicatorColor, and
 * keeps itself animating by scheduling its next redraw from each draw for as long as it is shown.
 */
package grand.kreidie.avlloading.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning loading indicator in the app's colour.
 */
public class AVLoadingIndicatorView extends View {

    // the indicator style chosen by the "loading" setting
    public static int indicatorId;
    public static String indicatorColor = "#d23001";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is sized from the shorter side and inset by a tenth of it on every edge, so a
        // 100 px view gets a 10 px stroke around the square from 10 to 90.
        float size = Math.min(getWidth(), getHeight());
        paint.setStrokeWidth(size / 10);
        paint.setColor(Color.parseColor(indicatorColor));
        bounds.set(size / 10, size / 10, size - size / 10, size - size / 10);
        // The start angle moves one degree every 3 ms of uptime, a full turn each 1080 ms; redraws
        // about every 16 ms stop once the view is no longer shown.
        canvas.drawArc(bounds, (SystemClock.uptimeMillis() / 3) % 360, 270, false, paint);
        if (isShown()) {
            postInvalidateDelayed(16);
        }
    }
}
