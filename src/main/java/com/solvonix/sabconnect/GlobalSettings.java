/*
 * Holds the app's settings in public static fields and reloads most of them from Android
 * SharedPreferences when RefreshSettings is called. The licensing values come from the store that
 * ServerManager returns as global. Every other value it reads comes from the store ServerManager
 * returns as current, so the same key can give a different value once the current store changes.
 * Any class can read or overwrite these fields directly. A field keeps its initializer until the
 * first RefreshSettings call and afterwards holds whatever the latest call read, unless other code
 * writes it in between.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvonix.sabconnect.helpers.ServerManager;

/**
 * Every member is static, so a single set of values is shared across the whole process rather than
 * per instance.
 */
public class GlobalSettings {
	
	/**
	 * RefreshSettings never assigns this field or StartupServer, so they change only when other
	 * code writes them.
	 */
	public static String PreferenceFile = "";
	public static String StartupServer = "";

	/**
	 * RefreshSettings fills this from the global store under "app_update_check", giving 0 when the
	 * key is absent.
	 */
	public static Long LICENSING_TIMECHECK = 0L;
	public static Boolean LICENSING_STORED_ISPRO = false;

	public static Boolean GENERAL_VOLUMENAVIGATION = true;
	public static Boolean GENERAL_BACKBUTTONMENU = true;
	public static Boolean GENERAL_HIDEXXX = false;
	public static Boolean GENERAL_SAVE_SEARCH_HISTORY = true;
	public static Integer GENERAL_DEFAULT_STARTUP_SERVICE = 0;

    /**
     * Both Kodi values are kept as raw strings, and RefreshSettings reads them without parsing, so
     * the port is not checked as a number here.
     */
    public static String KODI_IPADDRESS = "";
    public static String KODI_PORT = "";

	public static Boolean SABNZBD_ENABLED = false;
	public static String SABNZBD_THEME = "standard";
	/**
	 * In each backend block, RefreshSettings fills the *_SETTINGS address and port fields from
	 * preferences. The plain IP_ADDRESS and PORT fields are never written by that method, so they
	 * hold only what other code assigns.
	 */
	public static String SABNZBD_IP_ADDRESS_SETTINGS = "";
	public static String SABNZBD_WIFI_SSID = "";
	public static String SABNZBD_IP_ADDRESS = "";
	public static String SABNZBD_API_KEY = "";
	public static String SABNZBD_USERNAME = "";
	public static String SABNZBD_PASSWORD = "";
	public static String SABNZBD_PORT = "";
	public static String SABNZBD_PORT_SETTINGS = "";
	public static Boolean SABNZBD_AUTHENTICATION = false;
	public static Boolean SABNZBD_USE_SSL = false;
	public static String SABNZBD_FONT_SIZE = "large";
	public static String SABNZBD_BROADCAST_ADDRESS = "";
	public static String SABNZBD_MAC_ADDRESS = "";
	public static Boolean SABNZBD_KEEP_SCREEN_ON = false;
	/**
	 * Holds the default tab index. RefreshSettings parses it from a stored string and falls back
	 * to 0 on failure, the same value as this initializer, so a bad stored value behaves like an
	 * unset one.
	 */
	public static int SABNZBD_DEFAULT_TAB = 0;
	public static String SABNZBD_VERSION = "";
	
