/*
 * Robolectric tests that drive the app's Sick Beard screens against a local SickBeardServer
 * started before each test. Each test builds activities, taps menus, rows and buttons through the
 * Ui and TestSupport helpers, and polls with waitFor until the asynchronous loads land. It then
 * checks both what the screen shows and what the server now holds, read back through a separate
 * SickBeard client aimed at the same server. The helpers chain: shows() builds on open(), detail()
 * on shows(), and season() on detail(). Each next screen is built from the intent the previous one
 * started.
 */
package com.solvonix.sabconnect.tv;

import static com.solvonix.sabconnect.Ui.texts;
import static com.solvonix.sabconnect.Ui.screen;
import static com.solvonix.sabconnect.Ui.menu;
import static com.solvonix.sabconnect.Ui.count;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.sickbeard.SickbeardAddShowView;
import com.solvonix.sabconnect.sickbeard.SickbeardAddSpecificShowView;
import com.solvonix.sabconnect.sickbeard.SickbeardEditSpecificShowView;
import com.solvonix.sabconnect.sickbeard.SickbeardShowDetailView;
import com.solvonix.sabconnect.sickbeard.SickbeardShowSeasonDetailView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.sickbeard.Episode;
import org.sickbeard.FutureEpisode;
import org.sickbeard.FutureEpisodes;
import org.sickbeard.LanguageEnum;
import org.sickbeard.SearchResult;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import standins.KodiServer;
import standins.SickBeardServer;

@RunWith(RobolectricTestRunner.class)
public class SickBeardTest {
    /**
     * Show ids that the tests pair with the shows titled Copper Valley and Signal and Noise;
     * show() matches them against Show.id on the server.
     */
    static final String COPPER = "901002", SIGNAL = "901005";
    SickBeardServer server;
    /**
     * A client talking straight to the server, so assertions read the server's state without going
     * through any screen.
     */
    SickBeard sb;

    @Before
    public void setUp() throws Exception {
        server = new SickBeardServer();
        // The port returned here is the one both the client below and the app's preferences point
        // at.
        int port = server.start(0);
        // Uses the same host, port and key as the preferences, so this client sees exactly the
        // state the app's requests change.
        sb = new SickBeard("127.0.0.1", String.valueOf(port), SickBeardServer.API_KEY, false, "", null, null);
        // The standard layout is what shows(), detail() and the list-based tests look up by
        // R.id.sickbeard_main_pager_showsstandard_list.
        settings("sickbeard_server_enabled_preference", true, "sickbeard_server_url_preference", "127.0.0.1",
                "sickbeard_server_port_preference", port, "sickbeard_apikey_preference", SickBeardServer.API_KEY,
                "sickbeard_showviewtype_preference", "standard");
    }

    @After
    public void tearDown() {
        server.stop();
        // Crouton keeps a static queue, so croutons from one test would otherwise still be pending
        // in the next.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
        // ActivitiesBridge is static state; addShowIsProAndItsClientCallsAdd sets needsUpdate, and
        // clearing it here keeps later tests from seeing it.
        ActivitiesBridge.needsUpdate = false;
        ActivitiesBridge.setObject(null);
    }

    /**
     * Builds the activity from the intent that from last started, so any extras the previous
     * screen put in reach it; setup() takes it through create, start and resume.
     */
    static <T extends Activity> T start(Class<T> c, Activity from) {
        return Robolectric.buildActivity(c, nextStarted(from)).setup().get();
    }

    SickbeardView open() {
        SickbeardView a = Robolectric.buildActivity(SickbeardView.class).setup().get();
        // The menu tap starts the load that the waits in the tests below depend on.
        menu(a, "Refresh");
        return a;
    }

    /** The main screen with its shows listed (standard layout). */
    SickbeardView shows() {
        SickbeardView a = open();
        // The server holds five shows, so five rows means the whole list has loaded.
        waitFor(() -> count(a, R.id.sickbeard_main_pager_showsstandard_list) == 5);
        return a;
    }

    /**
     * Returns the first row whose showName matches, or -1 when none does.
     */
    static int position(ListView l, String name) {
        for (int i = 0; i < l.getCount(); i++) if (((Show) l.getItemAtPosition(i)).showName.equals(name)) return i;
        return -1;
    }

    /**
     * Returns null when no show on the server has the id, which is how removals are asserted.
     */
    Show show(String id) throws Exception {
        for (Show s : sb.shows()) if (s.id.equals(id)) return s;
        return null;
    }

