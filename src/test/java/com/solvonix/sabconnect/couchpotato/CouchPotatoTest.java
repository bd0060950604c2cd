/*
 * Robolectric tests of the CouchPotato screens against a local CouchPotatoServer. setUp starts the
 * server, stores its address, port and API key as the current server's settings, and builds a
 * second client on the same server. The tests use that client to check server state directly and
 * to exercise client calls. The screens load on background threads, so each test drives them
 * through Ui and then polls either the lists or the server, through movie() and release(), inside
 * waitFor. tearDown stops the server, cancels queued Croutons and clears the statics in
 * ActivitiesBridge that the screens set.
 */
package com.solvonix.sabconnect.couchpotato;

import static com.solvonix.sabconnect.Ui.texts;
import static com.solvonix.sabconnect.Ui.screen;
import static com.solvonix.sabconnect.Ui.menu;
import static com.solvonix.sabconnect.Ui.count;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvonix.sabconnect.CouchPotatoView;
import com.solvonix.sabconnect.ImdbShareViaActivity;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.couchpotatoviews.CouchPotatoAddMovie;
import com.solvonix.sabconnect.couchpotatoviews.CouchPotatoMovieDetailView;
import com.solvonix.sabconnect.couchpotatoviews.CouchPotatoMovieReleaseStandardDetailView;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standins.CouchPotatoServer;

@RunWith(RobolectricTestRunner.class)
public class CouchPotatoTest {
    CouchPotatoServer server;
    CouchPotato cp;

