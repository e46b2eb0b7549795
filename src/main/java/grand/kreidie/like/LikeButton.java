/*
 * Draws a heart, filled in the shared static theme colour when liked and outlined in gray
 * otherwise. A tap flips the state, redraws, and then calls liked or unLiked to match the new
 * state.
 */
package grand.kreidie.like;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A heart toggle: a tap flips the liked state and tells the listener.
 */
public class LikeButton extends View implements View.OnClickListener {

    public static String themeColor = "#d23001";

    private boolean liked;
    private OnLikeListener onLikeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnLikeListener(OnLikeListener onLikeListener) {
        this.onLikeListener = onLikeListener;
    }

    /**
     * Redraws but does not call the listener, so setting the state from code gives no callback.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
        invalidate();
    }

    @Override
    public void onClick(View view) {
        setLiked(!liked);
        if (onLikeListener != null) {
            if (liked) {
                onLikeListener.liked(this);
            } else {
                onLikeListener.unLiked(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        heart.reset();
        heart.moveTo(w / 2, h * 0.9f);
        // Two cubic curves run from the bottom point at 90% of the height up to the notch at 30%
        // and back, with control points outside the view bounds.
        heart.cubicTo(-w * 0.2f, h * 0.35f, w * 0.3f, -h * 0.1f, w / 2, h * 0.3f);
        heart.cubicTo(w * 0.7f, -h * 0.1f, w * 1.2f, h * 0.35f, w / 2, h * 0.9f);
        paint.setStyle(liked ? Paint.Style.FILL : Paint.Style.STROKE);
        // The stroke width is a twelfth of the width but at least 2 px: a 48 px wide view gives 4,
        // an 18 px one gives 2.
        paint.setStrokeWidth(Math.max(2, w / 12));
        paint.setColor(liked ? Color.parseColor(themeColor) : Color.GRAY);
        canvas.drawPath(heart, paint);
    }
}