    @Test
    public void showListInEachLayout() {
        // Both banner layouts share one list id and posters use a grid, so layouts[i] pairs with
        // views[i].
        String[] layouts = {"banners_new", "banners_notitle_new", "standard", "posters_new"};
        int[] views = {R.id.sickbeard_main_pager_shows_list, R.id.sickbeard_main_pager_shows_list,
                R.id.sickbeard_main_pager_showsstandard_list, R.id.sickbeard_main_pager_shows_grid};
        for (int i = 0; i < layouts.length; i++) {
            // Set before open(), because the layout is chosen when the activity is created.
            settings("sickbeard_showviewtype_preference", layouts[i]);
            SickbeardView a = open();
            int id = views[i];
            AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
            waitFor(() -> count(a, id) == 5);
            assertEquals(View.VISIBLE, v.getVisibility());
            assertEquals("Copper Valley", ((Show) v.getAdapter().getItem(0)).showName);
            // getView with a null convertView inflates and binds the first row, so a binding
            // failure in that layout surfaces here.
            assertNotNull(v.getAdapter().getView(0, null, v));
        }
    }

    @Test
    public void upcomingHonoursLaterSetting() throws Exception {
        // Expected counts come from the server before the screen loads.
        FutureEpisodes f = sb.future(FutureEpisodes.SortEnum.DATE);
        SickbeardView a = open();
        // Without the later-airing setting, only today's and soon episodes are listed; e.g. 2
        // today and 3 soon give 5 rows.
        waitFor(() -> count(a, R.id.sickbeard_main_pager_airingsoon_list) == f.today.size() + f.soon.size());
        settings("sickbeard_showlaterairingsoon_preference", true);
        SickbeardView b = open();
        // With the setting on, the later group is added to the same list, e.g. 2 + 3 + 4 later
        // gives 9 rows.
        waitFor(() -> count(b, R.id.sickbeard_main_pager_airingsoon_list) == f.today.size() + f.soon.size() + f.later.size());
    }

    @Test
    public void upcomingForceSearchButton() {
        ListView l = (ListView) open().findViewById(R.id.sickbeard_main_pager_airingsoon_list);
        waitFor(() -> l.getAdapter() != null && l.getCount() > 0);
        // The force search button is hidden until the preference below turns it on.
        assertEquals(View.GONE, Ui.row(l, 0).findViewById(R.id.sickbeard_airingsoon_listitem_searchbutton).getVisibility());
        settings("sickbeard_showforcesearch_preference", true);
        ListView m = (ListView) open().findViewById(R.id.sickbeard_main_pager_airingsoon_list);
        waitFor(() -> m.getAdapter() != null && m.getCount() > 0);
        int i = 0;
        while (!((FutureEpisode) m.getItemAtPosition(i)).airdate.equals(org.joda.time.LocalDate.now().plusDays(2).toString())) i++;
        Ui.row(m, i).findViewById(R.id.sickbeard_airingsoon_listitem_searchbutton).performClick(); // airs in two days
        // The server answers a search for that episode with no match, so the failure toast is
        // expected.
        waitFor(() -> "Could not find episode!".equals(lastToast()));
    }

    @Test
    public void missedEpisodeSearchSnatches() throws Exception {
        FutureEpisodes f = sb.future(FutureEpisodes.SortEnum.DATE);
        SickbeardView a = open();
        ListView l = (ListView) a.findViewById(R.id.sickbeard_main_pager_justaired_list);
        waitFor(() -> count(a, R.id.sickbeard_main_pager_justaired_list) == f.missed.size());
        // Taken before the click so its ids can be used to query the server afterwards.
        FutureEpisode ep = (FutureEpisode) l.getItemAtPosition(0);
        Ui.row(l, 0).findViewById(R.id.sickbeard_justaired_listitem_searchbutton).performClick();
        waitFor(() -> "Found episode!".equals(lastToast()));
        // The found episode must now be marked snatched on the server, not just reported in the
        // toast.
        assertTrue(sb.episode(String.valueOf(ep.tvdbid), String.valueOf(ep.season), String.valueOf(ep.episode), false).status == Episode.StatusEnum.SNATCHED);
    }

