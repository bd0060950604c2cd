/*
 * Shows a Sick Beard server in four swiped pages (upcoming episodes, the show library, missed
 * episodes and download history) and lets the user clear history, restart the server, add, pause,
 * resume or remove shows, and force an episode search. The inner pager adapter inflates each page,
 * stores its views in activity fields and starts that page's first loads. Until a page is built
 * its fields are null, so the loaders and Update methods check them before use. All server work
 * runs in AsyncTasks against the shared SickBeard client; each task returns either a result object
 * or an error message string, and onPostExecute tells them apart by type. The library is held
 * twice, as the full server list and as the displayed list that the smart filter trims. The full
 * list is serialized to a private cache file on pause and read back when the shows page is first
 * built.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;
import com.solvonix.sabconnect.sickbeard.SickbeardAddShowView;
import com.solvonix.sabconnect.sickbeard.SickbeardShowDetailView;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardAiringSoonListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardHistoryListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardJustAiredListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowBannerListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowBannerNoTitleListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowStandardListAdapter;
import com.solvonix.sabconnect.sickbeardlistadapters.Sickbeard_ShowGridListAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.sickbeard.FutureEpisode;
import org.sickbeard.FutureEpisodes;
import org.sickbeard.History;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;

/**
 * Row buttons of the list pages are handled in onClick by their view ids. The activity receives
 * ServerSwitchedEvent through onEvent only while registered on the bus, between onStart and
 * onStop.
 */
