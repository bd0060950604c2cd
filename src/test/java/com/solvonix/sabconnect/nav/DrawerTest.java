/*
 * Tests the navigation drawer and back-button menu shared by the service screens, plus
 * Wake-on-LAN. Each test starts with a running SabnzbdServer saved as the active server. Static
 * drawer state in Helpers and ServerManager is reset so the drawer rebuilds its lists, and extra
 * servers go through start() so tearDown stops them. Helpers open the drawer, read its service
 * rows, tap a row by title, and check that the started intent targets the right screen with
 * new-task and clear-task flags. Loading and the drawer's status line run in the background, so
 * tests wait on screen text and advance the main looper's clock where a refresh timer is involved.
 */
package com.solvonix.sabconnect.nav;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.solvonix.sabconnect.CouchPotatoView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.HeadphonesView;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.OfflineQueueView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.fragments.NavigationFragment;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.helpers.WakeOnLan;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.searchproviders.GenericIndexerView;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standins.CouchPotatoServer;
import standins.HeadphonesServer;
import standins.NewznabServer;
import standins.SabnzbdServer;
import standins.SickBeardServer;
import standins.SonarrServer;
import standins.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * assertOpens masks the intent's flags with this value, so extra flags are allowed but neither
     * of these two may be missing.
     */
    static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    SabnzbdServer sab = new SabnzbdServer();
    /**
     * Every server started through start() is collected here so tearDown can stop each one.
     */
    List<StandInServer> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The preference file name is a static field. Setting it here and in tearDown keeps a
        // server switch in one test from carrying into the next.
        GlobalSettings.PreferenceFile = "*";
        // Clearing the static indexer list and setting both refresh flags makes the drawer and
        // back menu rebuild from this test's settings.
        Helpers.SearchIndexerList = null;
        Helpers.NavDrawerServerStatus = "Refreshing server info"; // as the app starts
        ServerManager.refreshServicesForNavBar = true;
        ServerManager.refreshBackButtonServices = true;
        keepSonarrRequestsApart();
        settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                "server_port_preference", sab.start(0), "sabapi_preference", SabnzbdServer.API_KEY);
    }

    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
        sab.stop();
        others.forEach(StandInServer::stop);
        ActivitiesBridge.setObject(null);
        GlobalSettings.PreferenceFile = "*";
    }

    int start(StandInServer server) throws Exception {
        others.add(server);
        // start(0) returns the port the server listens on, which the caller saves in settings.
        return server.start(0);
    }

    NZBView openSab() {
        return Robolectric.buildActivity(NZBView.class).setup().get();
    }

    static NavigationFragment openDrawer(NZB360Activity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return (NavigationFragment) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    static ListView list(NavigationFragment f, int id) {
        return (ListView) f.getView().findViewById(id);
    }

    static List<String> services(NavigationFragment f) {
        return Ui.names(list(f, R.id.navdrawer_services_list), R.id.navdrawer_service_listitem_title);
    }

    /** Taps the row with this text in the list; returns the screen then started. */
    static Intent tap(NZB360Activity a, ListView list, int titleId, String name) {
        int i = Ui.names(list, titleId).indexOf(name);
        // The name is used as the failure message, so a missing row reports which title was not
        // found.
        assertTrue(name, i >= 0);
        // Position and id are both the row index.
        list.performItemClick(Ui.row(list, i), i, i);
        return nextStarted(a);
    }

    static void assertOpens(Intent intent, Class<?> view) {
        assertEquals(view.getName(), intent.getComponent().getClassName());
        assertEquals(NEW_TASK, intent.getFlags() & NEW_TASK);
    }

    @Test
    public void drawerSwitchesToEachEnabledServiceAndBack() throws Exception {
        settings("sickbeard_server_enabled_preference", true, "sickbeard_server_url_preference", "127.0.0.1",
                "sickbeard_server_port_preference", start(new SickBeardServer()), "sickbeard_apikey_preference", SickBeardServer.API_KEY,
                "nzbdrone_server_enabled_preference", true, "nzbdrone_server_url_preference", "127.0.0.1",
                "nzbdrone_server_port_preference", start(new SonarrServer()), "nzbdrone_apikey_preference", SonarrServer.API_KEY,
                "couchpotato_server_enabled_preference", true, "couchpotato_server_url_preference", "127.0.0.1",
                "couchpotato_server_port_preference", start(new CouchPotatoServer()), "couchpotato_apikey_preference", CouchPotatoServer.API_KEY,
                "headphones_server_enabled_preference", true, "headphones_server_url_preference", "127.0.0.1",
                "headphones_server_port_preference", start(new HeadphonesServer()), "headphones_apikey_preference", HeadphonesServer.API_KEY);
        // Saving one enabled indexer is what adds the Search entry to the service list.
        Helpers.SaveIndexersToFile(new ArrayList<>(Arrays.asList(new NewznabIndexer("Stand-in", "http://127.0.0.1:" + start(new NewznabServer()),
                NewznabServer.API_KEY, "Stand-in", 0, true, false, false))), context());
        NZBView sabView = openSab();
        NavigationFragment drawer = openDrawer(sabView);
        // The drawer fragment's tag names the screen it belongs to.
        assertEquals("sabnzbd", drawer.getTag());
        assertEquals(Arrays.asList("SABnzbd", "Search", "Sick Beard", "Sonarr", "CouchPotato", "Headphones"), services(drawer));
        View status = drawer.getView().findViewById(R.id.navdrawer_server_status);
        // The status line leaves its starting text only after the server answers with its queue.
        waitFor(() -> Ui.text(status, R.id.navdrawer_server_status).startsWith("Downloading... "));

        Object[][] views = {{"Search", GenericIndexerView.class}, {"Sick Beard", SickbeardView.class}, {"Sonarr", NZBDroneView.class},
                {"CouchPotato", CouchPotatoView.class}, {"Headphones", HeadphonesView.class}};
        for (Object[] service : views) {
            Intent intent = tap(sabView, list(drawer, R.id.navdrawer_services_list), R.id.navdrawer_service_listitem_title, (String) service[0]);
            assertOpens(intent, (Class<?>) service[1]);
            @SuppressWarnings("unchecked")
            NZB360Activity other = Robolectric.buildActivity((Class<? extends NZB360Activity>) service[1], intent).setup().get();
            NavigationFragment otherDrawer = openDrawer(other);
            ListView otherList = list(otherDrawer, R.id.navdrawer_services_list);
            // Each screen marks its own service as the selected one in its drawer.
            int selected = services(otherDrawer).indexOf(service[0]);
            assertEquals(View.VISIBLE, Ui.row(otherList, selected).findViewById(R.id.navdrawer_service_listitem_selectedindicator).getVisibility());
            // Every service screen's drawer must lead back to the SABnzbd screen with the same
            // flags.
            assertOpens(tap(other, otherList, R.id.navdrawer_service_listitem_title, "SABnzbd"), NZBView.class);
        }
    }

    @Test
    public void statusComesOnceSabnzbdIsEnabled() {
        // SABnzbd is off at first and only Sick Beard is on, so this drawer starts with no
        // download status to show.
        settings("server_enabled_preference", false, "sickbeard_server_enabled_preference", true, "sickbeard_server_url_preference", "127.0.0.1");
        SickbeardView view = Robolectric.buildActivity(SickbeardView.class).setup().get();
        NavigationFragment drawer = openDrawer(view);
        // Idling lets the drawer finish its first pass before it is closed.
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) view.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        settings("server_enabled_preference", true); // SABnzbd enabled in Settings
        // Reopening the same drawer after the setting changes must pick up the status. The wait
        // reads the fragment from the first opening.
        openDrawer(view);
        waitFor(() -> Ui.text(drawer.getView(), R.id.navdrawer_server_status).startsWith("Downloading... "));
    }

    /** The user waits for the screen's next auto refresh. */
    static boolean autoRefresh() {
        // Moves the main looper's clock forward by one refresh period so a pending refresh timer
        // fires. Returning false means that, inside a waitFor condition, the left side of || alone
        // ends the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalSettings.REFRESH_RATE));
        return false;
    }

    @Test
    public void switchingServerReloadsTheOpenView() throws Exception {
        SabnzbdServer second = new SabnzbdServer();
        // Dropping the first queued job makes the second server's queue differ from the first, so
        // a reload after switching can be seen.
        second.queue.remove(0);
        int port = start(second);
        // The second server's address and key are written to the preference file named by
        // GlobalSettings.PreferenceFile after CreateNewServer.
        ServerManager.CreateNewServer(context(), "Second");
        context().getSharedPreferences(GlobalSettings.PreferenceFile, 0).edit().putBoolean("server_enabled_preference", true)
                .putString("server_url_preference", "127.0.0.1").putString("server_port_preference", String.valueOf(port))
                .putString("sabapi_preference", SabnzbdServer.API_KEY).commit();
        // Switches back to the default entry before the screen opens, so it first loads the
        // original server's queue.
        ServerManager.SwitchServer(context(), "000Default*");

        NZBView view = openSab();
        ListView queue = (ListView) view.findViewById(R.id.nzbview_NZBList);
        // Waits until the first server's jobs are listed, letting one refresh period pass on each
        // check that fails.
        waitFor(() -> Ui.names(queue, R.id.nzbview_queueRowLabelFilename).size() == sab.queue.size() || autoRefresh());
        NavigationFragment drawer = openDrawer(view);
        // Tapping the header shows the server list.
        drawer.getView().findViewById(R.id.navdrawer_top_header_gradient).performClick();
        ListView servers = list(drawer, R.id.navdrawer_servers_list);
        assertEquals(View.VISIBLE, ((View) servers.getParent()).getVisibility());
        tap(view, servers, R.id.navdrawer_server_listitem_title, "Second");

        // The switch is checked three ways: the saved selection, the header name, and the reloaded
        // queue, which must match the second server's job names in order.
        assertEquals("Second", ServerManager.GetCurrentlySelectedServerName(context()));
        assertEquals("Second", Ui.text(drawer.getView(), R.id.navdrawer_server_selected_name));
        List<String> names = second.queue.stream().map(j -> j.name).collect(Collectors.toList());
        waitFor(() -> Ui.names(queue, R.id.nzbview_queueRowLabelFilename).equals(names) || autoRefresh());
    }

    @Test
    public void offlineQueueBadgeOpensTheQueue() {
        // With the server stopped, the queued item cannot be sent and stays in the offline queue.
        sab.stop();
        NewznabItem item = searchItem("Queued.While.Offline.S01E01");
        OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.SABnzbd, "tv");
        NZBView view = openSab();
        waitFor(() -> !OfflineQueue.isProcessingQueue);
        View row = Ui.row(list(openDrawer(view), R.id.navdrawer_services_list), 0);
        // Row 0 is the SABnzbd row, and its badge counts the one waiting item.
        assertEquals("1", Ui.text(row, R.id.navdrawer_service_listitem_offlinequeue_count));
        row.findViewById(R.id.navdrawer_service_listitem_offlinequeue_bg).performClick();
        assertEquals(OfflineQueueView.class.getName(), nextStarted(view).getComponent().getClassName());
    }

    AlertDialog backMenu(NZB360Activity a) {
        a.onBackPressed();
        // Back shows the menu as an AlertDialog, read here as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }


    @Test
    public void backButtonMenuSwitchesServiceOrExits() {
        settings("sickbeard_server_enabled_preference", true, "sickbeard_server_url_preference", "127.0.0.1");
        NZBView view = openSab();
        AlertDialog menu = backMenu(view);
        // The menu lists SABnzbd and the enabled Sick Beard, followed by Exit.
        assertEquals(Arrays.asList("SABnzbd", "Sick Beard", "Exit"), Ui.names(menu.getListView(), R.id.backbutton_listitem_title));
        assertOpens(tap(view, menu.getListView(), R.id.backbutton_listitem_title, "Sick Beard"), SickbeardView.class);
        // Picking a service starts it without finishing the current screen; only Exit finishes it.
        assertFalse(view.isFinishing());
        tap(view, backMenu(view).getListView(), R.id.backbutton_listitem_title, "Exit");
        assertTrue(view.isFinishing());
    }

    @Test
    public void backLeavesTheViewWhenTheMenuIsOff() {
        settings("general_backbuttonmenu_preference", false);
        NZBView view = openSab();
        view.onBackPressed();
        assertTrue(view.isFinishing());
        // No dialog was ever shown, so the menu was skipped.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wakeServerSendsFreeUserToGoPro() {
        // With a broadcast address and MAC set, the other list offers Wake Server ahead of
        // Settings.
        settings("broadcast_address_preference", "127.0.0.1", "mac_address_preference", "00:11:22:33:44:55");
        NZBView view = openSab();
        NavigationFragment drawer = openDrawer(view);
        ListView other = list(drawer, R.id.navdrawer_other_list);
        assertEquals(Arrays.asList("Wake Server", "Settings"), Ui.names(other, R.id.navdrawer_other_listitem_title));
        Intent next = tap(view, other, R.id.navdrawer_other_listitem_title, "Wake Server");
        // For a free user, since IS_PRO is false, tapping it starts GoProView.
        assertEquals(GoProView.class.getName(), next.getComponent().getClassName());
        assertFalse(GlobalSettings.IS_PRO);
    }

    @Test
    public void wakeOnLanSendsMagicPacket() throws Exception {
        // The receiver is bound before WakePC sends, so the UDP packet has somewhere to arrive.
        try (DatagramSocket receiver = new DatagramSocket(new InetSocketAddress("127.0.0.1", WakeOnLan.PORT))) {
            // A five-second timeout makes a lost packet fail the test instead of blocking it.
            receiver.setSoTimeout(5000);
            assertEquals("Wake-on-LAN packet sent to 00:11:22:33:44:AB", WakeOnLan.WakePC("127.0.0.1", "00:11:22:33:44:AB"));
            // The buffer is larger than needed, so the length check proves the packet is exactly
            // 102 bytes.
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            // 102 is 6 bytes of 0xff followed by the 6-byte MAC repeated 16 times, which is 96
            // bytes.
            assertEquals(102, packet.getLength());
            byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, (byte) 0xab};
            for (int i = 0; i < 6; i++)
                assertEquals((byte) 0xff, packet.getData()[i]);
            // Index i maps to MAC byte (i - 6) % 6. For example, i = 11 checks 0xab and i = 12
            // starts over at 0x00.
            for (int i = 6; i < 102; i++)
                assertEquals(mac[(i - 6) % 6], packet.getData()[i]);
        }
        // A MAC with only two groups is rejected with a message naming the input.
        assertEquals("Invalid MAC address: 00:11", WakeOnLan.WakePC("127.0.0.1", "00:11"));
    }
}
