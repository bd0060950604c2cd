/*
 * Hosts a SettingsFragment that inflates the subclass's preference XML into the file named by
 * GlobalSettings.PreferenceFile and keeps each entry's summary matched to its stored value.
 * onCreate hands the XML resource to the fragment through its arguments. The fragment fills every
 * summary once when it is created, then listens for changes only between onResume and onPause. A
 * Help menu item opens SendFeedback as a support request.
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

/*
    The settings screens SettingsLauncherView opens, in the form of PreferencesNZBDroneView:
    each subclass names its preference XML and title; the fragment edits the current server's file.
 */
public abstract class ServicePreferencesView extends ActionBarActivity {

    /**
     * The preference XML resource the fragment inflates; it is read once, in onCreate.
     */
    protected abstract int GetPreferencesResource();

    /**
     * The action bar title; it is read once, in onCreate.
     */
    protected abstract String GetTitle();

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name is used only when it is non-empty and has no '*'; otherwise the
            // default shared preferences file stays. It must be set before
            // addPreferencesFromResource, because preferences bind to the manager's file as they
            // are added.
            if (GlobalSettings.PreferenceFile != null && GlobalSettings.PreferenceFile.length() > 0 && !GlobalSettings.PreferenceFile.contains("*")) {
                PreferenceManager prefMgr = getPreferenceManager();
                prefMgr.setSharedPreferencesName(GlobalSettings.PreferenceFile);
                prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
            }
            // Reads the resource id the activity stored under "xml"; a fragment created without
            // those arguments fails here.
            addPreferencesFromResource(getArguments().getInt("xml"));
            // Only top-level items are walked here; initSummary recurses into categories.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                initSummary(getPreferenceScreen().getPreference(i));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so summaries update only while the screen
            // is in front; changes made while it is paused are not reflected until the fragment is
            // created again.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for a key that is not on this screen, and
            // updatePrefSummary then does nothing because null fails every instanceof test.
            updatePrefSummary(findPreference(key));
        }

        /**
         * Recursion descends only through PreferenceCategory; a nested PreferenceScreen counts as
         * a leaf and, being no edit-text preference, gets no summary.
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

        private void updatePrefSummary(Preference p) {
            // A list preference shows the label of its selected entry; it is not an edit-text
            // preference, so the method returns right after.
            if (p instanceof MaterialListPreference) {
                p.setSummary(((MaterialListPreference) p).getEntry());
            }
            if (!(p instanceof MaterialEditTextPreference)) {
                return;
            }
            String key = p.getKey();
            String text = ((MaterialEditTextPreference) p).getText();
            // Rules are chosen by key suffix, so one method serves every service's keys; the
            // "password" suffix is tested only after the URL, port and SSID suffixes fail to
            // match.
            if (key.endsWith("server_url_preference")) {
                LocalAndRemoteAddress LaRa = Helpers.GetLocalAndRemoteAddress(text);
                // The summary shows the local and remote parts on separate lines, each passed
                // through getSecureString, only when both are present; otherwise it shows the raw
                // text.
                boolean both = LaRa.Local.length() > 0 && LaRa.Remote.length() > 0;
                p.setSummary(both ? "LOCAL: " + Helpers.getSecureString(LaRa.Local) + "\nREMOTE: " + Helpers.getSecureString(LaRa.Remote) : text);
                // The SSID key is derived by swapping the suffix, e.g. "a_server_url_preference"
                // becomes "a_server_SSID_preference". It is enabled only when both addresses
                // exist, and its summary is redrawn here because enabling fires no preference
                // change.
                Preference ssidPref = findPreference(key.replace("url_preference", "SSID_preference"));
                if (ssidPref != null) {
                    ssidPref.setEnabled(both);
                    updatePrefSummary(ssidPref);
                }
            } else if (key.endsWith("server_port_preference")) {
                LocalAndRemotePort LaRp = Helpers.GetLocalAndRemotePort(text);
                p.setSummary(LaRp.Local.length() > 0 && LaRp.Remote.length() > 0 ? "LOCAL: " + LaRp.Local + "\nREMOTE: " + LaRp.Remote : text);
            } else if (key.endsWith("SSID_preference")) {
                // If the SSID item is handled before its URL item during the first pass, the URL
                // branch sets its summary again, so the final summary always follows the enabled
                // state.
                p.setSummary(p.isEnabled() ? text : "Fill out LOCAL and REMOTE IP/Host addresses to enable.");
            } else if (key.endsWith("password") && text != null) {
                if (text.contains("@") || text.contains(":")) {
                    Toast.makeText(getActivity(), "Your password cannot contain an '@' or ':' character.  Many things will break.", Toast.LENGTH_LONG).show();
                }
                // Each character becomes '*', so the summary shows only the length: "abc1" is
                // shown as "****".
                p.setSummary(text.replaceAll(".", "*"));
            } else {
                p.setSummary(text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_preference_view);

        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("xml", GetPreferencesResource());
        fragment.setArguments(args);
        // replace runs on every onCreate, including after a configuration change, so a new
        // fragment takes the place of the one the fragment manager restored.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
        getSupportActionBar().setTitle(GetTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.spotify_color)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no id, so onOptionsItemSelected recognizes it by its title.
        menu.add("Help").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getTitle().equals("Help")) {
            Intent sendfeedback_intent = new Intent(this, SendFeedback.class);
            sendfeedback_intent.putExtra("type", "support");
            startActivity(sendfeedback_intent);
        }
        // Returns true for every item, including any this screen does not handle.
        return true;
    }
}
