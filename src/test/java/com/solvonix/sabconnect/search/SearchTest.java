/*
 * End-to-end tests of the indexer browse and search screens against a NewznabServer on a free
 * port. They cover picking an indexer, browsing categories, text search, paging, filters, search
 * history and result details. They also cover sending results to SABnzbd, NZBGet and CouchPotato,
 * and the error paths. Helpers save indexers to the settings file, open the indexer screen, tap
 * category rows, read titles through the results list's wrapped adapter and trigger toolbar items,
 * including those in submenus. Loading is asynchronous, so checks poll with waitFor, and tests
 * that start their own servers stop them in finally.
 */
package com.solvonix.sabconnect.search;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.edmodo.rangebar.RangeBar;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.ImdbShareViaActivity;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SearchView;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.newznabapi.NewznabAPI;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.searchproviders.GenericIndexerStandardDetailView;
import com.solvonix.sabconnect.searchproviders.GenericIndexerView;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standins.CouchPotatoServer;
import standins.NewznabServer;
import standins.NzbgetDaemon;
import standins.SabnzbdServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The six TV > HD releases in the order the screen lists them; several tests compare titles()
     * against this list as a whole.
     */
    static final List<String> TV_HD = Arrays.asList("Copper.Valley.S02E05.720p.HDTV.x264-TIDE", "The.Lighthouse.Keepers.S01E08.1080p.WEB.h264-BRINE",
            "Orbit.Street.S05E01.720p.WEB.x264-TIDE", "Red.Fern.Ledger.S01E02.1080p.WEB.H264-BRINE",
            "Copper.Valley.S02E04.720p.HDTV.x264-TIDE", "The.Lighthouse.Keepers.S01E07.1080p.WEB.h264-BRINE");
    NewznabServer indexer;
    String host;
    GenericIndexerView view;
    ListView dirs, results;

    @Before
    public void setUp() throws Exception {
        indexer = new NewznabServer();
        // start(0) binds a free port and returns it, and host is the base URL that indexers are
        // saved with.
        host = "http://127.0.0.1:" + indexer.start(0);
        // The static indexer list is cleared so indexers saved by an earlier test are not kept in
        // memory.
        Helpers.SearchIndexerList = null;
        ActivitiesBridge.getObject();
    }

    @After
    public void tearDown() {
        // Pending Crouton messages are cancelled so none outlive this test's activity.
        Crouton.cancelAllCroutons();
        indexer.stop();
    }

    /** Adds the indexers as Settings → Add indexer stores them. */
    void addIndexers(NewznabIndexer... indexers) {
        // The varargs are copied into an ArrayList because that is the type SaveIndexersToFile
        // takes.
        Helpers.SaveIndexersToFile(new ArrayList<NewznabIndexer>(Arrays.asList(indexers)), context());
    }

    NewznabIndexer indexer(String name, String host, String key) {
        return new NewznabIndexer(name, host, key, "Stand-in", 0, true, false, false);
    }

    /** Search from the start screen with one indexer: it goes straight to the indexer's screen. */
    void open() {
        SearchView search = Robolectric.buildActivity(SearchView.class).setup().get();
        // With a single saved indexer, SearchView starts the indexer screen itself and finishes,
        // so the test waits for that.
        waitFor(() -> search.isFinishing());
        Intent next = nextStarted(search);
        assertEquals(GenericIndexerView.class.getName(), next.getComponent().getClassName());
        view = Robolectric.buildActivity(GenericIndexerView.class, next).setup().get();
        dirs = (ListView) view.findViewById(R.id.generic_indexer_view_directorylist);
        results = (ListView) view.findViewById(R.id.generic_indexer_view_resultslist);
    }

    void openWithCategories() {
        addIndexers(indexer("Stand-in", host, NewznabServer.API_KEY));
        open();
        // More than one category row means the categories from the server have been listed.
        waitFor(() -> Ui.names(dirs, R.id.nzbmatrix_dirlistitem_title).size() > 1);
    }

    void tap(String name) {
        List<String> names = Ui.names(dirs, R.id.nzbmatrix_dirlistitem_title);
        // Names are indexed without headers, so the header count is added to get the adapter
        // position. For example, with one header, a name at index 4 gives position 5, while a
        // missing name gives -1 + 1 = 0, which the assert below rejects.
        int pos = names.indexOf(name) + dirs.getHeaderViewsCount();
        assertTrue(name + " not in " + names, pos >= dirs.getHeaderViewsCount());
        dirs.performItemClick(Ui.row(dirs, pos), pos, pos);
    }

    void browse(String category, String sub) {
        openWithCategories();
        tap(category);
        tap(sub);
    }

    /** Titles of the listed results (the list's header and loading footer left out). */
    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        if (results.getAdapter() != null) {
            // The results list has header and footer rows, so its adapter is a
            // HeaderViewListAdapter. Unwrapping it counts only the result rows.
            ListAdapter rows = ((HeaderViewListAdapter) results.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < rows.getCount(); i++)
                titles.add(Ui.text(rows.getView(i, null, results), R.id.generic_indexer_results_standard_listitem_title));
        }
        return titles;
    }

    String resultCount() {
        return Ui.text(view.findViewById(R.id.messagebar), R.id.generic_indexer_view_searchresultcount);
    }

    MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (title.equals(String.valueOf(m.getTitle())))
                return m;
            // Submenus are searched recursively, and the search runs a second time to return the
            // match once it is known to exist.
            if (m.hasSubMenu() && item(m.getSubMenu(), title) != null)
                return item(m.getSubMenu(), title);
        }
        return null;
    }

    void menu(String title) {
        // Toolbar items can appear only after loading, so the test waits until the titled item
        // exists before selecting it.
        waitFor(() -> item(((Toolbar) view.findViewById(R.id.toolbar)).getMenu(), title) != null);
        view.onOptionsItemSelected(item(((Toolbar) view.findViewById(R.id.toolbar)).getMenu(), title));
    }

    void search(String text) {
        menu("Search");
        // After the Search item is selected, its action view is the EditText that the query is
        // typed into.
        EditText box = (EditText) item(((Toolbar) view.findViewById(R.id.toolbar)).getMenu(), "Search").getActionView();
        box.setText(text);
        // IME_ACTION_SEARCH submits the text as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Long-presses the result row and picks the action from its dialog. */
    NewznabItem longPress(int row, String action) {
        // row counts results from 0, so the header count is added to reach the adapter position.
        int pos = row + results.getHeaderViewsCount();
        NewznabItem item = (NewznabItem) results.getAdapter().getItem(pos);
        // The long-click listener is called directly, with a null view, which opens the actions
        // dialog.
        results.getOnItemLongClickListener().onItemLongClick(results, null, pos, pos);
        ListView actions = (ListView) Ui.dialog().getCustomView().findViewById(R.id.contentListView);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < actions.getAdapter().getCount(); i++)
            texts.add(actions.getAdapter().getItem(i).toString());
        // The action is matched by the exact text of the dialog entry, and a missing action fails
        // with the full list in the message.
        int i = texts.indexOf(action);
        assertTrue(action + " not in " + texts, i >= 0);
        actions.performItemClick(actions.getAdapter().getView(i, null, actions), i, i);
        // Returns the item read before the click, so callers can pass the same release on to the
        // offline queue.
        return item;
    }

    boolean shows(String text) {
        return Ui.shows(view.getWindow().getDecorView(), text);
    }

    @Test
    public void pickIndexerFromList() {
        addIndexers(indexer("First", host, NewznabServer.API_KEY), indexer("Second", host, NewznabServer.API_KEY));
        SearchView search = Robolectric.buildActivity(SearchView.class).setup().get();
        ListView list = (ListView) search.findViewById(R.id.searchview_list);
        // The test waits until both indexers are listed in saved order.
        waitFor(() -> Ui.names(list, R.id.searchview_listitem_title).equals(Arrays.asList("First", "Second")));
        // This list is clicked at position 1 with no header offset, which is Second, and the
        // intent's index extra must then be 1.
        list.performItemClick(Ui.row(list, 1), 1, 1);
        Intent next = nextStarted(search);
        assertEquals(1, next.getIntExtra("index", -1));
        view = Robolectric.buildActivity(GenericIndexerView.class, next).setup().get();
        assertEquals("Second", view.getSupportActionBar().getTitle());
    }

    @Test
    public void browseCategoryListsItsReleases() {
        browse("TV", "HD");
        waitFor(() -> titles().equals(TV_HD));
        assertEquals("6 results", resultCount());
        assertEquals("TV > HD", Ui.text(view.findViewById(R.id.messagebar), R.id.generic_indexer_view_categorytitle));
        // The first visit fetched seven categories and saved them with the indexer.
        assertEquals(7, Helpers.GetIndexersFromFile(context()).get(0).ServerProperties.Categories.size()); // cached for the next visit
        Ui.menu(view, "Update Server Info");
        // Update Server Info finishes the screen, and afterwards the saved category count is still
        // seven.
        waitFor(() -> view.isFinishing());
        assertEquals(7, Helpers.GetIndexersFromFile(context()).get(0).ServerProperties.Categories.size());
    }

    @Test
    public void searchByText() {
        openWithCategories();
        search("harbor lights");
        waitFor(() -> titles().equals(Arrays.asList("Harbor.Lights.2019.1080p.BluRay.x264-GLOW", "Harbor.Lights.2019.720p.BluRay.x264-GLOW")));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        browse("Movies", "All");
        // The first page shows 8 of the 10 reported results, and selecting the last adapter row
        // triggers loading the remaining 2.
        waitFor(() -> titles().size() == 8);
        assertEquals("10 results", resultCount());
        results.setSelection(results.getAdapter().getCount() - 1);
        waitFor(() -> titles().size() == 10);
        assertEquals("Glass Orchard Nights", titles().get(9));
    }

    @Test
    public void savedFiltersHideReleasesOutsideTheirRanges() {
        // Each filter value pairs a category code with a range. Browsing Movies > HD reports 7
        // results with 3 filtered out, which leaves the 4 titles asserted below.
        settings("newznab_filter_sizes", "2040:0-10", "newznab_filter_grabs", "2040:31-31", "newznab_filter_rating", "2040:6-10");
        browse("Movies", "HD");
        waitFor(() -> results.getAdapter() != null && resultCount().equals("7 results  \u2022  3 filtered"));
        assertEquals(Arrays.asList("Harbor Lights", "Harbor Lights", "The Quiet Orchard", "Northbound Static"), titles());
    }

    @Test
    public void movingAFilterAndSavingItMakesItTheDefault() {
        browse("TV", "HD");
        waitFor(() -> titles().size() == 6);
        menu("filter");
        ((RangeBar) view.findViewById(R.id.genericindexerview_sizerangebar)).setThumbIndices(0, 2);
        assertEquals(3, titles().size());
        view.findViewById(R.id.genericindexerview_filter_savebutton).performClick();
        // The saved value records thumb indices 0-2 after the category code. RefreshSettings
        // rereads the preferences to show the value persisted.
        assertEquals("5040:0-2", GlobalSettings.NEWZNAB_FILTER_SIZES);
        GlobalSettings.RefreshSettings(context());
        assertEquals("5040:0-2", GlobalSettings.NEWZNAB_FILTER_SIZES);
    }

    @Test
    public void hideXxxSettingHidesTheXxxCategory() {
        settings("general_hidexxx_preference", true);
        openWithCategories();
        // With the setting on, exactly these six categories remain, in this order.
        assertEquals(Arrays.asList("Console", "Movies", "Audio", "PC", "TV", "Other"), Ui.names(dirs, R.id.nzbmatrix_dirlistitem_title));
    }

    @Test
    public void searchHistoryIsKeptAndCanBeCleared() {
        settings("general_savesearchhistory_preference", true);
        openWithCategories();
        search("orchard");
        waitFor(() -> titles().size() == 2);
        // The query is stored under searchHistoryList once its results have loaded.
        assertEquals(Arrays.asList("orchard"), Helpers.loadArray("searchHistoryList", context()));
        menu("Search");
        // Opening search again shows the history list, holding the stored query.
        ListView history = (ListView) view.findViewById(R.id.generic_indexer_view_historylist);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(Arrays.asList("orchard"), Ui.names(history, R.id.generic_indexer_view_historylistitem_title));
        menu("Clear Search History");
        // Clearing the history empties the stored array as well as the list.
        assertEquals(0, Helpers.loadArray("searchHistoryList", context()).size());
    }

    @Test
    public void openResultDetails() {
        browse("TV", "HD");
        waitFor(() -> titles().equals(TV_HD));
        // Adapter position 2 includes the list's header rows and opens the first release,
        // TV_HD.get(0).
        results.performItemClick(Ui.row(results, 2), 2, 2);
        Intent next = nextStarted(view);
        GenericIndexerStandardDetailView details = Robolectric.buildActivity(GenericIndexerStandardDetailView.class, next).setup().get();
        assertEquals(TV_HD.get(0), Ui.text(details.getWindow().getDecorView(), R.id.generic_indexer_view_standardview_title));
        assertEquals("1.2 GB", Ui.text(details.getWindow().getDecorView(), R.id.generic_indexer_view_standardview_size));
        WebView page = (WebView) details.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview);
        // The details web view loads the release's details page from the indexer host, keyed by
        // its GUID.
        assertEquals(host + "/details/3290cb05ffbb88aa8e6e8ae16742672a", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void sendToSabnzbdIsProOnlyAndTheQueueSendsIt() throws Exception {
        SabnzbdServer sab = new SabnzbdServer();
        settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                "server_port_preference", sab.start(0), "sabapi_preference", SabnzbdServer.API_KEY);
        try {
            browse("TV", "HD");
            waitFor(() -> titles().equals(TV_HD));
            NewznabItem item = longPress(0, "Send to SABnzbd");
            // The long-press action only raises the go-pro prompt. To check sending, the test
            // queues the item directly.
            Ui.assertGoPro(view);
            // AddSearchItemToQueue must report that the item was queued.
            assertTrue(OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.SABnzbd, "tv"));
            OfflineQueue.RunProcessQueue();
            // SABnzbd must receive a job whose URL carries the item's GUID, with category tv.
            waitFor(() -> sab.queue.stream().anyMatch(j -> j.url.contains(item.GUID) && j.cat.equals("tv")));
            // Once processing ends, a successful send leaves the offline queue empty.
            waitFor(() -> !OfflineQueue.isProcessingQueue && OfflineQueue.GetOfflineQueue(context()).isEmpty());
        } finally {
            sab.stop();
        }
    }

    @Test
    public void sendToNzbgetIsProOnlyAndTheQueueSendsIt() throws Exception {
        NzbgetDaemon nzbget = new NzbgetDaemon();
        settings("nzbget_server_enabled_preference", true, "nzbget_server_url_preference", "127.0.0.1",
                "nzbget_server_port_preference", nzbget.start(0), "nzbget_username", NzbgetDaemon.USER, "nzbget_password", NzbgetDaemon.PASSWORD);
        try {
            browse("TV", "HD");
            waitFor(() -> titles().equals(TV_HD));
            NewznabItem item = longPress(1, "Send to NZBGet");
            Ui.assertGoPro(view);
            OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.NZBget, "TV");
            OfflineQueue.RunProcessQueue();
            waitFor(() -> !OfflineQueue.isProcessingQueue && OfflineQueue.GetOfflineQueue(context()).isEmpty());
            // Sets the NZBGet address and port globals from the settings before NZBGetAPI is
            // called directly below.
            NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_NZBGET);
            waitFor(() -> { // nzbget names the item after the fetched file
                Object[] groups = (Object[]) NZBGetAPI.getInstance(context()).callMethod(context(), "listgroups");
                // A null or empty reply is treated as an empty group so polling can continue until
                // NZBGet lists the item.
                HashMap<?, ?> group = groups == null || groups.length == 0 ? new HashMap<>() : (HashMap<?, ?>) groups[0];
                return TV_HD.get(1).equals(group.get("NZBName")) && "TV".equals(group.get("Category"));
            });
        } finally {
            nzbget.stop();
        }
    }

    @Test
    public void addMovieResultToCouchPotato() throws Exception {
        CouchPotatoServer cp = new CouchPotatoServer();
        int port = cp.start(0);
        settings("couchpotato_apikey_preference", CouchPotatoServer.API_KEY);
        try {
            browse("Movies", "HD");
            waitFor(() -> titles().size() == 7);
            longPress(2, "Add to CouchPotato");
            Intent next = nextStarted(view);
            assertEquals(ImdbShareViaActivity.class.getName(), next.getComponent().getClassName());
            // The intent carries the IMDB share URL for row 2's release, tt9100022.
            assertEquals("http://imdb.com/rg/an_share/title/title/tt9100022/", next.getStringExtra(Intent.EXTRA_TEXT));
            // The test calls the CouchPotato API directly to add the movie and confirm it is
            // listed.
            CouchPotato api = new CouchPotato(false, "127.0.0.1", port, "", CouchPotatoServer.API_KEY, "", "");
            api.movieAdd(null, "", "tt9100022", "The Quiet Orchard");
            assertTrue(api.movieList("active", 100, 0, null, null).stream().anyMatch(m -> m.getTitle().equals("The Quiet Orchard")));
        } finally {
            cp.stop();
        }
    }

    @Test
    public void downloadingAnNzbIsProOnly() {
        browse("TV", "HD");
        waitFor(() -> titles().equals(TV_HD));
        longPress(0, "Download NZB to device");
        Ui.assertGoPro(view);
    }

    @Test
    public void sentResultWaitsInOfflineQueueWhileServerIsDown() throws Exception {
        SabnzbdServer sab = new SabnzbdServer();
        // Starting and stopping the server yields a port that nothing listens on.
        int port = sab.start(0);
        sab.stop();
        settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                "server_port_preference", port, "sabapi_preference", SabnzbdServer.API_KEY);
        browse("TV", "HD");
        waitFor(() -> titles().equals(TV_HD));
        NewznabItem item = (NewznabItem) results.getAdapter().getItem(results.getHeaderViewsCount());
        OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.SABnzbd, "");
        OfflineQueue.RunProcessQueue();
        waitFor(() -> !OfflineQueue.isProcessingQueue);
        // The failed send keeps the item queued under the release title.
        assertEquals(TV_HD.get(0), OfflineQueue.GetOfflineQueue(context()).get(0).Name);
    }

    @Test
    public void unreachableIndexerShowsTheErrorPanel() throws Exception {
        // Stopping the indexer before opening makes the first request fail.
        indexer.stop();
        addIndexers(indexer("Down", host, NewznabServer.API_KEY));
        open();
        waitFor(() -> view.findViewById(R.id.generic_indexer_view_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongApiKeyShowsErrorLoadingItems() {
        addIndexers(indexer("Stand-in", host, "wrong"));
        open();
        waitFor(() -> Ui.names(dirs, R.id.nzbmatrix_dirlistitem_title).size() > 1);
        tap("TV");
        tap("HD");
        waitFor(() -> shows("Error loading items"));
        // On this error the results list is hidden.
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void httpsOnlyIndexerSaysSo() {
        // Capabilities are fetched from the working root and copied onto the moved indexer. The
        // screen can then list categories without first fetching them from the https-only path, so
        // the taps need no wait.
        NewznabAPI caps = new NewznabAPI(host, NewznabServer.API_KEY);
        caps.GetProperties();
        NewznabIndexer moved = indexer("Moved", host + "/https-only", NewznabServer.API_KEY);
        moved.ServerProperties = caps.ServerProperties;
        addIndexers(moved);
        open();
        tap("TV");
        tap("HD");
        waitFor(() -> "This indexer only supports https.  Please change this in settings.".equals(lastToast()));
    }
}
