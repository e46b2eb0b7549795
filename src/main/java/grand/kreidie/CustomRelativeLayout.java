/*
 * RelativeLayout whose background is filled with AppHelper.primaryColor when built from XML or
 * code.
 */
package grand.kreidie;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout 
{
    public CustomRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomRelativeLayout(Context context)
    {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context)
    {
    	if ( this.isInEditMode() ) {
    		return ;
    	}
    	
    	// set background color.
    	this.setBackgroundColor( Color.parseColor( AppHelper.primaryColor ) );
    }

}
