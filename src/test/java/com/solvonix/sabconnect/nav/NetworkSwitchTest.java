/*
 * Tests that NetworkSwitcher picks the server address and port from comma-separated settings
 * according to the joined Wi-Fi SSID. After a single SmartSetHostAddress call, it must keep
 * choosing correctly as later connectivity broadcasts arrive. joinWifi sets the connection on
 * Robolectric's WifiManager shadow, sends the connectivity broadcast and drains the main looper.
 * Because of that, any receiver has run before the test asserts.
 */
package com.solvonix.sabconnect.nav;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkSwitchTest {

    /** The phone joins this Wi-Fi network; the system announces the change. */
    static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, as Android reports the SSID of a named network.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Draining the main looper delivers the broadcast synchronously, so the globals are
        // already updated when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeWifiUsesLocalAddressOtherNetworksRemote() {
        settings("server_url_preference", "192.168.1.20, sab.home.example", "server_port_preference", "8080, 9443",
                "server_SSID_preference", "Office, HomeNet");
        joinWifi("HomeNet");
        NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_SABNZBD); // as the SABnzbd screen does

        assertEquals("192.168.1.20", GlobalSettings.SABNZBD_IP_ADDRESS);
        assertEquals("8080", GlobalSettings.SABNZBD_PORT);
        // There is no further SmartSetHostAddress call, so the connectivity broadcast alone must
        // move the globals to the second pair.
        joinWifi("CoffeeShop");
        assertEquals("sab.home.example", GlobalSettings.SABNZBD_IP_ADDRESS);
        assertEquals("9443", GlobalSettings.SABNZBD_PORT);
        joinWifi("HomeNet");
        assertEquals("192.168.1.20", GlobalSettings.SABNZBD_IP_ADDRESS);
        assertEquals("8080", GlobalSettings.SABNZBD_PORT);
    }

    @Test
    public void withoutRemoteAddressAwayFromHomeKeepsLocal() {
        // Only one address and port are given, so there is no second entry to switch to away from
        // HomeNet.
        settings("nzbget_server_url_preference", "192.168.1.30", "nzbget_server_port_preference", "6789",
                "nzbget_server_SSID_preference", "HomeNet");
        joinWifi("CoffeeShop");
        NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_NZBGET);
        // A second network change checks that the broadcast path also leaves the single local
        // entry in place.
        joinWifi("Airport");
        assertEquals("192.168.1.30", GlobalSettings.NZBGET_IP_ADDRESS);
        assertEquals("6789", GlobalSettings.NZBGET_PORT);
    }
}