    @Before
    public void setUp() throws Exception {
        server = new CouchPotatoServer();
        // Starts the server on port 0 and uses the port it returns for both the stored settings
        // and the client.
        int port = server.start(0);
        // Release sorting and the default tab are fixed at "0" so that list order and the opening
        // page are predictable. The Integer port is stored as text by TestSupport.settings.
        settings("couchpotato_server_enabled_preference", true, "couchpotato_server_url_preference", "127.0.0.1",
                "couchpotato_server_port_preference", port, "couchpotato_apikey_preference", CouchPotatoServer.API_KEY,
                "couchpotato_sortreleases_preference", "0", "couchpotato_defaulttab_preference", "0");
        // Points at the same host, port and API key as the settings, so both sides see one server.
        cp = new CouchPotato(false, "127.0.0.1", port, "", CouchPotatoServer.API_KEY, null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Croutons stay queued between activities. Clearing them keeps one test's messages off the
        // next test's screens.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        // The detail screen sets these statics (deleteMovie checks needsUpdate), so they are reset
        // for the next test.
        ActivitiesBridge.needsUpdate = false;
        ActivitiesBridge.setObject(null);
    }

    Movie movie(String title) throws Exception {
        // Searches the "active" list, then the "done" list, up to 100 movies each. It returns the
        // first title match, or null once the server no longer holds the movie.
        for (String status : new String[] {"active", "done"})
            for (Movie m : cp.movieList(status, 100, 0, null, null)) if (m.getTitle().equals(title)) return m;
        return null;
    }

    Release release(String title, String id) throws Exception {
        // The movie must still exist on the server, because the result of movie() is used without
        // a check. A missing release id returns null.
        for (Release r : movie(title).getReleases()) if (r.get_id().equals(id)) return r;
        return null;
    }

    CouchPotatoView open() {
        return Robolectric.buildActivity(CouchPotatoView.class).setup().get();
    }

    @Test
    public void wantedAvailableAndSoonShowServerMovies() {
        CouchPotatoView a = open();
        ListView wanted = (ListView) a.findViewById(R.id.couchpotato_main_pager_wanted_moviesstandard_list);
        // Waits until all three pages have loaded: 3 wanted, 1 available and 1 coming soon.
        waitFor(() -> count(a, R.id.couchpotato_main_pager_wanted_moviesstandard_list) == 3
                && count(a, R.id.couchpotato_main_pager_available_moviesstandard_list) == 1
                && count(a, R.id.couchpotato_main_pager_soon_grid) == 1);
        assertEquals("[Harbor Lights, Paper Comets, Velvet Engine]", Ui.names(wanted, R.id.couchpotato_wantedstandard_listitem_title).toString());
        AdapterView<?> soon = (AdapterView<?>) a.findViewById(R.id.couchpotato_main_pager_soon_grid);
        // Builds the grid's first cell through its adapter to read the poster title.
        assertEquals("Velvet Engine", Ui.text(soon.getAdapter().getView(0, null, soon), R.id.couchpotato_gridposter_title));
    }

    @Test
    public void wrongApiKeyShowsServerAnswer() {
        settings("couchpotato_apikey_preference", "wrong");
        CouchPotatoView a = open();
        // The server's refusal text must reach the screen. screen() gathers every visible text
        // view.
        waitFor(() -> screen(a).contains("Wrong API key used"));
    }

    @Test
    public void stoppedServerShowsError() {
        // The server is stopped before the screen opens, so the first load cannot connect.
        server.stop();
        CouchPotatoView a = open();
        waitFor(() -> screen(a).contains("Failed to connect"));
    }

    @Test
    public void downloadBestReleaseThenManageAndHistoryShowIt() throws Exception {
        CouchPotatoView a = open();
        ListView available = (ListView) a.findViewById(R.id.couchpotato_main_pager_available_moviesstandard_list);
        waitFor(() -> count(a, R.id.couchpotato_main_pager_available_moviesstandard_list) == 1);
        // Calls the long-press listener directly with no row view, which opens the action dialog
        // for row 0.
        available.getOnItemLongClickListener().onItemLongClick(available, null, 0, 0);
        String best = Ui.dialog().getItems().get(0).toString();
        assertTrue(best, best.startsWith("Download best release (Score: "));
        Ui.pick(best);
        // Polls the server until the first release listed for the available movie is reported as
        // snatched.
        waitFor(() -> release("Harbor Lights", ((Movie) available.getItemAtPosition(0)).getReleases().get(0).get_id()).getStatus().equals("snatched"));
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.horizontalPager)).setCurrentItem(3);
        ListView manage = (ListView) a.findViewById(R.id.couchpotato_main_pager_manage_moviesstandard_list);
        waitFor(() -> Ui.names(manage, R.id.couchpotato_wantedstandard_listitem_title).toString().equals("[A Map of Small Rivers, Northbound Static]"));
        // History only shows the snatch after a refresh.
        menu(a, "Refresh");
        ListView history = (ListView) a.findViewById(R.id.couchpotato_main_pager_history_list);
        waitFor(() -> Ui.names(history, R.id.couchpotato_notification_listitem_title).toString().startsWith("[Snatched \"Harbor.Lights.2019."));
    }

    @Test
    public void removeFromWantedList() throws Exception {
        CouchPotatoView a = open();
        ListView wanted = (ListView) a.findViewById(R.id.couchpotato_main_pager_wanted_moviesstandard_list);
        waitFor(() -> count(a, R.id.couchpotato_main_pager_wanted_moviesstandard_list) == 3);
        // Row 1 of the wanted list is "Paper Comets", going by the order asserted in
        // wantedAvailableAndSoonShowServerMovies.
        Ui.longPress(wanted, 1, "Remove from wanted list");
        waitFor(() -> movie("Paper Comets") == null);
        // Advances the looper clock by a second so that delayed work posted after the removal runs
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> Ui.names(wanted, R.id.couchpotato_wantedstandard_listitem_title).toString().equals("[Harbor Lights, Velvet Engine]"));
    }

    @Test
    public void invalidPortClosesWithMessage() {
        // A non-numeric port makes the screen give up while it is being created: it shows a toast
        // and finishes.
        settings("couchpotato_server_port_preference", "abc");
        CouchPotatoView a = open();
        assertEquals("Your CouchPotato settings are invalid.  Please check settings.", lastToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addMovieIsProAndItsClientCallsAddAndEdit() throws Exception {
        CouchPotatoView main = open();
        menu(main, "Add");
        // The Add menu item starts CouchPotatoAddMovie, and the screen is built from that intent.
        CouchPotatoAddMovie a = Robolectric.buildActivity(CouchPotatoAddMovie.class, nextStarted(main)).setup().get();
        ((EditText) a.findViewById(R.id.couchpotato_addmovie_searchtextbox)).setText("orchard");
        // Enter in the search box starts the search, and the results list then fills to 2.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = (ListView) a.findViewById(R.id.couchpotato_addmovie_resultslist);
        waitFor(() -> count(a, R.id.couchpotato_addmovie_resultslist) == 2);
        // Tapping a result opens the add dialog once its custom view with the quality and category
        // spinners is ready.
        results.performItemClick(null, 0, 0);
        waitFor(() -> Ui.dialog() != null && Ui.dialog().getCustomView() != null);
        Spinner quality = (Spinner) Ui.dialog().getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnerquality);
        assertEquals(3, quality.getCount()); // the hidden profile is left out
        Ui.positive();
        // For a free user, confirming starts GoProView instead of adding the movie, as the next
        // line checks on the server.
        Ui.assertGoPro(a);
        assertNull(movie("The Quiet Orchard"));

        assertEquals(2, cp.movieSearch("orchard").movies.size());
        assertTrue(cp.movieSearchImdb("tt9100022").getMovie().get(0).getInWanted() == null);
        List<ProfileJson> profiles = cp.profileList();
        String kids = cp.categoryList().get(0).get_id();
        // Adds with the second profile and the first category. The stored title is then the one
        // passed here, "Quiet Orchard".
        cp.movieAdd(profiles.get(1).id, kids, "tt9100022", "Quiet Orchard");
        Movie added = cp.movieSearchImdb("tt9100022").getMovie().get(0).getInWanted();
        assertEquals("Quiet Orchard", added.getTitle());
        assertEquals(profiles.get(1).id, added.getProfileId());
        assertEquals(kids, added.getCategoryId());
        cp.movieEdit(profiles.get(2).id, "", added.getId(), "The Quiet Orchard");
        Movie edited = movie("The Quiet Orchard");
        assertEquals(profiles.get(2).id, edited.getProfileId());
        assertNull(edited.getCategoryId());
    }

    @Test
    public void sharedImdbLinkOfWantedMovieOffersEditAndIsPro() throws Exception {
        // The share starts a licence check, so a MakerServer runs for this test only and is
        // stopped in finally.
        standins.MakerServer maker = new standins.MakerServer(); // answers the licence check this share starts
        maker.start(80);
        try {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Harbor Lights\nhttp://imdb.com/rg/an_share/title/title/tt9100011/");
            ImdbShareViaActivity a = Robolectric.buildActivity(ImdbShareViaActivity.class, share).setup().get();
            waitFor(() -> Ui.dialog() != null && Ui.dialog().getCustomView() != null);
            assertEquals("Harbor Lights is already in your wanted list.", Ui.text(Ui.dialog().getCustomView(), R.id.couchpotato_addmovie_dialog_alreadyadded));
            assertEquals("Save Changes", Ui.dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).getText().toString());
            Ui.positive();
            Ui.assertGoPro(a);
            // Waits for the licence answer before the server stops, so it does not reach a later
            // test.
            waitForLicenceAnswer();
        } finally {
            maker.stop();
        }
    }

    @Test
    public void sharedTextWithoutImdbLinkIsRefused() {
        // Text without an IMDb title link is refused at once with a toast, and the activity
        // finishes.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Harbor Lights\nhttp://example.com/x");
        ImdbShareViaActivity a = Robolectric.buildActivity(ImdbShareViaActivity.class, share).setup().get();
        assertEquals("Not a valid movie.  Please share using the official IMDb app.", lastToast());
        assertTrue(a.isFinishing());
    }

    /** Taps the wanted movie in the main screen and opens the detail screen it starts. */
    CouchPotatoMovieDetailView detail(String title) {
        CouchPotatoView main = open();
        ListView wanted = (ListView) main.findViewById(R.id.couchpotato_main_pager_wanted_moviesstandard_list);
        waitFor(() -> count(main, R.id.couchpotato_main_pager_wanted_moviesstandard_list) == 3);
        // The row index comes from the displayed names, so the helper works with whatever order
        // the wanted list shows.
        int i = Ui.names(wanted, R.id.couchpotato_wantedstandard_listitem_title).indexOf(title);
        wanted.performItemClick(Ui.row(wanted, i), i, 0);
        // Builds the detail screen from the intent the tap started.
        return Robolectric.buildActivity(CouchPotatoMovieDetailView.class, nextStarted(main)).setup().get();
    }

    ListView releases(CouchPotatoMovieDetailView a, int n) {
        // Waits until the detail screen's release list holds exactly n rows. n may be 0.
        waitFor(() -> count(a, R.id.couchpotato_moviedetail_pager_releases_list) == n);
        return (ListView) a.findViewById(R.id.couchpotato_moviedetail_pager_releases_list);
    }

    static Release rel(ListView l, int i) {
        return (Release) l.getItemAtPosition(i);
    }

    @Test
    public void detailShowsMovieAndReleasesSortedBySetting() {
        // A new detail screen is opened for each sort value, because the setting is read when the
        // screen opens.
        for (String sort : new String[] {"0", "1", "2"}) {
            settings("couchpotato_sortreleases_preference", sort);
            CouchPotatoMovieDetailView a = detail("Harbor Lights");
            ListView l = releases(a, 3);
            assertEquals("Harbor Lights", Ui.text(a.getWindow().getDecorView(), R.id.nzbdrone_show_detail_view_title));
            assertEquals("A lighthouse painter and a harbour pilot trade messages by lamp.", Ui.text(a.getWindow().getDecorView(), R.id.couchpotato_moviedetail_pager_details_plot));
            // Checks pairs (0,1) and (1,2) of the three releases: sort 0 means score descending, 1
            // means size descending and 2 means age ascending.
            for (int i = 0; i < 2; i++) {
                Release.ReleaseInfo x = rel(l, i).getInfo(), y = rel(l, i + 1).getInfo();
                if (sort.equals("0")) assertTrue(Integer.parseInt(x.getScore()) >= Integer.parseInt(y.getScore()));
                if (sort.equals("1")) assertTrue(Double.parseDouble(x.getSize()) >= Double.parseDouble(y.getSize()));
                if (sort.equals("2")) assertTrue(Integer.parseInt(x.getAge()) <= Integer.parseInt(y.getAge()));
            }
            // The first row's title is the name of the first release in sorted order.
            assertEquals(rel(l, 0).getInfo().getName(), Ui.text(Ui.row(l, 0), R.id.couchpotato_release_listitem_title));
        }
    }

    @Test
    public void releaseDownloadIgnoreAndDelete() throws Exception {
        CouchPotatoMovieDetailView a = detail("Harbor Lights");
        ListView l = releases(a, 3);
        // The ids are captured up front because the actions change what the rows hold.
        String first = rel(l, 0).get_id(), second = rel(l, 1).get_id(), third = rel(l, 2).get_id();
        Ui.longPress(l, 0, "Download release");
        waitFor(() -> release("Harbor Lights", first).getStatus().equals("snatched"));
        Ui.longPress(l, 1, "Ignore release");
        // Both the server and the row itself must show "ignored". After that, the row's menu
        // offers "Re-enable release".
        waitFor(() -> release("Harbor Lights", second).getStatus().equals("ignored") && rel(l, 1).getStatus().equals("ignored"));
        Ui.longPress(l, 1, "Re-enable release");
        waitFor(() -> release("Harbor Lights", second).getStatus().equals("available"));
        Ui.longPress(l, 2, "Delete release");
        // Deleting removes the release on the server and drops the list from 3 rows to 2.
        waitFor(() -> release("Harbor Lights", third) == null && l.getCount() == 2);
        assertEquals("Release deleted!", lastToast());
    }

    @Test
    public void releaseDetailDownloadsRelease() throws Exception {
        CouchPotatoMovieDetailView d = detail("Harbor Lights");
        ListView l = releases(d, 3);
        String id = rel(l, 0).get_id();
        // Tapping a release starts its detail screen, which is then built from that intent.
        l.performItemClick(Ui.row(l, 0), 0, 0);
        CouchPotatoMovieReleaseStandardDetailView a = Robolectric.buildActivity(CouchPotatoMovieReleaseStandardDetailView.class, nextStarted(d)).setup().get();
        assertEquals(rel(l, 0).getInfo().getName(), Ui.text(a.getWindow().getDecorView(), R.id.couchpotato_release_listitem_title));
        menu(a, "Download Release");
        // Downloading from the release screen closes it once the server has answered.
        waitFor(() -> a.isFinishing());
        assertEquals("Release has been snatched for download", lastToast());
        assertEquals("snatched", release("Harbor Lights", id).getStatus());
    }

    @Test
    public void searchForReleasesOfMovieWithoutReleases() throws Exception {
        CouchPotatoMovieDetailView a = detail("Paper Comets");
        // Paper Comets starts with no releases. The search button appears only then and is waited
        // for before the tap.
        releases(a, 0);
        View button = a.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_button);
        waitFor(() -> button.isShown());
        button.performClick();
        // After the search, the server holds 3 releases for the movie, and the list shows them.
        releases(a, 3);
        assertEquals(3, movie("Paper Comets").getReleases().size());
    }

    @Test
    public void editMovieChangesProfileAndCategory() throws Exception {
        CouchPotatoMovieDetailView a = detail("Harbor Lights");
        releases(a, 3);
        menu(a, "Edit movie");
        waitFor(() -> Ui.dialog() != null && Ui.dialog().getCustomView() != null && Ui.dialog().isShowing());
        ((Spinner) Ui.dialog().getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnerquality)).setSelection(1);
        ((Spinner) Ui.dialog().getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnercategory)).setSelection(1);
        Ui.positive();
        // The details page shows the new profile and category as "HD | Kids" once the edit is
        // saved.
        waitFor(() -> Ui.text(a.getWindow().getDecorView(), R.id.couchpotato_moviedetail_pager_details_quality).equals("HD | Kids"));
        Movie m = movie("Harbor Lights");
        assertEquals(cp.profileList().get(1).id, m.getProfileId());
        assertEquals(cp.categoryList().get(0).get_id(), m.getCategoryId());
    }

    @Test
    public void deleteMovie() throws Exception {
        CouchPotatoMovieDetailView a = detail("Harbor Lights");
        menu(a, "Delete movie");
        // Confirms the delete dialog. The screen then finishes and sets
        // ActivitiesBridge.needsUpdate.
        Ui.positive();
        waitFor(() -> a.isFinishing());
        assertNull(movie("Harbor Lights"));
        assertTrue(ActivitiesBridge.needsUpdate);
    }
}
