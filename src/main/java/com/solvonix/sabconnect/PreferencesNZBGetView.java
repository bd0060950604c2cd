/*
 * Supplies the NZBGet preference XML and a title built from GlobalSettings.NAME_NZBGET to the
 * shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesNZBGetView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.nzbget_preferences;
    }

    @Override
    protected String GetTitle() {
        return GlobalSettings.NAME_NZBGET + " Settings";
    }
}
