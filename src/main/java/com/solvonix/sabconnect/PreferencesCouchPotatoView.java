/*
 * Supplies the CouchPotato preference XML and a title built from GlobalSettings.NAME_COUCHPOTATO
 * to the shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesCouchPotatoView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.couchpotato_preferences;
    }

    @Override
    protected String GetTitle() {
        return GlobalSettings.NAME_COUCHPOTATO + " Settings";
    }
}
