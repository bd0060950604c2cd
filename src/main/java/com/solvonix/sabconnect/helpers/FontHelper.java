/*
 * Applies bundled Roboto typefaces to a TextView. Each font asset is loaded on first use and kept
 * in a static field, so later calls reuse one Typeface per style. That reuse lets the final check
 * compare typefaces by reference and skip setting a typeface the view already has.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelper {
	public enum FontStyle {
		BoldCondensed,
        Condensed,
        Light,
        Thin
	}
	
	/**
	 * Public and static: other code can read or replace these cached faces, and a non-null value
	 * stops SetFont from reloading its asset.
	 */
	public static Typeface boldCondensed = null;
	public static Typeface condensed = null;
    public static Typeface light = null;
    public static Typeface thin = null;
    
    /**
     * The context is used only to reach assets the first time each style is requested.
     */
    public static void SetFont(Context context, TextView view, FontStyle style) {
    	Typeface typeface = null;
    	if (style == FontStyle.BoldCondensed) {
    		if (boldCondensed == null)
        		boldCondensed = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");			
			typeface = boldCondensed;
    	}
    	else if (style == FontStyle.Condensed) {
    		if (condensed == null)
        		condensed = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Condensed.ttf");			
			typeface = condensed;		
    	}
        else if (style == FontStyle.Light) {
            if (light == null)
                light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
            typeface = light;
        }
        else if (style == FontStyle.Thin) {
            if (thin == null)
                thin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
            typeface = thin;
        }

		if (view.getTypeface() != typeface)
			view.setTypeface(typeface);
    }
}
