/*
 * ImageButton whose image is tinted with AppHelper.primaryColor when built, except in the editor
 * preview.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

@SuppressLint("NewApi") 
public class CustomImageButton extends ImageButton 
{
    public CustomImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomImageButton(Context context)
    {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context)
    {
    	if ( this.isInEditMode() ) {
    		return ;
    	}
    	
    	// The int overload tints with SRC_ATOP, so transparent parts stay transparent.
    	this.setColorFilter( Color.parseColor( AppHelper.primaryColor ) );
    }
}
