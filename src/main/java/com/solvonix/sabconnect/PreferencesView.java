/*
 * Supplies the sabnzbd preference XML and a title built from GlobalSettings.NAME_SABNZBD to the
 * shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.sabnzbd_preferences;
    }

    @Override
    protected String GetTitle() {
        return GlobalSettings.NAME_SABNZBD + " Settings";
    }
}
