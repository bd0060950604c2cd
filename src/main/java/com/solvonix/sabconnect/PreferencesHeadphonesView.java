/*
 * Supplies the Headphones preference XML and a title built from GlobalSettings.NAME_HEADPHONES to
 * the shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesHeadphonesView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.headphones_preferences;
    }

    @Override
    protected String GetTitle() {
        return GlobalSettings.NAME_HEADPHONES + " Settings";
    }
}
