/*
 * Button that on construction takes the language-dependent font, the button_style background
 * tinted with AppHelper.primaryColor, and text shown without case change.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("NewApi") 
public class CustomButton extends Button 
{
    public CustomButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomButton(Context context)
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
    	
    	if ( AppHelper.defaultLanguage.equals( "ar" ) )
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "hancen.ttf" );
    	else
    		pFontFace = Typeface.createFromAsset( getContext().getAssets(), "font.TTF" );
    	
    	this.setTypeface( pFontFace );
    	// set background style.
    	this.setBackground( android.support.v4.content.ContextCompat.getDrawable( context, R.drawable.button_style ) );
    	// SRC_ATOP paints the primary color over the drawable's opaque pixels only, so the shape
    	// is kept and recolored.
    	this.getBackground().setColorFilter( Color.parseColor( AppHelper.primaryColor ), PorterDuff.Mode.SRC_ATOP );
    	// keep text case as it is.
    	this.setTransformationMethod( null );
    }
}
