/*
 * Supplies the server preference XML, titled as the Wake-On-Lan configuration, to the shared
 * settings screen.
 */
package com.solvonix.sabconnect;

public class PreferencesServerView extends ServicePreferencesView {

    @Override
    protected int GetPreferencesResource() {
        return R.xml.server_preferences;
    }

    @Override
    protected String GetTitle() {
        return "Wake-On-Lan Configuration";
    }
}
