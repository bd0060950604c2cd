/*
 * Robolectric tests that drive the app's Sonarr (NzbDrone) screens against a local SonarrServer
 * started before each test. get() reads raw API JSON straight from that server with the API key
 * header, so assertions check what the server holds. open(), detail() and season() chain, each
 * building the next screen from the intent the previous one started. For Pro-gated actions, a test
 * asserts that GoProView is started, then calls the client code directly and checks that the
 * server changed.
 */
package com.solvonix.sabconnect.tv;

import static com.solvonix.sabconnect.Ui.texts;
import static com.solvonix.sabconnect.Ui.screen;
import static com.solvonix.sabconnect.Ui.menu;
import static com.solvonix.sabconnect.Ui.count;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Release;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneAddShowView;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowDetailView;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowSeasonDetailView;
import com.solvonix.sabconnect.nzbdroneviews.TagsCompletionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standins.KodiServer;
import standins.SonarrServer;

@RunWith(RobolectricTestRunner.class)
public class SonarrTest {
    SonarrServer server;
    /**
     * Kept as a field because get() builds its URLs from it.
     */
    int port;

    @Before
    public void setUp() throws Exception {
        server = new SonarrServer();
        port = server.start(0);
        keepSonarrRequestsApart();
        // Banner layout, because detail() looks up R.id.nzbdrone_main_pager_shows_list.
        settings("nzbdrone_server_enabled_preference", true, "nzbdrone_server_url_preference", "127.0.0.1",
                "nzbdrone_server_port_preference", port, "nzbdrone_apikey_preference", SonarrServer.API_KEY,
                "nzbdrone_showviewtype_preference", "banners_new");
    }

    @After
    public void tearDown() {
        server.stop();
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons(); // its queue outlives the test
    }

