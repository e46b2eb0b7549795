/*
 * TextView that picks its font from the saved language preference rather than from AppHelper, with
 * no color change.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("NewApi") 
public class CustomTextView extends TextView
{
    public CustomTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public CustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomTextView(Context context)
    {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context)
    {
    	if ( this.isInEditMode() ) {
    		return ;
    	}
    	
    	// set text font family.
    	Typeface	pFontFace;
    	// Reads "language" from the private "userSetting" preferences; a missing value gives "en"
    	// and so the default font.
    	String id = context.getSharedPreferences( "userSetting", Context.MODE_PRIVATE ).getString( "language", "en" );
    	
    	if ( id.equals( "ar" ) )
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "hancen.ttf" );
    	else
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "font.TTF" );
    	
    	this.setTypeface( pFontFace );
    }
}
