/*
 * EditText that on construction takes the language-dependent font and a rounded background built
 * from white and AppHelper.primaryColor.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressLint("NewApi") 
public class CustomEditText extends EditText 
{
    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyStyle(context);
    }

    public CustomEditText(Context context)
    {
        super(context);
        applyStyle(context);
    }

    @SuppressWarnings("deprecation")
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
    	this.setBackground( android.support.v4.content.ContextCompat.getDrawable( context, R.drawable.edit_text_style ) );
    	int color = getResources().getColor( R.color.white );
    	
    	// The three color arguments are all white, with the primary color passed alongside 1 and
    	// 15.
    	this.setBackgroundDrawable( new RoundedBackground( color, color, color, 1, Color.parseColor( AppHelper.primaryColor ), 15 ) );
    }
}
