/*
 * Runs the CouchPotato screen, a pager with five pages: Wanted, Available, Soon, Manage and
 * History. Each page is inflated on demand, binds its views to fields on the activity and starts
 * its own first load. Every load runs as a background task through the couchPotatoApi client built
 * from the global settings. The worker thread returns true or an error message, and the UI thread
 * copies the results into shared lists and then rebinds or notifies the adapters. The Available
 * list is not fetched; it is derived from the Wanted list. Long presses and context menus turn a
 * chosen movie into refresh, delete or download tasks, tracked tasks are cancelled in onPause, and
 * a bus event for a server switch rebuilds the client and reloads the lists.
 */
package com.solvonix.sabconnect;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solvonix.sabconnect.couchpotatolistadapters.CouchPotatoGridListAdapter;
import com.solvonix.sabconnect.couchpotatolistadapters.CouchPotatoNotificationsListAdapter;
import com.solvonix.sabconnect.couchpotatolistadapters.CouchPotatoWantedStandardListAdapter;
import com.solvonix.sabconnect.couchpotatoviews.CouchPotatoAddMovie;
import com.solvonix.sabconnect.couchpotatoviews.CouchPotatoMovieDetailView;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.NotificationJson;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Page views and the lists behind them are fields that MyCPPagerAdapter.instantiateItem fills in,
 * so any view can still be null until its page has been inflated. Every Update method therefore
 * checks the view before touching it, and the page lazily loads its data when it first appears.
 */
public class CouchPotatoView extends NZB360Activity {
    /**
     * Load and action methods append their task here after execute() so onPause can cancel them.
     * DeleteMovie, DownloadRelease and RestartCouchPotato never add theirs, so those keep running
     * after the activity pauses.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

    /**
     * Theme name captured in onCreate right after settings are refreshed. onResume compares the
     * current setting against it and recreates the activity when they differ.
     */
    String previousTheme = "";
    //MAIN PAGER VIEW
    ViewPager myPager;

    //WANTED LIST ELEMENTS
    LinearLayout noWantedMessage;
    ListView wantedListView;
    /**
     * Assigned once in onCreate and afterwards only cleared and refilled, never reassigned,
     * because the Wanted adapter wraps this exact instance and the Available list is rebuilt from
     * it.
     */
    List<Movie> wantedMovieList;
    LinearLayout notConnectedMessageWanted;

    //MANAGE LIST ELEMENTS
    LinearLayout noManageMessage;
    ListView manageListView;
    /**
     * Also created in onCreate and refilled in place by LoadManageList so the Manage adapter keeps
     * seeing it; a server switch clears it.
     */
    List<Movie> manageMovieList;
    LinearLayout notConnectedMessageManage;

    //HISTORY LIST ELEMENTS
    LinearLayout noHistoryMessage;
    ListView historyListView;
    /**
     * Replaced wholesale by LoadHistoryList instead of being refilled, which is why
     * UpdateHistoryList builds a new adapter each time.
     */
    List<NotificationJson> historyList;
    LinearLayout notConnectedMessageHistory;

    //AVAILABLE LIST ELEMENTS
    LinearLayout noAvailableMessage;
    ListView availableListView;
    /**
     * Never fetched from the server: UpdateAvailableList rebuilds it in place from wantedMovieList
     * each time the Wanted list loads.
     */
    List<Movie> availableMovieList;
    LinearLayout notConnectedMessageAvailable;

    //SOON LIST ELEMENTS
    LinearLayout noSoonMessage;
    GridView soonGridView;
    /**
     * Reassigned on the UI thread by LoadSoonList and wrapped in a new grid adapter by
     * UpdateSoonList; null until the first load returns.
     */
    List<Movie> soonList;
    LinearLayout notConnectedMessageSoon;

    /**
     * Client built from the CouchPotato settings here, and rebuilt the same way in onEvent and in
     * onResume after a nav bar reload. Every background task calls the server through it.
     */
    CouchPotato couchPotatoApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.BackButtonMenuEnabled = true;
        // Settings are refreshed first because the theme, address, port, API key and default tab
        // read below all come from GlobalSettings.
        GlobalSettings.RefreshSettings(this);

        previousTheme = GlobalSettings.COUCHPOTATO_THEME;

        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // layout uses it. The match is case-insensitive, and any value other than "dark" falls
        // back to the standard theme.
        if(GlobalSettings.COUCHPOTATO_THEME.equalsIgnoreCase("standard"))
            this.setTheme(R.style.CouchPotatoTheme);
        else if(GlobalSettings.COUCHPOTATO_THEME.equalsIgnoreCase("dark"))
            this.setTheme(R.style.CouchPotatoDarkTheme);
        else
            this.setTheme(R.style.CouchPotatoTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.couchpotato_view);