	public static Boolean NZBGET_ENABLED = false;
	public static String NZBGET_THEME = "standard";
	public static String NZBGET_IP_ADDRESS_SETTINGS = "";
	public static String NZBGET_WIFI_SSID = "";
	public static String NZBGET_IP_ADDRESS = "";
	public static String NZBGET_API_KEY = "";
	public static String NZBGET_USERNAME = "";
	public static String NZBGET_PASSWORD = "";
	public static String NZBGET_PORT = "";
	public static String NZBGET_PORT_SETTINGS = "";
	public static Boolean NZBGET_AUTHENTICATION = false;
	public static Boolean NZBGET_USE_SSL = false;
	public static String NZBGET_FONT_SIZE = "large";
	public static Boolean NZBGET_KEEP_SCREEN_ON = false;
	public static Boolean NZBGET_SHOW_DELETED_ITEMS = true;
	/**
	 * NZBget keeps its own refresh rate and connection speed, read from nzbget_-prefixed keys.
	 * These are separate from REFRESH_RATE and CONNECTION_SPEED, which are filled in the SABnzbd
	 * part of RefreshSettings.
	 */
	public static int NZBGET_REFRESH_RATE = 10;
	public static double NZBGET_CONNECTION_SPEED = 8.0;
	public static int NZBGET_DEFAULT_TAB = 0;

	public static String NZBMATRIX_API_KEY = "";
	public static String NZBMATRIX_USERNAME = "";
	public static Boolean NZBMATRIX_ENABLE_MOVIEPARSING = true;
	
	public static String NEWZNAB_FILTER_SIZES = "";
	public static String NEWZNAB_FILTER_GRABS = "";
	public static String NEWZNAB_FILTER_RATING = "";

	public static Boolean SICKBEARD_ENABLED = false;
	public static String SICKBEARD_THEME = "standard";
	public static String SICKBEARD_IP_ADDRESS_SETTINGS = "";
	public static String SICKBEARD_WFI_SSID = "";
	public static String SICKBEARD_IP_ADDRESS = "";
	public static String SICKBEARD_PORT = "";
	public static String SICKBEARD_PORT_SETTINGS = "";
	public static String SICKBEARD_API_KEY = "";
	public static Boolean SICKBEARD_USE_SSL = false;
	public static Boolean SICKBEARD_SHOW_LATER_IN_AIRING_SOON = false;
	public static String SICKBEARD_SHOWS_VISUAL_LAYOUT = "banner";
	/**
	 * The SICKBEARD, COUCHPOTATO and NZBDRONE blocks default to tab 1 rather than 0, both in their
	 * initializers and in their parse fallbacks. HEADPHONES uses 0.
	 */
	public static int SICKBEARD_DEFAULT_TAB = 1;
	public static Boolean SICKBEARD_SHOW_FORCE_SEARCH_IN_AIRING_SOON = false;
	public static Boolean SICKBEARD_DEFAULT_SEASONS_FOLDERS = true;
	public static Boolean SICKBEARD_INCLUDE_SPECIALS = false;
	
	public static Boolean COUCHPOTATO_ENABLED = false;
	public static String COUCHPOTATO_THEME = "standard";
	public static String COUCHPOTATO_IP_ADDRESS_SETTINGS = "";
	public static String COUCHPOTATO_WIFI_SSID = "";
	public static String COUCHPOTATO_IP_ADDRESS = "";
	public static String COUCHPOTATO_PORT = "";
	public static String COUCHPOTATO_PORT_SETTINGS = "";
	public static String COUCHPOTATO_API_KEY = "";
	public static Boolean COUCHPOTATO_USE_SSL = false;
	public static String COUCHPOTATO_MOVIES_VISUAL_LAYOUT = "banner";
	public static int COUCHPOTATO_DEFAULT_TAB = 1;
	public static int COUCHPOTATO_SORT_RELEASES_OPTION = 0;
	public static Boolean COUCHPOTATO_GIT_ENABLED = false;

	
	public static Boolean HEADPHONES_ENABLED = false;
	public static String HEADPHONES_IP_ADDRESS_SETTINGS = "";
	public static String HEADPHONES_WIFI_SSID = "";
	public static String HEADPHONES_IP_ADDRESS = "";
	public static String HEADPHONES_PORT = "";
	public static String HEADPHONES_PORT_SETTINGS = "";
	public static String HEADPHONES_API_KEY = "";
	public static Boolean HEADPHONES_USE_SSL = false;
	public static int HEADPHONES_DEFAULT_TAB = 0;
	
