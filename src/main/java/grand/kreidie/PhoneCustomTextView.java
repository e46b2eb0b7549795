/*
 * Text view that, outside the layout editor, uses arabic_font.TTF when AppHelper.defaultLanguage
 * is "ar" and font.TTF otherwise. It also takes the button_style background tinted with
 * AppHelper.primaryColor, and every constructor applies this style.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Silences lint's API-level check, which would flag setBackground because that method was added in
 * API 16.
 */
@SuppressLint("NewApi")
public class PhoneCustomTextView extends TextView {

    public PhoneCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public PhoneCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public PhoneCustomTextView(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        if (!isInEditMode()) {
            if(AppHelper.defaultLanguage.equals("ar"))
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "arabic_font.TTF"));
            else
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font.TTF"));
            setBackground(ContextCompat.getDrawable(context, R.drawable.button_style));
            // SRC_ATOP paints the primary color only over the drawable's opaque pixels, keeping
            // its shape and transparent areas.
            getBackground().setColorFilter(Color.parseColor(AppHelper.primaryColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

}
