/*
 * Supplies the general preference XML and its title to the shared settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesGeneralView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.general_preferences;
    }

    @Override
    protected String GetTitle() {
        return "General Settings";
    }
}