	public static Boolean NZBDRONE_ENABLED = false;
	public static String NZBDRONE_IP_ADDRESS_SETTINGS = "";
	public static Boolean NZBDRONE_USE_SSL = false;
	public static String NZBDRONE_IP_ADDRESS = "";
	public static String NZBDRONE_WFI_SSID = "";
	public static String NZBDRONE_PORT = "";
	public static String NZBDRONE_PORT_SETTINGS = "";
	public static String NZBDRONE_API_KEY = "";
	public static String NZBDRONE_SHOWS_VISUAL_LAYOUT = "banners";
	public static int NZBDRONE_DEFAULT_TAB = 1;
	public static Boolean NZBDRONE_SHOW_FORCE_SEARCH_IN_AIRING_SOON = false;
	public static Boolean NZBDRONE_SHOW_LATER_IN_AIRING_SOON = false;
	public static Boolean NZBDRONE_INCLUDE_SPECIALS = false;
	
	/**
	 * RefreshSettings assigns none of IS_PRO, TIMEOUT or TIMEOUT_HEADPHONES.
	 * LICENSING_STORED_ISPRO is the only licensing flag it reloads.
	 */
	public static Boolean IS_PRO = false;
	public static Integer TIMEOUT = 6000;
	public static Integer TIMEOUT_HEADPHONES = 19000;
	public static Boolean DEBUG_MODE_ENABLED = false;
	
	/**
	 * This field carries no backend prefix, but it is filled from "ui_refresh_speed_preference" in
	 * the SABnzbd part of RefreshSettings.
	 */
	public static int REFRESH_RATE = 10;
	
	/**
	 * Parsed with Double.parseDouble, so a stored "8" becomes 8.0 and "12.5" becomes 12.5. A
	 * string that fails to parse resets the field to 8.0.
	 */
	public static double CONNECTION_SPEED = 8.0;
	
	/**
	 * These are fixed display strings that RefreshSettings never touches.
	 */
	public static String NAME_SABNZBD = "SABnzbd";
	public static String NAME_NZBMATRIX = "NZBMatrix";
	public static String NAME_SEARCH = "Search";
	public static String NAME_SICKBEARD = "Sick Beard";
	public static String NAME_COUCHPOTATO = "CouchPotato";
	public static String NAME_HEADPHONES = "Headphones";
	
	public static String NAME_NZBGET = "NZBget";
	public static String NAME_NZBDRONE = "Sonarr";