public class SickbeardView extends NZB360Activity implements
        View.OnClickListener {
    ViewPager myPager;
    ListView airingSoonListView;
    ListView justAiredListView;
    ListView historyListView;
    /**
     * Three alternative views share the shows page, and the loaders make one of them visible
     * according to SICKBEARD_SHOWS_VISUAL_LAYOUT: showsListView for both banner layouts,
     * showGridView for "posters_new", and showStandardListView for any other value.
     */
    ListView showsListView;
    ListView showStandardListView;
    GridView showGridView;
    /**
     * Empty-list placeholders. The Update methods make them visible when the matching adapter
     * reports fewer than one row.
     */
    LinearLayout noHistoryMessage;
    LinearLayout noAiringSoonMessage;
    LinearLayout noTVShowsMessage;
    LinearLayout noJustAiredMessage;
    
    /**
     * Connecting placeholders, one per page. UpdateAllConnectedMessages(false) hides them once a
     * load has produced data.
     */
    LinearLayout notConnectedMessageAiringSoon;
    LinearLayout notConnectedMessageHistory;
    LinearLayout notConnectedMessageJustAired;
    LinearLayout notConnectedMessageTVShows;

    /**
     * Theme name in force when onCreate ran. onResume compares it with the current setting and
     * restarts the activity when they differ.
     */
    String previousTheme = "";
    
    /**
     * Shows currently displayed. The shows adapters are built from this list, and the long-press
     * menu indexes into it by row position, so its order must match what is on screen.
     */
    ArrayList<Show> showList;
    /**
     * Every show from the last fetch or cache read, unfiltered. Turning the smart filter off
     * restores showList from here, and SaveShowsToFile writes this list rather than the filtered
     * one.
     */
    ArrayList<Show> totalShowList;
    /**
     * Client for the configured server. onCreate, onEvent and onResume rebuild it from
     * GlobalSettings, and each background task reads whichever instance is current when it runs.
     */
    SickBeard sickbeardApi;

    /**
     * Captured the first time the Smart Filter item is tapped so ToggleSmartFilter can swap its
     * icon. It stays null until then.
     */
    MenuItem smartFilterMenuItem;

    /**
     * Loaded from the current server's preferences in onCreate. It decides whether fresh show
     * lists are filtered and which eye icon the menu shows.
     */
    boolean mSmartFilterEnabled = false;
    boolean firstTimeSmartFilter = true;
    
    /**
     * Tasks started by the loaders and actions, kept so onPause can cancel them. Tasks that are
     * not added here keep running after a pause.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BackButtonMenuEnabled = true;
        // Settings are refreshed before any GlobalSettings value below is read, including the
        // theme and the connection fields.
        GlobalSettings.RefreshSettings(this);
        ImageHelper.setSickBeardGlide(getApplicationContext());
        // Preferences come from the currently selected server, so filter state and the first-run
        // flag are kept per server.
        SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(getApplicationContext());
        mSmartFilterEnabled = sharedPrefs.getBoolean("SickBeardSmartFilterEnabled", false);
        firstTimeSmartFilter = sharedPrefs.getBoolean("firstTimeSmartFilter", true);
        previousTheme = GlobalSettings.SICKBEARD_THEME;
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up. "standard" and any unrecognised value both give SickbeardTheme; only "dark"
        // (in any case) gives the dark theme.
        if (GlobalSettings.SICKBEARD_THEME.equalsIgnoreCase("standard"))
            setTheme(R.style.SickbeardTheme);
        else if (GlobalSettings.SICKBEARD_THEME.equalsIgnoreCase("dark"))
            setTheme(R.style.SickbeardDarkTheme);
        else
            setTheme(R.style.SickbeardTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sickbeard_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        SetUpNavBar(toolbar);

        // Created before the pager so CacheLoadShowsList and LoadShowsList, which clear and refill
        // it, never see it null.
        totalShowList = new ArrayList<Show>();
        // The host address is chosen before SICKBEARD_IP_ADDRESS and SICKBEARD_PORT are read to
        // build the client.
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SICKBEARD);
        // The port setting is split into a port and a web directory, and the address setting into
        // a URL plus optional user and password. All of these feed the SickBeard constructor.
        SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
        UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
        sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY,
                GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);


        // Index of the page to open on: 0 Upcoming, 1 Shows, 2 Missed, 3 History, matching the
        // adapter's page order.
        int tabIndex = GlobalSettings.SICKBEARD_DEFAULT_TAB;
        MySBPagerAdapter adapter = new MySBPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.horizontalPager);
        myPager.setAdapter(adapter);
        // With four pages, a limit of 4 keeps every page instantiated, so the list and placeholder
        // fields set in instantiateItem stay attached to live views.
        myPager.setOffscreenPageLimit(4);
        myPager.setCurrentItem(tabIndex);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabindicator);
        tabs.setViewPager(myPager);

        // The page-change callbacks do nothing; the tab strip only needs the listener slot filled.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items carry no ids; onOptionsItemSelected matches them by title text, so any title
        // change must be made in both places.
        menu.add("Clear History...").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Restart Sick Beard").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Refresh").setIcon(
                R.drawable.ic_refresh_material)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon shows the current filter state: eye-off while filtering, eye otherwise.
        // ToggleSmartFilter swaps it later.
        if (mSmartFilterEnabled) {
            menu.add("Smart Filter").setIcon(R.drawable.ic_eye_off)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add("Smart Filter").setIcon(R.drawable.ic_eye)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        menu.add("Add").setIcon(R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only Refresh sets result, so it is the only title that returns true here; the other
        // handled titles run their action and then still reach super.onOptionsItemSelected.
        if (item.getTitle().equals("Refresh")) {
            LoadShowsList();
            LoadAiringSoonList();
            LoadHistoryList();
            result = true;
        } else if (item.getTitle().equals("Update Show Cover Art")) {
            LoadShowsList();
            LoadAiringSoonList();
        } else if (item.getTitle().equals("Clear History...")) {
            ShowClearHistoryDialog();
        } else if (item.getTitle().equals("Restart Sick Beard")) {
            RestartSickbeard();
        } else if (item.getTitle().equals("Add")) {
            AddShow();
        } else if (item.getTitle().equals("Smart Filter")) {
            // The item is stored before ToggleSmartFilter runs, because that method sets its icon
            // and would hit a null reference otherwise.
            if (smartFilterMenuItem == null)
                smartFilterMenuItem = item;
            ToggleSmartFilter();
        }

        if (result)
            return result;

        return super.onOptionsItemSelected(item);
    }

    private void ShowClearHistoryDialog() {
        // Dialog position 0 clears the whole history and position 1 trims it; onSelection maps
        // these to ClearHistory(false) and ClearHistory(true).
        String[] items = new String[2];
        items[0] = "Clear all history";
        items[1] = "Clear entries > 30 days old";
        new MaterialDialog.Builder(this)
                .title("Clear options...")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence text) {
                        if (i == 0)
                            ClearHistory(false);
                        else if (i == 1)
                            ClearHistory(true);
                    }
                }).show();
    }

    /**
     * greatThan30 selects historyTrim instead of historyClear. The task returns the API's Boolean
     * on completion, or the exception message as a String.
     */
    private void ClearHistory(final boolean greatThan30) {
        final SickbeardView activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Object result = null;
                try {
                    if (!greatThan30)
                        result = sickbeardApi.historyClear();
                    else
                        result = sickbeardApi.historyTrim();
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so the result is
                    // always non-null and onPostExecute can tell a failure by its type.
                    result = String.valueOf(e.getMessage());
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                if (res instanceof String)
                    AppMsg.Show(activity, (String) res, AppMsg.STYLE_ALERT);
                else {
                    // A non-String result is cast to Boolean and unboxed. True reloads the history
                    // page and shows a blue three-second confirmation; false shows an alert worded
                    // for clear or trim.
                    Boolean result = (Boolean) res;
                    if (result) {
                        LoadHistoryList();
                        if (!greatThan30)
                            AppMsg.Show(activity, "Sick Beard's history has been cleared.", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                        else
                            AppMsg.Show(activity, "Sick Beard's history has been trimmed.", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                    } else if (!greatThan30)
                        AppMsg.Show(activity, "ERROR: couldn't clear Sick Beard's history.  Try again.", AppMsg.STYLE_ALERT);
                    else
                        AppMsg.Show(activity, "ERROR: couldn't trim Sick Beard's history.  Try again.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
    }

    public void AddShow() {
        Intent i = new Intent(this, SickbeardAddShowView.class);
        startActivity(i);
    }
    
    @Override
    public void onPause() {
        // Every tracked task is cancelled with interruption. Cancelled AsyncTasks skip
        // onPostExecute, so their results do not touch views after the pause. The list is then
        // emptied and the full show list is cached.
        super.onPause();
        for (int i = 0; i < asyncTasks.size(); i++) {
            if (!asyncTasks.get(i).isCancelled())
                asyncTasks.get(i).cancel(true);
        }
        asyncTasks.clear();
        SaveShowsToFile();
    }

    /**
     * Runs when the bus posts a server switch. While Sick Beard is enabled for the new server, the
     * client is rebuilt from the new settings and all three data sets are reloaded from it.
     */
    public void onEvent(ServerSwitchedEvent event) {
        if (SettingsLauncherView.IsSickBeardEnabled(getApplicationContext(), false)) {
            NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SICKBEARD);
            SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
            UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
            sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY,
                    GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);
            LoadShowsList();
            LoadAiringSoonList();
            LoadHistoryList();
            Log.e("sds", "SickBeard View - Server Refreshed");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops server-switch events from reaching a stopped activity; onStart
        // registers again.
        Helpers.getBus().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Helpers.getBus().register(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // When Sick Beard is disabled the user is sent to NZBView. NEW_TASK plus CLEAR_TASK
        // empties the task stack, so back does not return here.
        if (!SettingsLauncherView.IsSickBeardEnabled(this, true) ) {
            Intent i = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            this.overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.fade_out);
        }else {
            // After a settings change flagged through ActivitiesBridge, the navigation bar is
            // reloaded and the client is rebuilt from the updated connection settings.
            if (ActivitiesBridge.reloadNavBar) {
                ReloadNavBar();
                SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
                UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
                sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY,
                        GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);
                NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SICKBEARD);
            }

            // The shared flag is cleared before the load starts, so one request from another
            // screen triggers only one reload.
            if (ActivitiesBridge.needsUpdate) {
                ActivitiesBridge.needsUpdate = false;
                LoadShowsList();
            }

            // A theme can only be applied at creation, so a changed theme setting finishes this
            // instance and starts a fresh one of the same class.
            if (!GlobalSettings.SICKBEARD_THEME.equalsIgnoreCase(previousTheme)) {
                finish();
                startActivity(new Intent(this, this.getClass()));
            }

            // These checks need the shows page to exist. Each of the first three branches pairs a
            // layout value with the view that layout uses and reloads when that view is GONE,
            // which means the adapters were built for another layout. Any case the first three do
            // not match falls to the last branch, which reloads when the standard list is hidden.
            if (showsListView != null && showGridView != null) {
                if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_new") && showsListView.getVisibility() == View.GONE)
                    LoadShowsList();
                else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new") && showsListView.getVisibility() == View.GONE)
                    LoadShowsList();
                else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("posters_new") && showGridView.getVisibility() == View.GONE)
                    LoadShowsList();
                else if (showStandardListView.getVisibility() == View.GONE)
                    LoadShowsList();
            }
            
            // Upcoming and missed episodes are fetched again on every resume.
            LoadAiringSoonList();
        }
    }


    private void ToggleSmartFilter() {
        SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(getApplicationContext());

        // The first use shows an explanation dialog once per server. The flag is committed to
        // preferences and mirrored in the field, so later toggles skip the dialog.
        if (firstTimeSmartFilter) {
            new MaterialDialog.Builder(this)
                    .title("Smart Filter")
                    .content("Smart Filter auto-hides TV Shows that are either paused or have ended within the SHOWS tab to make managing your ongoing shows easier.")
                    .positiveText("DISMISS")
                    .positiveColorRes(R.color.sickbeard_color_bright)
                    .iconRes(R.drawable.ic_eye_off).show();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("firstTimeSmartFilter", false);
            editor.commit();
            firstTimeSmartFilter = false;
        }

        // Nothing changes until a show list exists, so a tap before the first load leaves the
        // filter state, the icon and the stored preference as they were.
        if (showList != null && totalShowList != null) {
            // Turning the filter on removes shows from showList in place. Turning it off refills
            // showList from totalShowList, which the filter never touches.
            if (!mSmartFilterEnabled) {
                PerformSmartFilter();
                mSmartFilterEnabled = true;
                smartFilterMenuItem.setIcon(R.drawable.ic_eye_off);
            } else {
                showList.clear();
                showList.addAll(totalShowList);
                mSmartFilterEnabled = false;
                smartFilterMenuItem.setIcon(R.drawable.ic_eye);
            }

            // Sorts by lower-cased name with every "The " removed, not only a leading one. For
            // example "The Office" compares as "office" and sorts after "Archer", and "Into The
            // Badlands" compares as "into badlands". The sort runs in both directions because the
            // refill from totalShowList restores the server order.
            Collections.sort(showList, new Comparator<Show>() {
                @Override
                public int compare(Show arg0, Show arg1) {
                    return arg0.showName.replace("The ", "").toLowerCase()
                            .compareTo(arg1.showName.replace("The ", "").toLowerCase().toString());
                }
            });

            // Stored in the current server's preferences so onCreate and later loads start in the
            // same filter state.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("SickBeardSmartFilterEnabled", mSmartFilterEnabled);
            editor.commit();
            UpdateTVShowsList();
        }
    }

    /**
     * Filters showList in place and re-sorts it by name. It is called after totalShowList has been
     * refilled, so the removed shows can be restored later.
     */
    private void PerformSmartFilter() {
        if (showList != null) {
            for (int i = 0; i < showList.size(); i++) {
                // && binds tighter than ||, so a show is removed when it is paused, or when it has
                // a non-null status equal to "ended" in any case. A show with a null status is
                // kept unless paused.
                if (showList.get(i).paused || showList.get(i).status != null && showList.get(i).status.equalsIgnoreCase("ended")) {
                    showList.remove(i);
                    // Stepping back re-examines the slot that the removal shifted the next show
                    // into. For [A paused, B paused, C]: i=0 removes A, i returns to 0, B now at 0
                    // is removed, and C is kept.
                    i--;
                }
            }

            Collections.sort(showList, new Comparator<Show>() {
                @Override
                public int compare(Show arg0, Show arg1) {
                    return arg0.showName.replace("The ", "").toLowerCase()
                            .compareTo(arg1.showName.replace("The ", "").toLowerCase().toString());
                }
            });
        }
    }

    /**
     * Shows the cached library at once, then starts fresh loads that replace it. With no readable
     * cache it only starts the loads.
     */
    public void CacheLoadShowsList() {
        showList = GetShowsFromFile();
        if (showList != null) {
            totalShowList.clear();
            totalShowList.addAll(showList);

            if (mSmartFilterEnabled)
                PerformSmartFilter();
            else
            {
                Collections.sort(showList, new Comparator<Show>() {
                    @Override
                    public int compare(Show arg0, Show arg1) {
                        return arg0.showName.replace("The ", "").toLowerCase()
                                .compareTo(arg1.showName.replace("The ", "").toLowerCase().toString());
                    }
                });
            }


            // Used without a null check, so this method relies on being called after the shows
            // page fields are assigned, as instantiateItem does.
            notConnectedMessageTVShows.setVisibility(View.GONE);

            // Same layout choice as LoadShowsList: one view is made visible and given an adapter
            // over showList, and the other two are hidden.
            if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("posters_new")) {
                showsListView.setVisibility(View.GONE);
                showStandardListView.setVisibility(View.GONE);
                showGridView.setVisibility(View.VISIBLE);
                showGridView.setAdapter(new Sickbeard_ShowGridListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_shows_grid, showList, sickbeardApi));
            } else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_new")) {
                showGridView.setVisibility(View.GONE);
                showStandardListView.setVisibility(View.GONE);
                showsListView.setVisibility(View.VISIBLE);
                showsListView
                        .setAdapter(new SickbeardShowBannerListAdapter(getApplicationContext(),
                                R.id.sickbeard_main_pager_showsstandard_list, showList, sickbeardApi));
            } else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new")) {
                showGridView.setVisibility(View.GONE);
                showStandardListView.setVisibility(View.GONE);
                showsListView.setVisibility(View.VISIBLE);
                showsListView
                        .setAdapter(new SickbeardShowBannerNoTitleListAdapter(getApplicationContext(),
                                R.id.sickbeard_main_pager_showsstandard_list, showList, sickbeardApi));
            } else {
                showGridView.setVisibility(View.GONE);
                showsListView.setVisibility(View.GONE);
                showStandardListView.setVisibility(View.VISIBLE);
                showStandardListView
                        .setAdapter(new SickbeardShowStandardListAdapter(getApplicationContext(),
                                R.id.sickbeard_main_pager_showsstandard_list, showList, false, sickbeardApi, this));
            }
            // The cached list is displayed first; LoadAiringSoonList and LoadShowsList then fetch
            // server data, and the new show list replaces this one when it arrives.
            UpdateTVShowsList();
            LoadAiringSoonList();
            LoadShowsList();
        } else {
            LoadShowsList();
            LoadAiringSoonList();
        }
    }
    
    /**
     * Fetches the library and rebuilds the visible shows view. Every call starts a new tracked
     * task, so overlapping calls each replace the adapter when they finish.
     */
    public void LoadShowsList() {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result = null;
                ArrayList<Show> shows = null;
                try {
                    // One request for the list plus one poster request per show, so 20 shows cost
                    // 21 calls. result is set before the poster loop, so a failing poster call
                    // still returns the list, with posters filled only up to that show. A failure
                    // in shows() leaves result null.
                    shows = sickbeardApi.shows();
                    result = shows;
                    for (int x = 0; x < shows.size(); x++)
                      shows.get(x).posterUrl = sickbeardApi.showGetPoster(shows.get(x).id).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
            
            @Override
            protected void onPostExecute(Object res) {
              // A null result leaves the current lists and adapters in place; only
              // UpdateTVShowsList runs below.
              if (res != null) {
                if (res instanceof ArrayList) {
                  // The full list is copied into totalShowList before any filtering, so the smart
                  // filter only ever shrinks showList.
                  showList = (ArrayList<Show>) res;
                  totalShowList.clear();
                  totalShowList.addAll(showList);
                if (showList != null) {
                    if (mSmartFilterEnabled)
                        PerformSmartFilter();
                    else {
                        Collections.sort(showList, new Comparator<Show>() {
                            @Override
                            public int compare(Show arg0, Show arg1) {
                                // This comparator accepts null shows and names and reports them
                                // equal to anything. Collections.sort is stable, so such entries
                                // keep their relative order among the sorted names.
                                if (arg0 != null && arg0.showName != null && arg1 != null && arg1.showName != null)
                                    return arg0.showName.replace("The ", "")
                                            .toLowerCase()
                                            .compareTo(
                                                    arg1.showName
                                                            .replace("The ",
                                                                    "")
                                                            .toLowerCase()
                                                            .toString());
                                return 0;
                            }
                        });
                    }

                    // Each view is null-checked because the shows page may not have been
                    // instantiated when the fetch completes.
                    if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT
                            .equals("posters_new")) {

                        if (showsListView != null)
                            showsListView.setVisibility(View.GONE);
                        if (showStandardListView != null)
                            showStandardListView.setVisibility(View.GONE);
                        if (showGridView != null) {
                            showGridView.setVisibility(View.VISIBLE);
                            showGridView.setAdapter(new Sickbeard_ShowGridListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_shows_grid, showList, sickbeardApi));
                        }

                    } else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_new")) {
                        if (showGridView != null)
                            showGridView.setVisibility(View.GONE);
                        if (showStandardListView != null)
                            showStandardListView.setVisibility(View.GONE);
                        if (showsListView != null) {
                            showsListView.setVisibility(View.VISIBLE);
                            showsListView.setAdapter(new SickbeardShowBannerListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList, sickbeardApi));
                        }
                    } else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new")) {
                        if (showGridView != null)
                            showGridView.setVisibility(View.GONE);
                        if (showStandardListView != null)
                            showStandardListView.setVisibility(View.GONE);
                        if (showsListView != null) {
                            showsListView.setVisibility(View.VISIBLE);
                            showsListView.setAdapter(new SickbeardShowBannerNoTitleListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList, sickbeardApi));
                        }
                    } else {
                        if (showGridView != null)
                            showGridView.setVisibility(View.GONE);
                        if (showsListView != null)
                            showsListView.setVisibility(View.GONE);
                        if (showStandardListView != null) {
                            showStandardListView.setVisibility(View.VISIBLE);
                            showStandardListView.setAdapter(new SickbeardShowStandardListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList, false, sickbeardApi, activity));
                        }
                    }
                }
                }
              }
                // Runs even when the fetch failed, so the empty-list placeholder reflects the
                // current adapter. An exception from the refresh is shown to the user instead of
                // ending the activity.
                try {
                    UpdateTVShowsList();
                }  catch (Exception ex) {
                    AppMsg.Show(activity, "A critical error has occured: " + ex.getMessage() + ".  Please update to the latest Sick Beard and contact me via the submit feedback feature.", AppMsg.STYLE_ALERT);
                }


            }
        }.execute();
        // Tracked only after execute() has started it, so onPause can cancel it.
        asyncTasks.add(task);
    }

    /**
     * Fetches future episodes sorted by date. The single response fills both the Upcoming and the
     * Missed pages.
     */
    public void LoadAiringSoonList() {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
                // The refresh indicator shows while the request runs and is hidden first thing in
                // onPostExecute, whatever the outcome.
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result = null;
                try {
                    result = sickbeardApi.future(FutureEpisodes.SortEnum.DATE);
                } catch (Exception e) {
                    // On failure the trace is printed and result stays null, unless printing
                    // itself throws, in which case that message becomes the result. Either way
                    // onPostExecute only shows FutureEpisodes results, so a failed load changes
                    // nothing on screen.
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        result = ex.getMessage();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                HideRefreshBar();
                if (res != null) {
                    if (res instanceof FutureEpisodes) {
                        FutureEpisodes futureEpisodesList = (FutureEpisodes) res;
                        if (futureEpisodesList != null) {
                            // Upcoming rows are today's episodes, then the soon ones, then, only
                            // when SICKBEARD_SHOW_LATER_IN_AIRING_SOON is set, the later ones, in
                            // that order.
                            ArrayList<FutureEpisode> allFutureEpisodes = new ArrayList<FutureEpisode>();
                            allFutureEpisodes
                                    .addAll(futureEpisodesList.today);
                            allFutureEpisodes.addAll(futureEpisodesList.soon);
                            if (GlobalSettings.SICKBEARD_SHOW_LATER_IN_AIRING_SOON)
                                allFutureEpisodes
                                        .addAll(futureEpisodesList.later);

                            // Data has arrived, so the connecting placeholders on every page are
                            // hidden, not only those of the two episode pages.
                            UpdateAllConnectedMessages(false);

                            if (airingSoonListView != null) {
                                airingSoonListView
                                        .setAdapter(new SickbeardAiringSoonListAdapter(
                                                getApplicationContext(),
                                                R.id.sickbeard_main_pager_airingsoon_list,
                                                allFutureEpisodes, sickbeardApi, activity));
                                UpdateAiringSoonList();
                            }
                            // The missed group of the same response feeds the Missed page, so this
                            // load also serves that page.
                            if (justAiredListView != null) {
                                justAiredListView
                                        .setAdapter(new SickbeardJustAiredListAdapter(
                                                getApplicationContext(),
                                                R.id.sickbeard_main_pager_justaired_list,
                                                (ArrayList<FutureEpisode>) futureEpisodesList.missed, sickbeardApi, activity));
                                UpdateJustAiredList();
                            }
                        }
                    }
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Fetches the server's download history. A failure returns the exception message, which is
     * shown prefixed with "ERROR: ".
     */
    public void LoadHistoryList() {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result = null;
                try {
                    result = sickbeardApi.history();
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        // String.valueOf turns a null message into "null", so a failed request
                        // still yields a String and reaches the error branch.
                        result = String.valueOf(e.getMessage());
                    } catch (Exception ex) {
                        result = ex.getMessage();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                HideRefreshBar();
                if (res != null) {
                    if (res instanceof History) {
                        History historyEpisodeList = (History) res;
                        if (historyEpisodeList != null) {
                            if (historyListView != null) {
                                historyListView
                                        .setAdapter(new SickbeardHistoryListAdapter(
                                                getApplicationContext(),
                                                R.id.sickbeard_main_pager_history_list,
                                                historyEpisodeList.items));
                                // Refreshes the placeholders after the new adapter is set, so an
                                // empty history shows its no-items message.
                                UpdateHistoryList();
                            }
                        }
                    } else if (res instanceof String)
                        AppMsg.Show(activity, "ERROR: " + (String) res, AppMsg.STYLE_ALERT);
                }

            }
        }.execute();
        asyncTasks.add(task);
    }

    @Override
    public void onClick(View v) {
        // The search buttons of the Missed and Upcoming rows share one handler. The menu button of
        // a standard shows row opens the context menu for that row.
        if (v.getId() == R.id.sickbeard_justaired_listitem_searchbutton)
            missedSearchButtonClicked(v);
        else if (v.getId() == R.id.sickbeard_airingsoon_listitem_searchbutton)
            missedSearchButtonClicked(v);
        else if (v.getId() == R.id.sickbeard_showstandard_listitem_menubutton)
            showStandardListView.showContextMenuForChild(v);
    }

    private void RemoveShow(final Show show) {
        // Indeterminate progress dialog. Cancelling it cancels the delete task (see onPreExecute).
        final MaterialDialog progressDialog = new MaterialDialog.Builder(SickbeardView.this)
                .content("Removing " + show.showName)
                .progress(true, 0)
                .show();

        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
                // The task keeps a reference to itself so the dialog's cancel listener can cancel
                // it. A cancelled task skips onPostExecute, and the dialog closes itself on
                // cancel.
                final AsyncTask<Integer, Void, Object> o = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((AsyncTask) o).cancel(true);
                        }
                    });
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result;
                try {
                    // Returns the API's Boolean, or the exception message as a String, which
                    // onPostExecute tells apart by type.
                    result = sickbeardApi.showDelete(show.id);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    result = String.valueOf(e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                    if (res instanceof String) {
                        progressDialog.dismiss();
                        AppMsg.Show(activity, (String) res, AppMsg.STYLE_ALERT);
                    } else {
                        Boolean result = (Boolean) res;
                        if (result) {
                            progressDialog.dismiss();
                            Crouton.makeText(activity, "Removed "
                                    + show.showName,
                                    CroutonHelper.SABnzbd_SUCCESS,
                                    R.id.topportion).show();
                            // The show is dropped from both lists so that turning the filter off,
                            // or the next cache save, cannot bring it back.
                            showList.remove(show);
                            totalShowList.remove(show);
                            UpdateTVShowsList();
                        } else {
                            progressDialog.dismiss();
                            Crouton.makeText(activity, "Couldn't remove "
                                    + show.showName,
                                    CroutonHelper.SABnzbd_FAILURE,
                                    R.id.topportion).show();
                        }
                    }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * isGoingToPause true pauses the show and false resumes it. The task is not added to
     * asyncTasks, so onPause does not cancel it.
     */
    private void TogglePauseResumeShow(final Show show, final Boolean isGoingToPause) {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
                
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result;
                try {
                    result = sickbeardApi.showPause(show.id, isGoingToPause);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    result = String.valueOf(e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                if (res instanceof String)
                    AppMsg.Show(activity, (String) res, AppMsg.STYLE_ALERT);
                else {
                    Boolean result = (Boolean) res;
                    if (result) {
                        if (isGoingToPause)
                            Crouton.makeText(activity, "Show has been paused",
                                CroutonHelper.SABnzbd_SUCCESS,
                                R.id.topportion).show();
                        else
                            Crouton.makeText(activity, "Show has been resumed.",
                                CroutonHelper.SABnzbd_SUCCESS,
                                R.id.topportion).show();
                        // Only after the server confirms is the local flag changed, so the
                        // long-press menu then offers the opposite action. totalShowList holds the
                        // same Show objects, because addAll copies references, so the cache sees
                        // the change. With the filter on, a newly paused show stays listed until
                        // the filter runs again.
                        show.paused = isGoingToPause;
                        UpdateTVShowsList();
                    } else {
                        if (isGoingToPause)
                            Crouton.makeText(activity, "Couldn't pause show.  Try again.",
                                    CroutonHelper.SABnzbd_FAILURE,
                                    R.id.topportion).show();
                        else
                            Crouton.makeText(activity, "Couldn't resume show.  Try again.",
                                    CroutonHelper.SABnzbd_FAILURE,
                                    R.id.topportion).show();
                    }
                }
            }
        }.execute();
    }    

    public void missedSearchButtonClicked(View v) {
        ImageButton button = (ImageButton)v;
        // Expects the button's tag to hold the FutureEpisode of its row. A missing tag only
        // produces a toast asking for a refresh.
        FutureEpisode episode = (FutureEpisode)button.getTag();
        if(episode != null) {
            // The "Searching" status appears on screen because ForceManualEpisodeSearch refreshes
            // both episode lists in its onPreExecute.
            episode.show_status = "Searching";
            ForceManualEpisodeSearch(episode.tvdbid, episode.season, episode.episode, button);
        }
        else {
            Toast.makeText(getApplicationContext(), "This shouldn't happen.  Try refreshing.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to search for one episode, with the ids sent as strings. The outcome is
     * written as show_status on the episode held in the button's tag: "Error", "Found" or
     * "NotFound".
     */
    public void ForceManualEpisodeSearch(final int tvbid, final int season, final int episode,
            final ImageButton searchButton) {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
                UpdateJustAiredList();
                UpdateAiringSoonList();
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result;
                try {
                    result = sickbeardApi.episodeSearch(
                            String.valueOf(tvbid),
                            String.valueOf(season),
                            String.valueOf(episode));
                } catch (Exception e) {
                    result = String.valueOf(e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                // A String result is the exception message. It is shown as an alert, and the
                // episode is marked "Error".
                if (res instanceof String) {
                        AppMsg.Show(activity, (String) res, AppMsg.STYLE_ALERT);
                        ((FutureEpisode)searchButton.getTag()).show_status = "Error";
                        UpdateJustAiredList();
                        UpdateAiringSoonList();
                }
                    else {
                        Boolean result = (Boolean) res;
                        // When the episode is found, the Upcoming and Missed data are fetched
                        // again from the server rather than just redrawn. When it is not found,
                        // both lists are only redrawn to show "NotFound".
                        if (result) {
                            Toast.makeText(getApplicationContext(),
                            "Found episode!", Toast.LENGTH_SHORT).show();
                            ((FutureEpisode)searchButton.getTag()).show_status = "Found";
                            UpdateJustAiredList();
                            LoadAiringSoonList();
                        } else {
                            Toast.makeText(getApplicationContext(),
                            "Could not find episode!", Toast.LENGTH_SHORT).show();
                            ((FutureEpisode)searchButton.getTag()).show_status = "NotFound";
                            UpdateJustAiredList();
                            UpdateAiringSoonList();
                        }
                    }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Redraws the Missed list and shows its placeholder when the adapter has fewer than one row.
     * With no adapter set yet, the placeholder is hidden.
     */
    public void UpdateJustAiredList() {
        if (justAiredListView != null) {
            if (justAiredListView.getAdapter() != null)
                ((BaseAdapter) justAiredListView.getAdapter())
                        .notifyDataSetChanged();

            if (justAiredListView.getAdapter() != null
                    && justAiredListView.getAdapter().getCount() < 1
                    && noJustAiredMessage != null)
                noJustAiredMessage.setVisibility(View.VISIBLE);
            else if (noJustAiredMessage != null)
                noJustAiredMessage.setVisibility(View.GONE);
        }
    }

    /**
     * showsListView being non-null shows the shows page exists. The view that is refreshed follows
     * the layout setting, the same way the loaders choose it.
     */
    public void UpdateTVShowsList() {
        if (showsListView != null) {
            if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_new") || GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new")) {
                if (showsListView.getAdapter() != null) {
                    ((BaseAdapter) showsListView.getAdapter())
                            .notifyDataSetChanged();
    
                    if (showsListView.getAdapter() != null
                            && showsListView.getAdapter().getCount() < 1
                            && noTVShowsMessage != null)
                        noTVShowsMessage.setVisibility(View.VISIBLE);
                    else if (noTVShowsMessage != null)
                        noTVShowsMessage.setVisibility(View.GONE);
                }
                else {
                    // Unlike the episode pages, a shows view with no adapter yet counts as empty
                    // and shows the no-shows message.
                    noTVShowsMessage.setVisibility(View.VISIBLE);
                }
            } else if (GlobalSettings.SICKBEARD_SHOWS_VISUAL_LAYOUT.equals("posters_new")) {
              if (showGridView.getAdapter() != null) {
                  ((BaseAdapter) showGridView.getAdapter()).notifyDataSetChanged();

                  if (showGridView.getAdapter() != null && showGridView.getAdapter().getCount() < 1 && noTVShowsMessage != null)
                      noTVShowsMessage.setVisibility(View.VISIBLE);
                  else if (noTVShowsMessage != null)
                      noTVShowsMessage.setVisibility(View.GONE);
              }
              else
                  noTVShowsMessage.setVisibility(View.VISIBLE);
            }
            else {
                if (showStandardListView.getAdapter() != null) {
                    ((BaseAdapter) showStandardListView.getAdapter())
                            .notifyDataSetChanged();
        
                    if (showStandardListView.getAdapter() != null
                            && showStandardListView.getAdapter().getCount() < 1
                            && noTVShowsMessage != null)
                        noTVShowsMessage.setVisibility(View.VISIBLE);
                    else if (noTVShowsMessage != null)
                        noTVShowsMessage.setVisibility(View.GONE);
                }
                else
                    noTVShowsMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same logic as UpdateJustAiredList, for the Upcoming list and its placeholder.
     */
    public void UpdateAiringSoonList() {
        if (airingSoonListView != null) {
            if (airingSoonListView.getAdapter() != null)
                ((BaseAdapter) airingSoonListView.getAdapter())
                        .notifyDataSetChanged();

            if (airingSoonListView.getAdapter() != null
                    && airingSoonListView.getAdapter().getCount() < 1
                    && noAiringSoonMessage != null)
                noAiringSoonMessage.setVisibility(View.VISIBLE);
            else if (noAiringSoonMessage != null)
                noAiringSoonMessage.setVisibility(View.GONE);
        }
    }

    public void UpdateHistoryList() {
        if (historyListView != null) {
            // Calling this means history data has arrived, so the connecting placeholders on all
            // pages are hidden first.
            UpdateAllConnectedMessages(false);
            if (historyListView.getAdapter() != null)
                ((BaseAdapter) historyListView.getAdapter())
                        .notifyDataSetChanged();

            if (historyListView.getAdapter() != null
                    && historyListView.getAdapter().getCount() < 1
                    && noHistoryMessage != null)
                noHistoryMessage.setVisibility(View.VISIBLE);
            else if (noHistoryMessage != null)
                noHistoryMessage.setVisibility(View.GONE);
        }
    }
    
    /**
     * visible true shows the connecting placeholder of every built page and false hides them.
     * Every call in this class passes false. Any exception from the views is ignored.
     */
    public void UpdateAllConnectedMessages(boolean visible) {
      try {
        if (visible) {
          if (notConnectedMessageJustAired != null)
            notConnectedMessageJustAired.setVisibility(View.VISIBLE);
          if (notConnectedMessageAiringSoon != null)
            notConnectedMessageAiringSoon.setVisibility(View.VISIBLE);
          if (notConnectedMessageTVShows != null)
            notConnectedMessageTVShows.setVisibility(View.VISIBLE);
          if (notConnectedMessageHistory != null)
            notConnectedMessageHistory.setVisibility(View.VISIBLE);
        }
        else {
          if (notConnectedMessageJustAired != null)
            notConnectedMessageJustAired.setVisibility(View.GONE);
          if (notConnectedMessageAiringSoon != null)
            notConnectedMessageAiringSoon.setVisibility(View.GONE);
          if (notConnectedMessageTVShows != null)
            notConnectedMessageTVShows.setVisibility(View.GONE);
          if (notConnectedMessageHistory != null)
            notConnectedMessageHistory.setVisibility(View.GONE);
        }
      } catch (Exception ex) {}
    }
    
    /**
     * Asks the server to restart. The outcome is reported the same way as history clearing: an
     * error String or a Boolean result.
     */
    private void RestartSickbeard() {
        final SickbeardView activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {

            @Override
            protected void onPreExecute() {
                
            }

            @Override
            protected Object doInBackground(Integer... args) {
                Object result;
                try {
                    result = sickbeardApi.sbRestart();
                } catch (Exception e) {
                    result = String.valueOf(e.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object res) {
                if (res instanceof String)
                                    AppMsg.Show(activity, (String) res, AppMsg.STYLE_ALERT);
                else {
                    Boolean result = (Boolean)res;
                    // True means the server accepted the request; the message says only that a
                    // restart is under way.
                    if (result)
                                        AppMsg.Show(activity,
                        "Restarting Sick Beard...", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                    else
                                        AppMsg.Show(activity,
                        "ERROR: couldn't restart Sick Beard.  Try again.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Serializes the full, unfiltered list to the app-private "showscache.bin", so filtering never
     * shrinks the cache. A null or empty list skips the write and leaves the last good cache in
     * place. ObjectOutputStream requires Show to be serializable.
     */
    public void SaveShowsToFile() {

        if (totalShowList != null && totalShowList.size() > 0) {
            FileOutputStream fos = null;
            try {
                fos = openFileOutput("showscache.bin", Context.MODE_PRIVATE);

                ObjectOutputStream os = new ObjectOutputStream(fos);

                os.writeObject(totalShowList);
                // Closing the object stream also closes fos. The close in finally covers failures
                // before this point and is a no-op afterwards.
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the list written by SaveShowsToFile. A missing, unreadable or incompatible file yields
     * null, which CacheLoadShowsList treats as having no cache.
     */
    public ArrayList<Show> GetShowsFromFile() {
        ArrayList<Show> shows = null;
        String FILENAME = "showscache.bin";
        FileInputStream fileStream = null;
        try {
            fileStream = openFileInput(FILENAME);
            ObjectInputStream os = new ObjectInputStream(fileStream);
            // Unchecked cast: the file is trusted to hold the ArrayList<Show> that SaveShowsToFile
            // wrote.
            shows = (ArrayList<Show>) os.readObject();
            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return shows;
    }
    
    /**
     * Builds the four pages on demand. Each page's views are stored in activity fields, and the
     * page's first data load is started from here.
     */
    private class MySBPagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            // Fixed page count. It must match the positions in instantiateItem and getPageTitle.
            return 4;
        }
        
        /**
         * Set from the pager each time a page is built; nothing else in this class reads it.
         */
        private Context context;
        
        @Override
        public Object instantiateItem(View collection, int position) {
            
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            context = collection.getContext();
            int resId = 0;
            // Position order is Upcoming, Shows, Missed, History, the same order as the titles in
            // getPageTitle.
            switch (position) {
                case 0:
                    resId = R.layout.sickbeard_main_pager_airingsoon;
                    break;
                case 1:
                    resId = R.layout.sickbeard_main_pager_shows;
                    break;
                case 2:
                    resId = R.layout.sickbeard_main_pager_justaired;
                    break;
                case 3:
                    resId = R.layout.sickbeard_main_pager_history;
                    break;
            }
            // Inflated without a parent; the pager attaches it below through addView.
            View view = inflater.inflate(resId, null);

            // Each branch needs both the expected position and a marker view from that page's
            // layout. A page that fails the check is still added, but no fields are set and no
            // load starts.
            if (view.findViewById(R.id.sickbeard_main_pager_showsstandard_list) != null
                    && position == 1) {



                showGridView = (GridView) view
                        .findViewById(R.id.sickbeard_main_pager_shows_grid);
                showGridView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                Intent i = new Intent(
                                        getApplicationContext(),
                                        SickbeardShowDetailView.class);
                                // The tapped Show is handed to the detail screen through
                                // ActivitiesBridge rather than through the Intent, and is set
                                // before the activity starts.
                                ActivitiesBridge.setObject(showGridView.getAdapter().getItem(
                                        position));
                                startActivity(i);
                                SickbeardView.this.overridePendingTransition(
                                        R.anim.blow_up_enter,
                                        R.anim.blow_up_exit);
                            }
                        });

                showsListView = (ListView) view
                        .findViewById(R.id.sickbeard_main_pager_shows_list);
                showsListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        Intent i = new Intent(
                                getApplicationContext(),
                                SickbeardShowDetailView.class);
                        ActivitiesBridge.setObject(showsListView.getAdapter().getItem(
                                position));
                        startActivity(i);
                        SickbeardView.this.overridePendingTransition(
                                R.anim.blow_up_enter,
                                R.anim.blow_up_exit);
                    }
                });

                showStandardListView = (ListView) view
                        .findViewById(R.id.sickbeard_main_pager_showsstandard_list);
                showStandardListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                Intent i = new Intent(
                                        getApplicationContext(),
                                        SickbeardShowDetailView.class);
                                ActivitiesBridge.setObject(showStandardListView.getAdapter().getItem(
                                        position));
                                startActivity(i);
                                SickbeardView.this.overridePendingTransition(
                                        R.anim.blow_up_enter,
                                        R.anim.blow_up_exit);
                            }
                        });

                if (view.findViewById(R.id.sickbeard_main_pager_shows_noitems) != null) {
                    noTVShowsMessage = (LinearLayout) view.findViewById(R.id.sickbeard_main_pager_shows_noitems);
                }
                if (view.findViewById(R.id.sickbeard_main_pager_shows_connecting) != null) {
                    notConnectedMessageTVShows = (LinearLayout) view.findViewById(R.id.sickbeard_main_pager_shows_connecting);
                }

                // One long-press listener serves all three shows views; it finds the show by
                // position in showList.
                showStandardListView.setOnItemLongClickListener(showsLongClickListener);
                showGridView.setOnItemLongClickListener(showsLongClickListener);
                showsListView.setOnItemLongClickListener(showsLongClickListener);

                // The cache is read only while no shows are loaded, so a page rebuilt after a load
                // does not replace fresh data with the cached copy.
                if (showList == null || showList.size() == 0)
                   CacheLoadShowsList();
            } else if (view
                    .findViewById(R.id.sickbeard_main_pager_airingsoon_list) != null
                    && position == 0) {
                airingSoonListView = (ListView) view
                        .findViewById(R.id.sickbeard_main_pager_airingsoon_list);
                airingSoonListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        FutureEpisode futureEpisode = (FutureEpisode) airingSoonListView
                                .getAdapter().getItem(position);
                        Intent i = new Intent(
                                getApplicationContext(),
                                SickbeardShowDetailView.class);
                        // Episode rows pass only the tvdbid to the detail screen, not a Show
                        // object.
                        ActivitiesBridge.setObject(futureEpisode.tvdbid);
                        startActivity(i);
                        SickbeardView.this.overridePendingTransition(
                                R.anim.blow_up_enter,
                                R.anim.blow_up_exit);
                    }
                });
                if (view
                        .findViewById(R.id.sickbeard_main_pager_airingsoon_noitems) != null) {
                          noAiringSoonMessage = (LinearLayout)view.findViewById(R.id.sickbeard_main_pager_airingsoon_noitems);
                        }
                if (view.findViewById(R.id.sickbeard_main_pager_airingsoon_connecting) != null) {
                  notConnectedMessageAiringSoon = (LinearLayout) view.findViewById(R.id.sickbeard_main_pager_airingsoon_connecting);
                }
                // Upcoming data is loaded here only while showList is still empty.
                if (showList == null || showList.size() == 0)
                    LoadAiringSoonList();
            } else if (view
                    .findViewById(R.id.sickbeard_main_pager_justaired_list) != null
                    && position == 2) {
                justAiredListView = (ListView) view
                        .findViewById(R.id.sickbeard_main_pager_justaired_list);
                justAiredListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        FutureEpisode futureEpisode = (FutureEpisode) justAiredListView
                                .getAdapter().getItem(position);
                        Intent i = new Intent(
                                getApplicationContext(),
                                SickbeardShowDetailView.class);
                        ActivitiesBridge.setObject(futureEpisode.tvdbid);
                        startActivity(i);
                        SickbeardView.this.overridePendingTransition(
                                R.anim.blow_up_enter,
                                R.anim.blow_up_exit);
                    }
                });
                if (view
                        .findViewById(R.id.sickbeard_main_pager_justaired_noitems) != null)
                    noJustAiredMessage = (LinearLayout) view
                            .findViewById(R.id.sickbeard_main_pager_justaired_noitems);
                if (view
                        .findViewById(R.id.sickbeard_main_pager_justaired_connecting) != null)
                    notConnectedMessageJustAired = (LinearLayout) view
                            .findViewById(R.id.sickbeard_main_pager_justaired_connecting);
                // The Missed page starts a library load while no shows are loaded. It fetches
                // episode data only if its own list has no adapter yet.
                if (showList == null || showList.size() == 0)
                   LoadShowsList();
                if (justAiredListView != null && justAiredListView.getAdapter() == null)
                    LoadAiringSoonList();
            } else if (view
                    .findViewById(R.id.sickbeard_main_pager_history_list) != null
                    && position == 3) {

                historyListView = (ListView) view
                        .findViewById(R.id.sickbeard_main_pager_history_list);
                if (view
                        .findViewById(R.id.sickbeard_main_pager_history_noitems) != null)
                    noHistoryMessage = (LinearLayout) view
                            .findViewById(R.id.sickbeard_main_pager_history_noitems);
                if (view
                        .findViewById(R.id.sickbeard_main_pager_history_connecting) != null)
                    notConnectedMessageHistory = (LinearLayout) view
                            .findViewById(R.id.sickbeard_main_pager_history_connecting);
                // History is fetched every time this page is built.
                LoadHistoryList();
            }
            
            ((ViewPager) collection).addView(view, 0);
            
            return view;
        }
        
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
            
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
            // destroys and rebuilds all of them.
            return POSITION_NONE;
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are identified by the View returned from instantiateItem.
            return arg0 == ((View) arg1);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            
            // Tab labels for the tab strip. Positions outside 0 to 3 get no title.
            return position == 0 ? "Upcoming" : position == 1 ? "Shows"
                    : position == 2 ? "Missed" : position == 3 ? "History" : null;
        }
        
        @Override
        public Parcelable saveState() {
            
            // No pager state is saved, so pages are rebuilt from the fields and loaders after
            // recreation.
            return null;
        }
        
    }

    /**
     * Long-press menu for a show. Ended shows offer only Remove, paused shows offer Resume and
     * Remove, and other shows offer Pause and Remove.
     */
    AdapterView.OnItemLongClickListener showsLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {
            // Looked up in showList by row position, the same list every shows adapter is given.
            final Show show = showList.get(position);
            final AdapterView adapterView = parent;
            // The position is copied to a final local for the dialog callbacks. The show is
            // fetched from showList again when a choice is made, so it follows the list as it is
            // at that moment.
            final int badWorkAroundPosition = position;
            CharSequence[] items;
            // This is an exact, case-sensitive match on "Ended", while the smart filter ignores
            // case.
            if (show.status.equals("Ended")) {
                items = new CharSequence[1];
                items[0] = "Remove";
            } else if (show.paused) {
                items = new CharSequence[2];
                items[0] = "Resume";
                items[1] = "Remove";
            } else {
                items = new CharSequence[2];
                items[0] = "Pause";
                items[1] = "Remove";
            }
            new MaterialDialog.Builder(adapterView.getContext())
                    .title(show.showName)
                    .negativeText("Cancel")
                    .items(items)
                    .titleColorRes(android.R.color.white)
                    .itemsColorRes(R.color.nzbdrone_lightgray_color)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View _view, int which, CharSequence text) {
                            // Choices are matched by their text, not by index, because the Remove
                            // item sits at index 0 or 1 depending on the menu built above.
                            if (text.toString().equalsIgnoreCase("Pause"))
                                TogglePauseResumeShow(showList.get(badWorkAroundPosition), true);
                            else if (text.toString().equalsIgnoreCase("Resume"))
                                TogglePauseResumeShow(showList.get(badWorkAroundPosition), false);
                            else if (text.toString().equalsIgnoreCase("Remove")) {
                                // Removal needs a second confirmation. Only the positive button
                                // calls RemoveShow.
                                new MaterialDialog.Builder(_view.getContext())
                                        .title("Remove " + showList.get(badWorkAroundPosition).showName)
                                        .content("Are you sure you want to remove this show?")
                                        .positiveColor(getResources().getColor(R.color.sickbeard_color_bright))
                                        .positiveText("Remove")
                                        .negativeText("Cancel")
                                        .callback(new MaterialDialog.ButtonCallback() {

                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                RemoveShow(showList.get(badWorkAroundPosition));
                                            }
                                        }).show();
                            }

                        }
                    })
                    .show();
            // Returning true consumes the long press, so the item click that opens the detail
            // screen does not also fire.
            return true;
        }
    };
}