        // The toolbar becomes the action bar only if the layout has one, but SetUpNavBar receives
        // it either way, possibly as null.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);
        try
        {
            // Port and directory are split out of the port setting, and user and password out of
            // the address setting. A non-numeric port makes Integer.parseInt throw, which lands in
            // the catch below like any other bad setting.
            SickbeardPortDirResult portDirResult = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
            UrlAndAuth urlAndAuth = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
            couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, urlAndAuth.URL, Integer.parseInt(portDirResult.port), portDirResult.dir, GlobalSettings.COUCHPOTATO_API_KEY, urlAndAuth.User, urlAndAuth.Pass);
        }
        catch (Exception exception)
        {
            Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
            // finish() only schedules the close, so onCreate keeps going with couchPotatoApi still
            // null. Tasks that later use it fail inside their own catch blocks.
            finish();
        }

        SetUpNavBar(toolbar);

        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);

        ImageHelper.setCouchPotatoGlide(getApplicationContext());

        // Index of the page to open first, from 0 to 4 in the order used by getPageTitle and
        // instantiateItem.
        int defaultTab = GlobalSettings.COUCHPOTATO_DEFAULT_TAB;

        //INIT PAGER
        MyCPPagerAdapter adapter = new MyCPPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.horizontalPager);
        myPager.setAdapter(adapter);
        // With five pages, a limit of 5 keeps every page alive once inflated. instantiateItem
        // therefore binds each list field once while swiping, instead of leaving fields pointing
        // at pages that were torn down.
        myPager.setOffscreenPageLimit(5); //number of pages
        myPager.setCurrentItem(defaultTab);

        //INIT TABS
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabindicator);
        tabs.setViewPager(myPager);
        // The page-change listener is set on the tab strip, which passes the pager's page events
        // on to it.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // On Wanted, it binds the list when movies have already loaded but the view has no
            // adapter yet. On Manage with no adapter, it shows the refresh bar and starts the
            // load; UpdateManageList then runs at once and attaches an adapter to the still-empty
            // list, so later visits to the tab do not start another load. Wanted's check needs at
            // least one movie, so an empty Wanted list is left unbound here.
            public void onPageSelected(int pageNum) {
                if(pageNum == 0 && wantedListView != null && wantedListView.getAdapter() == null && wantedMovieList != null && wantedMovieList.size() > 0)
                {
                    UpdateAllConnectedMessages(false);
                    UpdateWantedList();
                }
                else if (pageNum == 3 && manageListView != null && manageListView.getAdapter() == null)
                {
                    ShowRefreshBar();
                    LoadManageList();
                    UpdateManageList();
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        // Created on the UI thread, so the delayed refreshes posted to it by DeleteMovie and
        // onResume also run on the UI thread.
        mDelayedWantedListRefreshHandler = new Handler();

        wantedMovieList = new ArrayList<Movie>();
        availableMovieList = new ArrayList<Movie>();
        manageMovieList = new ArrayList<Movie>();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added without ids, so onOptionsItemSelected tells them apart by title. Refresh
        // and Add are always on the bar; the text-only items sit in the overflow menu.
        menu.add("Search All Wanted").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Run Renamer Scan").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Restart " + GlobalSettings.NAME_COUCHPOTATO).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add("Refresh").setIcon(R.drawable.ic_refresh_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Add").setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The fixed ids are tested first. All five items added in onCreateOptionsMenu share the
        // default id and reach the default branch, where they are matched by title.
        switch (item.getItemId()) {
            case R.id.home_menu_settings:
                Intent intent = new Intent(this, SettingsLauncherView.class);
                startActivity(intent);
                break;
            case R.id.home_menu_about:
                Intent intentA = new Intent(this, AboutView.class);
                startActivity(intentA);
                break;
            case R.id.home_menu_sendfeedback:
                Intent intentF = new Intent(this, SendFeedback.class);
                startActivity(intentF);
                break;
            default:
                // Refresh reloads quality, Wanted, Manage, History and Soon, each in its own task
                // but not profile data. Available is rebuilt when the Wanted task finishes.
                if(item.getTitle().equals("Refresh"))
                {
                    LoadQualityData();
                    LoadWantedList();
                    LoadManageList();
                    LoadHistoryList();
                    LoadSoonList();
                    break;
                }
                else if(item.getTitle().equals("Search All Wanted"))
                {
                    ForceAllWantedSearch();
                    break;
                }
                else if(item.getTitle().equals("Run Renamer Scan"))
                {
                    RunRenamerScan();
                    break;
                }
                else if(item.getTitle().equals("Restart CouchPotato"))
                {
                    RestartCouchPotato();
                }
                else if(item.getTitle().equals("Add"))
                {
                    AddMovie();
                }
                // Reached by Restart, Add and any unmatched title, since those branches do not
                // break. The base activity's answer becomes the return value.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // info.position indexes the adapter of the list that was pressed. Each branch reads the
        // movie from that list's adapter to set the menu header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if(v.getId() == R.id.couchpotato_main_pager_wanted_moviesstandard_list)
        {
            Movie movie = (Movie)wantedListView.getAdapter().getItem(info.position);
            menu.setHeaderTitle(movie.getTitle());

            // Item ids are the array indexes 0 and 1, which is why onContextItemSelected matches
            // these entries by title rather than by id.
            String[] menuItems = new String[] {"Search for new releases", "Remove from wanted list"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        else if (v.getId() == R.id.couchpotato_main_pager_available_moviesstandard_list)
        {
            Movie movie = (Movie)availableListView.getAdapter().getItem(info.position);
            menu.setHeaderTitle(movie.getTitle());
            // Sorts the movie's releases by score, highest first, so index 0 is the best release
            // offered below; scores 40, 80 and 10 become 80, 40, 10. A missing or non-integer
            // score throws, and the sort is abandoned silently, possibly part way through.
            try{Collections.sort(movie.getReleases(), new Comparator<Release>() {
                @Override
                public int compare(Release s1, Release s2) {
                    return Integer.parseInt(s1.getInfo().getScore()) > Integer.parseInt(s2.getInfo().getScore()) ? -1 : (Integer.parseInt(s1.getInfo().getScore()) == Integer.parseInt(s2.getInfo().getScore()) ? 0 : 1);
                }
            });}catch (Exception ex){}

            String[] menuItems;
            try
            {
                // Size is parsed and multiplied by 1024*1024 before formatting, so it is read as
                // megabytes; "700" becomes 734003200 bytes. If the size can't be read, the label
                // falls back to the score alone. If there is no release at all, only the remove
                // entry is offered.
                menuItems = new String[] {"Download best release (Score: " + movie.getReleases().get(0).getInfo().getScore() + " / Size: " + Helpers.GetStringSizeFromBytes(Double.parseDouble(movie.getReleases().get(0).getInfo().getSize())*1024*1024) + ")", "Remove from wanted/available list"};
            }
            catch(Exception nullPointer)
            {
                try
                {
                    menuItems = new String[] {"Download best release (Score: " + movie.getReleases().get(0).getInfo().getScore() + ")", "Remove from wanted/available list"};
                }
                catch(Exception nullPointger) { menuItems = new String[] {"Remove from wanted/available list"}; }
            }
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        else if (v.getId() == R.id.couchpotato_main_pager_manage_moviesstandard_list)
        {
            Movie movie = (Movie)manageListView.getAdapter().getItem(info.position);
            menu.setHeaderTitle(movie.getTitle());

            // Manage offers a single action, removal, which onContextItemSelected sends with
            // PageEnum.ALL.
            String[] menuItems = new String[] {"Remove from manage list"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
        else if (v.getId() == R.id.couchpotato_main_pager_soon_grid)
        {
            Movie movie = (Movie)soonGridView.getAdapter().getItem(info.position);
            menu.setHeaderTitle(movie.getTitle());

            // Soon uses fixed ids 98 and 99. The leading space keeps this title from matching the
            // exact "Search for new releases" test that runs first in onContextItemSelected, so
            // both Soon entries reach the id tests and act on soonList.
            menu.add(0, 98, 0, " Search for new releases");
            menu.add(0, 99, 1, "Remove from wanted list");
        }
    }

    /**
     * Ids for the Soon grid's two entries. They lie above the 0 and 1 used by the other lists, so
     * the id tests never catch those.
     */
    private final static int CONTEXT_MENU_SEARCHALL = 98;
    private final static int CONTEXT_MENU_REMOVEMOVIE = 99;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The order of the tests matters because the same titles appear on several lists. Soon's
        // remove entry is caught by id 99 before the title test that would send it to
        // wantedMovieList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The position indexes wantedMovieList directly, which holds because the Wanted adapter
        // wraps that same list.
        if(item.getTitle().equals("Search for new releases"))
        {
            RefreshMovie(wantedMovieList.get(info.position).getTitle(), wantedMovieList.get(info.position).get_id());
        }
        else if(item.getItemId() == CONTEXT_MENU_SEARCHALL)
        {
            RefreshMovie(soonList.get(info.position).getTitle(), soonList.get(info.position).get_id());
        }
        else if(item.getItemId() == CONTEXT_MENU_REMOVEMOVIE)
        {
            DeleteMovie(CouchPotato.PageEnum.WANTED, soonList.get(info.position).getTitle(), soonList.get(info.position).get_id());
        }
        else if(item.getTitle().equals("Remove from wanted list"))
        {
            DeleteMovie(CouchPotato.PageEnum.WANTED, wantedMovieList.get(info.position).getTitle(), wantedMovieList.get(info.position).get_id());
        }
        else if(item.getTitle().equals("Remove from wanted/available list"))
        {
            // Available positions are resolved through the adapter because they index
            // availableMovieList, not wantedMovieList; the removal is still sent as WANTED.
            DeleteMovie(CouchPotato.PageEnum.WANTED, ((Movie)availableListView.getAdapter().getItem(info.position)).getTitle(), ((Movie)availableListView.getAdapter().getItem(info.position)).get_id());
        }
        else if(item.getTitle().equals("Remove from manage list"))
        {
            // Manage deletions use PageEnum.ALL, while every other list deletes with WANTED.
            DeleteMovie(CouchPotato.PageEnum.ALL, manageMovieList.get(info.position).getTitle(), manageMovieList.get(info.position).get_id());
        }
        else if(item.getTitle().toString().contains("Download best release"))
        {
            Movie movie = (Movie)availableListView.getAdapter().getItem(info.position);
            Release release = movie.getReleases().get(0);
            DownloadRelease(release);
        }

        return true;
    }

    /**
     * Receives server switches from the bus while registered between onStart and onStop. When
     * CouchPotato is disabled it does nothing. Otherwise it rebuilds the client exactly as
     * onCreate does, then reloads profiles, quality, Wanted and Soon.
     */
    public void onEvent(ServerSwitchedEvent event) {
        if(SettingsLauncherView.IsCouchPotatoEnabled(getApplicationContext(), false))
        {
            NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);
            try
            {
                SickbeardPortDirResult portDirResult2 = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
                UrlAndAuth urlAndAuth = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
                couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, urlAndAuth.URL, Integer.parseInt(portDirResult2.port), portDirResult2.dir, GlobalSettings.COUCHPOTATO_API_KEY, urlAndAuth.User, urlAndAuth.Pass);
            }
            catch (Exception exception)
            {
                Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
                finish();
            }
            LoadProfileData();
            LoadQualityData();

            // Manage is emptied rather than reloaded. UpdateManageList then shows its empty
            // message and, if the view exists, wraps the now-empty list in a new adapter. It stays
            // empty until a Refresh or a delayed refresh loads it again.
            if(manageMovieList != null) manageMovieList.clear();
            if(manageListView != null) manageListView.setAdapter(null);
            UpdateManageList();

            // Soon's list is emptied so its empty message shows, and the grid has no adapter,
            // until LoadSoonList below returns.
            if(soonList != null) soonList.clear();
            UpdateSoonList();

            LoadWantedList();
            LoadSoonList();
            Log.e("sds", "CouchPotato View - Server Refreshed");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Helpers.getBus().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so ServerSwitchedEvent reaches onEvent
        // only while the activity is started.
        Helpers.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels each tracked task with interruption and then forgets them all. A cancelled
        // AsyncTask gets onCancelled instead of onPostExecute, so none of their UI updates run
        // after the pause.
        for (int i=0; i < asyncTasks.size(); i++)
        {
            if(!asyncTasks.get(i).isCancelled())
                asyncTasks.get(i).cancel(true);
        }
        asyncTasks.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With CouchPotato disabled, NZBView is started with NEW_TASK and CLEAR_TASK, which
        // replaces the whole task stack including this activity.
        if(!SettingsLauncherView.IsCouchPotatoEnabled(this, true))
        {
            Intent nzbviewIntent = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nzbviewIntent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.fade_out);
        }
        else
        {
            //refresh the navigation bar if navigation was changed in settings
            if (ActivitiesBridge.reloadNavBar) {
                ReloadNavBar();

                // Whenever the nav bar is reloaded, the client is rebuilt from the current
                // settings, with the same failure handling as in onCreate.
                NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);
                try
                {
                    SickbeardPortDirResult portDirResult2 = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
                    UrlAndAuth urlAndAuth = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
                    couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, urlAndAuth.URL, Integer.parseInt(portDirResult2.port), portDirResult2.dir, GlobalSettings.COUCHPOTATO_API_KEY, urlAndAuth.User, urlAndAuth.Pass);
                }
                catch (Exception exception)
                {
                    Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            // A theme change since onCreate starts a fresh instance of this activity. finish()
            // does not return, so the loads below still run on this instance.
            if(!GlobalSettings.COUCHPOTATO_THEME.equalsIgnoreCase(previousTheme))
            {
                finish();
                Intent i=new Intent(this, CouchPotatoView.this.getClass());
                startActivity(i);
            }

            // Profile and quality lists are fetched on every resume and stored in static fields on
            // Helpers, not on this activity.
            LoadProfileData();
            LoadQualityData();
            // The flag is consumed here. Removing any pending refresh before posting means several
            // quick resumes still lead to a single reload, 750 ms after the last one.
            if (ActivitiesBridge.needsUpdate) {
                ActivitiesBridge.needsUpdate = false;
                mDelayedWantedListRefreshHandler.removeCallbacks(delayedWantedListRefresh);
                mDelayedWantedListRefreshHandler.postDelayed(delayedWantedListRefresh, 750);
            }
        }
    }

    /**
     * Asks the server to search for every wanted movie. Each task here follows one pattern:
     * doInBackground returns true on success or the exception's message, and onPostExecute
     * branches on the type. An exception with a null message gives a null result, and nothing is
     * shown.
     */
    private void ForceAllWantedSearch()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                Crouton.makeText(view1, "Forcing search for all wanted movies...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                Answers.getInstance().logCustom(new CustomEvent("CP - Force All Wanted Search"));
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    couchPotatoApi.forceAllWantedSearch();
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    // On success the window progress bar is shown starting at 0, and
                    // mSearchProgressRunner runs once, directly on the UI thread.
                    setProgressBarVisibility(true);
                    setProgress(0);
                    mSearchProgressRunner.run();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    private void RunRenamerScan()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                AppMsg.Show(view1, "Running renamer scan...", com.devspark.appmsg.AppMsg.STYLE_INFO);
                Answers.getInstance().logCustom(new CustomEvent("CP - Run Renamer Scan"));
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    couchPotatoApi.renamerScan();
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    Crouton.makeText(view1, "Renaming scan has begun", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    Handler mSearchProgressHandler = new Handler();
    Runnable mSearchProgressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            RefreshSearchProgress();
        }
    };
    private void RefreshSearchProgress()
    {
    }

    /**
     * Asks the server to refresh one movie by id; the title only feeds the notice.
     */
    private void RefreshMovie(final String title, final String id)
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                Crouton.makeText(view1, "Searching for new releases of "+ title + "...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    couchPotatoApi.movieRefresh(id);
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    // Only re-renders Wanted from the data already held. New releases appear after
                    // the next load.
                    UpdateWantedList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * Removes one movie by id from the list type given. The id is wrapped in a one-item list
     * because movieDelete takes a list.
     */
    private void DeleteMovie(final CouchPotato.PageEnum list, final String title, final String id)
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                Crouton.makeText(view1, "Removing " + title + "...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    List<String> idList = new ArrayList<String>();
                    idList.add(id);
                    couchPotatoApi.movieDelete(idList, list);
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    // Any pending refresh is removed before a new one is posted 1000 ms out. Two
                    // deletes finishing 300 ms apart therefore lead to a single reload, 1000 ms
                    // after the second.
                    mDelayedWantedListRefreshHandler.removeCallbacks(delayedWantedListRefresh);
                    mDelayedWantedListRefreshHandler.postDelayed(delayedWantedListRefresh, 1000);
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        // Not added to asyncTasks, so onPause does not cancel it, and the refresh it posts can
        // still fire after the activity pauses.
        task.execute();
    }

    /**
     * Sends one release to the server for download by its id and re-renders Wanted on success.
     */
    private void DownloadRelease(final Release release)
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                String downloadName = "---";
                String providerName = "---";
                // Name and provider fall back to "---" when the release info, or that field within
                // it, is null.
                if(release.getInfo() != null && release.getInfo().getName() != null)
                    downloadName = release.getInfo().getName();
                if(release.getInfo() != null && release.getInfo().getProvider() != null)
                    providerName = release.getInfo().getProvider();
                Crouton.makeText(view1, "Downloading " + downloadName + "\n fromn" + providerName, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    couchPotatoApi.releaseDownload(release.get_id());
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    UpdateWantedList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the Manage list and copies it into manageMovieList on the UI thread. The list is
     * cleared and refilled in place so the existing adapter sees the new rows, and a null result
     * leaves the current rows untouched.
     */
    private void LoadManageList()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    final List<Movie> tempList = couchPotatoApi.movieManageList(2000, 0);
                    // The copy is posted before doInBackground returns, so it is queued on the UI
                    // thread ahead of onPostExecute, and UpdateManageList there sees the new rows.
                    runOnUiThread(new Runnable()
                    {

                        public void run()
                        {
                            if(manageMovieList != null && tempList != null)
                            {
                                manageMovieList.clear();
                                manageMovieList.addAll(tempList);
                            }
                        }
                    });
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Runs whether or not the load succeeded. It pairs with the ShowRefreshBar call in
                // onPageSelected, because this task shows no bar itself.
                HideRefreshBar();
                if(result != null && (result instanceof Boolean))
                {
                    UpdateManageList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * Fetches notifications and replaces historyList on the UI thread, ahead of onPostExecute as
     * in LoadManageList. It shows the refresh bar while running.
     */
    private void LoadHistoryList()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    final List<NotificationJson> tempList = couchPotatoApi.notificationList("");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            historyList = tempList;
                        }
                    });
                    // Success is reported as true. onPostExecute reads the new list from the
                    // field, which the posted runnable has set by then.
                    return true;
                } catch (SocketTimeoutException e) {
                    return e.getMessage();
                } catch (MalformedURLException e) {
                    return e.getMessage();
                } catch (IOException e) {
                    return e.getMessage();
                } catch (Exception e) {
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                HideRefreshBar();
                // Decided by the returned value, so the held history is re-rendered only when
                // this load succeeded.
                if(result != null && (result instanceof Boolean))
                {
                    UpdateAllConnectedMessages(false);
                    UpdateHistoryList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * Shows the empty message for a null or empty list, then wraps the list in a new adapter on
     * every call. Sorting a null list throws, and that exception is swallowed.
     */
    private void UpdateHistoryList()
    {
        if(historyList != null && historyList.size() > 0)
        {
            if(noHistoryMessage != null) noHistoryMessage.setVisibility(View.GONE);
        }
        else
        {
            if(noHistoryMessage != null) noHistoryMessage.setVisibility(View.VISIBLE);
        }
        // Newest first by time: entries with times 100 and 300 come out 300, then 100.
        try{Collections.sort(historyList, new Comparator<NotificationJson>() {
            @Override
            public int compare(NotificationJson s1, NotificationJson s2) {
                return s1.time > s2.time ? -1 : (s1.time == s2.time ? 0 : 1);
            }
        });} catch(Exception ex) { }

        if(historyListView != null && historyList != null)
            historyListView.setAdapter(new CouchPotatoNotificationsListAdapter(getApplicationContext(), R.id.couchpotato_main_pager_history_list, historyList));
    }

    /**
     * Fetches active movies into wantedMovieList, refilled in place on the UI thread as
     * LoadManageList does. On success it hides the not-connected banners and re-renders Wanted,
     * and Available from the same data.
     */
    private void LoadWantedList()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    final List<Movie> tempList = couchPotatoApi.movieList("active", 1000, 0, null, null);
                    runOnUiThread(new Runnable()
                    {

                        public void run()
                        {
                            if(wantedMovieList != null && tempList != null)
                            {
                                wantedMovieList.clear();
                                wantedMovieList.addAll(tempList);
                            }
                        }
                    });
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                HideRefreshBar();
                if(result != null && (result instanceof Boolean))
                {
                    UpdateAllConnectedMessages(false);
                    UpdateWantedList();
                    UpdateAvailableList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    // Shown without the "ERROR: " prefix that the action tasks add.
                    AppMsg.Show(view1, failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * Toggles the empty message, then renders the list if its page has been inflated. Before that,
     * onPageSelected binds it when the Wanted tab is chosen.
     */
    private void UpdateWantedList()
    {
        if(wantedMovieList != null && wantedMovieList.size() > 0)
        {
            if(noWantedMessage != null) noWantedMessage.setVisibility(View.GONE);
        }
        else
        {
            if(noWantedMessage != null) noWantedMessage.setVisibility(View.VISIBLE);
        }

        if(wantedListView != null && wantedMovieList != null)
        {
            if(wantedListView != null && wantedMovieList != null)
            {
            }
            // The adapter is created once over wantedMovieList and afterwards only notified. This
            // relies on LoadWantedList refilling that same list rather than replacing it.
            if(wantedListView.getAdapter() == null)
                wantedListView.setAdapter(new CouchPotatoWantedStandardListAdapter(getApplicationContext(), R.id.couchpotato_main_pager_wanted_moviesstandard_list, wantedMovieList));
            else
                ((BaseAdapter)wantedListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Unlike the other lists, the Soon list is sorted on the worker thread, then assigned to
     * soonList on the UI thread, where UpdateSoonList wraps it. A null result from soonList() makes the sort throw, which is
     * swallowed, and the task still reports success.
     */
    private void LoadSoonList()
    {
        final CouchPotatoView view1 = this;
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try{
                    final List<Movie> tempList = couchPotatoApi.soonList();
                    // Earliest DVD release value first: movies with 200 and 100 come out 100, then
                    // 200. A movie missing info or a release date throws, and the sort is
                    // abandoned silently.
                    try{Collections.sort(tempList, new Comparator<Movie>() {
                    @Override
                    public int compare(Movie s1, Movie s2) {
                        return s2.getInfo().getRelease_date().getDvd() > s1.getInfo().getRelease_date().getDvd() ? -1 : (s2.getInfo().getRelease_date().getDvd() == s1.getInfo().getRelease_date().getDvd() ? 0 : 1);
                    }
                });}catch(Exception ex){}
                    runOnUiThread(new Runnable()
                    {

                        public void run()
                        {
                            soonList = tempList;
                            UpdateSoonList();
                        }
                    });
                    return true;
                }
                catch (SocketTimeoutException e) { return e.getMessage(); }
                catch (MalformedURLException e) { return e.getMessage(); }
                catch (IOException e) { return e.getMessage(); }
                catch (Exception e) { return e.getMessage(); }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && (result instanceof Boolean))
                {
                    UpdateAllConnectedMessages(false);
                    UpdateSoonList();
                }
                else if (result != null && (result instanceof String))
                {
                    String failMessage = (String)result;
                    AppMsg.Show(view1, failMessage, AppMsg.STYLE_ALERT);
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * A non-empty list gets a new grid adapter on every call. A null or empty list shows the
     * message and removes the grid's adapter.
     */
    private void UpdateSoonList()
    {
        if(soonList != null && soonList.size() > 0)
        {
            if(noSoonMessage != null) noSoonMessage.setVisibility(View.GONE);
            if(soonGridView != null)
            {
                // The cast requires the list returned by soonList() to be an ArrayList.
                soonGridView.setAdapter(new CouchPotatoGridListAdapter(getApplicationContext(), R.id.couchpotato_main_pager_soon_grid, (ArrayList<Movie>)soonList));
            }
        }
        else
        {
            if(noSoonMessage != null) noSoonMessage.setVisibility(View.VISIBLE);
            if(soonGridView != null) soonGridView.setAdapter(null);
        }
    }

    /**
     * Rebuilds Available in place from wantedMovieList, keeping Wanted's order, so the adapter
     * created on the first call keeps working. When wantedMovieList is null, nothing changes at
     * all, not even the empty message.
     */
    private void UpdateAvailableList()
    {
        if(wantedMovieList != null)
        {
            availableMovieList.clear();
            for(int i=0; i < wantedMovieList.size(); i++)
            {
                // A movie qualifies only with a non-null, non-empty release list that
                // Helpers.ShouldShowInCPAvailableList accepts. Of three wanted movies where the
                // first has no releases and the second is rejected, only the third is shown.
                if(wantedMovieList.get(i) != null && wantedMovieList.get(i).getReleases() != null && wantedMovieList.get(i).getReleases().size() > 0 && Helpers.ShouldShowInCPAvailableList(wantedMovieList.get(i)))
                {
                    availableMovieList.add(wantedMovieList.get(i));
                }
            }

            if(availableMovieList.size() > 0)
            {
                if(noAvailableMessage != null) noAvailableMessage.setVisibility(View.GONE);
            }
            else
            {
                if(noAvailableMessage != null) noAvailableMessage.setVisibility(View.VISIBLE);
            }
            if(availableListView != null)
            {
                if(availableListView.getAdapter() == null)
                    availableListView.setAdapter(new CouchPotatoWantedStandardListAdapter(getApplicationContext(), R.id.couchpotato_main_pager_available_moviesstandard_list, availableMovieList));
                else
                    ((BaseAdapter)availableListView.getAdapter()).notifyDataSetChanged();
            }
        }

    }

    /**
     * Same empty-message and adapter handling as UpdateWantedList, over manageMovieList.
     */
    private void UpdateManageList()
    {
        if(manageMovieList != null && manageMovieList.size() > 0)
        {
            if(noManageMessage != null) noManageMessage.setVisibility(View.GONE);
        }
        else
        {
            if(noManageMessage != null) noManageMessage.setVisibility(View.VISIBLE);
        }

        if(manageMovieList != null)
        {
            // Hides Manage's own not-connected banner, which UpdateAllConnectedMessages does not
            // touch; this happens even for an empty list.
            UpdateManageConnectedMessage(false);
            if(manageListView != null && manageMovieList != null)
            {
                if(manageListView.getAdapter() == null)
                    manageListView.setAdapter(new CouchPotatoWantedStandardListAdapter(getApplicationContext(), R.id.couchpotato_main_pager_manage_moviesstandard_list, manageMovieList));
                else
                    ((BaseAdapter)manageListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows or hides the not-connected banners on Wanted, Available, Soon and History together.
     * Banners whose page has not been inflated are null and skipped.
     */
    public void UpdateAllConnectedMessages(boolean notConnectedVisible)
    {
        try
        {
            if(notConnectedVisible)
            {
                if(notConnectedMessageWanted != null) notConnectedMessageWanted.setVisibility(View.VISIBLE);
                if(notConnectedMessageHistory != null) notConnectedMessageHistory.setVisibility(View.VISIBLE);
                if(notConnectedMessageAvailable != null) notConnectedMessageAvailable.setVisibility(View.VISIBLE);
                if(notConnectedMessageSoon != null) notConnectedMessageSoon.setVisibility(View.VISIBLE);
            }
            else
            {
                if(notConnectedMessageWanted != null) notConnectedMessageWanted.setVisibility(View.GONE);
                if(notConnectedMessageAvailable != null) notConnectedMessageAvailable.setVisibility(View.GONE);
                if(notConnectedMessageHistory != null) notConnectedMessageHistory.setVisibility(View.GONE);
                if(notConnectedMessageSoon != null) notConnectedMessageSoon.setVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Manage's banner is handled separately. Before the Manage page is inflated the field is null,
     * and the resulting exception is swallowed.
     */
    public void UpdateManageConnectedMessage(boolean notConnectedVisible)
    {
        try
        {
            if(notConnectedVisible)
                notConnectedMessageManage.setVisibility(View.VISIBLE);
            else
                notConnectedMessageManage.setVisibility(View.GONE);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Created in onCreate. DeleteMovie and onResume use it to post the delayed reload below.
     */
    Handler mDelayedWantedListRefreshHandler;
    /**
     * Reloads Wanted (and with it Available), Soon and Manage, but not History or the profile and
     * quality data.
     */
    private Runnable delayedWantedListRefresh = new Runnable()
    {
        @Override
        public void run() {
            LoadWantedList();
            LoadSoonList();
            LoadManageList();
        }
    };

    /**
     * Opens the add screen. No result is read back here; the lists pick up changes through Refresh
     * or a delayed refresh on resume.
     */
    private void AddMovie()
    {
        Intent i = new Intent(this, CouchPotatoAddMovie.class);
        startActivity(i);
    }

    /**
     * Stores the server's quality list in the static Helpers.CouchPotatoQualityList. Failures are
     * turned into a message that is never shown, and an unexpected exception yields a fixed text
     * instead of its own message.
     */
    public void LoadQualityData()
    {
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    Helpers.CouchPotatoQualityList = couchPotatoApi.qualityList();
                    return true;
                } catch (SocketTimeoutException e) {
                    return e.getMessage();
                } catch (MalformedURLException e) {
                    return e.getMessage();
                } catch (IOException e) {
                    return e.getMessage();
                } catch (Exception e) {
                    return "Could not load Quality List";
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && (result instanceof Boolean)) {

                }
                else if (result != null && (result instanceof String)) {
                    String failMessage = (String) result;
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }
    
    /**
     * Same flow as LoadQualityData, but for profiles, which are stored in
     * Helpers.CouchPotatoProfileList.
     */
    public void LoadProfileData()
    {
        final AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    Helpers.CouchPotatoProfileList = couchPotatoApi.profileList();
                    return true;
                } catch (SocketTimeoutException e) {
                    return e.getMessage();
                } catch (MalformedURLException e) {
                    return e.getMessage();
                } catch (IOException e) {
                    return e.getMessage();
                } catch (Exception e) {
                    return "Could not load Quality List";
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && (result instanceof Boolean)) {

                }
                else if (result != null && (result instanceof String)) {
                    String failMessage = (String) result;
                }
            }
        };
        task.execute();
        asyncTasks.add(task);
    }

    /**
     * Asks the server to restart. The result of appRestart() decides between the restarting notice
     * and the retry message, and any exception is shown as its message. The task is not tracked in
     * asyncTasks.
     */
    private void RestartCouchPotato()
    {
        final CouchPotatoView view1 = this;
        AsyncTask<Integer, Void, Object>  task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                Answers.getInstance().logCustom(new CustomEvent("CP - Restart CouchPotato"));
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try
                {
                    return couchPotatoApi.appRestart();
                }catch(Exception ex)
                {
                    return (Object)ex.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result instanceof String)
                {
                    AppMsg.Show(view1, (String)result, AppMsg.STYLE_ALERT);
                    return;
                }

                // Any result that is not a String is treated as the Boolean returned by
                // appRestart().
                Boolean boolResult = (Boolean) result;
                if(Boolean.TRUE.equals(boolResult))
                {
                    Crouton.makeText(view1, "Restarting " + GlobalSettings.NAME_COUCHPOTATO + "...", CroutonHelper.SABnzbd_SUCCESS,R.id.topportion).show();
                }
                else
                    AppMsg.Show(view1, "ERROR: couldn't restart " + GlobalSettings.NAME_COUCHPOTATO +".  Try again.", AppMsg.STYLE_ALERT);
            }
        };
        task.execute();
    }

    /**
     * A long press opens a dialog with the same actions as the context menus. position indexes
     * wantedMovieList, soonList or manageMovieList directly, but goes through the adapter for
     * Available.
     */
    AdapterView.OnItemLongClickListener moviesLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(final AdapterView<?> parent, View v, final int position, long id) {
            String title = "";
            CharSequence[] items = null;

            if(parent.getId() == R.id.couchpotato_main_pager_wanted_moviesstandard_list)
            {
                Movie movie = (Movie)wantedListView.getAdapter().getItem(position);
                title = movie.getTitle();
                items = new CharSequence[] {"Search for new releases", "Remove from wanted list"};
            }
            else if (parent.getId() == R.id.couchpotato_main_pager_available_moviesstandard_list)
            {
                Movie movie = (Movie)availableListView.getAdapter().getItem(position);
                title = movie.getTitle();
                // Same best-first sort and label fallback as in onCreateContextMenu. It also
                // decides which release get(0) picks when Download is chosen below.
                try{Collections.sort(movie.getReleases(), new Comparator<Release>() {
                    @Override
                    public int compare(Release s1, Release s2) {
                        return Integer.parseInt(s1.getInfo().getScore()) > Integer.parseInt(s2.getInfo().getScore()) ? -1 : (Integer.parseInt(s1.getInfo().getScore()) == Integer.parseInt(s2.getInfo().getScore()) ? 0 : 1);
                    }
                });}catch (Exception ex){}
                try
                {
                    items = new String[] {"Download best release (Score: " + movie.getReleases().get(0).getInfo().getScore() + " / Size: " + Helpers.GetStringSizeFromBytes(Double.parseDouble(movie.getReleases().get(0).getInfo().getSize())*1024*1024) + ")", "Remove from wanted/available list"};
                }
                catch(Exception nullPointer)
                {
                    try
                    {
                        items = new String[] {"Download best release (Score: " + movie.getReleases().get(0).getInfo().getScore() + ")", "Remove from wanted/available list"};
                    }
                    catch(Exception nullPointger) { items = new String[] {"Remove from wanted/available list"}; }
                }

            }
            else if (parent.getId() == R.id.couchpotato_main_pager_soon_grid)
            {
                Movie movie = (Movie)soonGridView.getAdapter().getItem(position);
                title = movie.getTitle();

                items = new CharSequence[] {"Search for new releases", "Remove from wanted list"};
            }
            else if (parent.getId() == R.id.couchpotato_main_pager_manage_moviesstandard_list)
            {
                Movie movie = (Movie)manageListView.getAdapter().getItem(position);
                title = movie.getTitle();

                items = new CharSequence[] {"Remove from manage list"};
            }

            // parent and position are final because the items callback uses them when an entry is
            // picked, after this method has already returned.
            new MaterialDialog.Builder(parent.getContext())
                    .title(title)
                    .negativeText("Cancel")
                    .items(items)
                    .titleColorRes(android.R.color.white)
                    .itemsColorRes(R.color.nzbdrone_lightgray_color)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // i is the index into the items array built above for the same list,
                            // so 0 is always the first label shown.
                            if(parent.getId() == R.id.couchpotato_main_pager_wanted_moviesstandard_list)
                            {
                                if(i == 0)
                                {
                                    RefreshMovie(wantedMovieList.get(position).getTitle(), wantedMovieList.get(position).get_id());
                                }
                                else if (i == 1)
                                {
                                    DeleteMovie(CouchPotato.PageEnum.WANTED, wantedMovieList.get(position).getTitle(), wantedMovieList.get(position).get_id());
                                }
                            }
                            else if (parent.getId() == R.id.couchpotato_main_pager_available_moviesstandard_list)
                            {
                                if(i == 0)
                                {
                                    // Downloads the first release, which is the best one only if
                                    // the sort done when the dialog was built completed.
                                    Movie movie = (Movie)availableListView.getAdapter().getItem(position);
                                    Release release = movie.getReleases().get(0);
                                    DownloadRelease(release);
                                }
                                else if (i == 1)
                                {
                                    DeleteMovie(CouchPotato.PageEnum.WANTED, ((Movie)availableListView.getAdapter().getItem(position)).getTitle(), ((Movie)availableListView.getAdapter().getItem(position)).get_id());
                                }
                            }
                            else if (parent.getId() == R.id.couchpotato_main_pager_soon_grid)
                            {
                                if(i == 0)
                                {
                                    RefreshMovie(soonList.get(position).getTitle(), soonList.get(position).get_id());
                                }
                                else if (i == 1)
                                {
                                    DeleteMovie(CouchPotato.PageEnum.WANTED, soonList.get(position).getTitle(), soonList.get(position).get_id());
                                }
                            }
                            else if (parent.getId() == R.id.couchpotato_main_pager_manage_moviesstandard_list)
                            {
                                // Manage offers a single entry, so only index 0 is handled.
                                if(i == 0)
                                    DeleteMovie(CouchPotato.PageEnum.ALL, manageMovieList.get(position).getTitle(), manageMovieList.get(position).get_id());
                            }

                        }
                    })
                    .show();
            // Returning true consumes the long press, so it is not passed on to other long-press
            // handling.
            return true;
        }
    };

    /**
     * Builds the five fixed pages. As a side effect, it binds each page's views to the activity's
     * fields and starts that page's first load.
     */
    private class MyCPPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 5;
        }

        private Context context;

        /**
         * Uses the older View-based signature. The page is inflated, bound, added to the pager at
         * index 0 and returned as its own key.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            context = collection.getContext();
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.couchpotato_main_pager_wanted;
                    break;
                case 1:
                    resId = R.layout.couchpotato_main_pager_available;
                    break;
                case 2:
                    resId = R.layout.couchpotato_main_pager_soon;
                    break;
                case 3:
                    resId = R.layout.couchpotato_main_pager_manage;
                    break;
                case 4:
                    resId = R.layout.couchpotato_main_pager_history;
                    break;
            }
            View view = inflater.inflate(resId, null);

            // Each branch checks both the list id and the position, so a layout without the
            // expected list binds nothing, and the page is still added empty.
            if(view.findViewById(R.id.couchpotato_main_pager_wanted_moviesstandard_list) != null && position == 0)
            {
                wantedListView = (ListView)view.findViewById(R.id.couchpotato_main_pager_wanted_moviesstandard_list);
                wantedListView.setOnItemLongClickListener(moviesLongClickListener);
                wantedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        Intent i = new Intent(getApplicationContext(), CouchPotatoMovieDetailView.class);
                        // The tapped movie is handed to the detail screen through ActivitiesBridge
                        // rather than as an intent extra.
                        ActivitiesBridge.setObject(wantedListView.getAdapter().getItem(position));
                        // From LOLLIPOP_MR1 onward, the poster view is shared with the detail
                        // screen under the name moviePosterTransition; older versions use the
                        // blow-up enter and exit animations instead.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            View drawingView = view.findViewById(R.id.couchpotato_wantedtandard_listitem_icon);
                            String detailTransitionName = "moviePosterTransition";
                            ActivityOptions transitionActivityOptions =
                                    ActivityOptions.makeSceneTransitionAnimation(CouchPotatoView.this,
                                            drawingView, detailTransitionName);
                            startActivity(i, transitionActivityOptions.toBundle());
                        }
                        else
                        {
                            startActivity(i);
                            overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                        }
                    }
                });
                if(view.findViewById(R.id.couchpotato_main_pager_wanted_nomovies) != null)
                {
                    noWantedMessage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_wanted_nomovies);
                }

                if(view.findViewById(R.id.couchpotato_main_pager_wanted_connecting) != null)
                {
                    notConnectedMessageWanted = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_wanted_connecting);
                }

                // Loads only when nothing is held yet, so re-inflating the page after data has
                // arrived does not fetch again.
                if(wantedMovieList == null || wantedMovieList.size() == 0)
                    LoadWantedList();
            }
            else if(view.findViewById(R.id.couchpotato_main_pager_available_moviesstandard_list) != null && position == 1)
            {
                // Available starts no load of its own. Its rows arrive when LoadWantedList
                // completes and UpdateAvailableList runs.
                availableListView = (ListView)view.findViewById(R.id.couchpotato_main_pager_available_moviesstandard_list);
                availableListView.setOnItemLongClickListener(moviesLongClickListener);
                availableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        Intent i = new Intent(getApplicationContext(), CouchPotatoMovieDetailView.class);
                        ActivitiesBridge.setObject(availableListView.getAdapter().getItem(position));
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            View drawingView = view.findViewById(R.id.couchpotato_wantedtandard_listitem_icon);
                            String detailTransitionName = "moviePosterTransition";
                            ActivityOptions transitionActivityOptions =
                                    ActivityOptions.makeSceneTransitionAnimation(CouchPotatoView.this,
                                            drawingView, detailTransitionName);
                            startActivity(i, transitionActivityOptions.toBundle());
                        }
                        else
                        {
                            startActivity(i);
                            overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                        }
                    }
                });
                if(view.findViewById(R.id.couchpotato_main_pager_available_nomovies) != null)
                {
                    noAvailableMessage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_available_nomovies);
                }

                if(view.findViewById(R.id.couchpotato_main_pager_available_connecting) != null)
                {
                    notConnectedMessageAvailable = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_available_connecting);
                }
            }
            else if(view.findViewById(R.id.couchpotato_main_pager_soon_grid) != null && position == 2)
            {
                soonGridView = (GridView)view.findViewById(R.id.couchpotato_main_pager_soon_grid);
                soonGridView.setOnItemLongClickListener(moviesLongClickListener);
                soonGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        Intent i = new Intent(getApplicationContext(), CouchPotatoMovieDetailView.class);
                        // Soon items are read straight from soonList, which matches the adapter
                        // built over that list in UpdateSoonList.
                        ActivitiesBridge.setObject(soonList.get(position));
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            View drawingView = view.findViewById(R.id.couchpotato_gridposter_image);
                            String detailTransitionName = "moviePosterTransition";
                            ActivityOptions transitionActivityOptions =
                                    ActivityOptions.makeSceneTransitionAnimation(CouchPotatoView.this,
                                            drawingView, detailTransitionName);
                            startActivity(i, transitionActivityOptions.toBundle());
                        }
                        else
                        {
                            startActivity(i);
                            overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                        }
                    }
                });

                // Like Wanted, Soon fetches only when its list is null or empty.
                if(soonList == null || soonList.size() == 0)
                    LoadSoonList();

                if(view.findViewById(R.id.couchpotato_main_pager_soon_nomovies) != null)
                {
                    noSoonMessage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_soon_nomovies);
                }

                if(view.findViewById(R.id.couchpotato_main_pager_soon_connecting) != null)
                {
                    notConnectedMessageSoon = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_soon_connecting);
                }
            }
            else if(view.findViewById(R.id.couchpotato_main_pager_manage_moviesstandard_list) != null && position == 3)
            {
                manageListView = (ListView)view.findViewById(R.id.couchpotato_main_pager_manage_moviesstandard_list);
                manageListView.setOnItemLongClickListener(moviesLongClickListener);
                manageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        Intent i = new Intent(getApplicationContext(), CouchPotatoMovieDetailView.class);
                        ActivitiesBridge.setObject(manageListView.getAdapter().getItem(position));
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            View drawingView = view.findViewById(R.id.couchpotato_wantedtandard_listitem_icon);
                            String detailTransitionName = "moviePosterTransition";
                            ActivityOptions transitionActivityOptions =
                                    ActivityOptions.makeSceneTransitionAnimation(CouchPotatoView.this,
                                            drawingView, detailTransitionName);
                            startActivity(i, transitionActivityOptions.toBundle());
                        }
                        else
                        {
                            startActivity(i);
                            overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                        }
                    }
                });

                // && binds tighter than ||, so this loads when the list is null, or when it is
                // empty and Manage is the default tab. Otherwise the first load waits for the tab
                // to be selected, in onPageSelected.
                if(manageMovieList == null || manageMovieList.size() == 0 && GlobalSettings.COUCHPOTATO_DEFAULT_TAB == 3)
                    LoadManageList();

                if(view.findViewById(R.id.couchpotato_main_pager_manage_nomovies) != null)
                {
                    noManageMessage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_manage_nomovies);
                }
                if(view.findViewById(R.id.couchpotato_main_pager_manage_connecting) != null)
                {
                    notConnectedMessageManage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_manage_connecting);
                }
            }
            else if(view.findViewById(R.id.couchpotato_main_pager_history_list) != null && position == 4)
            {
                historyListView = (ListView)view.findViewById(R.id.couchpotato_main_pager_history_list);

                // History also loads only when nothing is held, and LoadHistoryList sets the
                // adapter once it returns.
                if(historyList == null || historyList.size() == 0)
                    LoadHistoryList();

                if(view.findViewById(R.id.couchpotato_main_pager_history_nohistory) != null)
                {
                    noHistoryMessage = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_history_nohistory);
                }
                if(view.findViewById(R.id.couchpotato_main_pager_history_connecting) != null)
                {
                    notConnectedMessageHistory = (LinearLayout)view.findViewById(R.id.couchpotato_main_pager_history_connecting);
                }
            }

            ((ViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == ((View) o);
        }

        /**
         * Titles follow the same position order as the layouts in instantiateItem. Any position
         * outside 0 to 4 gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "Wanted";
            } else if (position == 1) {
                return "Available";
            } else if (position == 2) {
                return "Soon";
            } else if (position == 3)
                return "Manage";
            else if (position == 4)
                return "History";
            return null;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE marks every page as stale whenever this adapter is notified. The pager
            // would then rebuild all pages, rebinding the list fields and possibly starting their
            // loads again.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no adapter state across recreation.
            return null;
        }

    } // End PagerAdapter

}
