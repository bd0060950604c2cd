/*
 * Shows one Sick Beard series and lets the user act on it: reload its details, browse its seasons
 * with downloaded-episode counts, pause or resume it, force an update, edit it, remove it, set a
 * whole season's episode status, and open a sliding web panel for the show. The show arrives
 * through ActivitiesBridge in onCreate. Each onResume calls LoadFullShow; on success it fills the
 * season list, title and pause state, then GetSeasonsData fetches per-season episodes and
 * UpdateSeriesUIInfo writes the counts into the rows. Every server call runs in an AsyncTask that
 * returns true or an error message, and the tracked tasks are cancelled in onPause.
 */
package com.solvonix.sabconnect.sickbeard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowDetailSeasonListAdapter;
import com.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sickbeard.Episode;
import org.sickbeard.Season;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;

/**
 * Serves as the listener for the season rows' menu buttons through onClick, and receives its show
 * from whichever screen last stored one in ActivitiesBridge before starting it.
 */
public class SickbeardShowDetailView extends NZB360Activity implements View.OnClickListener {
    /**
     * The show being displayed. It starts as the bridged object or a placeholder built from an id,
     * and LoadFullShow replaces it with the server's copy. Background tasks and dialog callbacks
     * all read this one field, so a replacement changes what later actions act on.
     */
    Show show;
    /**
     * Client for the Sick Beard API, built once in onCreate from the saved connection settings;
     * every server call in this screen goes through it.
     */
    SickBeard sickbeardApi;
    ImageView showPoster;
    SlidingLayer imdbLayer;
    ListView seasonListView;
    WebView imdbWebView;
    /**
     * Only read in UpdatePauseResumeMenu, which renames it when it is non-null.
     */
    MenuItem pauseResumeMenu;
    FloatingActionMenu floatingActionMenu;
    FloatingActionButton toggleSeriesFABbutton;

    /**
     * Tasks that onPause cancels. LoadFullShow and RemoveShow add their tasks here; the other
     * AsyncTasks in this screen are not added.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
    /**
     * One handler shared by the four buttons in the floating action menu, dispatched by view id;
     * each branch closes the menu, animated or not, after starting its action.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nzbdrone_show_detail_view_fab_menu_item_removesseries:
                    removeSeriesClicked(v);
                    break;
                case R.id.nzbdrone_show_detail_view_fab_menu_item_forcefullupdate:
                    UpdateShow();
                    floatingActionMenu.close(true);
                    break;
                case R.id.nzbdrone_show_detail_view_fab_menu_item_monitorseries:
                    // Asks the server for the opposite of the current paused flag; show.paused
                    // itself only changes once the server confirms.
                    TogglePauseResumeShow(!show.paused);
                    floatingActionMenu.close(true);
                    break;
                case R.id.nzbdrone_show_detail_view_fab_menu_item_editseries:
                    Intent nSettings = new Intent(getApplicationContext(),
                            SickbeardEditSpecificShowView.class);
                    // The edit screen reads the show from ActivitiesBridge, so it must be stored
                    // before startActivity.
                    ActivitiesBridge.setObject(show);
                    startActivity(nSettings);
                    floatingActionMenu.close(false);
                    break;

                default:break;
            }
        }
    };
    /**
     * Per-season episode data from showSeasons, stored in server order. It stays null until
     * GetSeasonsData succeeds, and both UpdateSeriesUIInfo and ShowSeasonOptionsDialog do nothing
     * with it while it is null.
     */
    List<Season> seasonList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so this comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // The caller hands over either a full Show or just an Integer show id. Any other object
        // leaves show null, and the screen then finishes below.
        Object shouldBeAShow = ActivitiesBridge.getObject();
        if (shouldBeAShow instanceof Show)
            show = (Show) shouldBeAShow;
        else if (shouldBeAShow instanceof Integer) {
            // Placeholder for the id-only case. The empty season list and empty status are set so
            // the null checks in onResume pass and LoadFullShow can fetch the real data.
            show = new Show(null);
            show.id = shouldBeAShow.toString();
            show.seasonList = new ArrayList<Season>();
            show.status = "";
        }