    @Test
    public void historyShowsAndClears() throws Exception {
        // Expected count read from the server before the screen loads it.
        int n = sb.history().items.size();
        SickbeardView a = open();
        waitFor(() -> count(a, R.id.sickbeard_main_pager_history_list) == n);
        ListView l = (ListView) a.findViewById(R.id.sickbeard_main_pager_history_list);
        // The first row shows the show of the server's first history item, so order is kept.
        assertEquals(sb.history().items.get(0).show, Ui.text(Ui.row(l, 0), R.id.sickbeard_history_listitem_title));
        menu(a, "Clear History...");
        // The menu opens a chooser, and this option clears everything; the list and the server
        // must both end at zero.
        Ui.pick("Clear all history");
        waitFor(() -> count(a, R.id.sickbeard_main_pager_history_list) == 0);
        assertEquals(0, sb.history().items.size());
    }

    @Test
    public void smartFilterHidesPausedAndEnded() {
        SickbeardView a = shows();
        menu(a, "Smart Filter");
        // Confirms the filter dialog; two of the five shows are dropped, leaving three.
        Ui.positive();
        assertEquals(3, count(a, R.id.sickbeard_main_pager_showsstandard_list));
    }

    @Test
    public void restartsSickBeard() {
        SickbeardView a = open();
        menu(a, "Restart Sick Beard");
        waitFor(() -> screen(a).contains("Restarting Sick Beard..."));
    }

    @Test
    public void pausesResumesAndRemovesShowFromList() throws Exception {
        SickbeardView a = shows();
        ListView l = (ListView) a.findViewById(R.id.sickbeard_main_pager_showsstandard_list);
        // Long press opens the row's context menu and picks the named item.
        Ui.longPress(l, position(l, "Copper Valley"), "Pause");
        // Polls the server, since the pause request completes asynchronously.
        waitFor(() -> show(COPPER).paused);
        Ui.longPress(l, position(l, "Signal and Noise"), "Resume");
        waitFor(() -> !show(SIGNAL).paused);
        Ui.longPress(l, position(l, "Signal and Noise"), "Remove");
        // Removal asks for confirmation first; the list then drops from five rows to four.
        Ui.positive();
        waitFor(() -> show(SIGNAL) == null && count(a, R.id.sickbeard_main_pager_showsstandard_list) == 4);
    }

    /** Taps the show in the main screen's list and opens the screen it starts. */
    SickbeardShowDetailView detail(String name) {
        SickbeardView main = shows();
        ListView l = (ListView) main.findViewById(R.id.sickbeard_main_pager_showsstandard_list);
        // The click listener starts the detail activity; a null view is enough for it.
        l.performItemClick(null, position(l, name), 0);
        SickbeardShowDetailView a = start(SickbeardShowDetailView.class, main);
        ListView seasons = (ListView) a.findViewById(R.id.sickbeard_show_detail_view_seasonlist);
        // Row 0 shows "--/--" until the season counts arrive, so waiting past it means the detail
        // has loaded.
        waitFor(() -> seasons.getAdapter() != null
                && !Ui.text(Ui.row(seasons, 0), R.id.nzbdrone_show_detail_season_list_item_itemcount).equals("--/--"));
        return a;
    }

    @Test
    public void openShowFromUpcomingRow() {
        SickbeardView main = open();
        ListView l = (ListView) main.findViewById(R.id.sickbeard_main_pager_airingsoon_list);
        waitFor(() -> l.getAdapter() != null && l.getCount() > 0);
        FutureEpisode ep = (FutureEpisode) l.getItemAtPosition(0);
        l.performItemClick(null, 0, 0);
        SickbeardShowDetailView a = start(SickbeardShowDetailView.class, main);
        // The detail opened from an upcoming row must title itself with that episode's show name.
        waitFor(() -> Ui.text(a.findViewById(android.R.id.content), R.id.nzbdrone_show_detail_view_title).equals(ep.show_name));
    }