	/**
	 * Reads every preference-backed field in one pass, one block per backend. It returns nothing,
	 * so callers see results only through the static fields. Code that copied a field earlier
	 * keeps the old value after a later call. Nothing here registers a preference listener, so the
	 * method has to be called again for changed preferences to reach the fields.
	 */
	public static void RefreshSettings(Context context){
		
		// Only the two licensing values below are read from this global store.
		SharedPreferences nzb360sharedPrefs = ServerManager.GetGlobalSharedPreferences(context);
		// All remaining values come from this current store, so a different current store yields
		// different settings on the next call.
		SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(context);

        LICENSING_TIMECHECK = nzb360sharedPrefs.getLong("app_update_check", 0);
        // Reads a boolean from the global store under "firsttimelaunched", giving false when the
        // key is missing.
        LICENSING_STORED_ISPRO = nzb360sharedPrefs.getBoolean("firsttimelaunched", false);

		GENERAL_VOLUMENAVIGATION = sharedPrefs.getBoolean("general_volumenavigation_preference", true);
		GENERAL_HIDEXXX = sharedPrefs.getBoolean("general_hidexxx_preference", false);
		GENERAL_SAVE_SEARCH_HISTORY = sharedPrefs.getBoolean("general_savesearchhistory_preference", true);
		GENERAL_BACKBUTTONMENU = sharedPrefs.getBoolean("general_backbuttonmenu_preference", true);

        // The value is stored as a string, hence the parseInt. The catch wraps getString too, so
        // it covers a non-numeric string and also a ClassCastException when the key holds a
        // non-string type. For example, "2" gives 2 and "abc" gives 0.
        try {
            GENERAL_DEFAULT_STARTUP_SERVICE = Integer.parseInt(sharedPrefs.getString("general_defaultservice_preference", "0"));
        } catch (Exception e) {
            GENERAL_DEFAULT_STARTUP_SERVICE = 0;
        }

        KODI_IPADDRESS = sharedPrefs.getString("kodi_url_preference", "");
        KODI_PORT = sharedPrefs.getString("kodi_port_preference", "");

		SABNZBD_ENABLED = sharedPrefs.getBoolean("server_enabled_preference", false);
		SABNZBD_THEME = sharedPrefs.getString("sabnzbd_theme_preference", "standard");
		// trim drops leading and trailing whitespace, so a pasted " a1b2 " becomes "a1b2". Every
		// API key read here is trimmed the same way, but usernames, passwords, addresses and ports
		// are stored exactly as entered.
		SABNZBD_API_KEY =  sharedPrefs.getString("sabapi_preference", "").trim();
		SABNZBD_IP_ADDRESS_SETTINGS = sharedPrefs.getString("server_url_preference", "");
		SABNZBD_WIFI_SSID = sharedPrefs.getString("server_SSID_preference", "");
		SABNZBD_PORT_SETTINGS = sharedPrefs.getString("server_port_preference", "");
		REFRESH_RATE = Integer.parseInt(sharedPrefs.getString("ui_refresh_speed_preference", "10"));
		SABNZBD_USE_SSL = sharedPrefs.getBoolean("ssl_preference", false);
		// Debug mode is read from the current store like the backend settings, not from the global
		// one.
		DEBUG_MODE_ENABLED = sharedPrefs.getBoolean("debug_mode", false);
		SABNZBD_FONT_SIZE = sharedPrefs.getString("ui_sabnzbd_font_size_preference", "normal");
		SABNZBD_BROADCAST_ADDRESS = sharedPrefs.getString("broadcast_address_preference", "");
		SABNZBD_MAC_ADDRESS = sharedPrefs.getString("mac_address_preference", "");
		SABNZBD_KEEP_SCREEN_ON = sharedPrefs.getBoolean("ui_sabnzbd_keep_screen_on_preference", false);

        try {
            CONNECTION_SPEED = Double.parseDouble(sharedPrefs.getString("maximum_connection_speed_preference", "8"));
        } catch (Exception e) {
            CONNECTION_SPEED = 8.0;
        }
        try {
            // Same pattern as the startup service: the stored string is parsed, and any failure
            // falls back to tab 0.
            SABNZBD_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("sabnzbd_defaulttab_preference", "0"));
        } catch (Exception e) {
            SABNZBD_DEFAULT_TAB = 0;
        }

		NZBGET_ENABLED = sharedPrefs.getBoolean("nzbget_server_enabled_preference", false);
		NZBGET_THEME = sharedPrefs.getString("nzbget_theme_preference", "standard");
		NZBGET_IP_ADDRESS_SETTINGS = sharedPrefs.getString("nzbget_server_url_preference", "");
		NZBGET_WIFI_SSID = sharedPrefs.getString("nzbget_server_SSID_preference", "");
		// Unlike the SABnzbd block, NZBget's username and password are read here.
		// SABNZBD_USERNAME, SABNZBD_PASSWORD and SABNZBD_AUTHENTICATION are left untouched.
		NZBGET_USERNAME = sharedPrefs.getString("nzbget_username", "");
		NZBGET_PASSWORD = sharedPrefs.getString("nzbget_password", "");
		NZBGET_PORT_SETTINGS = sharedPrefs.getString("nzbget_server_port_preference", "");
		NZBGET_REFRESH_RATE = Integer.parseInt(sharedPrefs.getString("nzbget_ui_refresh_speed_preference", "10"));
		NZBGET_USE_SSL = sharedPrefs.getBoolean("nzbget_ssl_preference", false);
		NZBGET_FONT_SIZE = sharedPrefs.getString("nzbget_ui_sabnzbd_font_size_preference", "normal");
		NZBGET_KEEP_SCREEN_ON = sharedPrefs.getBoolean("nzbget_ui_sabnzbd_keep_screen_on_preference", false);
		NZBGET_SHOW_DELETED_ITEMS = sharedPrefs.getBoolean("nzbget_ui_show_deleted_items_preference", true);

