/*
 * Supplies the Sickbeard preference XML and a title built from GlobalSettings.NAME_SICKBEARD to
 * the shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesSickbeardView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.sickbeard_preferences;
    }

    @Override
    protected String GetTitle() {
        return GlobalSettings.NAME_SICKBEARD + " Settings";
    }
}