        // Port and directory come from the port setting, and URL plus user and password from the
        // address setting; these feed the SickBeard client constructor together with the API key
        // and SSL flag.
        SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
        UrlAndAuth uAA = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
        sickbeardApi = new SickBeard(uAA.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY, GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, uAA.User, uAA.Pass);

        setContentView(R.layout.sickbeard_show_detail_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        SetUpNavBar();
        // SetUpNavBar runs before this check, so the navigation bar is set up even when the screen
        // is about to close.
        if (show == null)
            this.finish();
        else {

            imdbLayer = ((SlidingLayer) findViewById(R.id.nzbdrone_show_detail_view_imdblayer));
            imdbLayer.setShadowWidth(10);
            imdbLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
            imdbLayer.setSlidingEnabled(true);
            imdbLayer.setSlidingFromShadowEnabled(true);

            imdbLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {

                @Override
                public void onOpen() {
                }

                @Override
                public void onOpened() {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onClosed() {
                }

            });
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            // The panel is 88% of the screen width, capped at 500dp. For example, a 1080 px screen
            // at density 3 caps at 1500 px, keeps 1080, and 1080 × 0.88 = 950.4 rounds to 950 px.
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams imdbLayoutParams = imdbLayer.getLayoutParams();
            imdbLayoutParams.width = (int) Math.round(width * .88);
            imdbLayer.setLayoutParams(imdbLayoutParams);

            floatingActionMenu = (FloatingActionMenu) findViewById(R.id.nzbdrone_show_detail_view_fab);
            // Opening the menu dims the poster and relabels the pause button from the current
            // show.paused. Closing it fades the poster back in.
            floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
                @Override
                public void onMenuToggle(boolean opened) {
                    if (opened) {
                        FadeOutPoster();
                        if (show != null) {
                            String pauseString;
                            // The label offers the action the tap will perform: "Pause Series"
                            // with the outline icon while running, and "Resume Series" with the
                            // filled icon while paused.
                            if (!show.paused) {
                                pauseString = "Pause";
                                toggleSeriesFABbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_outline_white_18dp));
                            }
                            else {
                                pauseString = "Resume";
                                toggleSeriesFABbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_white_18dp));
                            }
                            toggleSeriesFABbutton.setLabelText(pauseString + " Series");
                        }
                    } else {
                        FadeInPoster();
                    }
                }
            });

            // Assigned after the toggle listener is registered, which works because that listener
            // only runs when the user opens the menu after onCreate has finished.
            toggleSeriesFABbutton = (FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_monitorseries);
            toggleSeriesFABbutton.setOnClickListener(fabClickListener);
            FloatingActionButton forceFullUpdateFABbutton = (FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_forcefullupdate);
            forceFullUpdateFABbutton.setOnClickListener(fabClickListener);
            FloatingActionButton editSeriesFABbutton = (FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_editseries);
            editSeriesFABbutton.setOnClickListener(fabClickListener);
            FloatingActionButton removeSeriesFABbutton = (FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_removesseries);
            removeSeriesFABbutton.setOnClickListener(fabClickListener);

            showPoster = (ImageView) findViewById(R.id.sickbeard_show_detail_view_showposter);
            // Tapping the dimmed poster gives a quick way to close the open menu.
            showPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    floatingActionMenu.close(true);
                }
            });

            // Both loaders run with the show as it came in; onResume reloads it from the server
            // right after.
            LoadPosterImage();
            LoadTitleAndAirDate();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            HideHamburgerMenu();
            ShowActionBarOffset();
        }
    }

    /**
     * setFillAfter keeps the poster at 20% opacity after the 300 ms fade, until FadeInPoster
     * restores it to 95%.
     */
    private void FadeOutPoster() {
        AlphaAnimation alpha = new AlphaAnimation(.95F, 0.20F);
        alpha.setDuration(300);
        alpha.setFillAfter(true);
        showPoster.startAnimation(alpha);
    }

    private void FadeInPoster() {
        AlphaAnimation alpha = new AlphaAnimation(0.20F, .95F);
        alpha.setDuration(500);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        showPoster.startAnimation(alpha);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing the activity, so the show reference
        // is dropped on the way out.
        show = null;
    }

    /**
     * Opens the side panel first and then loads the show page into it; the menu is closed without
     * animation because the panel covers it.
     */
    public void imdbClicked(View view)
    {
        imdbLayer.openLayer(true);
        LoadIMDVView();
        floatingActionMenu.close(false);
    }

    /**
     * Asks for confirmation; only the positive button calls RemoveShow, which does the server call
     * and closes the screen on success.
     */
    public void removeSeriesClicked (View view)
    {
        new MaterialDialog.Builder(this)
                .title("Remove Show")
                .content("Are you sure you want to remove " + show.showName + " from Sick Beard?")
                .positiveColor(getResources().getColor(R.color.sickbeard_color_bright))
                .positiveText("YES, REMOVE")
                .negativeText("NO")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        RemoveShow();
                    }
                }).show();
        floatingActionMenu.close(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when there is no show means no menu is shown while the activity
        // finishes; otherwise a single "Refresh" action is added.
        boolean show_menus = true;
        if (show == null) {
            this.finish();
            show_menus = false;
        } else {
            menu.add("Refresh").setIcon(R.drawable.ic_refresh_material).setShowAsAction(2);
        }
        return show_menus;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        // The about, feedback and settings ids are handled here. Any other item is matched by its
        // id for the home arrow, or else by its title text.
        switch (item.getItemId())
        {
            case R.id.home_menu_about:
                // this launches the AboutView
                Intent iAbout = new Intent(this, AboutView.class);
                startActivity(iAbout);
                break;
            case R.id.home_menu_sendfeedback:
                // this launches the SendFeedback view
                Intent iSendFeedback = new Intent(this, SendFeedback.class);
                startActivity(iSendFeedback);
                break;
            case R.id.home_menu_settings:
                // this launches the settings view
                Intent iSettings = new Intent(this, SettingsLauncherView.class);
                startActivity(iSettings);
                break;
            default:
                if (item.getItemId() == android.R.id.home)
                {
                    this.finish();
                }
                else
                {
                    // Only "Refresh" is added in onCreateOptionsMenu, so this title check is what
                    // routes that item to LoadFullShow.
                    if (item.getTitle().equals("Refresh")) {
                        LoadFullShow();
                    }
                    else if (item.getTitle().equals("Force Full Update")) {
                        UpdateShow();
                    }
                    else if (item.getTitle().equals("Pause Show") || item.getTitle().equals("Resume Show")) {
                    }
                    else if (item.getTitle().equals("Edit Qualities")) {
                        Intent nSettings = new Intent(this,
                                SickbeardEditSpecificShowView.class);
                        ActivitiesBridge.setObject(show);
                        startActivity(nSettings);
                    }
                    else if (item.getTitle().equals("Remove Show")) {

                    }
                    // Every non-home item reaching this branch is also passed to the parent, and
                    // the parent's return value becomes the result.
                    processed = super.onOptionsItemSelected(item);
                }
                break;
        }
        return processed;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, so returning from the edit or season screens shows fresh server
        // data. A null show, season list or status closes the screen instead.
        if (show == null || show.seasonList == null || show.status == null) this.finish();
        else LoadFullShow();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // cancel(true) also interrupts a running doInBackground. The list is cleared so the
        // cancelled tasks are not handled again on the next pause.
        for (int i = 0; i < asyncTasks.size(); i++)
            if (!asyncTasks.get(i).isCancelled())
                asyncTasks.get(i).cancel(true);
        asyncTasks.clear();
    }

    Boolean isChromeUp = true;
    @Override
    public void onClick(View v)
    {
        // Only the season rows' menu image button is handled, and it opens the list's context menu
        // for that row, which needs seasonListView to be set already by LoadSeasonList.
        if (v instanceof ImageView) {
            switch (v.getId()) {
                case R.id.nzbdrone_show_detail_season_list_item_season_menubutton:
                    seasonListView.showContextMenuForChild(v);
            }
        }
    }

    /**
     * Fetches the full show in the background. On success it refreshes the season rows, the header
     * text and the pause title, and then starts GetSeasonsData, which fills in the episode counts.
     */
    private void LoadFullShow()
    {
        AsyncTask<Integer, Void, Object> tAsyncTask  = new AsyncTask<Integer, Void, Object>()
        {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    // The show's id is saved and put back on the object returned by the server, so
                    // later calls keep using the same id.
                    String tShowID = show.id;
                    show = sickbeardApi.show(show.id);
                    show.id = tShowID;
                    Tout = true;
                } catch (Exception e) {
                    // An exception yields its message, which may be null; the null case falls into
                    // the generic error text in onPostExecute.
                    Tout = e.getMessage();
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                // Anything other than Boolean.TRUE is a failure. A string result is shown as is,
                // and anything else, including null, shows the fixed message.
                if (!Boolean.TRUE.equals(JSONout)) {
                    AppMsg.Show(SickbeardShowDetailView.this, JSONout instanceof String ? (String) JSONout : "ERROR: couldn't load show.  Try again.", AppMsg.STYLE_ALERT);
                    return;
                }
                LoadSeasonList();
                LoadTitleAndAirDate();
                UpdatePauseResumeMenu();
                GetSeasonsData();
            }
        };

        tAsyncTask.execute();
        // Registered so onPause can cancel it if the user leaves mid-load.
        asyncTasks.add(tAsyncTask);
    }

    /**
     * Builds the poster URL through the API and loads it with Glide into the poster view, using
     * the poster drawable when the image fails to load.
     */
    public void LoadPosterImage()
    {
        String ret = null;

        try
        {
            java.net.URL url = sickbeardApi.showGetPoster(show.id);
            ret = url.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (ret != null)
        {
            ImageView fanArtImg = (ImageView)findViewById(R.id.sickbeard_show_detail_view_showposter);
            // A posterUrl already on the show takes precedence, but it is only used when the API
            // URL was built without error.
            if (show.posterUrl != null)
                Glide.with(this).load(show.posterUrl).error(R.drawable.poster).fitCenter().crossFade().into(fanArtImg);
            else
                Glide.with(this).load(ret).error(R.drawable.poster).fitCenter().crossFade().into(fanArtImg);
        }
    }

    /**
     * Fills the header: the airing line, the title and the status line, which is prefixed with
     * "(Paused)   •   " when the show is paused.
     */
    public void LoadTitleAndAirDate()
    {
        String paused = "";
        String theString = "";
        if (show != null && show.status != null && show.status.equals("Ended"))
        {
            if (show.paused) paused = "(Paused)   •   ";
            theString = "Aired on " + show.network;
        }
        else
        {
            if (show.paused) paused = "(Paused)   •   ";
            try {
                // For example, "Monday 9:00 PM" splits into three tokens and becomes "Mon 9:00PM
                // on " plus the network. Tokens after the first are joined with no spaces, and a
                // first token shorter than three characters throws, so the catch falls back.
                String[] airsStrings = show.airs.split(" ");
                if (airsStrings != null && airsStrings.length > 0)
                {
                    theString = airsStrings[0].substring(0, 3) + " ";
                    for (int i = 1; i < airsStrings.length; i++)
                        theString += airsStrings[i];
                    theString += " on " + show.network;
                }
                else
                    theString = show.airs;
            } catch (Exception e) {
                // Any failure while parsing airs, including a null airs, gives the same "Aired on"
                // line that ended shows use.
                theString = "Aired on " + show.network;
            }
        }

        TextView txt = (TextView) findViewById(R.id.nzbdrone_show_detail_view_airing_info);
        txt.setText(theString);

        txt = (TextView) findViewById(R.id.nzbdrone_show_detail_view_title);
        txt.setText(show.showName);

        txt = (TextView) findViewById(R.id.nzbdrone_show_detail_view_status);
        // Status text is proper-cased by Helpers and followed by a trailing bullet.
        txt.setText(paused + Helpers.toProperCase(show.status) + "   •");
    }

    /**
     * Binds show.seasonList to the list view, inserting a season-10000 row at the top, and wires
     * taps to the season detail screen and long presses to the options dialog.
     */
    public void LoadSeasonList()
    {
        if (show == null) this.finish();

        seasonListView = (ListView) findViewById(R.id.sickbeard_show_detail_view_seasonlist);

        Season specials = new Season(10000); // summary row covering all seasons

        if (show.seasonList != null)
        {
            // The check on the first entry keeps the summary row from being inserted again when
            // LoadFullShow runs more than once on the same list.
            if (show.seasonList.size() > 0 && show.seasonList.get(0).season != 10000)
                show.seasonList.add(0, specials);
            // The adapter takes an ArrayList, so this cast requires the show's season list to be
            // an ArrayList.
            seasonListView.setAdapter(new SickbeardShowDetailSeasonListAdapter(this, R.id.sickbeard_show_detail_view_seasonlist, (ArrayList<Season>) show.seasonList));
            seasonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    // The season screen gets the tapped row position as an extra and the show
                    // through ActivitiesBridge. The no-animation flag combined with
                    // overridePendingTransition replaces the default transition with the blow-up
                    // animation.
                    Intent nSettings = new Intent(getApplicationContext(),
                            SickbeardShowSeasonDetailView.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    nSettings.putExtra("position", position);
                    ActivitiesBridge.setObject(show);
                    startActivity(nSettings);
                    overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                }
            });
            seasonListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    // Returning true consumes the long press, so it does not also fire the item
                    // click.
                    ShowSeasonOptionsDialog(position);
                    return true;
                }
            });
        }
        else
            AppMsg.Show(this, "This show appears to have no season data.  Try updating the show.", AppMsg.STYLE_ALERT);
    }

    /**
     * Fetches every season's episodes into the seasonList field and then always calls
     * UpdateSeriesUIInfo. An error message is shown first, but the update still runs and returns
     * early if seasonList is still null.
     */
    private void GetSeasonsData()
    {
        new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    seasonList = sickbeardApi.showSeasons(show.id);
                    Tout = true;
                } catch (Exception e) {
                    Tout = e.getMessage();
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                if (JSONout instanceof String)
                    AppMsg.Show(SickbeardShowDetailView.this, (String) JSONout, AppMsg.STYLE_ALERT);
                UpdateSeriesUIInfo();
            }
        }.execute();
    }

    /**
     * Counts, for each season, how many episodes are archived, downloaded or snatched against how
     * many it has. Each count is stored as {withFiles, total} under key 0 of that row's
     * seasonStatuses, and the grand totals go on the summary row at index 0.
     */
    private void UpdateSeriesUIInfo()
    {
        if (show == null || show.seasonList == null || seasonList == null) return;
        int totalEps = 0;
        int totalEpsWithFiles = 0;
        int seasonEps;
        int seasonEpsWithFiles;
        // Stops one short of the size because show.seasonList carries the extra summary row. With
        // 4 rows, i runs 0 to 2 over the three real seasons.
        for (int i = 0; i < show.seasonList.size() - 1; i++)
        {
            // Counting is skipped unless both lists have episodes for index i. An exception inside
            // ends the whole loop, leaving the remaining rows with their old statuses.
            try {
                seasonEps = 0;
                seasonEpsWithFiles = 0;
                if (show.seasonList.get(i).getEpisodes() != null && seasonList.get(i).getEpisodes() != null)
                {
                    for (int x = 0; x < seasonList.get(i).getEpisodes().size(); x++)
                    {
                        seasonEps++;
                        // Archived, downloaded and snatched are the three statuses counted as
                        // having a file; every other status only adds to the season total.
                        if (seasonList.get(i).getEpisodes().get(x).status.equals(Episode.StatusEnum.ARCHIVED) || seasonList.get(i).getEpisodes().get(x).status.equals(Episode.StatusEnum.DOWNLOADED) || seasonList.get(i).getEpisodes().get(x).status.equals(Episode.StatusEnum.SNATCHED))
                            seasonEpsWithFiles++;
                    }
                }
            } catch  (Exception e) { break; }
            // Season 0 holds specials. For example, specials with 1 of 2 episodes and season 1
            // with 8 of 10 give totals of 8/10, or 9/12 when SICKBEARD_INCLUDE_SPECIALS is set.
            if (seasonList.get(i).season != 0)
            {
                totalEps += seasonEps;
                totalEpsWithFiles += seasonEpsWithFiles;
            }
            else
            {
                if (GlobalSettings.SICKBEARD_INCLUDE_SPECIALS)
                {
                    totalEps += seasonEps;
                    totalEpsWithFiles += seasonEpsWithFiles;
                }
            }

            // Rows are filled in reverse order: with 4 rows, seasonList index 0 writes row 3 and
            // index 2 writes row 1, so the displayed rows run opposite to server order.
            show.seasonList.get(show.seasonList.size() - 1 - i).seasonStatuses = new HashMap<Integer, Integer[]>();
            show.seasonList.get(show.seasonList.size() - 1 - i).seasonStatuses.put(0, new Integer[] { seasonEpsWithFiles, seasonEps } );
        }
        // A new map replaces whatever statuses the summary row had before the totals are stored.
        if (show.seasonList.size() > 0) {
            show.seasonList.get(0).seasonStatuses = new HashMap<Integer, Integer[]>();
            show.seasonList.get(0).seasonStatuses.clear();
            show.seasonList.get(0).seasonStatuses.put(0, new Integer[]{totalEpsWithFiles, totalEps});
        }

        // The rows are edited in place, so the adapter only needs a change notification to redraw
        // the counts.
        if (seasonListView != null && seasonListView.getAdapter() != null)
            ((BaseAdapter)seasonListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Asks the server to refresh the show's data. It only reports the outcome and does not reload
     * the screen itself.
     */
    private void UpdateShow()
    {
        final SickbeardShowDetailView activity = this;
        new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    Tout = sickbeardApi.showUpdate(show.id);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    Tout = e.getMessage();
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                if (JSONout instanceof String)
                {
                    String result = (String)JSONout;
                    AppMsg.Show(activity, result, AppMsg.STYLE_ALERT);
                }
                else
                {
                    // A null result, for example from an exception with no message, reaches this
                    // cast as null and shows the error text.
                    Boolean result = (Boolean)JSONout;
                    if (Boolean.TRUE.equals(result))
                    {
                        AppMsg.Show(activity, "Updating Show...", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                    }
                    else
                        AppMsg.Show(activity, "ERROR: couldn't update show.  Try again.", AppMsg.STYLE_ALERT);

                }
            }
        }.execute();
    }

    /**
     * Sends the requested paused state to the server. Exceptions always become strings through
     * String.valueOf, so the else branch only sees the API's Boolean.
     */
    private void TogglePauseResumeShow(final Boolean paused)
    {
        final SickbeardShowDetailView activity = this;
        new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    Tout = sickbeardApi.showPause(show.id, paused);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    Tout = String.valueOf(e.getMessage());
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                if (JSONout instanceof String)
                {
                    String result = (String)JSONout;
                    AppMsg.Show(activity, result, AppMsg.STYLE_ALERT);
                }
                else
                {
                    Boolean result = (Boolean)JSONout;
                    if (result)
                    {
                        if (paused)
                            AppMsg.Show(activity, "Show has been paused.", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                        else
                            AppMsg.Show(activity, "Show has been resumed.", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                        // The local flag, the menu title and the header only change after the
                        // server confirms, so a failed call leaves them as they were.
                        show.paused = paused;
                        UpdatePauseResumeMenu();
                        LoadTitleAndAirDate();
                    }
                    else if (paused)
                        AppMsg.Show(activity, "ERROR: couldn't pause show.  Try again.", AppMsg.STYLE_ALERT);
                    else
                        AppMsg.Show(activity, "ERROR: couldn't resume show.  Try again.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
    }

    /**
     * Titles the menu item with the action it will take, for example "Resume Show" while the show
     * is paused.
     */
    public void UpdatePauseResumeMenu() {
        String myStr = "Pause";
        if (show.paused)
            myStr = "Resume";
        if (pauseResumeMenu != null)
            pauseResumeMenu.setTitle(myStr + " Show");
    }

    /**
     * Deletes the show on the server behind a cancellable progress dialog; on success it finishes
     * this screen with the shrink animation.
     */
    private void RemoveShow()
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Removing " + show.showName)
                .progress(true, 0).show();

        final SickbeardShowDetailView activity = this;
        AsyncTask<Integer, Void, Object> tAsyncTask = new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {
                final AsyncTask currentTask = this;
                // Cancelling the dialog cancels this task, and a cancelled AsyncTask skips
                // onPostExecute, so the success handling is not run.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        currentTask.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    Tout = sickbeardApi.showDelete(show.id);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    Tout = String.valueOf(e.getMessage());
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                if (JSONout instanceof String)
                {
                    String result = (String)JSONout;
                    progressDialog.dismiss();
                    AppMsg.Show(activity, result, AppMsg.STYLE_ALERT);
                }
                else
                {
                    Boolean result = (Boolean)JSONout;
                    if (result)
                    {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Removed " + show.showName, Toast.LENGTH_SHORT).show();
                        // Set before finishing so other screens that check
                        // ActivitiesBridge.needsUpdate know the show list has changed.
                        ActivitiesBridge.needsUpdate = true;
                        activity.finish();
                        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
                    }
                    else
                    {
                        progressDialog.dismiss();
                        AppMsg.Show(activity, "ERROR: couldn't remove " + show.showName + ".  Try again.", AppMsg.STYLE_ALERT);
                    }
                }
            }
        }.execute();
        // Tracked like LoadFullShow, so leaving the screen during removal cancels the task.
        asyncTasks.add(tAsyncTask);
    }

    /**
     * Sets the status of one season's episodes on the server behind a cancellable progress dialog,
     * and reports the outcome in a Toast.
     */
    public void SetSeasonStatus(final int season, final Episode.StatusEnum status)
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Setting selected episodes status to " + status.toString())
                .progress(true, 0).show();

        new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {
                final AsyncTask currentTask = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        currentTask.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... voids) {
                Object Tout = null;
                try {
                    // The season is sent as text and the episode argument is null, so the request
                    // covers the season rather than a single episode.
                    Tout = sickbeardApi.episodeSetStatus(show.id, Integer.toString(season), null, status);
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    Tout = String.valueOf(e.getMessage());
                }
                return Tout;
            }

            @Override
            protected void onPostExecute(Object JSONout) {
                if (JSONout instanceof String)
                {
                    String result = (String)JSONout;
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Boolean result = (Boolean)JSONout;
                    if (result)
                    {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Status set complete!", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "ERROR: couldn't set show status.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Long-press menu for a season row. Row 0 is the summary row and only offers pause or resume;
     * other rows offer four episode statuses for that season.
     */
    private void ShowSeasonOptionsDialog(final int selectedSeason)
    {
        // The summary row has one option, whose label and effect follow the current paused flag.
        if (selectedSeason == 0)
        {
            String monitorString = "Pause Show";
            if (show.paused) monitorString = "Resume Show";
            CharSequence[] options = {monitorString};
            (new MaterialDialog.Builder(this))
                    .title(show.showName)
                    .negativeText("Cancel")
                    .items(options)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence itemString) {
                            if (position == 0)
                            {
                                if (show.paused)
                                    TogglePauseResumeShow(false);
                                else
                                    TogglePauseResumeShow(true);
                            }
                        }
                    }).show();
        }
        else if (seasonList != null)
        {
            CharSequence[] options = {"Wanted", "skipped", "archived", "ignored"};
            // Rows map to seasonList in reverse. With 5 seasons loaded, row 1 uses index 4 and row
            // 5 uses index 0. A season number of 0 is titled as specials.
            String title = "Set Season " + seasonList.get(seasonList.size() - selectedSeason).season + " as...";
            if (seasonList.get(seasonList.size() - selectedSeason).season == 0)
                title = "Set Specials as...";
            (new MaterialDialog.Builder(this))
                    .title(title)
                    .negativeText("Cancel")
                    .items(options)
                    .titleColorRes(android.R.color.white)
                    .itemsColorRes(R.color.nzbdrone_lightgray_color)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence itemString) {
                        // Item positions 0 to 3 map in order to WANTED, SKIPPED, ARCHIVED and
                        // IGNORED, matching the option labels.
                        if (position == 0) {
                            SetSeasonStatus(seasonList.get(seasonList.size() - selectedSeason).season, Episode.StatusEnum.WANTED);
                        } else if (position == 1) {
                            SetSeasonStatus(seasonList.get(seasonList.size() - selectedSeason).season, Episode.StatusEnum.SKIPPED);
                        } else if (position == 2) {
                            SetSeasonStatus(seasonList.get(seasonList.size() - selectedSeason).season, Episode.StatusEnum.ARCHIVED);
                        } else if (position == 3) {
                            SetSeasonStatus(seasonList.get(seasonList.size() - selectedSeason).season, Episode.StatusEnum.IGNORED);
                        }
                        }
                    }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean processed = true;
        // Back first returns the open web panel to the show's own page if the user has browsed
        // away from it, then closes the panel, and only then falls through to the normal back
        // behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (imdbLayer.isOpened() && imdbWebView != null && show != null && imdbWebView.getUrl() != null && !imdbWebView.getUrl().equals("http://m.tvrage.com/" + Integer.toString(show.tvrageId)))
                imdbWebView.loadUrl("http://m.tvrage.com/" + Integer.toString(show.tvrageId));
            else if (imdbLayer.isOpened())
                imdbLayer.closeLayer(true);
            else
                processed = super.onKeyDown(keyCode, event);
        }
        else
            processed = super.onKeyDown(keyCode, event);
        return processed;
    }

    /**
     * Keeps link navigation inside the panel's WebView instead of handing it to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here tells the WebView that this client has
            // handled the navigation.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            handler.cancel(); // Refuse pages with invalid certificates
        }
    }

    /**
     * Shows the page built from the show's tvrageId in the side panel.
     */
    private void LoadIMDVView()
    {
        if (show != null)
        {
            // The WebView is looked up and configured only on first use, with JavaScript on and
            // scroll bars hidden; later calls reuse it.
            if (imdbWebView == null)
            {
                imdbWebView = (WebView)findViewById(R.id.nzbdrone_show_detail_view_imdblayer_webview);
                imdbWebView.getSettings().setJavaScriptEnabled(true);
                imdbWebView.setWebViewClient(new MyWebViewClient());
                imdbWebView.setHorizontalScrollBarEnabled(false);
                imdbWebView.setVerticalScrollBarEnabled(false);
            }
            // No page is loaded when tvrageId is zero or negative. The page is also not reloaded
            // when it is already the one shown, so reopening the panel keeps its scroll position.
            if (show.tvrageId != 0 && show.tvrageId > 0)
                if (imdbWebView.getUrl() == null || (imdbWebView.getUrl() != null && !imdbWebView.getUrl().equals("http://m.tvrage.com/" + Integer.toString(show.tvrageId))))
                    imdbWebView.loadUrl("http://m.tvrage.com/" + Integer.toString(show.tvrageId));
        }
    }

}