        try {
            // An unparsable value falls back to 8.0, matching the field's initializer.
            NZBGET_CONNECTION_SPEED = Double.parseDouble(sharedPrefs.getString("nzbget_maximum_connection_speed_preference", "8"));
        } catch (Exception e) {
            NZBGET_CONNECTION_SPEED = 8.0;
        }

        try {
            NZBGET_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("nzbget_defaulttab_preference", "0"));
        } catch (Exception e) {
            NZBGET_DEFAULT_TAB = 0;
        }
			
		// No enabled flag, address or port is read for NZBMatrix, only the credentials and the
		// movie-parsing toggle.
		NZBMATRIX_USERNAME = sharedPrefs.getString("nzbmatrix_username_preference", "");
		NZBMATRIX_API_KEY = sharedPrefs.getString("nzbmatrix_apikey_preference", "").trim();
		NZBMATRIX_ENABLE_MOVIEPARSING = sharedPrefs.getBoolean("nzbmatrix_movieparsing_preference", true);

		SICKBEARD_ENABLED = sharedPrefs.getBoolean("sickbeard_server_enabled_preference", false);
		SICKBEARD_THEME = sharedPrefs.getString("sickbeard_theme_preference", "standard");
		SICKBEARD_IP_ADDRESS_SETTINGS = sharedPrefs.getString("sickbeard_server_url_preference", "");
		SICKBEARD_WFI_SSID = sharedPrefs.getString("sickbeard_server_SSID_preference", "");
		SICKBEARD_PORT_SETTINGS = sharedPrefs.getString("sickbeard_server_port_preference", "");
		SICKBEARD_API_KEY = sharedPrefs.getString("sickbeard_apikey_preference", "").trim();
		SICKBEARD_USE_SSL = sharedPrefs.getBoolean("sickbeard_ssl_preference", false);
		SICKBEARD_SHOW_LATER_IN_AIRING_SOON = sharedPrefs.getBoolean("sickbeard_showlaterairingsoon_preference", false);
		SICKBEARD_SHOWS_VISUAL_LAYOUT = sharedPrefs.getString("sickbeard_showviewtype_preference", "banner");
		SICKBEARD_SHOW_FORCE_SEARCH_IN_AIRING_SOON = sharedPrefs.getBoolean("sickbeard_showforcesearch_preference", false);
		SICKBEARD_DEFAULT_SEASONS_FOLDERS = sharedPrefs.getBoolean("sickbeard_defaultseasonfolders_preference", true);
		SICKBEARD_INCLUDE_SPECIALS = sharedPrefs.getBoolean("sickbeard_includespecials_preference", false);

        try {
            // Falls back to 1, the same default used for a missing key, so a bad value and an
            // absent one give the same tab.
            SICKBEARD_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("sickbeard_defaulttab_preference", "1"));
        } catch (Exception e) {
            SICKBEARD_DEFAULT_TAB = 1;
        }

		NZBDRONE_ENABLED = sharedPrefs.getBoolean("nzbdrone_server_enabled_preference", false);
		NZBDRONE_IP_ADDRESS_SETTINGS = sharedPrefs.getString("nzbdrone_server_url_preference", "");
		NZBDRONE_WFI_SSID = sharedPrefs.getString("nzbdrone_server_SSID_preference", "");
		NZBDRONE_PORT_SETTINGS = sharedPrefs.getString("nzbdrone_server_port_preference", "");
		NZBDRONE_API_KEY = sharedPrefs.getString("nzbdrone_apikey_preference", "").trim();
		NZBDRONE_USE_SSL = sharedPrefs.getBoolean("nzbdrone_ssl_preference", false);
		NZBDRONE_SHOW_LATER_IN_AIRING_SOON = sharedPrefs.getBoolean("nzbdrone_showlaterairingsoon_preference", false);
		// The read default "banners" matches this block's initializer, which differs from the
		// "banner" used by the Sick Beard and CouchPotato layout fields.
		NZBDRONE_SHOWS_VISUAL_LAYOUT = sharedPrefs.getString("nzbdrone_showviewtype_preference", "banners");
		NZBDRONE_SHOW_FORCE_SEARCH_IN_AIRING_SOON = sharedPrefs.getBoolean("nzbdrone_showforcesearch_preference", false);
		NZBDRONE_INCLUDE_SPECIALS = sharedPrefs.getBoolean("nzbdrone_includespecials_preference", false);

        try {
            NZBDRONE_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("nzbdrone_defaulttab_preference", "1"));
        } catch (Exception e) {
            NZBDRONE_DEFAULT_TAB = 1;
        }

		COUCHPOTATO_ENABLED = sharedPrefs.getBoolean("couchpotato_server_enabled_preference", false);
		COUCHPOTATO_THEME = sharedPrefs.getString("couchpotato_theme_preference", "standard");
		COUCHPOTATO_IP_ADDRESS_SETTINGS = sharedPrefs.getString("couchpotato_server_url_preference", "");
		COUCHPOTATO_WIFI_SSID = sharedPrefs.getString("couchpotato_server_SSID_preference", "");
		COUCHPOTATO_PORT_SETTINGS = sharedPrefs.getString("couchpotato_server_port_preference", "");
		COUCHPOTATO_API_KEY = sharedPrefs.getString("couchpotato_apikey_preference", "").trim();
		COUCHPOTATO_USE_SSL = sharedPrefs.getBoolean("couchpotato_ssl_preference", false);
		COUCHPOTATO_GIT_ENABLED = sharedPrefs.getBoolean("couchpotato_gitenabled_preference", false);

        try {
            COUCHPOTATO_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("couchpotato_defaulttab_preference", "1"));
        } catch (Exception e) {
            COUCHPOTATO_DEFAULT_TAB = 1;
        }

        try {
            // Parsed the same way as the tab index, and any failure gives option 0.
            COUCHPOTATO_SORT_RELEASES_OPTION = Integer.parseInt(sharedPrefs.getString("couchpotato_sortreleases_preference", "0"));
        } catch (Exception e) {
            COUCHPOTATO_SORT_RELEASES_OPTION = 0;
        }
		
		HEADPHONES_ENABLED = sharedPrefs.getBoolean("headphones_server_enabled_preference", false);
		HEADPHONES_IP_ADDRESS_SETTINGS = sharedPrefs.getString("headphones_server_url_preference", "");
		HEADPHONES_WIFI_SSID = sharedPrefs.getString("headphones_server_SSID_preference", "");
		HEADPHONES_PORT_SETTINGS = sharedPrefs.getString("headphones_server_port_preference", "");
		HEADPHONES_API_KEY = sharedPrefs.getString("headphones_apikey_preference", "").trim();
		HEADPHONES_USE_SSL = sharedPrefs.getBoolean("headphones_ssl_preference", false);

        try {
            HEADPHONES_DEFAULT_TAB = Integer.parseInt(sharedPrefs.getString("headphones_defaulttab_preference", "0"));
        } catch (Exception e) {
            HEADPHONES_DEFAULT_TAB = 0;
        }
		
		// The Newznab filters stay raw strings and are empty when unset. Nothing here parses or
		// validates them.
		NEWZNAB_FILTER_SIZES = sharedPrefs.getString("newznab_filter_sizes", "");
		NEWZNAB_FILTER_GRABS = sharedPrefs.getString("newznab_filter_grabs", "");
		NEWZNAB_FILTER_RATING = sharedPrefs.getString("newznab_filter_rating", "");
		
	}

}
