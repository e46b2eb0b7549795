/*
 * TextView that at construction picks an Arabic or default font from assets according to
 * AppHelper.defaultLanguage and colors its text with AppHelper.primaryColor; every constructor
 * runs the same styling.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("NewApi") 
public class ColoredCustomTextView extends TextView
{
    public ColoredCustomTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public ColoredCustomTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public ColoredCustomTextView(Context context)
    {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context)
    {
    	// In the layout editor preview styling is skipped and plain TextView defaults show.
    	if ( this.isInEditMode() ) {
    		return ;
    	}
    	
    	// set text font family.
    	Typeface	pFontFace;
    	
    	// Style is fixed at construction; a later change to defaultLanguage does not restyle
    	// existing views.
    	if ( AppHelper.defaultLanguage.equals( "ar" ) )
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "hancen.ttf" );
    	else
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "font.TTF" );
    	
    	this.setTypeface( pFontFace );
    	// set text color.
    	this.setTextColor( Color.parseColor( AppHelper.primaryColor ) );
    }
}
