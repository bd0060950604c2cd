/*
 * Hosts a settings screen for the server connection of the service named by
 * GlobalSettings.NAME_NZBDRONE, built from the nzbdrone_preferences resource. The fragment keeps
 * each preference's summary showing its current value. It does this once for every entry on
 * creation, walking categories recursively, and again whenever a stored value changes while the
 * fragment is resumed. Address and port entries that hold both a local and a remote part show them
 * on two lines. The SSID entry is enabled only when the address has both parts, and the password
 * shows as stars.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.afollestad.materialdialogs.prefs.MaterialListPreference;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.LocalAndRemoteAddress;
import com.solvonix.sabconnect.helpers.LocalAndRemotePort;

public class PreferencesNZBDroneView extends ActionBarActivity {

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // The named preference file is used only when it is set, non-empty and contains no
            // "*"; otherwise the fragment keeps the default shared preferences.
            if (GlobalSettings.PreferenceFile != null && GlobalSettings.PreferenceFile.length() > 0 && !GlobalSettings.PreferenceFile.contains("*"))
            {
                PreferenceManager prefMgr = getPreferenceManager();
                prefMgr.setSharedPreferencesName(GlobalSettings.PreferenceFile);
                prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
            }
            // Preferences are added after the file name is chosen, so they read and write that
            // file.
            addPreferencesFromResource(R.xml.nzbdrone_preferences);
            // Fills every summary once at start, since the change listener only fires for later
            // edits.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                Preference p = getPreferenceScreen().getPreference(i);
                initSummary(p);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening only between onResume and onPause limits summary updates to the time the
            // screen is shown.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            Preference connectionPref = findPreference(key);

            // Set summary to be the user-description for the selected value
            updatePrefSummary(connectionPref);

        }

        /**
         * Recurses into categories so preferences nested at any depth get a summary; only
         * non-category preferences reach updatePrefSummary.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceCategory) {
                PreferenceCategory pCat = (PreferenceCategory) p;
                for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                    initSummary(pCat.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }

        }

        /**
         * List preferences show the label of the chosen entry. Text preferences are handled by key
         * below, and other kinds keep their summary unchanged.
         */
        private void updatePrefSummary(Preference p) {
            if (p instanceof MaterialListPreference) {
                MaterialListPreference listPref = (MaterialListPreference) p;
                p.setSummary(listPref.getEntry());
            }

            if (p instanceof MaterialEditTextPreference) {
                MaterialEditTextPreference editTextPref = (MaterialEditTextPreference) p;
                if(editTextPref.getKey().equals("nzbdrone_server_url_preference"))
                {
                    // When the address text yields both a local and a remote part, both show on
                    // separate lines and the SSID preference is enabled; otherwise the raw text
                    // shows and SSID is disabled.
                    LocalAndRemoteAddress LaRa = Helpers.GetLocalAndRemoteAddress(editTextPref.getText());
                    if(LaRa.Local.length() > 0 && LaRa.Remote.length() > 0)
                    {
                        p.setSummary("LOCAL: " + Helpers.getSecureString(LaRa.Local) + "\nREMOTE: " + Helpers.getSecureString(LaRa.Remote));
                        updateSSIDState(true);
                    }
                    else
                    {
                        p.setSummary(((MaterialEditTextPreference) p).getText());
                        updateSSIDState(false);
                    }
                }
                else if(editTextPref.getKey().equals("nzbdrone_server_port_preference"))
                {
                    LocalAndRemotePort LaRp = Helpers.GetLocalAndRemotePort(editTextPref.getText());
                    if(LaRp.Local.length() > 0 && LaRp.Remote.length() > 0)
                    {
                        p.setSummary("LOCAL: " +  LaRp.Local + "\nREMOTE: " + LaRp.Remote);
                    }
                    else
                    {
                        p.setSummary(((MaterialEditTextPreference) p).getText());
                    }
                }
                else if(editTextPref.getKey().equals("nzbdrone_server_SSID_preference"))
                {
                    LocalAndRemotePort LaRp = Helpers.GetLocalAndRemotePort(editTextPref.getText());
                    // The summary follows the enabled state set by updateSSIDState. It shows the
                    // SSID only while both a local and a remote address are present, and a hint
                    // otherwise.
                    if(p.isEnabled())
                        p.setSummary(((MaterialEditTextPreference) p).getText());
                    else
                        p.setSummary("Fill out LOCAL and REMOTE IP/Host addresses to enable.");
                }
                else if(editTextPref.getKey().equals("nzbdrone_password_preference") && ((MaterialEditTextPreference) p).getText() != null)
                {
                    String starString = "";
                    // '@' or ':' only triggers a warning toast; the value stays stored.
                    if(((MaterialEditTextPreference) p).getText().contains("@") || ((MaterialEditTextPreference) p).getText().contains(":"))
                    {
                        Toast.makeText(getActivity(), "Your password cannot contain an '@' or ':' character.  Many things will break.", Toast.LENGTH_LONG).show();
                    }
                    // One star per character, so a six-character password shows "******" and the
                    // summary reveals only the length.
                    for(int starLoop = 0; starLoop < ((MaterialEditTextPreference) p).getText().length(); starLoop++)
                    {
                        starString += "*";
                    }
                    p.setSummary(starString);
                }
                else
                {
                    p.setSummary(((MaterialEditTextPreference) p).getText());
                }
            }
        }

        /**
         * Sets the SSID entry's enabled state and refreshes its summary at once, since that text
         * depends on the new state. For the SSID key, updatePrefSummary takes the SSID branch,
         * which does not call back here.
         */
        private void updateSSIDState(Boolean state)
        {
            Preference connectionPref = findPreference("nzbdrone_server_SSID_preference");
            connectionPref.setEnabled(state);
            updatePrefSummary(connectionPref);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preference_view);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        getSupportActionBar().setTitle(GlobalSettings.NAME_NZBDRONE + " Settings");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.spotify_color)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Help").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen, and the "Help" item opens SendFeedback with type
        // "support"; every item is reported as handled.
        if (id == android.R.id.home) {
            finish();
        }
        else if(item.getTitle().equals("Help"))
        {
            Intent sendfeedback_intent = new Intent(this, SendFeedback.class);
            sendfeedback_intent.putExtra("type", "support");
            startActivity(sendfeedback_intent);
        }

        return true;
    }
}
