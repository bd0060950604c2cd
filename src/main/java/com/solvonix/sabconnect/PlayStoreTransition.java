/*
 * Forwards straight to the activity chosen by the startup-service setting and closes itself, so it
 * shows no screen of its own.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/*
    Where a started program goes on: opens the startup service chosen in Settings
    (general_defaultservice_preference; values as in general_default_startup_services_values).
 */
public class PlayStoreTransition extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NEW_TASK with CLEAR_TASK clears the existing task and starts the target as the root of a
        // fresh one, without a transition animation.
        Intent i = new Intent(this, GetStartupServiceView(GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    /**
     * Maps the stored setting number to its activity; 0 and any unmatched value, negative or too
     * large, fall back to NZBView.
     */
    public static Class<? extends Activity> GetStartupServiceView(int service) {
        switch (service) {
            case 1: return SearchView.class;
            case 2: return SickbeardView.class;
            case 3: return CouchPotatoView.class;
            case 4: return HeadphonesView.class;
            case 5: return NZBgetView.class;
            case 6: return NZBDroneView.class;
            default: return NZBView.class;
        }
    }
}
