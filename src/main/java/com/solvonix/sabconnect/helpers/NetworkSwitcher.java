/*
 * Decides whether one service's host address and port in GlobalSettings should use their local or
 * remote values, either after a connectivity change or when asked. The broadcast receiver reacts
 * to connectivity-change intents by repeating the choice for the last service passed to
 * SmartSetHostAddress, which is kept in a static field. The main method looks up that service's
 * configured address, port and Wi-Fi name list, and compares the current Wi-Fi SSID against the
 * list. It then writes the chosen values back into that service's GlobalSettings fields. Callers
 * that need a particular service targeted must call SmartSetHostAddress with its name before using
 * its address.
 */
package com.solvonix.sabconnect.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.solvonix.sabconnect.GlobalSettings;

public class NetworkSwitcher extends BroadcastReceiver {
	/**
	 * Service name from the most recent two-argument SmartSetHostAddress call; the receiver and
	 * the one-argument overload reuse it, so a connectivity change re-targets whichever service
	 * was set last.
	 */
	static String lastServiceString = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other broadcast actions are ignored; only a connectivity change triggers a new choice of
		// address.
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wm.getConnectionInfo();
			
			SmartSetHostAddress(context);
	   }
    }
	
	/**
	 * Returns the SSID as WifiManager reports it, which Android wraps in double quotes when the
	 * name decodes as UTF-8; the caller strips them before comparing.
	 */
	public static String GetWifiSSID(Context c) {
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		return wi.getSSID();
	}
	
	/**
	 * Repeats the choice for the service remembered in lastServiceString, so no service name has
	 * to be passed again.
	 */
	public static void SmartSetHostAddress(Context c) {
		SmartSetHostAddress(c, lastServiceString);
	}
	
	public static void SmartSetHostAddress(Context c, String service) {
		// Stored first so that later connectivity changes repeat the choice for this same service.
		lastServiceString = service;
		
		String IP = "";
		String Port = "";
		String WIFI = "";
		
		// Picks the configured address, port and Wi-Fi list for the named service; a name matching
		// none of these branches leaves all three empty.
		if(service.equals(GlobalSettings.NAME_SABNZBD))
		{
			IP = GlobalSettings.SABNZBD_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.SABNZBD_PORT_SETTINGS;
			WIFI = GlobalSettings.SABNZBD_WIFI_SSID;
		}
		else if(service.equals(GlobalSettings.NAME_NZBGET))
		{
			IP = GlobalSettings.NZBGET_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.NZBGET_PORT_SETTINGS;
			WIFI = GlobalSettings.NZBGET_WIFI_SSID;
		}
		else if(service.equals(GlobalSettings.NAME_SICKBEARD))
		{
			IP = GlobalSettings.SICKBEARD_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.SICKBEARD_PORT_SETTINGS;
			WIFI = GlobalSettings.SICKBEARD_WFI_SSID;
		}
		else if(service.equals(GlobalSettings.NAME_NZBDRONE))
		{
			IP = GlobalSettings.NZBDRONE_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.NZBDRONE_PORT_SETTINGS;
			WIFI = GlobalSettings.NZBDRONE_WFI_SSID;
		}
		else if(service.equals(GlobalSettings.NAME_COUCHPOTATO))
		{
			IP = GlobalSettings.COUCHPOTATO_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.COUCHPOTATO_PORT_SETTINGS;
			WIFI = GlobalSettings.COUCHPOTATO_WIFI_SSID;
		}
		else if(service.equals(GlobalSettings.NAME_HEADPHONES))
		{
			IP = GlobalSettings.HEADPHONES_IP_ADDRESS_SETTINGS;
			Port = GlobalSettings.HEADPHONES_PORT_SETTINGS;
			WIFI = GlobalSettings.HEADPHONES_WIFI_SSID;
		}
		
		// Each helper yields a Local and a Remote part; only those two fields of the returned
		// objects are read below.
		LocalAndRemoteAddress LaRa = Helpers.GetLocalAndRemoteAddress(IP);
		LocalAndRemotePort LaRp = Helpers.GetLocalAndRemotePort(Port);
		
		Boolean isOnLocalSSID = false;
		
		try 
		{
			// Example: with the Wi-Fi list "HomeNet, Office" and the phone on "\"Office\"", the
			// quotes are removed, the split gives "HomeNet" and " Office", and the trimmed second
			// entry matches. Any exception while reading or matching the SSID counts as not being
			// on a local network.
			String SSID = GetWifiSSID(c).replace("\"", "");	
			String[] LocalSSIDs = WIFI.split(",");
			for(int i = 0; i < LocalSSIDs.length; i++)
				if(LocalSSIDs[i].trim().equals(SSID))
				{
					isOnLocalSSID = true;
					break;
				}
		}
		catch(Exception e) 
		{
			isOnLocalSSID = false;		
		}
		
		// On a listed Wi-Fi network, the local address and the local port are both used regardless
		// of any remote values.
		if(isOnLocalSSID)
		{
			//Local
			if(service.equals(GlobalSettings.NAME_SABNZBD)) {
				GlobalSettings.SABNZBD_IP_ADDRESS = LaRa.Local;
				GlobalSettings.SABNZBD_PORT = LaRp.Local;
			}
			else if(service.equals(GlobalSettings.NAME_NZBGET)) {
				GlobalSettings.NZBGET_IP_ADDRESS = LaRa.Local;
				GlobalSettings.NZBGET_PORT = LaRp.Local;
			}
			else if(service.equals(GlobalSettings.NAME_SICKBEARD)) {
				GlobalSettings.SICKBEARD_IP_ADDRESS = LaRa.Local;
				GlobalSettings.SICKBEARD_PORT = LaRp.Local;
			}
			else if(service.equals(GlobalSettings.NAME_NZBDRONE)) {
				GlobalSettings.NZBDRONE_IP_ADDRESS = LaRa.Local;
				GlobalSettings.NZBDRONE_PORT = LaRp.Local;
			}
			else if(service.equals(GlobalSettings.NAME_COUCHPOTATO)) {
				GlobalSettings.COUCHPOTATO_IP_ADDRESS = LaRa.Local;
				GlobalSettings.COUCHPOTATO_PORT = LaRp.Local;
			}
			else if(service.equals(GlobalSettings.NAME_HEADPHONES)) {
				GlobalSettings.HEADPHONES_IP_ADDRESS = LaRa.Local;
				GlobalSettings.HEADPHONES_PORT = LaRp.Local;
			}
			
			Log.d("NETWORK: ", "Set Local... " + LaRa.Local + LaRp.Local);
		}
		else
		{
			//Remote
			if(LaRa.Remote == null || LaRa.Remote.length() <= 0)
			{
				// Off the listed networks with no remote address configured, the local address and
				// local port are used as a fallback.
				if(service.equals(GlobalSettings.NAME_SABNZBD)) {
					GlobalSettings.SABNZBD_IP_ADDRESS = LaRa.Local;
					GlobalSettings.SABNZBD_PORT = LaRp.Local;
				}
				else if(service.equals(GlobalSettings.NAME_NZBGET)) {
					GlobalSettings.NZBGET_IP_ADDRESS = LaRa.Local;
					GlobalSettings.NZBGET_PORT = LaRp.Local;
				}
				else if(service.equals(GlobalSettings.NAME_SICKBEARD)) {
					GlobalSettings.SICKBEARD_IP_ADDRESS = LaRa.Local;
					GlobalSettings.SICKBEARD_PORT = LaRp.Local;
				}
				else if(service.equals(GlobalSettings.NAME_NZBDRONE)) {
					GlobalSettings.NZBDRONE_IP_ADDRESS = LaRa.Local;
					GlobalSettings.NZBDRONE_PORT = LaRp.Local;
				}
				else if(service.equals(GlobalSettings.NAME_COUCHPOTATO)) {
					GlobalSettings.COUCHPOTATO_IP_ADDRESS = LaRa.Local;
					GlobalSettings.COUCHPOTATO_PORT = LaRp.Local;
				}
				else if(service.equals(GlobalSettings.NAME_HEADPHONES)) {
					GlobalSettings.HEADPHONES_IP_ADDRESS = LaRa.Local;
					GlobalSettings.HEADPHONES_PORT = LaRp.Local;
				}
				
				Log.d("NETWORK: ", "Set Remote, but no remote, so local... " + LaRa.Local + LaRp.Local);
			}
			else
			{
				// A remote address exists, so it replaces the address; the port is chosen
				// separately below.
				if(service.equals(GlobalSettings.NAME_SABNZBD)) {
					GlobalSettings.SABNZBD_IP_ADDRESS = LaRa.Remote;
				}
				else if(service.equals(GlobalSettings.NAME_NZBGET)) {
					GlobalSettings.NZBGET_IP_ADDRESS = LaRa.Remote;
				}
				else if(service.equals(GlobalSettings.NAME_SICKBEARD)) {
					GlobalSettings.SICKBEARD_IP_ADDRESS = LaRa.Remote;
				}
				else if(service.equals(GlobalSettings.NAME_NZBDRONE)) {
					GlobalSettings.NZBDRONE_IP_ADDRESS = LaRa.Remote;
				}
				else if(service.equals(GlobalSettings.NAME_COUCHPOTATO)) {
					GlobalSettings.COUCHPOTATO_IP_ADDRESS = LaRa.Remote;
				}
				else if(service.equals(GlobalSettings.NAME_HEADPHONES)) {
					GlobalSettings.HEADPHONES_IP_ADDRESS = LaRa.Remote;
				}
				
				// Example: remote address set but remote port empty gives the remote address with
				// the local port; with both set, both remote values are used.
				if(LaRp.Remote == null || LaRp.Remote.length() <= 0)
				{
					if(service.equals(GlobalSettings.NAME_SABNZBD)) {
						GlobalSettings.SABNZBD_PORT = LaRp.Local;
					}
					else if(service.equals(GlobalSettings.NAME_NZBGET)) {
						GlobalSettings.NZBGET_PORT = LaRp.Local;
					}
					else if(service.equals(GlobalSettings.NAME_SICKBEARD)) {
						GlobalSettings.SICKBEARD_PORT = LaRp.Local;
					}
					else if(service.equals(GlobalSettings.NAME_NZBDRONE)) {
						GlobalSettings.NZBDRONE_PORT = LaRp.Local;
					}
					else if(service.equals(GlobalSettings.NAME_COUCHPOTATO)) {
						GlobalSettings.COUCHPOTATO_PORT = LaRp.Local;
					}
					else if(service.equals(GlobalSettings.NAME_HEADPHONES)) {
						GlobalSettings.HEADPHONES_PORT = LaRp.Local;
					}
				}
				else
				{
					if(service.equals(GlobalSettings.NAME_SABNZBD)) {
						GlobalSettings.SABNZBD_PORT = LaRp.Remote;
					}
					else if(service.equals(GlobalSettings.NAME_NZBGET)) {
						GlobalSettings.NZBGET_PORT = LaRp.Remote;
					}
					else if(service.equals(GlobalSettings.NAME_SICKBEARD)) {
						GlobalSettings.SICKBEARD_PORT = LaRp.Remote;
					}
					else if(service.equals(GlobalSettings.NAME_NZBDRONE)) {
						GlobalSettings.NZBDRONE_PORT = LaRp.Remote;
					}
					else if(service.equals(GlobalSettings.NAME_COUCHPOTATO)) {
						GlobalSettings.COUCHPOTATO_PORT = LaRp.Remote;
					}
					else if(service.equals(GlobalSettings.NAME_HEADPHONES)) {
						GlobalSettings.HEADPHONES_PORT = LaRp.Remote;
					}
				}
				
				Log.d("NETWORK: ", "Set Remote... " + LaRa.Remote + LaRp.Remote);
			}
		}
	}
}
