/*
 * Supplies the Kodi preference XML and its fixed title to the shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesKodiView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.kodi_preferences;
    }

    @Override
    protected String GetTitle() {
        return "Kodi Settings";
    }
}
