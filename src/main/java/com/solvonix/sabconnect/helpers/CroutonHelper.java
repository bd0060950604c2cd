/*
 * Shared Crouton styles, each centered. Success uses a partly transparent dark background and 1000
 * ms; info and failure use opaque colors and 1800 ms. In these ARGB strings the first two hex
 * digits are alpha, so 33 is translucent and FF is opaque.
 */
package com.solvonix.sabconnect.helpers;

import android.graphics.Color;
import android.view.Gravity;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonHelper {
	private static final Configuration CONFIG_FAST = new Configuration.Builder().setDuration(1000).build();
    private static final Configuration CONFIG_MEDIUM = new Configuration.Builder().setDuration(1800).build();
    
    public static final Style SABnzbd_SUCCESS = new Style.Builder().setGravity(Gravity.CENTER).setBackgroundColorValue(Color.parseColor("#33000000")).setConfiguration(CONFIG_FAST).build();
    public static final Style SABnzbd_INFO = new Style.Builder().setGravity(Gravity.CENTER).setBackgroundColorValue(Color.parseColor("#FFFFC200")).setConfiguration(CONFIG_MEDIUM).build();
    public static final Style SABnzbd_FAILURE = new Style.Builder().setGravity(Gravity.CENTER).setBackgroundColorValue(Color.parseColor("#FFD34D53")).setConfiguration(CONFIG_MEDIUM).build();
}
