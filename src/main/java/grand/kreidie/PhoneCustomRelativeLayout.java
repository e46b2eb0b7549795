/*
 * Relative layout that, outside the layout editor, takes the circle_with_border drawable as its
 * background and fills it with AppHelper.primaryColor; both constructors apply this style.
 */
package grand.kreidie;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PhoneCustomRelativeLayout extends RelativeLayout {

    public PhoneCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public PhoneCustomRelativeLayout(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        if (!isInEditMode()) {
            // The cast on the next line needs this drawable to inflate as a GradientDrawable (a
            // shape drawable), otherwise a ClassCastException is thrown.
            setBackground(ContextCompat.getDrawable(context, R.drawable.circle_with_border));
            ((GradientDrawable)getBackground()).setColor(Color.parseColor(AppHelper.primaryColor));
        }
    }
}