    @Test
    public void showDetailListsSeasonsAndUpdates() throws Exception {
        SickbeardShowDetailView a = detail("Copper Valley");
        assertEquals("Copper Valley", ((TextView) a.findViewById(R.id.nzbdrone_show_detail_view_title)).getText().toString());
        ListView seasons = (ListView) a.findViewById(R.id.sickbeard_show_detail_view_seasonlist);
        // The list has one row more than the server has seasons; row 1 is Season 3.
        assertEquals(sb.showSeasons(COPPER).size() + 1, seasons.getCount());
        assertEquals("Season 3", Ui.text(Ui.row(seasons, 1), R.id.nzbdrone_show_detail_season_list_item_seasontitle));
        // The full update is started from the floating action menu, and the screen reports it.
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_forcefullupdate).performClick();
        waitFor(() -> screen(a).contains("Updating Show..."));
    }

    @Test
    public void showDetailPausesAndRemoves() throws Exception {
        SickbeardShowDetailView a = detail("Copper Valley");
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_monitorseries).performClick();
        waitFor(() -> show(COPPER).paused && screen(a).contains("Show has been paused."));
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_removesseries).performClick();
        Ui.positive();
        waitFor(() -> show(COPPER) == null && a.isFinishing());
    }

    @Test
    public void showDetailSetsSeasonStatus() throws Exception {
        SickbeardShowDetailView a = detail("Copper Valley");
        ListView seasons = (ListView) a.findViewById(R.id.sickbeard_show_detail_view_seasonlist);
        // Calls the listener directly with position 2, as a long press on that row would.
        seasons.getOnItemLongClickListener().onItemLongClick(seasons, null, 2, 0);
        Ui.pick("ignored");
        waitFor(() -> "Status set complete!".equals(lastToast()));
        // Every episode of that season ends up ignored, except unaired ones, which keep UNAIRED.
        for (Episode e : sb.showSeasons(COPPER).get(2).getEpisodes())
            assertTrue(e.status == Episode.StatusEnum.IGNORED || e.status == Episode.StatusEnum.UNAIRED);
    }

    @Test
    public void editShowQualities() throws Exception {
        SickbeardShowDetailView d = detail("Copper Valley");
        d.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_editseries).performClick();
        SickbeardEditSpecificShowView a = start(SickbeardEditSpecificShowView.class, d);
        ListView initial = (ListView) a.findViewById(R.id.sickbeard_addspecificshow_initial_quality_list);
        initial.performItemClick(null, 0, 0); // SD TV on; HD TV and 1080p HD TV were on
        menu(a, "Save Changes");
        waitFor(() -> a.isFinishing());
        // SD TV joins the HD TV and 1080p HD TV that were already on, giving three initial
        // qualities.
        assertEquals(List.of("sdtv", "hdtv", "fullhdtv"), sb.show(COPPER).qualityDetails.initial);
        assertEquals("Quality settings saved.", lastToast());
    }

    /**
     * The list comes back through the one-element array because the return value is taken by the
     * activity; row 1 opens Season 3.
     */
    SickbeardShowSeasonDetailView season(ListView[] list) {
        SickbeardShowDetailView d = detail("Copper Valley");
        ((ListView) d.findViewById(R.id.sickbeard_show_detail_view_seasonlist)).performItemClick(null, 1, 0);
        SickbeardShowSeasonDetailView a = start(SickbeardShowSeasonDetailView.class, d);
        list[0] = (ListView) a.findViewById(R.id.sickbeard_show_season_detail_view_seasonlist);
        // Row 0 is not an episode, which is why find() starts at 1, so the wait needs more than
        // one row.
        waitFor(() -> list[0].getAdapter() != null && list[0].getCount() > 1);
        return a;
    }

    /**
     * Returns the first episode row from index 1 with the given status, or -1 when none has it.
     */
    static int find(ListView l, Episode.StatusEnum status) {
        for (int i = 1; i < l.getCount(); i++) if (((Episode) l.getItemAtPosition(i)).status == status) return i;
        return -1;
    }

    @Test
    public void seasonSearchesEpisode() throws Exception {
        ListView[] l = new ListView[1];
        season(l);
        int i = find(l[0], Episode.StatusEnum.WANTED);
        Episode ep = (Episode) l[0].getItemAtPosition(i);
        Ui.row(l[0], i).findViewById(R.id.sickbeard_show_season_detail_view_listitem_searchbutton).performClick();
        waitFor(() -> ("Found " + ep.name).equals(lastToast()));
        // Season "3" matches the Season 3 row that season() opens.
        assertEquals(Episode.StatusEnum.SNATCHED, sb.episode(COPPER, "3", ep.episode, false).status);
    }

    @Test
    public void seasonSetsCheckedEpisodesStatus() throws Exception {
        ListView[] l = new ListView[1];
        SickbeardShowSeasonDetailView a = season(l);
        int i = find(l[0], Episode.StatusEnum.DOWNLOADED);
        Episode ep = (Episode) l[0].getItemAtPosition(i);
        // The item click checks the row; the Archived menu item then applies to the checked
        // episodes only.
        l[0].performItemClick(null, i, 0);
        menu(a, "Archived");
        waitFor(() -> "Status set complete!".equals(lastToast()));
        assertEquals(Episode.StatusEnum.ARCHIVED, sb.episode(COPPER, "3", ep.episode, false).status);
    }

    @Test
    public void playsEpisodeFileOnKodi() throws Exception {
        KodiServer kodi = new KodiServer();
        // The Kodi server's port goes into the preferences before the screens are built, so the
        // play request reaches it.
        settings("kodi_url_preference", "127.0.0.1", "kodi_port_preference", kodi.start(0));
        try {
            ListView[] l = new ListView[1];
            season(l);
            int i = find(l[0], Episode.StatusEnum.DOWNLOADED);
            // Long press on a downloaded episode offers playback on Kodi.
            l[0].getOnItemLongClickListener().onItemLongClick(l[0], null, i, 0);
            Ui.pick("Play On Kodi");
            waitFor(() -> kodi.lastPlayedFile() != null);
            Episode ep = (Episode) l[0].getItemAtPosition(i);
            // The path Kodi was told to play must be the file location the server reports for that
            // episode.
            assertEquals(sb.episode(COPPER, "3", ep.episode, true).location, kodi.lastPlayedFile());
        } finally {
            // Stopped in finally so a failing assertion does not leave the Kodi server running.
            kodi.stop();
        }
    }

    @Test
    public void addShowIsProAndItsClientCallsAdd() throws Exception {
        // The controller is kept so the main screen can be paused and resumed after the add.
        ActivityController<SickbeardView> back = Robolectric.buildActivity(SickbeardView.class).setup();
        SickbeardView main = back.get();
        menu(main, "Add");
        SickbeardAddShowView search = start(SickbeardAddShowView.class, main);
        EditText box = (EditText) search.findViewById(R.id.sickbeard_addshow_searchtextbox);
        box.setText("harbor");
        // The search action is what starts the lookup; setting the text alone does not.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) search.findViewById(R.id.sickbeard_addshow_resultslist);
        // The server returns three results for this query; row 1 is the one picked.
        waitFor(() -> results.getAdapter() != null && results.getCount() == 3);
        SearchResult pick = (SearchResult) results.getItemAtPosition(1);
        assertEquals("Harbor Patrol North", Ui.text(Ui.row(results, 1), R.id.nzbdrone_addshow_result_listitem_title));
        results.performItemClick(null, 1, 0);
        SickbeardAddSpecificShowView a = start(SickbeardAddSpecificShowView.class, search);
        Spinner dirs = (Spinner) a.findViewById(R.id.sickbeard_addspecificshow_directory_spinner);
        // Two root directories must load into the spinner before the add is attempted.
        waitFor(() -> dirs.getAdapter() != null && dirs.getCount() == 2);
        menu(a, "Add Show");
        // For a non-Pro user, adding leads to the Go Pro screen instead of sending the request.
        Ui.assertGoPro(a);

        // what the screen would send for a Pro user
        assertEquals(pick.getId(), sb.sbSearchTvDb("patrol", LanguageEnum.English).results.get(0).getId());
        // The server's default initial qualities, which the add screen would pre-select.
        assertEquals(List.of("sdtv", "hdtv"), sb.sbGetDefaults().initial);
        // The second root directory, as listed in the spinner.
        String dir = sb.sbGetRootDirs().get(1).location;
        assertTrue(sb.showAddNew(pick.getId(), dir, LanguageEnum.English, true, Episode.StatusEnum.WANTED,
                EnumSet.of(Show.QualityEnum.HDTV), null));
        // The flag tells the main screen to reload; the pause and resume below trigger that
        // reload.
        ActivitiesBridge.needsUpdate = true;
        back.pause().resume();
        // Six shows means the newly added one now appears in the list.
        waitFor(() -> count(main, R.id.sickbeard_main_pager_showsstandard_list) == 6);
    }

    @Test
    public void wrongApiKeyIsDenied() {
        settings("sickbeard_apikey_preference", "wrong");
        SickbeardView a = open();
        menu(a, "Restart Sick Beard");
        // The denial message appears once the restart request is refused.
        waitFor(() -> screen(a).contains("Sick Beard denied access: check the API key"));
        // The connecting message stays on screen alongside it, and the shows list count stays at
        // -1 as Ui.count reports it.
        assertTrue(screen(a).contains("Connecting to Sick Beard..."));
        assertEquals(-1, count(a, R.id.sickbeard_main_pager_showsstandard_list));
    }

    @Test
    public void stoppedServerGivesConnectionError() {
        // Stopped before the screen opens, so its first requests fail with a refused connection.
        server.stop();
        SickbeardView a = open();
        menu(a, "Restart Sick Beard");
        waitFor(() -> screen(a).contains("Connection refused"));
    }
}
