/*
 * Plain View filled with AppHelper.primaryColor at construction, for use as a colored block or
 * divider.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("NewApi") 
public class CustomView extends View 
{
    public CustomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public CustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomView(Context context)
    {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context)
    {
    	if ( this.isInEditMode() ) {
    		return ;
    	}

    	// Color.parseColor throws on a malformed color string, so primaryColor must be set before
    	// views are inflated.
    	this.setBackgroundColor( Color.parseColor( AppHelper.primaryColor ) );
    }
}
