/*
 * Exercises the Headphones screens against a local HeadphonesServer. Covered are the main view's
 * artist, wanted and history lists, its menu and long-press actions, the artist detail view, the
 * add-artist search, and direct HeadphonesAPI calls. setUp starts the server on a free port, saves
 * its address and key, and resolves the host address from those settings; tearDown stops the
 * server and resets shared static state. Screens load in the background, so tests wait for list
 * contents or Crouton messages rather than asserting at once. Results are often checked twice:
 * once on screen and once by asking the server through HeadphonesAPI.
 */
package com.solvonix.sabconnect.headphones;

import static com.solvonix.sabconnect.Ui.menu;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.HeadphonesView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.headphonesapi.AlbumSearchResult;
import com.solvonix.sabconnect.headphonesapi.ArtistAlbum;
import com.solvonix.sabconnect.headphonesapi.ArtistIndex;
import com.solvonix.sabconnect.headphonesapi.ArtistSearchResult;
import com.solvonix.sabconnect.headphonesapi.HeadphonesAPI;
import com.solvonix.sabconnect.headphonesapi.History;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standins.HeadphonesServer;

@RunWith(RobolectricTestRunner.class)
public class HeadphonesTest {
    HeadphonesServer server;

    @Before
    public void setUp() throws Exception {
        server = new HeadphonesServer();
        settings("headphones_server_enabled_preference", true, "headphones_server_url_preference", "127.0.0.1",
                "headphones_server_port_preference", server.start(0), "headphones_apikey_preference", HeadphonesServer.API_KEY);
        // The host address is worked out from the saved settings at this call. A test that changes
        // the URL must call it again, as the https test does.
        NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_HEADPHONES);
    }

    @After
    public void tearDown() {
        server.stop();
        // Croutons and ActivitiesBridge.needsUpdate are static and outlive the activity. The
        // remove-artist test sets needsUpdate, so it is reset here for the next test.
        Crouton.cancelAllCroutons();
        ActivitiesBridge.needsUpdate = false;
        ActivitiesBridge.getObject();
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    static List<String> names(Activity a, int list, int name) {
        return Ui.names(list(a, list), name);
    }

    /** Waits for a Crouton message on the main screen, then clears it so the next one can show. */
    static void crouton(Activity a, String text) {
        waitFor(() -> Ui.shows(a.findViewById(R.id.topportion), text));
        Crouton.cancelAllCroutons();
    }

    HeadphonesView open() {
        HeadphonesView a = Robolectric.buildActivity(HeadphonesView.class).setup().get();
        // The expected count comes straight from the server's index, so open() returns only once
        // the list shows as many artist rows as the server has artists.
        waitFor(() -> names(a, R.id.headphones_main_pager_artists_list, R.id.headphones_artistindex_listitem_title).size() == HeadphonesAPI.getIndex().size());
        return a;
    }

    /**
     * Finds the artist by name in the index, then fetches the full record by ID so status,
     * last-updated time and albums reflect the server's current state. Returns null when no artist
     * has that name, which the remove test relies on.
     */
    static ArtistIndex artist(String name) {
        for (ArtistIndex a : HeadphonesAPI.getIndex())
            if (a.ArtistName.equals(name))
                return HeadphonesAPI.getFullArtist(a.ArtistID);
        return null;
    }

    /**
     * Returns the first album with exactly this title, or null when none matches.
     */
    static ArtistAlbum album(ArtistIndex artist, String title) {
        for (ArtistAlbum al : artist.Albums)
            if (al.AlbumTitle.equals(title))
                return al;
        return null;
    }

    HeadphonesArtistDetailView detail(String name) {
        // The matching index entry is handed to the detail screen through ActivitiesBridge, so
        // this must happen before the activity is built.
        for (ArtistIndex a : HeadphonesAPI.getIndex())
            if (a.ArtistName.equals(name))
                ActivitiesBridge.setObject(a);
        HeadphonesArtistDetailView d = Robolectric.buildActivity(HeadphonesArtistDetailView.class).setup().get();
        // Waits until the album list has an adapter, the sign that the detail screen has loaded.
        waitFor(() -> list(d, R.id.headphones_artist_detail_view_albumlist).getAdapter() != null);
        return d;
    }

    @Test
    public void artistsWantedAndHistoryShowServerData() {
        HeadphonesView a = open();
        assertEquals(Arrays.asList("Marigold Static", "The Paper Lanterns", "Juniper Vale"),
                names(a, R.id.headphones_main_pager_artists_list, R.id.headphones_artistindex_listitem_title));
        // Row 2 is Juniper Vale, the third artist in the list above, whose description reads
        // Paused.
        assertEquals("Paused", Ui.text(Ui.row(list(a, R.id.headphones_main_pager_artists_list), 2), R.id.headphones_artistindex_listitem_description));
        // Wanted rows are compared by their description field, which holds the album titles here.
        waitFor(() -> names(a, R.id.headphones_main_pager_wanted_list, R.id.headphones_wanted_album_listitem_description)
                .equals(Arrays.asList("Night Ferry", "Frequency EP")));
        waitFor(() -> names(a, R.id.headphones_main_pager_history_list, R.id.headphones_history_listitem_title)
                .equals(Arrays.asList("The Paper Lanterns - Small Hours", "Juniper Vale - Winter Ledger", "Marigold Static - Signal Bloom")));
        // Once the history list has loaded, its connecting indicator must be hidden.
        assertEquals(View.GONE, a.findViewById(R.id.headphones_main_pager_history_connecting).getVisibility());
    }

    @Test
    public void addressTypedWithHttpsSchemeStillListsArtists() {
        settings("headphones_server_url_preference", "https://127.0.0.1");
        NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_HEADPHONES);
        open();
    }

    @Test
    public void wrongApiKeyLeavesListsUnfilledAndActionsFail() {
        // Overrides only the key saved in setUp. The server still runs, so any failure comes from
        // the key.
        settings("headphones_apikey_preference", "0000");
        HeadphonesView a = Robolectric.buildActivity(HeadphonesView.class).setup().get();
        // Waits only for the views to exist, since the lists never fill in this test.
        waitFor(() -> list(a, R.id.headphones_main_pager_history_list) != null);
        menu(a, "Force Wanted Search"); // runs after the list loads (one background queue)
        crouton(a, "Couldn't search for new albums.  Check Headphone's logs.");
        // With requests refused, the artist list never gets an adapter and its connecting
        // indicator stays visible.
        assertNull(list(a, R.id.headphones_main_pager_artists_list).getAdapter());
        assertEquals(View.VISIBLE, a.findViewById(R.id.headphones_main_pager_artists_connecting).getVisibility());
    }

    @Test
    public void serverDownRestartFails() {
        // Stopping the server before the screen is built makes every request fail from the start.
        server.stop();
        HeadphonesView a = Robolectric.buildActivity(HeadphonesView.class).setup().get();
        waitFor(() -> list(a, R.id.headphones_main_pager_history_list) != null);
        menu(a, "Restart Headphones");
        crouton(a, "Couldn't restart Headphones server.  Check Headphone's logs.");
        assertEquals(View.VISIBLE, a.findViewById(R.id.headphones_main_pager_wanted_connecting).getVisibility());
    }

    @Test
    public void forceSearchPostProcessAndRestartFromMenu() {
        HeadphonesView a = open();
        menu(a, "Force Wanted Search");
        crouton(a, "Searching for albums...");
        // After the forced search, the server reports no wanted albums and the newest history
        // entry is Snatched. Post processing must then leave no entry in that state.
        assertEquals(0, HeadphonesAPI.getWantedList().size());
        assertEquals("Snatched", HeadphonesAPI.getHistory().get(0).Status);
        menu(a, "Force Post Process");
        crouton(a, "Forcing post process task");
        for (History h : HeadphonesAPI.getHistory())
            assertNotEquals("Snatched", h.Status);
        menu(a, "Restart Headphones");
        crouton(a, "Restarting Heaphones Server...");
    }

    @Test
    public void longPressPausesArtistAndSkipsWantedAlbum() {
        HeadphonesView a = open();
        ListView artists = list(a, R.id.headphones_main_pager_artists_list);
        // Row 0 is Marigold Static. The confirmation Crouton is cleared before the row text is
        // checked.
        Ui.longPress(artists, 0, "Pause Artist");
        crouton(a, "Paused Marigold Static");
        waitFor(() -> Ui.text(Ui.row(artists, 0), R.id.headphones_artistindex_listitem_description).equals("Paused"));
        ListView wanted = list(a, R.id.headphones_main_pager_wanted_list);
        // Long-presses the wanted list only after both rows are present, so row 0 is the expected
        // album.
        waitFor(() -> Ui.names(wanted, R.id.headphones_wanted_album_listitem_description).size() == 2);
        Ui.longPress(wanted, 0, "Set as Skipped");
        waitFor(() -> Ui.names(wanted, R.id.headphones_wanted_album_listitem_description).equals(Arrays.asList("Frequency EP")));
        // Night Ferry belongs to The Paper Lanterns, so the server-side check goes through that
        // artist.
        assertEquals("Skipped", album(artist("The Paper Lanterns"), "Night Ferry").Status);
    }

    @Test
    public void openArtistAndWantedAlbumShowAlbumsAndTracks() {
        HeadphonesView a = open();
        ListView artists = list(a, R.id.headphones_main_pager_artists_list);
        // Row 1 is The Paper Lanterns. The click only records a started intent, which is then used
        // to build the detail screen by hand.
        artists.performItemClick(Ui.row(artists, 1), 1, 1);
        Intent next = nextStarted(a);
        assertEquals(HeadphonesArtistDetailView.class.getName(), next.getComponent().getClassName());
        HeadphonesArtistDetailView d = Robolectric.buildActivity(HeadphonesArtistDetailView.class, next).setup().get();
        waitFor(() -> names(d, R.id.headphones_artist_detail_view_albumlist, R.id.headphones_artist_detail_album_listitem_title)
                .equals(Arrays.asList("Tidewater", "Small Hours", "Night Ferry")));
        ListView albums = list(d, R.id.headphones_artist_detail_view_albumlist);
        // Opening album 0, Tidewater, fills the track list, and the first track's row shows its
        // bitrate.
        albums.performItemClick(Ui.row(albums, 0), 0, 0);
        waitFor(() -> names(d, R.id.headphones_artist_detail_view_tracklist, R.id.headphones_album_track_listitem_trackname)
                .equals(Arrays.asList("Low Tide Letters", "Harbor Bells", "Salt in the Gears", "Tidewater")));
        assertEquals("320kbps", Ui.text(Ui.row(list(d, R.id.headphones_artist_detail_view_tracklist), 0), R.id.headphones_album_track_listitem_bitrate));

        // The main activity stays usable after the detail screen is built, so its wanted list can
        // still be tapped.
        ListView wanted = list(a, R.id.headphones_main_pager_wanted_list);
        waitFor(() -> Ui.names(wanted, R.id.headphones_wanted_album_listitem_description).size() == 2);
        // Row 1 is Frequency EP. A wanted album opens the same detail screen directly on its
        // tracks, with the album title shown in the slider.
        wanted.performItemClick(Ui.row(wanted, 1), 1, 1);
        HeadphonesArtistDetailView w = Robolectric.buildActivity(HeadphonesArtistDetailView.class, nextStarted(a)).setup().get();
        waitFor(() -> names(w, R.id.headphones_artist_detail_view_tracklist, R.id.headphones_album_track_listitem_trackname)
                .equals(Arrays.asList("Frequency", "Bandwidth")));
        assertEquals("Frequency EP", Ui.text(w.findViewById(R.id.headphones_artist_detail_view_albumdetaillayer), R.id.headphones_artist_detail_view_slider_title));
    }

    @Test
    public void artistMenuPausesResumesUpdatesAndRemoves() {
        HeadphonesArtistDetailView d = detail("The Paper Lanterns");
        menu(d, "Pause Artist");
        // Paused state shows as the action bar subtitle "(Paused) ", including the trailing space.
        // String.valueOf turns a missing subtitle into the text null instead of throwing.
        waitFor(() -> "(Paused) ".equals(String.valueOf(d.getSupportActionBar().getSubtitle())));
        assertEquals("Paused", artist("The Paper Lanterns").Status);
        menu(d, "Resume Artist");
        waitFor(() -> artist("The Paper Lanterns").Status.equals("Active"));
        // The timestamp is captured before the update, so the wait can tell when the server has
        // changed it.
        String updated = artist("The Paper Lanterns").LastUpdated;
        menu(d, "Update Artist");
        waitFor(() -> !artist("The Paper Lanterns").LastUpdated.equals(updated));
        menu(d, "Remove Artist");
        // Removal asks for confirmation. The positive button sends the delete, and the screen then
        // finishes.
        Ui.positive();
        waitFor(d::isFinishing);
        assertNull(artist("The Paper Lanterns"));
        // The removal leaves ActivitiesBridge.needsUpdate set, and tearDown clears it.
        assertTrue(ActivitiesBridge.needsUpdate);
    }

    @Test
    public void albumSetAsWantedThenSkipped() {
        HeadphonesArtistDetailView d = detail("Marigold Static");
        ListView albums = list(d, R.id.headphones_artist_detail_view_albumlist);
        // Row 1 is Radio Orchard. Each status change is checked on the row and again on the
        // server.
        Ui.longPress(albums, 1, "Set as Wanted");
        waitFor(() -> Ui.text(Ui.row(albums, 1), R.id.headphones_artist_detail_album_listitem_description).equals("Wanted"));
        assertEquals("Wanted", album(artist("Marigold Static"), "Radio Orchard").Status);
        Ui.longPress(albums, 1, "Set as Skipped");
        waitFor(() -> Ui.text(Ui.row(albums, 1), R.id.headphones_artist_detail_album_listitem_description).equals("Skipped"));
        assertEquals("Skipped", album(artist("Marigold Static"), "Radio Orchard").Status);
    }

    @Test
    public void addingAnArtistSendsAFreeUserToGoPro() {
        HeadphonesView a = open();
        menu(a, "Add");
        HeadphonesAddView add = Robolectric.buildActivity(HeadphonesAddView.class, nextStarted(a)).setup().get();
        ((EditText) add.findViewById(R.id.headphones_add_searchtextbox)).setText("lantern");
        // Pressing Enter in the search box starts the search without any button tap.
        add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = list(add, R.id.headphones_add_resultslist);
        waitFor(() -> Ui.names(results, R.id.headphones_add_results_listitem_title).equals(Arrays.asList("The Paper Lanterns", "The Lantern Bearers")));
        // The second result's description is its detail in parentheses, with a leading space.
        assertEquals(" (choir)", Ui.text(Ui.row(results, 1), R.id.headphones_add_results_listitem_description));
        results.performItemClick(Ui.row(results, 1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the confirm click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Ui.assertGoPro(add);
        // A free user is sent to the upgrade screen, and the artist is not added on the server.
        assertNull(artist("The Lantern Bearers"));
    }

    @Test
    public void clientSearchesAndAddsArtistsAndAlbums() {
        // Calls HeadphonesAPI directly on the test thread, with no screen involved, against the
        // same server.
        ArrayList<ArtistSearchResult> artists = HeadphonesAPI.searchArtist("neon");
        assertEquals(1, artists.size());
        // uniquename joins the artist name with its description in parentheses.
        assertEquals("Neon Cartography (synthwave duo)", artists.get(0).uniquename);
        assertTrue(HeadphonesAPI.addArtist(artists.get(0).id));
        // After adding, the artist's albums are visible through the full artist record.
        assertEquals("Afterglow Atlas", album(artist("Neon Cartography"), "Afterglow Atlas").AlbumTitle);

        ArrayList<AlbumSearchResult> albums = HeadphonesAPI.searchAlbum("carried light");
        assertEquals("The Lantern Bearers", albums.get(0).uniquename);
        assertTrue(HeadphonesAPI.addAlbum(albums.get(0).albumid));
        // Adding an album found by title should put it on the wanted list. The loop ORs a match
        // over every entry, so the album's position does not matter.
        boolean wanted = false;
        for (ArtistAlbum al : HeadphonesAPI.getWantedList())
            wanted |= al.AlbumTitle.equals("Carried Light");
        assertTrue(wanted);
    }
}