    /** What the stand-in now holds. */
    String get(String path) throws Exception {
        // Paths are relative to /api/, e.g. "series" or "queue"; the key header is required as it
        // is for the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/" + path).openConnection();
        c.setRequestProperty("X-Api-Key", SonarrServer.API_KEY);
        // The \A delimiter makes the whole body a single token; try-with-resources closes both the
        // stream and the scanner.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in).useDelimiter("\\A")) {
            return s.next();
        }
    }

    static Intent appStarted() {
        // Read from the application's shadow rather than from one activity.
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static MaterialDialog dialog() {
        // Cast to MaterialDialog because the picker helpers below use its item and action-button
        // API.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(String item) {
        MaterialDialog d = dialog();
        // Finds the item by its text and calls the selection callback as a tap would; a fresh View
        // stands in for the row.
        d.onItemSelected(d, new View(d.getContext()), d.getItems().indexOf(item), item, false);
    }

    /** The main screen as the drawer opens it; 'Refresh' as the user would once the pages are laid out. */
    NZBDroneView open() {
        NZBDroneView a = Robolectric.buildActivity(NZBDroneView.class).setup().get();
        menu(a, "Refresh");
        return a;
    }

    Series series(String title) throws Exception {
        // Parses the server's full series list and returns the first match by title, or null when
        // the series is gone.
        for (Series s : NzbDroneAPI.getAllSeries(get("series"))) if (s.getTitle().equals(title)) return s;
        return null;
    }

    @Test
    public void seriesListInEachLayout() {
        // Both banner layouts share one list id, the fanart layout uses the standard list and
        // posters use a grid.
        String[] layouts = {"banners_new", "banners_notitle_new", "standard_with_fanart_new", "posters_new"};
        int[] views = {R.id.nzbdrone_main_pager_shows_list, R.id.nzbdrone_main_pager_shows_list,
                R.id.nzbdrone_main_pager_showsstandard_list, R.id.nzbdrone_main_pager_shows_grid};
        for (int i = 0; i < layouts.length; i++) {
            settings("nzbdrone_showviewtype_preference", layouts[i]);
            NZBDroneView a = open();
            int id = views[i];
            AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
            waitFor(() -> count(a, id) == 3);
            assertEquals(View.VISIBLE, v.getVisibility());
            assertEquals("Copper Valley", ((Series) v.getAdapter().getItem(0)).getTitle());
        }
    }

    @Test
    public void upcomingMissedAndHistory() throws Exception {
        NZBDroneView a = open();
        String today = org.joda.time.DateTime.now().toString("yyyy-MM-dd");
        // Upcoming spans today through six days on, the same range the calendar call uses here.
        int upcoming = new JSONArray(get("calendar?start=" + today + "&end=" + org.joda.time.DateTime.now().plusDays(6).toString("yyyy-MM-dd"))).length();
        // History is capped at 100 because only one page of 100 is fetched; e.g. 140 records gives
        // 100 rows.
        int history = Math.min(100, new JSONObject(get("history?page=1&pageSize=100")).getInt("totalRecords"));
        waitFor(() -> count(a, R.id.nzbdrone_main_pager_airingsoon_list) == upcoming
                && count(a, R.id.nzbdrone_main_pager_history_list) == history
                && count(a, R.id.nzbdrone_main_pager_justaired_list) > 0);
        Episode missed = (Episode) ((ListView) a.findViewById(R.id.nzbdrone_main_pager_justaired_list)).getItemAtPosition(0);
        // The first missed episode must be one without a file.
        assertFalse(missed.getHasFile());
    }

    @Test
    public void addressTypedWithHttpsSchemeStillListsSeries() {
        // The address includes an https scheme, and the series list must still load.
        settings("nzbdrone_server_url_preference", "https://127.0.0.1", "nzbdrone_showviewtype_preference", "standard_with_fanart_new");
        NZBDroneView a = open();
        waitFor(() -> count(a, R.id.nzbdrone_main_pager_showsstandard_list) == 3);
    }

    @Test
    public void wrongApiKeyShowsServerAnswer() {
        settings("nzbdrone_apikey_preference", "wrong");
        NZBDroneView a = open();
        // The server's own error text is shown.
        waitFor(() -> screen(a).contains("Error: Unauthorized"));
    }

    @Test
    public void stoppedServerShowsError() {
        server.stop();
        NZBDroneView a = open();
        // With nothing listening, the error carries no message, so the screen shows "null".
        waitFor(() -> screen(a).contains("Error: null"));
    }

    @Test
    public void addSeriesIsProAndItsClientCallAdds() throws Exception {
        org.robolectric.android.controller.ActivityController<NZBDroneView> back = Robolectric.buildActivity(NZBDroneView.class).setup();
        NZBDroneView main = back.get();
        menu(main, "Refresh");
        menu(main, "Add");
        // The add screen is built from the intent the Add menu item started.
        NzbDroneAddShowView a = Robolectric.buildActivity(NzbDroneAddShowView.class, nextStarted(main)).setup().get();
        EditText box = (EditText) a.findViewById(R.id.nzbdrone_addshow_searchtextbox);
        box.setText("orbit");
        EditorInfo ime = new EditorInfo();
        // This fills ime.imeOptions from the box's own configuration; masking leaves the action id
        // its keyboard key would send.
        box.onCreateInputConnection(ime);
        box.onEditorAction(ime.imeOptions & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        ListView results = (ListView) a.findViewById(R.id.nzbdrone_addshow_resultslist);
        // One search result is expected for this query.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the add dialog sends a non-Pro user to GoProView.
        assertEquals(GoProView.class.getName(), appStarted().getComponent().getClassName());
        // Calls AddShow directly with the first result to exercise the request itself; the screen
        // finishes once the add succeeds.
        a.AddShow((Series) results.getItemAtPosition(0), 2, "Standard", "/tv/", true, 0);
        waitFor(() -> a.isFinishing());
        back.pause().resume();
        // The resumed main screen reloads to four series and shows the success message.
        waitFor(() -> count(main, R.id.nzbdrone_main_pager_shows_list) == 4 && screen(main).contains("Series added successfully"));
    }

    /** Taps the series in the main screen's list and opens the screen it starts. */
    NzbDroneShowDetailView detail(String title) {
        NZBDroneView main = open();
        ListView list = (ListView) main.findViewById(R.id.nzbdrone_main_pager_shows_list);
        waitFor(() -> count(main, R.id.nzbdrone_main_pager_shows_list) == 3);
        // Only the three loaded rows are searched; the matching one is clicked.
        for (int i = 0; i < 3; i++) if (((Series) list.getItemAtPosition(i)).getTitle().equals(title)) list.performItemClick(null, i, 0);
        return Robolectric.buildActivity(NzbDroneShowDetailView.class, nextStarted(main)).setup().get();
    }

    @Test
    public void seriesDetailTogglesSeasonMonitoring() throws Exception {
        NzbDroneShowDetailView a = detail("Copper Valley");
        assertEquals("Copper Valley", ((TextView) a.findViewById(R.id.nzbdrone_show_detail_view_title)).getText().toString());
        ListView seasons = (ListView) a.findViewById(R.id.nzbdrone_show_detail_view_seasonlist);
        // One row more than the server's seasons.
        assertEquals(series("Copper Valley").getSeasons().size() + 1, seasons.getCount());
        seasons.getOnItemLongClickListener().onItemLongClick(seasons, null, 1, 0);
        pick("Stop monitoring");
        // Row 1 is checked against the last entry of the server's season list.
        waitFor(() -> !series("Copper Valley").getSeasons().get(series("Copper Valley").getSeasons().size() - 1).getMonitored());
    }

    @Test
    public void seasonProgressBarsFilledAgainOnReturn() throws Exception {
        NzbDroneShowDetailView a = detail("Copper Valley");
        ListView seasons = (ListView) a.findViewById(R.id.nzbdrone_show_detail_view_seasonlist);
        // Waits until the first row shows real counts instead of the "--/--" placeholder.
        waitFor(() -> seasons.getChildCount() > 0 && !Ui.shows(seasons.getChildAt(0), "--/--"));
        a.onPause();
        a.onResume(); // back from a season: a new adapter lays out fresh rows
        // A width above zero means the progress bar was sized for the new row.
        assertTrue(Ui.row(seasons, 0).findViewById(R.id.nzbdrone_show_detail_season_list_item_season_progressbar).getLayoutParams().width > 0);
    }

    @Test
    public void seriesDetailEditsSeries() throws Exception {
        NzbDroneShowDetailView a = detail("Copper Valley");
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_editseries).performClick();
        waitFor(() -> dialog() != null && dialog().getCustomView() != null);
        ((Spinner) dialog().getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnertype)).setSelection(1);
        ((TextView) dialog().getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView)).append("weekend");
        ((TextView) dialog().getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView)).append(" "); // as a keyboard types it
        long posted = System.currentTimeMillis(); // the server holds the tag before its answer reaches the dialog
        // Waits until the server has the tag and over a second has passed, so the tag's answer
        // reaches the dialog before saving.
        waitFor(() -> get("tag").contains("weekend") && System.currentTimeMillis() - posted > 1000);
        // Saving must send the new type and the one tag.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "daily".equals(series("Copper Valley").getSeriesType()) && series("Copper Valley").getTags().size() == 1);
        // the new tag's id is above 127: it shows again on the next edit
        a = detail("Copper Valley");
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_editseries).performClick();
        waitFor(() -> dialog() != null && dialog().getCustomView() != null);
        assertEquals(1, ((TagsCompletionView) dialog().getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView)).getObjects().size());
    }

    @Test
    public void seriesDetailRemovesSeries() throws Exception {
        NzbDroneShowDetailView a = detail("Midnight Bakery");
        a.findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_removesseries).performClick();
        // In this dialog, the negative button is the one that removes the series.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        waitFor(() -> series("Midnight Bakery") == null && a.isFinishing());
    }

    NzbDroneShowSeasonDetailView season(String title, ListView[] list) throws Exception {
        NzbDroneShowDetailView d = detail(title);
        ((ListView) d.findViewById(R.id.nzbdrone_show_detail_view_seasonlist)).performItemClick(null, 1, 0);
        Intent next = nextStarted(d);
        NzbDroneShowSeasonDetailView a = Robolectric.buildActivity(NzbDroneShowSeasonDetailView.class, next).setup().get();
        list[0] = (ListView) a.findViewById(R.id.nzbdrone_show_season_detail_view_seasonlist);
        // More than one row means episodes are listed past row 0.
        waitFor(() -> list[0].getAdapter() != null && list[0].getCount() > 1);
        return a;
    }

    @Test
    public void seasonTogglesEpisodeMonitoring() throws Exception {
        ListView[] l = new ListView[1];
        NzbDroneShowSeasonDetailView a = season("Copper Valley", l);
        // Taken before the click so its ids can be used in the server check.
        Episode ep = (Episode) l[0].getItemAtPosition(1);
        l[0].performItemClick(null, 1, 0);
        menu(a, "Stop monitoring");
        // Matches an exact JSON fragment, so it relies on the server's key order and field layout
        // for episodes.
        waitFor(() -> get("episode?seriesId=" + ep.getSeriesId()).contains("\"monitored\":false,\"absoluteEpisodeNumber\":" + ep.getEpisodeNumber()
                + ",\"unverifiedSceneNumbering\":false,\"id\":" + ep.getId() + "}"));
    }

    /**
     * Returns the first aired episode whose hasFile equals withFile; rows with a null hasFile are
     * skipped, and -1 means none matched.
     */
    static int find(ListView l, boolean withFile) {
        for (int i = 0; i < l.getCount(); i++) {
            Episode e = (Episode) l.getItemAtPosition(i);
            if (e.getHasFile() != null && e.getHasFile() == withFile && new org.joda.time.DateTime(e.getAirDateUtc()).isBeforeNow()) return i;
        }
        return -1;
    }

    static View searchButton(ListView l, int pos) {
        // getView with a null convertView inflates a fresh row, so the button can be clicked
        // whether or not the row is laid out.
        return l.getAdapter().getView(pos, null, l).findViewById(R.id.sickbeard_show_season_detail_view_listitem_searchbutton);
    }

    @Test
    public void seasonSearchesEpisode() throws Exception {
        ListView[] l = new ListView[1];
        season("The Lighthouse Keepers", l);
        Episode ep = (Episode) l[0].getItemAtPosition(find(l[0], false));
        searchButton(l[0], find(l[0], false)).performClick();
        // The search has worked once the server's queue holds an entry with that episode number.
        waitFor(() -> get("queue").contains("\"episodeNumber\":" + ep.getEpisodeNumber() + ","));
    }

    @Test
    public void manualReleasePickIsProAndItsClientCallGrabs() throws Exception {
        ListView[] l = new ListView[1];
        NzbDroneShowSeasonDetailView a = season("The Lighthouse Keepers", l);
        // A long press on the search button of an episode with a file opens a manual release
        // search.
        searchButton(l[0], find(l[0], true)).performLongClick();
        ListView releases = (ListView) a.findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist);
        // Four releases are expected from the server.
        waitFor(() -> releases.getAdapter() != null && releases.getCount() == 4);
        releases.getAdapter().getView(0, null, releases).findViewById(R.id.nzbdrone_episode_release_listitem_downloadbutton).performClick();
        // Downloading a release is Pro-gated and starts GoProView.
        assertEquals(GoProView.class.getName(), appStarted().getComponent().getClassName());
        // Queue size before the grab, so the wait below can look for exactly one more entry.
        int queued = new JSONArray(get("queue")).length();
        Release r = (Release) releases.getItemAtPosition(0);
        // Posts the release's raw JSON as the download button would for a Pro user; the handlers
        // do nothing because the queue check verifies the result.
        NzbDroneAPI.post(a, "release", new org.apache.http.entity.StringEntity(r.rawJsonString), "application/json", new com.loopj.android.http.TextHttpResponseHandler() {
            public void onSuccess(int status, org.apache.http.Header[] h, String body) { }
            public void onFailure(int status, org.apache.http.Header[] h, String body, Throwable t) { }
        });
        waitFor(() -> new JSONArray(get("queue")).length() == queued + 1);
    }

    @Test
    public void playsEpisodeFileOnKodi() throws Exception {
        KodiServer kodi = new KodiServer();
        settings("kodi_url_preference", "127.0.0.1", "kodi_port_preference", kodi.start(0));
        try {
            ListView[] l = new ListView[1];
            season("The Lighthouse Keepers", l);
            // Long press on an aired episode that has a file offers Kodi playback.
            l[0].getOnItemLongClickListener().onItemLongClick(l[0], null, find(l[0], true), 0);
            pick("Play On Kodi");
            waitFor(() -> kodi.lastPlayedFile() != null);
            // The played path must appear among the episode files the server lists for that
            // series.
            assertTrue(get("episodefile?seriesId=" + ((Episode) l[0].getItemAtPosition(find(l[0], true))).getSeriesId()).contains(kodi.lastPlayedFile()));
        } finally {
            // Stopped in finally so a failing assertion does not leave the Kodi server running.
            kodi.stop();
        }
    }
}
