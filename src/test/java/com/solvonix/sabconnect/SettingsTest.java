/*
 * Robolectric tests that drive the settings screens the way a user would: the server spinner and
 * server options dialog, the preference screens, the startup service choice, the indexer editor,
 * backup and restore, and the general list. The small helpers open an activity, tap a list row,
 * pop the intent it started, pick an item from the options dialog, and type into and confirm the
 * open MaterialDialog. The tests then check results through ServerManager's stored preferences,
 * Helpers' indexer file and the static fields of GlobalSettings after RefreshSettings.
 */
package com.solvonix.sabconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360LicenseAPI;
import com.solvonix.sabconnect.helpers.ServerManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The tests change these static fields, so each test starts on the default server file "*"
     * with no cached indexer list.
     */
    @Before
    public void reset() {
        GlobalSettings.PreferenceFile = "*";
        Helpers.SearchIndexerList = null;
    }

    private SettingsLauncherView openSettings() {
        // setup() runs the activity through create, start and resume, so its views and lists are
        // built when this returns.
        return Robolectric.buildActivity(SettingsLauncherView.class).setup().get();
    }

    private static void tapRow(ListView list, int position) {
        // getChildAt counts laid-out rows, so the position matches the adapter position only while
        // the list shows its first row at the top. The id passed is simply the position.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static Intent next(Activity activity) {
        // Pops the most recently started intent, so repeated calls walk backwards through the
        // starts. It returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void serverOption(SettingsLauncherView settings, String option) {
        // Opens the server options list with no clicked view, then taps the option by its text.
        settings.serverSettingsClicked(null);
        Ui.pick(option);
    }

    private static void typeAndSave(String text) {
        // The dialog's custom view holds the text field R.id.edit_text, and the positive button
        // saves what was typed.
        MaterialDialog dialog = Ui.dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void addRenameSetStartupAndDeleteServer() {
        SettingsLauncherView settings = openSettings();
        Spinner spinner = (Spinner) settings.findViewById(R.id.settingslauncherview_services_spinner);
        spinner.setSelection(spinner.getCount() - 1); // "Add Additional Server..."
        // The spinner's selection is handled through the main looper, so this idles the looper
        // until the name dialog is open.
        TestSupport.waitFor(() -> Ui.dialog() != null);
        typeAndSave("Cabin");
        // The default server plus the new one gives 2. Adding the server also switches the current
        // preference file to "001".
        assertEquals(2, ServerManager.GetServerNames(settings).size());
        assertEquals("001", GlobalSettings.PreferenceFile);

        serverOption(settings, "Rename");
        typeAndSave("Lake Cabin");
        // Stored server names are the file id followed by the display name, so "001" plus "Lake
        // Cabin" gives "001Lake Cabin".
        assertTrue(ServerManager.GetServerNames(settings).contains("001Lake Cabin"));

        spinner.setSelection(1);
        // A condition that is already true just idles the main looper once, letting the selection
        // of row 1 (the added server) take effect.
        TestSupport.waitFor(() -> true);
        serverOption(settings, "Set as Startup Server");
        // The startup server is kept in the global preferences as the file id, not the display
        // name.
        assertEquals("001", ServerManager.GetGlobalSharedPreferences(settings).getString("startupServer", ""));

        serverOption(settings, "Delete");
        // Delete asks for confirmation first. After the server is removed, only the default stays,
        // and the startup setting falls back to "*".
        Ui.positive();
        assertEquals(1, ServerManager.GetServerNames(settings).size());
        assertEquals("*", GlobalSettings.StartupServer);
    }

    private static PreferenceFragment openPreferences(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Each preference screen hosts its PreferenceFragment in android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * EditTextPreference.setText persists the value directly, without opening the edit dialog.
     */
    private static void set(PreferenceFragment screen, String key, String value) {
        ((EditTextPreference) screen.findPreference(key)).setText(value);
    }

    @Test
    public void preferenceScreensStoreWhatGlobalSettingsReads() {
        SettingsLauncherView settings = openSettings();
        ListView services = (ListView) settings.findViewById(R.id.settingslauncherview_list);
        tapRow(services, 1);
        // Row 1 of the services list starts the SABnzbd preference screen. The screen is then
        // built directly rather than from that intent.
        assertEquals(PreferencesView.class.getName(), next(settings).getComponent().getClassName());
        PreferenceFragment sab = openPreferences(PreferencesView.class);
        set(sab, "server_url_preference", "10.0.0.5");
        set(sab, "server_port_preference", "8080");
        set(sab, "sabapi_preference", " abc123 ");
        PreferenceFragment sonarr = openPreferences(PreferencesNZBDroneView.class);
        set(sonarr, "nzbdrone_server_url_preference", "192.168.1.2,tv.example.org");
        // A comma-separated value rewrites the summary so that it begins with "LOCAL: ".
        assertTrue(sonarr.findPreference("nzbdrone_server_url_preference").getSummary().toString().startsWith("LOCAL: "));
        // Row 7 of the services list is Kodi.
        tapRow(services, 7);
        assertEquals(PreferencesKodiView.class.getName(), next(settings).getComponent().getClassName());
        PreferenceFragment kodi = openPreferences(PreferencesKodiView.class);
        set(kodi, "kodi_url_preference", "10.0.0.9");
        set(kodi, "kodi_port_preference", "8090");

        // Reloads every static setting from the preferences the screens just wrote.
        GlobalSettings.RefreshSettings(settings);
        assertEquals("10.0.0.5", GlobalSettings.SABNZBD_IP_ADDRESS_SETTINGS);
        assertEquals("8080", GlobalSettings.SABNZBD_PORT_SETTINGS);
        assertEquals("abc123", GlobalSettings.SABNZBD_API_KEY);
        assertEquals("192.168.1.2,tv.example.org", GlobalSettings.NZBDRONE_IP_ADDRESS_SETTINGS);
        assertEquals("10.0.0.9", GlobalSettings.KODI_IPADDRESS);
        // No Kodi switch is set in this test, yet the check passes once the address and port are
        // stored.
        assertTrue(SettingsLauncherView.IsKodiEnabled(null, false));
        // A freshly opened settings screen builds its rows from the new preferences, so Kodi's row
        // shows its enabled mark.
        View kodiRow = Ui.row((ListView) openSettings().findViewById(R.id.settingslauncherview_list), 7);
        assertEquals(View.VISIBLE, kodiRow.findViewById(R.id.settingslaunhcerview_listitem_enabledcheck).getVisibility());
    }

    @Test
    public void chooseStartupServiceStoresTheValueOfTheRowAndShowsItAgain() {
        SettingsLauncherView settings = openSettings();
        serverOption(settings, "Choose Startup Service");
        // The option list is opened again, and "Sonarr" is picked in it.
        Ui.pick("Sonarr");
        Ui.positive();
        assertEquals("6", ServerManager.GetCurrentSharedPreferences(settings).getString("general_defaultservice_preference", ""));
        // The settings are reloaded before reopening, so the dialog preselects from the stored
        // value.
        GlobalSettings.RefreshSettings(settings);
        serverOption(settings, "Choose Startup Service");
        assertEquals(3, Ui.dialog().getSelectedIndex());
    }

    @Test
    public void addIndexerThenEditIt() {
        AddNewIndexerView add = Robolectric.buildActivity(AddNewIndexerView.class).setup().get();
        add.imageButtonClicked(((android.view.ViewGroup) add.findViewById(R.id.addnewindexerview_imagelayout)).getChildAt(2));
        assertEquals("NZB.su", ((EditText) add.findViewById(R.id.addnewindexerview_name)).getText().toString());
        // The screen matches menu items by title, so a bare RoboMenuItem with the right title acts
        // as the Save button.
        add.onOptionsItemSelected(new RoboMenuItem(0).setTitle("Save Indexer"));
        // Saving is refused while the description is empty. The activity stays open and only a
        // toast appears.
        assertEquals("Please fill out a description.  It makes it easier to distinguish between separate indexers.", TestSupport.lastToast());
        ((EditText) add.findViewById(R.id.addnewindexerview_description)).setText("TV");
        ((EditText) add.findViewById(R.id.addnewindexerview_apikey)).setText("key1");
        add.onOptionsItemSelected(new RoboMenuItem(0).setTitle("Save Indexer"));
        assertTrue(add.isFinishing());

        SettingsLauncherView settings = openSettings();
        ListView indexers = (ListView) settings.findViewById(R.id.settingslauncherview_indexer_list);
        // One saved indexer gives a count of 2, so the list holds one row beyond the indexers.
        assertEquals(2, indexers.getCount());
        tapRow(indexers, 0);
        Intent edit = next(settings);
        // editNum is the indexer's index in the saved list, and the editor opens that entry.
        assertEquals(0, edit.getIntExtra("editNum", -1));
        AddNewIndexerView editor = Robolectric.buildActivity(AddNewIndexerView.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.addnewindexerview_apikey)).setText("key2");
        editor.onOptionsItemSelected(new RoboMenuItem(0).setTitle("Save Changes"));
        // Editing replaces the API key and keeps the icon chosen when the indexer was added.
        assertEquals("key2", Helpers.GetIndexersFromFile(settings).get(0).APIKey);
        assertEquals(2, Helpers.GetIndexersFromFile(settings).get(0).Icon);
    }

    @Test
    public void backupChangeAndRestoreSettings() {
        // The value and the flag are written to the default server's preferences before the backup
        // is taken.
        TestSupport.settings("server_url_preference", "10.1.1.1", "general_hidexxx_preference", true);
        ServerManager.CreateNewServer(TestSupport.context(), "Office");
        BackupRestoreView view = Robolectric.buildActivity(BackupRestoreView.class).setup().get();
        view.findViewById(R.id.backuprestoreview_backup).performClick();

        // Points back at the default file so that the RefreshSettings inside TestSupport.settings
        // reads the changed values.
        GlobalSettings.PreferenceFile = "*";
        TestSupport.settings("server_url_preference", "changed", "general_hidexxx_preference", false);
        ServerManager.DeleteServer(view, "001Office");
        // The restore must bring back the IP address, the flag and the deleted server together.
        view.findViewById(R.id.backuprestoreview_restore).performClick();

        assertEquals("Settings restored.", TestSupport.lastToast());
        assertEquals("10.1.1.1", GlobalSettings.SABNZBD_IP_ADDRESS_SETTINGS);
        assertTrue(GlobalSettings.GENERAL_HIDEXXX);
        assertTrue(ServerManager.GetServerNames(view).contains("001Office"));
    }

    @Test
    public void generalListOpensAboutFeedbackAndUpgradeWhileTheLicenceCheckRefuses() {
        SettingsLauncherView settings = openSettings();
        ListView general = (ListView) settings.findViewById(R.id.settingslauncherview_general_list);
        // Rows 2, 3 and 4 of the general list open About, feedback and the upgrade screen, in that
        // order.
        tapRow(general, 2);
        assertEquals(AboutView.class.getName(), next(settings).getComponent().getClassName());
        tapRow(general, 3);
        assertEquals(SendFeedback.class.getName(), next(settings).getComponent().getClassName());
        tapRow(general, 4);
        assertEquals(UpgradeToProView.class.getName(), next(settings).getComponent().getClassName());

        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        assertTrue(((ListView) about.findViewById(R.id.aboutview_changelog)).getCount() > 0);
        // With type "support", the feedback screen starts a chooser at once, titled "Support
        // request…".
        SendFeedback feedback = Robolectric.buildActivity(SendFeedback.class, new Intent().putExtra("type", "support")).setup().get();
        Intent mail = next(feedback);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TITLE).startsWith("Support request"));

        // The licence update runs in the background, so the test waits until its answer is cached
        // in the global preferences.
        NZB360LicenseAPI.UpdateLicense(false, settings);
        TestSupport.waitFor(() -> ServerManager.GetGlobalSharedPreferences(settings).contains("licensing_stored_ispro"));
        assertFalse(GlobalSettings.IS_PRO);
        // While the licence check refuses, pressing buy still leaves the user on the free version.
        Robolectric.buildActivity(UpgradeToProView.class).setup().get().onBuyPressed(null);
        assertFalse(GlobalSettings.IS_PRO);
    }
}
