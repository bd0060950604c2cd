/*
 * Keeps a list of servers in the "servers" preferences file, each entry a three-digit ID followed
 * by the display name, with a "*" marking the default server. The default server's settings live
 * in the app's default preferences, and every other server's settings live in a file named by its
 * ID. GlobalSettings.PreferenceFile holds the selected server's ID, or "*" for the default, and
 * switching or creating a server sets it and then calls GlobalSettings.RefreshSettings. Two cached
 * lists, the navigation drawer services and the back-button menu, are rebuilt only when their
 * refresh flags are true. SwitchServer and CreateNewServer set those flags so the next read
 * rebuilds both lists.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SettingsLauncherView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
    Server Manager provides a wrapper for servers and their stored preferences

    There are two categories of Shared Preferences in NZB360.
    * The Global Preference object, which contains settings common to all servers (index 'nzb360prefs')
    * Preferences file specific to each server

    "GetCurrentSharedPreferences()" returns the preferences of the currently selected server.
 */

public class ServerManager {
    public static SharedPreferences GetGlobalSharedPreferences(Context c)
    {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        return c.getSharedPreferences("nzb360prefs", 0);
    }

    public static SharedPreferences GetCurrentSharedPreferences(Context c)
    {
        // A null, empty or "*"-containing PreferenceFile means the default server is selected, so
        // its settings come from the default preferences; otherwise the ID, such as "002", names
        // the preferences file.
        if(GlobalSettings.PreferenceFile != null && !GlobalSettings.PreferenceFile.equals("") &&!GlobalSettings.PreferenceFile.contains("*"))
            return c.getSharedPreferences(GlobalSettings.PreferenceFile, 0);
        else
            return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Gives the selected server's display name without its ID or "*", so "002Home" gives "Home",
     * and returns "" when no stored entry matches.
     */
    public static String GetCurrentlySelectedServerName(Context c)
    {
        ArrayList<String> list = GetServerNames(c);
        Boolean defaultServerIsSelected = false;
        if(GlobalSettings.PreferenceFile == null || GlobalSettings.PreferenceFile.equals("") || GlobalSettings.PreferenceFile.contains("*"))
            defaultServerIsSelected = true;

        for(int i = 0; i < list.size(); i++)
        {
            // Entries are sorted, so the first match wins; when the default is selected, the entry
            // carrying "*" is the one picked.
            if(defaultServerIsSelected && IsDefaultServer(list.get(i)))
            {
                return GetNameWithoutID(list.get(i));
            }
            else if(GetIDFromName( list.get(i)).equals(GlobalSettings.PreferenceFile))
            {
                return GetNameWithoutID(list.get(i));
            }
        }
        return "";
    }

    /**
     * The name is a full stored entry, and only its first three characters are kept as the ID, or
     * "*" for the default. Both refresh flags are set so the drawer and back-button lists rebuild
     * for the new server.
     */
    public static void SwitchServer(Context c, String name)
    {
        refreshBackButtonServices = true;
        refreshServicesForNavBar = true;

        if(name.contains("*"))
            GlobalSettings.PreferenceFile = "*";
        else
            GlobalSettings.PreferenceFile = GetIDFromName(name);

        GlobalSettings.RefreshSettings(c);
    }

    /**
     * Stores the new entry with an ID one above the highest existing ID, padded to three digits;
     * with "000Default*" and "001Home" stored, the name "Work" is saved as "002Work". The new
     * server then becomes the selected one.
     */
    public static void CreateNewServer(Context c, String name)
    {
        SharedPreferences prefs = c.getSharedPreferences("servers", 0);
        // When nothing is stored yet, the list starts from the single default entry "000Default*".
        Set<String> servers = prefs.getStringSet("servers", new HashSet<String>() {{add("000Default*");}});

        String serverID = String.format("%03d",GetNewID(c));
        servers.add(serverID + name.trim());

        SharedPreferences.Editor edit = prefs.edit();
        // The old set is removed and committed first, then the updated set is written in a
        // separate commit whose result is logged.
        edit.remove("servers");
        edit.commit();

        Boolean success = edit.putStringSet("servers", servers).commit();
        Log.e("ServerManager", success.toString());

        refreshBackButtonServices = true;
        refreshServicesForNavBar = true;

        GlobalSettings.PreferenceFile = serverID;
        GlobalSettings.RefreshSettings(c);
    }

    /**
     * Returns every stored entry with its ID, sorted as strings so the zero-padded prefix orders
     * them by ID.
     */
    public static ArrayList<String> GetServerNames(Context c)
    {
        SharedPreferences prefs = c.getSharedPreferences("servers", 0);
        Set<String> servers = prefs.getStringSet("servers", new HashSet<String>() {{add("000Default*");}});
        ArrayList<String> servs = new ArrayList<>();
        servs.addAll(servers);
        Collections.sort(servs);
        return servs;
    }

    public static void DeleteServer(Context c, String serverName) // "serverName" should be the full stored name, i.e. with the ID at the front
    {

        //Delete the server's preferences file, in order to delete its settings. Then, delete its name
        if(serverName.contains("*"))
        {
            // For the default server, clears the default preferences and also deletes their XML
            // file under shared_prefs.
            PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
            File preferenceFile = new File(c.getFilesDir().getParent() + "/shared_prefs/com.solvonix.sabconnect_preferences.xml");
            if(preferenceFile.exists())
                preferenceFile.delete();
        }
        else
        {
            // Any other server keeps its settings in a file named by its ID, for example "002.xml"
            // for "002Home".
            c.getSharedPreferences(GetIDFromName(serverName), 0).edit().clear().commit();
            String fileNumbers = GetIDFromName(serverName);
            File preferenceFile = new File(c.getFilesDir().getParent() + "/shared_prefs/" + fileNumbers + ".xml");
            if(preferenceFile.exists())
                preferenceFile.delete();
        }

        // If the deleted server was the startup server, the first other entry in sorted order
        // becomes the startup server; when only one entry remains, the startup server is left
        // unchanged.
        if(GetIDFromName(serverName).equals(GlobalSettings.StartupServer)
                || (IsDefaultServer(serverName) && IsDefaultServer(GlobalSettings.StartupServer)))
        {
            ArrayList<String> servers = GetServerNames(c);
            if(servers.size() > 1)
            {
                for(int i = 0; i < servers.size(); i++)
                {
                    // Full stored names are compared here, which is why serverName must include
                    // its ID.
                    if(!servers.get(i).equals(serverName)) {
                        ServerManager.SetStartupServer(c, servers.get(i));
                        break;
                    }
                }
            }
        }


        SharedPreferences prefs = c.getSharedPreferences("servers", 0);
        Set<String> servers = prefs.getStringSet("servers", new HashSet<String>() {{add("000Default*");}});
        ArrayList<String> servs = new ArrayList<>();
        servs.addAll(servers);

        // Only the first exact match is removed.
        for(int i = 0; i < servs.size(); i++)
        {
            if(servs.get(i).equals(serverName))
            {
                servs.remove(i);
                break;
            }
        }

        // Deleting the last server leaves the default entry "000Default*", so the stored list
        // never ends up empty.
        if(servs.size() == 0)
            servs.add("000Default*");

        Set<String> servSet = new HashSet<>(servs);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("servers");
        edit.commit();

        Boolean success = edit.putStringSet("servers", servSet).commit();
        Log.e("ServerManager", success.toString());
    }

    /**
     * Keeps the ID and any default marker and replaces only the display name, so renaming
     * "000Default*" to "Home" gives "000Home*". Entries are matched by ID, and only the first
     * match changes.
     */
    public static void RenameServer(Context c, String originalName, String newName) // "originalName" should start with the server's ID; "newName" is given without it
    {
        SharedPreferences prefs = c.getSharedPreferences("servers", 0);
        Set<String> servers = prefs.getStringSet("servers", new HashSet<String>() {{add("000Default*");}});
        ArrayList<String> servs = new ArrayList<>();
        servs.addAll(servers);
        for(int i = 0; i < servs.size(); i++)
        {
            if(GetIDFromName(servs.get(i)).equals(GetIDFromName(originalName))) //Found It
            {
                if(servs.get(i).contains("*"))
                    servs.set(i, GetIDFromName(servs.get(i)) + newName.trim() + "*");
                else
                    servs.set(i, GetIDFromName(servs.get(i)) + newName.trim());
                break;
            }
        }
        Set<String> servSet = new HashSet<>(servs);
        // apply writes in the background, unlike the commit calls used elsewhere in this class.
        prefs.edit().putStringSet("servers", servSet).apply();
    }

    /**
     * Records the startup server's ID, or "*" for the default, in both the global preferences and
     * GlobalSettings.StartupServer.
     */
    public static void SetStartupServer(Context c, String name)
    {
        SharedPreferences prefs = GetGlobalSharedPreferences(c);
        SharedPreferences.Editor edit = prefs.edit();
        if(name.contains("*"))
        {
            edit.putString("startupServer", "*");
            GlobalSettings.StartupServer = "*";
        }
        else
        {
            edit.putString("startupServer", GetIDFromName(name));
            GlobalSettings.StartupServer = GetIDFromName(name);
        }
        edit.commit();
    }

    /**
     * Writes one string setting into the currently selected server's preferences file.
     */
    public static void SetSpecificPreferenceParam(Context c, String key, String value)
    {
        SharedPreferences sharedPrefs = GetCurrentSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String GetIDFromName(String name)
    {
        // A name shorter than three characters throws StringIndexOutOfBoundsException.
        return name.substring(0, 3);
    }

    public static String GetNameWithoutID(String name)
    {
        // Strips "*" before cutting the three-character ID, so "000Default*" gives "Default".
        return name.replace("*", "").substring(3);
    }

    public static Boolean IsDefaultServer(String name)
    {
        // A "*" anywhere in the name marks the default server.
        return name.contains("*");
    }

    /**
     * Returns the highest parsed ID plus one, so a list holding only "000Default*" gives 1; a
     * non-numeric prefix throws NumberFormatException.
     */
    private static int GetNewID(Context c)
    {
        int returnId = 0;
        ArrayList<String> serverNames = ServerManager.GetServerNames(c);
        for(int i = 0; i < serverNames.size(); i++)
        {
            String sId = GetIDFromName(serverNames.get(i));
            int id = Integer.parseInt(sId);
            if(id > returnId)
                returnId = id;
        }
        return returnId+1;
    }

    /**
     * While this flag is false, the drawer list below is reused as is.
     */
    public static Boolean refreshServicesForNavBar = true;
    private static ArrayList<Service> enabledServices = new ArrayList<>();
    /**
     * The tag picks which entry is marked selected, with "sonarr" mapping to the NZBDrone entry
     * and an unknown tag selecting none. A cached list keeps the selection from the call that
     * built it. Entries are added in a fixed order.
     */
    public static ArrayList<Service> GetEnabledServicesForNavDrawer(Context c, String tag)
    {
        if(!refreshServicesForNavBar)
            return enabledServices;
        refreshServicesForNavBar = false;
        Boolean isSABnzbdSelected = false;
        Boolean isNZBGetSelected = false;
        Boolean isSearchSelected = false;
        Boolean isSickBeardSelected = false;
        Boolean isNZBDroneSelected = false;
        Boolean isCouchPotatoSelected = false;
        Boolean isHeadphonesSelected = false;
        if(tag.equals("sabnzbd"))
            isSABnzbdSelected = true;
        else if(tag.equals("nzbget"))
            isNZBGetSelected = true;
        else if(tag.equals("search"))
            isSearchSelected = true;
        else if(tag.equals("sickbeard"))
            isSickBeardSelected = true;
        else if(tag.equals("sonarr"))
            isNZBDroneSelected = true;
        else if(tag.equals("couchpotato"))
            isCouchPotatoSelected = true;
        else if(tag.equals("headphones"))
            isHeadphonesSelected = true;

        enabledServices.clear();
        if(SettingsLauncherView.IsSABnzbdEnabled(c, true))
            enabledServices.add(new Service(GlobalSettings.NAME_SABNZBD, R.drawable.sab2_64, isSABnzbdSelected));
        if(SettingsLauncherView.IsNZBGetEnabled(c, false))
            enabledServices.add(new Service(GlobalSettings.NAME_NZBGET, R.drawable.nzbget_icon, isNZBGetSelected));
        if(SettingsLauncherView.IsSearchEnabled(c))
            enabledServices.add(new Service(GlobalSettings.NAME_SEARCH, R.drawable.search_icon, isSearchSelected));
        if(SettingsLauncherView.IsSickBeardEnabled(c, false))
            enabledServices.add(new Service(GlobalSettings.NAME_SICKBEARD, R.drawable.sickbeard_logo, isSickBeardSelected));
        if(SettingsLauncherView.IsNZBDroneEnabled(c, false))
            enabledServices.add(new Service(GlobalSettings.NAME_NZBDRONE, R.drawable.nzbdrone_icon, isNZBDroneSelected));
        if(SettingsLauncherView.IsCouchPotatoEnabled(c, false))
            enabledServices.add(new Service(GlobalSettings.NAME_COUCHPOTATO, R.drawable.cplogo, isCouchPotatoSelected));
        if(SettingsLauncherView.IsHeadphonesEnabled(c, false))
            enabledServices.add(new Service(GlobalSettings.NAME_HEADPHONES, R.drawable.headphoneslogo, isHeadphonesSelected));
        // If no service is enabled, a single settings entry is shown in place of the services.
        if(enabledServices.size() == 0)
            enabledServices.add(new Service("Add a Service...", R.drawable.settings_icon, false));

        return enabledServices;
    }

    private static ArrayList<String> backButtonMenuServices = new ArrayList<>();
    public static Boolean refreshBackButtonServices = true;
    /**
     * Builds the list from the available services and appends "Exit" as the last item; each caller
     * gets the same shared list instance.
     */
    public static ArrayList<String> GetBackButtonServices(Context c)
    {
        if(refreshBackButtonServices)
        {
            refreshBackButtonServices = false;
            backButtonMenuServices.clear();
            backButtonMenuServices.addAll(SettingsLauncherView.GetAvailableServices(c));
            backButtonMenuServices.add("Exit");
            return backButtonMenuServices;
        }
        else
            return backButtonMenuServices;
    }

    private static String backupPath = Environment.getExternalStorageDirectory().getPath() + "/data/NZB 360/servers";



    /**
     * Holds one drawer entry: its label, a drawable resource ID and whether it is shown as
     * selected.
     */
    public static class Service
    {
        public String Name;
        public int ImageResource;
        public Boolean IsSelected;

        public Service(String name, int imageresource, Boolean isSelected)
        {
            this.Name = name;
            this.ImageResource = imageresource;
            this.IsSelected = isSelected;
        }
    }


}
