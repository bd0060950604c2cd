/*
 * Runs the SABnzbd screen: a two-page pager with the download queue (drag-sortable) and the
 * history (pull-to-refresh), plus sliding panels for one history item's details and for server
 * statistics and warnings. Server work is started through SABnzbdController or small AsyncTasks,
 * and many replies come back as Message codes to messageHandler, which refills the static row
 * lists, notifies the adapters and updates the status labels and buttons. autoRefreshDelayed
 * re-posts itself every REFRESH_RATE seconds while the activity is not paused, polling whichever
 * page is shown. The flags isDragging, isSendingCommand and isScrollingList hold back refreshes or
 * incoming results so a drag, a pending pause request or a history scroll is not interrupted by
 * the list being rebuilt. Rows are strings split on SPLIT_KEY, and the per-item actions send field
 * 3 of a row to the server as the item's identifier.
 */
package com.solvonix.sabconnect;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.clans.fab.FloatingActionButton;
import com.greysonparrelli.permiso.Permiso;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solvonix.sabconnect.RetrofitServices.Kodi.KodiRestClient;
import com.solvonix.sabconnect.RetrofitServices.Kodi.Rpc;
import com.solvonix.sabconnect.filepicker.FileDialog;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.RealPathFinder;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;
import com.solvonix.sabconnect.sabapi.Calculator;
import com.solvonix.sabconnect.sabapi.Formatter;
import com.solvonix.sabconnect.sabapi.HistoryListRowAdapter;
import com.solvonix.sabconnect.sabapi.HttpUtil;
import com.solvonix.sabconnect.sabapi.QueueListRowAdapter;
import com.solvonix.sabconnect.sabapi.SABnzbdController;
import com.solvonix.sabconnect.sabapi.WarningsListAdapter;
import com.solvonix.sabconnect.uploadapi.UploadNZBFileApi;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.slidinglayer.SlidingLayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NZBView extends NZB360Activity {

    /**
     * Static, so the rows survive across instances of this activity; the queue and history
     * adapters are created over these same list objects, which is why updates clear and refill
     * them in place instead of assigning new lists. Each entry is one row string whose fields are
     * joined with SABnzbdController.SPLIT_KEY.
     */
    private static ArrayList<String> queueRows = new ArrayList<String>();
    private static ArrayList<String> historyRows = new ArrayList<String>();
    /**
     * Category names from the last category-list reply (message code 5); showSetCategoryDialog
     * lists them in this order and setCategory looks the chosen name up by the same index.
     */
    private static ArrayList<String> categoryRows = new ArrayList<String>();
    private static JSONObject backupHistoryJsonObject;
    TextView currentSpeedTextView;
    ViewPager myPager;
    /**
     * Filled by PopulateThresholdLimits with six entries, "Unlimited" first; showThrottleDialog
     * reads indices 0 to 5 and setThrottleSpeed maps the chosen index back into it, so
     * PopulateThresholdLimits has to run before the dialog is built, as both of its callers here
     * do.
     */
    ArrayList<SpeedLimitThreshold> speedLimitThresholds;
    FloatingActionButton pauseButton;
    /**
     * Assigned when the pager builds the queue page, so it is null until then; the queue reply and
     * showNotConnectedMessage check for null before using it.
     */
    private DragSortListView queueListView = null;
    private PullToRefreshListView historyListView = null;
    LinearLayout nothingInQueueView;
    LinearLayout notConnectedMessageView;
    /**
     * True from the moment a queue row's float view is created or a drag callback fires until
     * onDrop; while set, refreshNZBQueueInfo sends nothing and queue replies do not touch the
     * adapter, so the row being dragged is not rebuilt under the finger.
     */
    private boolean isDragging = false;
    String previousTheme = "";
    /**
     * Server pause state from the last handled queue reply; besides choosing the pause button
     * icon, TogglePauseResume treats it as the state before the toggle when wording its success or
     * failure message.
     */
    private boolean isSabPaused = false;
    /**
     * Action the server runs when the queue finishes, taken from queue replies; the literal "null"
     * stands for no action, both when the server reports it and when the field is missing, and
     * PopulateServerInfoLayer turns the known keywords into panel labels.
     */
    private String onFinishActionString = "";
    /**
     * Speed limit reported with the queue, 0 meaning unlimited or unreadable; showThrottleDialog
     * reads it as a percentage when SABnzbdController.isVersionOne() is true and otherwise as a
     * rate.
     */
    private float speedLimitAmount = 0;
    /**
     * Set by PauseItem for the duration of its request so refreshNZBQueueInfo skips polling until
     * the reply arrives.
     */
    private boolean isSendingCommand = false;
    /**
     * Bright-screen wake lock used when the keep-screen-on setting is enabled; taken through
     * SetWakeLock from onCreate and onResume and released in onPause.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Set in onPause and cleared in onResume; autoRefreshDelayed checks it to stop re-posting
     * itself while the activity is in the background.
     */
    protected boolean paused;
    /**
     * Reference to this activity set near the end of onCreate, used as the Crouton context inside
     * handler cases and AsyncTask callbacks.
     */
    NZBView nView;
    /**
     * Queue row count from the last queue reply that had rows; it is not touched when the queue
     * comes back empty.
     */
    public int queueCount = 0;
    KodiRestClient kodiRestClient;
    /**
     * Index into historyRows (already without the list header offset) of the item shown in
     * historyDetailLayer; history replies re-render that item while the panel is open.
     */
    int historyDetailIndex = 0;
    SlidingLayer historyDetailLayer;
    SlidingLayer sabDetailLayer;

    /**
     * The two adapters wrap queueRows and historyRows; after those lists change,
     * notifyDataSetChanged on the matching adapter redraws the list.
     */
    HistoryListRowAdapter historyListRowAdapter;
    QueueListRowAdapter queueListRowAdapter;

    /**
     * Created on the main thread in onCreate and used only to schedule autoRefreshDelayed.
     */
    Handler mAutoRefreshHandler;

    /**
     * Polls the server for the page being shown: the queue page refreshes the queue, while the
     * history page refreshes both the queue, whose reply drives the status bar and speed labels,
     * and the first history batch.
     */
    private Runnable autoRefreshDelayed = new Runnable() {
        @Override
        public void run() {
            switch(myPager.getCurrentItem()) {
                case 0:
                    refreshNZBQueueInfo();
                    break;
                case 1:
                    refreshNZBQueueInfo();
                    refreshNZBHistoryInfo(0);
                    break;
                default:
                    break;
            }
            // Removing pending copies before posting keeps a single scheduled run; with
            // REFRESH_RATE 5 the next poll is posted 5000 ms later. Once paused is set, an already
            // posted run still executes but posts no successor, and onResume restarts the cycle.
            if (!paused) {
                mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
                mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.REFRESH_RATE * 1000);
            }

        }
    };

    /**
     * Created with the no-argument Handler constructor while the activity is constructed on the
     * main thread, so handleMessage runs on the UI thread even when SABnzbdController or an
     * AsyncTask posts from a background thread, which lets the cases touch views directly.
     * msg.what selects the kind of reply; obj, arg1 and the data bundle carry its payload.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 20:
                    // Warnings reply: obj is an array of strings that is copied into a list for
                    // the warnings ListView in the server panel.
                    Object[] warningResult = (Object[])msg.obj;
                    warningResult = (String[])warningResult;
                    String[] warningItems = (String[]) warningResult;
                    ArrayList<String> warningArr = new ArrayList<String>();
                    Collections.addAll(warningArr, warningItems);
                    PopulateServerInfoLayer(warningArr);
                    break;
                // Queue reply. obj is an Object array: [0] JSON status object, [1] the row list,
                // [2] status text, [3] speed limit text, [4] Boolean paused flag, [5] on-finish
                // action. The whole reply is dropped while the history list is scrolling, so the
                // queue labels wait for the next poll.
                case 1:
                    if(isScrollingList)
                        break;
                    Object[] result = (Object[])msg.obj;

                    // Refilled in place because queueListRowAdapter holds this same list object.
                    queueRows.clear();
                    queueRows.addAll(((ArrayList<String>) result[1]));

                    if (queueListView != null) {
                        // While a drag is in progress queueRows is still refilled but the adapter
                        // is neither attached nor notified, so the dragged row is not re-laid out;
                        // the next reply after the drop redraws the list.
                        if (!isDragging) {
                            if (queueListView.getAdapter() == null)
                                queueListView.setAdapter(queueListRowAdapter);

                            queueListRowAdapter.notifyDataSetChanged();

                            queueListView.setVisibility(View.VISIBLE);
                        }
                    }

                    JSONObject jsonObject = (JSONObject)result[0];
                    String statusText = (String)result[2];

                    // A null field keeps the previous limit; empty or non-numeric text becomes 0.
                    // Example: "50" gives 50, while "" and "abc" give 0.
                    if(result[3] != null) {
                        try {
                           if(((String)result[3]).length() > 0)
                                speedLimitAmount = Float.parseFloat((String)result[3]);
                            else
                                speedLimitAmount = 0;
                        } catch(Exception exc) { speedLimitAmount = 0; }
                    }

                    // Green throttle icon for unlimited (0), yellow for any active limit.
                    if(speedLimitAmount == 0) {
                        ((ImageView) NZBView.this.findViewById(R.id.nzbview_throttlebutton_icon)).setImageResource(R.drawable.ic_throttle_green);
                    } else {
                        ((ImageView) NZBView.this.findViewById(R.id.nzbview_throttlebutton_icon)).setImageResource(R.drawable.ic_throttle_yellow);
                    }

                    if(result[4] != null)
                        isSabPaused = (Boolean)result[4];
                    else
                        isSabPaused = false;

                    if(isSabPaused)
                        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_white));
                    else
                        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white));

                    // The status text takes the indicator color only when an action other than
                    // "null" or "none" is set; when the field is missing the text color is left as
                    // it was and the action becomes "null".
                    if(result[5] != null) {
                        onFinishActionString = (String)result[5];
                        if(onFinishActionString == null || onFinishActionString.equals("null")) {
                            ((TextView) NZBView.this.findViewById(R.id.nzbview_statusText)).setTextColor(getResources().getColor(android.R.color.white));
                        }
                        else if(!onFinishActionString.equalsIgnoreCase("none")) {
                            ((TextView) NZBView.this.findViewById(R.id.nzbview_statusText)).setTextColor(getResources().getColor(R.color.sabnzbd_onfinish_indicator_color));
                        }
                        else {
                            ((TextView) NZBView.this.findViewById(R.id.nzbview_statusText)).setTextColor(getResources().getColor(android.R.color.white));
                        }
                    }
                    else
                        onFinishActionString = "null";

                    boolean isPaused = msg.getData().getBoolean("paused", false);

                    // With rows present the empty and not-connected panels are hidden and the
                    // count saved; with no list view yet or no rows the empty-queue panel is
                    // shown, which does nothing until both panels exist.
                    if (queueListView != null && queueListView.getAdapter().getCount() > 0) {
                        queueCount = queueListView.getAdapter().getCount();
                        hideNothingInQueueMessage();
                    } else {
                        showNothingInQueueMessage();
                    }

                    // Status text, time left and current speed come from the JSON object and the
                    // status text of this reply.
                    updateLabels(jsonObject, statusText);
                    break;
                // Category reply: arg1 carries the queue position given to getCategories, so the
                // dialog opened here changes the category of that same row.
                case 5:
                    Object[] categoryResult = (Object[])msg.obj;
                    categoryResult = (String[])categoryResult;
                    String[] catItems = (String[]) categoryResult;
                    ArrayList<String> catArr = new ArrayList<String>();
                    Collections.addAll(catArr, catItems);

                    categoryRows.clear();
                    categoryRows.addAll(catArr);

                    showSetCategoryDialog(msg.arg1);
                    break;
                // Codes 3 and 4 switch the indeterminate progress indicator on and off.
                case 3:
                    setProgressBarIndeterminateVisibility(true);
                    break;
                case 4:
                    setProgressBarIndeterminateVisibility(false);
                    break;
                // Confirmation codes: each shows a Crouton in the top area and, where the change
                // affects a list, reloads the queue or the first history batch so the list
                // reflects it.
                case 6:
                    Crouton.makeText(nView, "Item has been added to queue!", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;
                case 7:
                    Crouton.makeText(nView, "Item has been deleted", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                    break;
                case 16:
                    Crouton.makeText(nView, "Priority has been changed.",  CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;
                case 8:
                    refreshNZBQueueInfo();
                    break;
                // Rename confirmation calls SABnzbdController.refreshQueue directly, so unlike
                // refreshNZBQueueInfo it does not wait for a drag or a pending pause request to
                // finish.
                case 9:
                    SABnzbdController.refreshQueue(messageHandler);
                    Crouton.makeText(nView, "Item renamed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;
                // Code 12 reports that the server could not be reached and swaps the queue page to
                // its not-connected panel.
                case 12:
                    showNotConnectedMessage();
                    break;
                // History reply: obj holds [0] the JSON object and [1] the row list, and the data
                // bundle carries the server statistics string under "serverstats". Like the queue
                // reply it is dropped entirely while the list is scrolling.
                case 10:
                    if(isScrollingList)
                        break;

                    Object[] historyResult = (Object[])msg.obj;

                    historyRows.clear();
                    historyRows.addAll(((ArrayList<String>) historyResult[1]));

                    if (historyListView != null) {
                        if (!isDragging) {
                            if (((ListView) historyListView.getRefreshableView()).getAdapter() == null)
                                historyListView.setAdapter(historyListRowAdapter);
                            historyListRowAdapter.notifyDataSetChanged();

                            // Ends the pull-to-refresh spinner once the rows for the current
                            // HistoryLimit are in.
                            historyListView.onRefreshComplete();
                        }
                    }

                    JSONObject historyJsonObject = (JSONObject)historyResult[0];
                    backupHistoryJsonObject = historyJsonObject;

                    // The index check keeps a shorter history list from throwing when the open
                    // panel's item has moved out of range; in that case the panel keeps its old
                    // contents.
                    if(historyDetailLayer.isOpened() && historyDetailIndex < historyRows.size()) {
                        String item = historyRows.get(historyDetailIndex);
                        PopulateHistoryDetails(item, true);
                    }

                    // The server panel is refilled from history replies whether or not it is open.
                    String serverStats = msg.getData().getString("serverstats");
                    PopulateServerInfoLayer(serverStats);
                    break;

                // History action confirmations reload the first history batch with no delay.
                case 11:
                    Crouton.makeText(nView, "Item has been removed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo(0);
                    break;

                case 13:
                    Crouton.makeText(nView, "Item is retrying...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo(0);
                    break;

                case 14:
                    Crouton.makeText(nView, "Item has been removed and files have been deleted", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo(0);
                    break;

                case 17:
                    refreshNZBHistoryInfo(0);
                    Crouton.makeText(nView, "SABnzbd history has been cleared.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;
                case 18:
                    refreshNZBHistoryInfo(0);
                    Crouton.makeText(nView, "SABnzbd history has been cleared of failed items.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;
                case 19:
                    refreshNZBHistoryInfo(0);
                    Crouton.makeText(nView, "SABnzbd history has been cleared of failed items, and all failed files were deleted.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;

                case 21:
                    refreshNZBQueueInfo();
                    Crouton.makeText(nView, "On finish action set.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;

                case 23:
                    refreshNZBHistoryInfo(0);
                    Crouton.makeText(nView, "SABnzbd history has been cleared of completed items.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    break;

                // Code 100 reports that a history request failed; the message is shown only if the
                // user had pulled for more items, and the spinner is stopped in both cases.
                case 100:
                    if (historyListView != null) {
                        if(historyListView.isRefreshing())
                            Crouton.makeText(nView, "Could not load additional history items", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();

                        historyListView.onRefreshComplete();
                    }
                    break;
            }

        }

    };

    /**
     * Moves the row locally at once, then asks the server to move the item identified by field 3
     * to the drop index. Example: dropping row 4 at position 1 removes that string from queueRows,
     * inserts it at index 1 and calls moveItem with index 1. isDragging is cleared only after the
     * move request has been issued.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            ListAdapter adapter = queueListView.getAdapter();
            String item = (String)adapter.getItem(from);

            // remove(Object) drops the first equal string, so the row is found by its content
            // rather than by the from index.
            queueRows.remove(item);
            queueRows.add(to, item);
            queueListRowAdapter.notifyDataSetChanged();

            String[] values = item.split(SABnzbdController.SPLIT_KEY);
            SABnzbdController.moveItem(messageHandler, values[3], to);

            isDragging = false;
        }
    };

    /**
     * Fires repeatedly while the row moves; setting the flag here as well as in onCreateFloatView
     * keeps it set for the whole gesture.
     */
    private DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {

        @Override
        public void drag(int from, int to) {
            isDragging = true;
        }
    };

    /**
     * Set while the history list is touch-scrolled or flung and cleared when it goes idle; while
     * set, queue and history replies are ignored and history refreshes are skipped.
     */
    Boolean isScrollingList = false;


    /**
     * Builds the screen in a fixed order: settings are loaded first because the theme, host
     * checks, default tab and refresh rate all read GlobalSettings, and the theme is applied
     * before super.onCreate and setContentView so the inflated views use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.BackButtonMenuEnabled = true;

        GlobalSettings.RefreshSettings(this);
        // Remembered so onResume can tell that the theme setting changed and restart the activity.
        previousTheme = GlobalSettings.SABNZBD_THEME;

        if(GlobalSettings.SABNZBD_THEME.equalsIgnoreCase("standard"))
            this.setTheme(R.style.SABnzbdTheme);
        else if(GlobalSettings.SABNZBD_THEME.equalsIgnoreCase("dark"))
            this.setTheme(R.style.SABnzbdDarkTheme);
        else
            this.setTheme(R.style.SABnzbdTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.nzbview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        this.SetUpNavBar(toolbar);

        // Check if the current selected SAB server's host setting needs to be smart-switched
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SABNZBD);

        // Handles the case where the activity was opened to view an nzb file.
        DetectIntents();

        UpdateStatusBasedOnSettings();

        MyPagerAdapter adapter = new MyPagerAdapter();
        myPager = (ViewPager)findViewById(R.id.nzbview_horizontalPager);
        myPager.setAdapter(adapter);
        // The page-change listener is attached only further down, so selecting the history tab
        // here does not trigger its load; the explicit refresh covers that case.
        myPager.setCurrentItem(GlobalSettings.SABNZBD_DEFAULT_TAB);
        if(GlobalSettings.SABNZBD_DEFAULT_TAB == 1)
            refreshNZBHistoryInfo(0);


        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.nzbview_tabindicator);
        tabs.setViewPager(myPager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int arg0, float arg1, int arg2) { }

            public void onPageSelected(int position) {
                // First visit to history loads it; later visits reattach the adapter if the list
                // was rebuilt without one; returning to the queue resets HistoryLimit to 20,
                // dropping the extra batches added by pulling. Example: after two pulls the limit
                // is 60, and switching to the queue page sets it back to 20.
                if(position == 1 && historyRows.size() < 1)
                    refreshNZBHistoryInfo(0);
                else if(position == 1 && historyListView != null) {
                    HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter)((ListView)historyListView.getRefreshableView()).getAdapter();
                    if(hvlAdapter == null)
                        historyListView.setAdapter(historyListRowAdapter);
                } else if(position == 0) {
                    SABnzbdController.HistoryLimit = 20;
                }
            }

            public void onPageScrollStateChanged(int arg0) { }
        });

        // First scheduled poll; onResume reschedules as well, and its removeCallbacks keeps the
        // two from running as separate cycles.
        mAutoRefreshHandler = new Handler();
        mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
        mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.REFRESH_RATE * 1000);

        pauseButton = (FloatingActionButton) findViewById(R.id.nzbview_pausebutton);
        // Long press offers fixed pause durations: list indices 0 to 5 map to 5, 15, 30, 60, 180
        // and 360 minutes, and index 6 asks for a custom number of minutes. Each long press is
        // also logged as an analytics event.
        pauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final CharSequence[] items = {"5 minutes", "15 minutes", "30 minutes", "1 hour", "3 hours", "6 hours", "Custom"};
                new MaterialDialog.Builder(view.getContext())
                        .title("Pause for...")
                        .negativeText("Cancel")
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                                if(which == 0)
                                    PauseFor("5 minutes", 5);
                                else if(which == 1)
                                    PauseFor("15 minutes", 15);
                                else if(which == 2)
                                    PauseFor("30 minutes", 30);
                                else if(which == 3)
                                    PauseFor("1 hour", 60);
                                else if(which == 4)
                                    PauseFor("3 hours", 180);
                                else if(which == 5)
                                    PauseFor("6 hours", 360);
                                else if(which == 6)
                                    showCustomPauseDialog();
                            }
                        })
                        .show();
                Answers.getInstance().logCustom(new CustomEvent("Long Press Pause - SABnzbd"));
                return true;
            }
        });

        // With keep-screen-on enabled, a bright-screen wake lock is held while the activity is in
        // the foreground.
        if(GlobalSettings.SABNZBD_KEEP_SCREEN_ON)
            SetWakeLock();

        // Detail panel for one history item; while it is open the floating pause button is hidden,
        // and it comes back on close.
        historyDetailLayer = (SlidingLayer) findViewById(R.id.nzbview_historyDetailLayer);
        historyDetailLayer.setShadowWidth(10);
        historyDetailLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        historyDetailLayer.setSlidingEnabled(true);
        historyDetailLayer.setSlidingFromShadowEnabled(true);
        historyDetailLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                pauseButton.hide(true);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClose() {
                pauseButton.show(true);
            }

            @Override
            public void onClosed() {
            }

        });

        // Panel width is 82% of the smaller of the screen width and the pixel value ConvertDPtoPx
        // gives for 500. Example: if that value is 1500 on a 1080 px wide screen, the minimum is
        // 1080 and the panel becomes round(885.6) = 886 px.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
        ViewGroup.LayoutParams params = historyDetailLayer.getLayoutParams();
        params.width = (int) Math.round(width * 0.82);
        historyDetailLayer.setLayoutParams(params);

        // Server panel for statistics, the on-finish action and warnings; it hides and shows the
        // pause button the same way.
        sabDetailLayer = (SlidingLayer) findViewById(R.id.nzbview_sabDetailLayer);
        sabDetailLayer.setShadowWidth(10);
        sabDetailLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        sabDetailLayer.setSlidingEnabled(true);
        sabDetailLayer.setSlidingFromShadowEnabled(true);
        sabDetailLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                pauseButton.hide(true);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClose() {
                pauseButton.show(true);
            }

            @Override
            public void onClosed() {
            }

        });

        // The server panel receives the same 82% width computed above.
        params = historyDetailLayer.getLayoutParams();
        params.width = (int) Math.round(width * 0.82);
        sabDetailLayer.setLayoutParams(params);

        nView = this;

        // Adapters are bound to the static row lists here; the pager attaches them to the list
        // views later.
        queueListRowAdapter = new QueueListRowAdapter(this, queueRows);
        historyListRowAdapter = new HistoryListRowAdapter(this, historyRows);

        // Forced version lookup on creation; onResume later uses the stored version when one
        // exists.
        getVersion(true);

        // Offers to change the startup service when SABnzbd is turned off in settings; the
        // Snackbar stays until dismissed or its action is tapped.
        if(!GlobalSettings.SABNZBD_ENABLED) {
            Snackbar.make(sabDetailLayer, "It appears you're not using SABnzbd.  Would you like to switch your startup service?", Snackbar.LENGTH_INDEFINITE)
                    .setAction("SWITCH", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Answers.getInstance().logCustom(new CustomEvent("Switched Startup Service from Snackbar"));
                            Intent in = new Intent(getApplicationContext(), SettingsLauncherView.class);
                            in.putExtra("chooseStartup", true);
                            startActivity(in);
                        }
                    }).show();
        }


    }

    /**
     * Event bus registration follows onStart and onStop, so onEvent runs only while the activity
     * is visible.
     */
    @Override
    public void onStop () {
        super.onStop();
        Helpers.getBus().unregister(this);
    }

    @Override
    public void onStart () {
        super.onStart();
        Helpers.getBus().register(this);
    }

    /**
     * After the selected server changes, both lists are emptied at once so rows of the old server
     * are not shown, then a forced queue refresh and a history reload are requested. Nothing
     * happens when SABnzbd is disabled.
     */
    public void onEvent(ServerSwitchedEvent event) {
        if (!SettingsLauncherView.IsSABnzbdEnabled(getApplicationContext(), false)) {
            return;
        }

        queueRows.clear();
        historyRows.clear();
        queueListRowAdapter.notifyDataSetChanged();
        historyListRowAdapter.notifyDataSetChanged();

        refreshNZBQueueInfo(true);
        refreshNZBHistoryInfo(0);
        Log.e("sds", "NZB View - Server Refreshed");
    }

    /**
     * Releases a previously held lock before taking a new one, so calls from both onCreate and
     * onResume do not stack acquisitions; onPause releases it again.
     */
    private void SetWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NZB 360 - SABnzbd wakelock");
        mWakeLock.acquire();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStrings, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissionStrings, grantResults);

        // Results must be passed on to the Permiso library
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissionStrings, grantResults);
    }

    /**
     * Asks for external storage write access through Permiso; the file picker opens only when all
     * requested permissions are granted, otherwise a toast explains why access is needed. When the
     * library asks for a rationale, the same explanation is shown in a dialog before it continues.
     */
    public void RequestPermissions() {
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {
                if (resultSet.areAllPermissionsGranted()) {
                    ShowFilePickerDialog();
                } else {
                    Toast.makeText(getApplicationContext(), "nzb360 needs access to your internal storage to browse and upload nzb files", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                Permiso.getInstance().showRationaleInDialog("Storage Access", "nzb360 needs access to your internal storage to browse and upload nzb files", null, callback);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Only ACTION_VIEW intents are handled: the data URI is turned into a file path by
     * RealPathFinder, and the user confirms in a dialog before UploadNZBFile runs.
     */
    private void DetectIntents() {
        Intent intent = getIntent();
        String action = intent.getAction();
        File f;

        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                String data = intent.getDataString();
                data = RealPathFinder.getPath(this, Uri.parse(data));

                try {
                    // new File throws NullPointerException for a null path, so a URI that resolves
                    // to no path lands in the catch and shows a toast.
                    f = new File(data);
                } catch (Exception e1) {
                    Toast.makeText(getApplicationContext(), "Could not load nzb file", Toast.LENGTH_SHORT).show();
                    return;
                }

                new MaterialDialog.Builder(this)
                        .title("Add NZB")
                        .content("Upload: " + f.getName() + "?")
                        .positiveText("Yes, Upload!")
                        .negativeText("Cancel")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                try {
                                    UploadNZBFile(f);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Filename error", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                Toast.makeText(getApplicationContext(), "Maybe next time... =(", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Checks host, port and API key in that order and stops at the first empty one; only with all
     * three present does the status read "Connecting...". Example: a host with an empty port shows
     * "No Port #".
     */
    private void UpdateStatusBasedOnSettings() {
        if (GlobalSettings.SABNZBD_IP_ADDRESS.length() < 1) {
            ((TextView) findViewById(R.id.nzbview_statusText)).setText("No Host Found");
            return;
        }
        if (GlobalSettings.SABNZBD_PORT.length() < 1) {
            ((TextView) findViewById(R.id.nzbview_statusText)).setText("No Port #");
            return;
        }

        if (GlobalSettings.SABNZBD_API_KEY.length() < 1) {
            ((TextView) findViewById(R.id.nzbview_statusText)).setText("No API key");
            return;
        }

        ((TextView) findViewById(R.id.nzbview_statusText)).setText("Connecting...");
    }

    private void goToSettingsView() {
        Intent i = new Intent(this, SettingsLauncherView.class);
        startActivity(i);
    }


    /**
     * Adds a menu item whose action view shows the current download speed; currentSpeedTextView
     * stays null until this runs, so an earlier queue reply stops inside updateLabels at the speed
     * label and is swallowed by its catch-all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem mItem = menu.add("");

        mItem.setActionView(R.layout.speed_text_view);
        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        currentSpeedTextView = (TextView) mItem.getActionView().findViewById(R.id.speedtextview_speedtext);
        setFonts();
        return true;
    }

    /**
     * Menu choices open dialogs, panels or other screens; unrecognized ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.home_menu_addbyurl:
                ShowAddNZBDialog();
                break;

            case R.id.home_menu_clearhistory:
                ShowClearHistoryDialog();
                break;

            case R.id.home_menu_onfinish_sabnzbd:
                showOnFinishChooserDialog();
                break;

            case R.id.home_menu_serverinfo_sabnzbd:
                ShowServerInfoLayer(false);
                break;

            case R.id.home_menu_restartsabnzbd:
                RestartSABnzbd();
                break;

            case R.id.home_menu_settings:
                goToSettingsView();
                break;

            case R.id.home_menu_sendfeedback:
                i = new Intent(this, SendFeedback.class);
                startActivity(i);
                break;

            case R.id.home_menu_about:
                i = new Intent(this, AboutView.class);
                startActivity(i);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    /**
     * Makes the speed text in the action bar open the throttle dialog, rebuilding the threshold
     * list first as showThrottleDialog requires.
     */
    private void setFonts() {
        currentSpeedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopulateThresholdLimits();
                showThrottleDialog("");
            }
        });

    }

    /**
     * Click handler for the status bar; opens the server panel and logs an analytics event.
     */
    public void statusBarClicked(View v) {
        ShowServerInfoLayer(false);
        Answers.getInstance().logCustom(new CustomEvent("SABnzbd Stats Quick View"));
    }

    /**
     * Sends the pause/resume toggle in the background; doInBackground returns 1 on success and 0
     * when the call throws. The message wording reads isSabPaused as the state before the toggle,
     * and a successful toggle triggers a queue refresh so the new state and icon are picked up.
     */
    private void TogglePauseResume() {
        final NZBView view1 = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    SABnzbdController.pauseResumeQueue(messageHandler);
                } catch (Exception e) {
                    return 0;
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Object result) {
                Integer resultInt = (Integer) result;
                if (resultInt == 1) {
                    if (isSabPaused)
                        Crouton.makeText(view1, "Downloading Resumed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else
                        Crouton.makeText(view1, "Downloading Paused", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();

                    refreshNZBQueueInfo();
                } else {
                    if (isSabPaused) {
                        Crouton.makeText(view1, "Failed to resume downloads", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    } else {
                        Crouton.makeText(view1, "Failed to pause downloads", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Releases the wake lock and sets paused, which stops autoRefreshDelayed from posting its next
     * run.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        GlobalSettings.RefreshSettings(this);
        // The theme is applied only in onCreate, so a changed theme setting is picked up by
        // finishing and starting a new instance of this activity.
        if (!GlobalSettings.SABNZBD_THEME.equalsIgnoreCase(previousTheme)) {
            finish();
            startActivity(new Intent(this, this.getClass()));
        }

        // Check if the current selected SAB server's host setting needs to be smart-switched
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SABNZBD);

        // was something in the settings changed?
        if (ActivitiesBridge.reloadNavBar) {
            ReloadNavBar();
        }

        // bind to the current activity for Permiso callbacks
        Permiso.getInstance().setActivity(this);

        UpdateStatusBasedOnSettings();

        // Immediate refresh on return, then the polling cycle restarts from now.
        refreshNZBQueueInfo();

        mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
        mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.REFRESH_RATE * 1000);
        if (GlobalSettings.SABNZBD_KEEP_SCREEN_ON)
            SetWakeLock();

        // Asks OfflineQueue to process its pending work, and reuses the stored version when one is
        // present.
        OfflineQueue.RunProcessQueue();
        getVersion(false);
    }

    /**
     * Without force, a non-empty version stored in the server preferences is copied into
     * GlobalSettings and no request is made. Otherwise the version is fetched in the background; a
     * failed fetch yields an empty string, which leaves both the stored and the global value
     * unchanged.
     */
    private void getVersion(boolean force) {
        if(!force) {
            SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(getApplicationContext());
            if (sharedPrefs.getString("sabnzbd_version_number", "").length() > 0) {
                GlobalSettings.SABNZBD_VERSION = sharedPrefs.getString("sabnzbd_version_number", "");
                return;
            }
        }

        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                String s = "";
                try {
                    s = SABnzbdController.getStringVersion();
                } catch (Exception e) {
                }

                return s;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    String version = (String)result;

                    if(version.length() > 0) {
                        ServerManager.SetSpecificPreferenceParam(getApplicationContext(), "sabnzbd_version_number", version);
                        GlobalSettings.SABNZBD_VERSION = version;
                    }
                }
            }
        }.execute();
    }

    /**
     * Manual refresh of the page on screen.
     */
    public void refreshButtonClicked(View v) {
        switch(myPager.getCurrentItem()) {
            case 0:
                refreshNZBQueueInfo();
                break;
            case 1:
                refreshNZBHistoryInfo(0);
                break;
        }
    }

    /**
     * Skipped while a row is being dragged or PauseItem is waiting for its reply; forceRefresh is
     * passed to the controller unchanged, and the no-argument overload passes false.
     */
    private void refreshNZBQueueInfo(boolean forceRefresh) {
        if(isDragging || isSendingCommand)
            return;

        SABnzbdController.refreshQueue(messageHandler, forceRefresh);
    }

    private void refreshNZBQueueInfo() {
        refreshNZBQueueInfo(false);
    }

    /**
     * Skipped while the history list scrolls; delay goes to the controller, with
     * ShowServerInfoLayer passing 300 and the other callers 0.
     */
    private void refreshNZBHistoryInfo(int delay) {
        if(isScrollingList)
            return;

        SABnzbdController.refreshHistory(messageHandler, delay);
    }

    /**
     * Hides the queue list and the empty-queue panel, shows the not-connected panel and resets the
     * status and time labels.
     */
    private void showNotConnectedMessage() {
        if (queueListView != null)
            queueListView.setVisibility(View.GONE);

        if (nothingInQueueView != null)
            nothingInQueueView.setVisibility(View.GONE);

        if (notConnectedMessageView != null)
            notConnectedMessageView.setVisibility(View.VISIBLE);

        ((TextView) NZBView.this.findViewById(R.id.nzbview_statusText)).setText("Connecting...");
        ((TextView) NZBView.this.findViewById(R.id.nzbview_totalTime)).setText("---");
    }

    /**
     * Does nothing until the pager has found both panels on the queue page.
     */
    private void showNothingInQueueMessage() {
        if (nothingInQueueView == null || notConnectedMessageView == null)
            return;

        nothingInQueueView.setVisibility(View.VISIBLE);
        notConnectedMessageView.setVisibility(View.GONE);
    }

    /**
     * Called from the queue reply only when the list has rows.
     */
    private void hideNothingInQueueMessage() {
        nothingInQueueView.setVisibility(View.GONE);
        notConnectedMessageView.setVisibility(View.GONE);
    }

    /**
     * Looks up the row at pos through the list adapter and sends its field 3 together with the
     * priority value chosen in ShowPriorityDialog.
     */
    private void SetPriority(int pos, int val) {

        ListAdapter adapter = queueListView.getAdapter();
        String item = (String) adapter.getItem(pos);

        ((BaseAdapter) queueListView.getAdapter()).notifyDataSetChanged();

        String[] values = item.split(SABnzbdController.SPLIT_KEY);

        SABnzbdController.setItemPriority(messageHandler, values[3], val);
    }

    /**
     * Dialog index maps to the value sent: Force 2, High 1, Normal 0, Low -1, Stop -4.
     */
    private void ShowPriorityDialog(final int position) {

        final CharSequence[] items = {"Force", "High", "Normal", "Low", "Stop"};

        new MaterialDialog.Builder(this)
                .title("Set Priority")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        if (which == 0)
                            SetPriority(position, 2);
                        else if (which == 1)
                            SetPriority(position, 1);
                        else if (which == 2)
                            SetPriority(position, 0);
                        else if (which == 3)
                            SetPriority(position, -1);
                        else if (which == 4)
                            SetPriority(position, -4);
                    }
                })
                .show();

    }

    /**
     * Targets are computed relative to the current position and may fall outside the list;
     * MoveNZBItem clamps them. Example with 25 rows and the item at 3: "Move UP 10" asks for -7
     * and becomes 0, while "Move to End" asks for 1000003 and becomes 24.
     */
    private void ShowMoveDialog(final int position) {

        final CharSequence[] items = {"Move to Top",
                "Move UP 10",
                "Move DOWN 10",
                "Move to End",
                "Move to position..."};

        new MaterialDialog.Builder(this)
                .title("Move")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        if (which == 0)
                            MoveNZBItem(position, 0);
                        else if (which == 1)
                            MoveNZBItem(position, position - 10);
                        else if (which == 2)
                            MoveNZBItem(position, position + 10);
                        else if (which == 3)
                            MoveNZBItem(position, position + 1000000);
                        else if (which == 4)
                            showCustomMoveDialog(position);
                    }
                })
                .show();
    }

    /**
     * The number typed is 1-based and converted to an index, so entering 5 moves the item to index
     * 4. Non-numeric input raises NumberFormatException and shows a toast. The keyboard is forced
     * open after the dialog shows and toggled away on save, cancel or dismissal.
     */
    public void showCustomMoveDialog(final int currentPos) {
        new MaterialDialog.Builder(NZBView.this)
                .title("Move to position")
                .positiveText("MOVE ITEM")
                .negativeText("Cancel")
                .customView(R.layout.nzb_move_dialog_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a number.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer posVal = Integer.parseInt(value.toString());
                                MoveNZBItem(currentPos, posVal - 1);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Prefills the field with the row's current title (field 0) and places the cursor after it;
     * the row is read from queueRows at the given position.
     */
    public void ShowRenameDialog(final int currentPos) {
        String sabItem = queueRows.get(currentPos);
        String title = sabItem.split(SABnzbdController.SPLIT_KEY)[0];

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Rename Item")
                .positiveText("Save")
                .negativeText("Cancel")
                .customView(R.layout.nzb_dialog_rename, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a name.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                RenameNZBItem(currentPos, value.toString());
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That name doesn't seem to work.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                })
                .show();

        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
        tv.setText(title);
        tv.setSelection(title.length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The new title is URL-encoded before it is passed on, so a space becomes "+".
     */
    private void RenameNZBItem(final int currentPos, String newTitle) {
        ListAdapter adapter = queueListView.getAdapter();
        String item = (String) adapter.getItem(currentPos);

        ((BaseAdapter) queueListView.getAdapter()).notifyDataSetChanged();

        String[] values = item.split(SABnzbdController.SPLIT_KEY);

        SABnzbdController.renameItem(messageHandler, values[3], URLEncoder.encode(newTitle));
    }

    /**
     * Clamps the target into 0..count-1 before sending it. Example: with 8 rows, a target of 12
     * becomes 7 and -3 becomes 0.
     */
    private void MoveNZBItem(final int currentPos, int toPos) {

        ListAdapter adapter = queueListView.getAdapter();
        String item = (String) adapter.getItem(currentPos);

        ((BaseAdapter) queueListView.getAdapter()).notifyDataSetChanged();

        String[] values = item.split(SABnzbdController.SPLIT_KEY);

        int count = adapter.getCount();

        if (toPos >= count)
            toPos = count - 1;

        if (toPos < 0)
            toPos = 0;

        SABnzbdController.moveItem(messageHandler, values[3], toPos);
    }

    /**
     * Uploading a local file requires the pro flag; otherwise the upgrade screen opens instead.
     * The last path segment labels the progress dialog, so "/sdcard/Download/show.nzb" shows
     * "show.nzb", and for the path "/" split returns an empty array and the error Crouton appears.
     * Cancelling the progress dialog cancels the task, so onPostExecute and its queue refresh do
     * not run.
     */
    private void UploadNZBFile(final File f) {
        if (!GlobalSettings.IS_PRO) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
            return;
        }

        final File file = f;
        String[] filePaths = file.getPath().split("/");
        if (filePaths.length < 1) {
            Crouton.makeText(nView, "Error getting filename.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
            return;
        } else {
            final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                    .content("Uploading " + filePaths[filePaths.length - 1] + "...")
                    .progress(true, 0)
                    .show();
            new AsyncTask<Integer, Void, Object>() {
                @Override
                protected void onPreExecute() {
                    final AsyncTask o = this;
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            o.cancel(true);
                        }
                    });
                }

                @Override
                protected Object doInBackground(Integer... obj) {
                    try {
                        UploadNZBFileApi api = new UploadNZBFileApi();
                        // Connection data is read from GlobalSettings when the upload runs: port,
                        // API key and the URL/auth string built from the host.
                        api.UploadNZB(file, GlobalSettings.SABNZBD_PORT, GlobalSettings.SABNZBD_API_KEY, "*", Helpers.GetUrlAndAuth(GlobalSettings.SABNZBD_IP_ADDRESS));
                    } catch (Exception e) {
                        return 0;
                    }
                    return 1;
                }

                @Override
                protected void onPostExecute(Object result) {
                    Integer success = (Integer) result;
                    if (success == 1) {
                        refreshNZBQueueInfo();
                    } else {
                        Crouton.makeText(nView, "Error adding NZB", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    }
                    progressDialog.dismiss();
                }
            }.execute();
        }
    }

    /**
     * Opens the file picker at /sdcard with directory selection off and only nzb, zip and rar
     * files listed; the chosen path comes back to onActivityResult with request code 1.
     */
    private void ShowFilePickerDialog() {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", "/sdcard");

        //can user select directories or not
        intent.putExtra("CAN_SELECT_DIR", false);

        intent.putExtra("SELECTION_MODE", 1);

        intent.putExtra("FORMAT_FILTER", new String[] { "nzb", "zip", "rar" });

        startActivityForResult(intent, 1);
    }

    /**
     * Any RESULT_OK result is treated as a picked file: RESULT_PATH is read and uploaded. A
     * missing path makes new File throw, which shows a toast instead.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode,
                                              final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                System.out.println("Saving...");
            }
            String filePath = data.getStringExtra("RESULT_PATH");

            File f;
            try {
                f = new File(filePath);
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), "Could not load nzb file", Toast.LENGTH_SHORT).show();
                return;
            }

            UploadNZBFile(f);

        }
    }

    /**
     * Each option calls the matching controller method with messageHandler; the confirmations and
     * the history reload come back through the handler's history-clearing cases.
     */
    private void ShowClearHistoryDialog() {

        final CharSequence[] items = {"Clear all history", "Clear only completed items", "Clear only failed items", "Clear and delete failed items/files"};

        new MaterialDialog.Builder(this)
                .title("Clear options...")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        if (which == 0) {
                            SABnzbdController.clearEntireHistory(messageHandler);
                        } else if (which == 1) {
                            SABnzbdController.clearCompletedItemsHistory(messageHandler);
                        } else if (which == 2) {
                            SABnzbdController.clearFailedItemsHistory(messageHandler);
                        } else if (which == 3) {
                            SABnzbdController.clearFailedItemsAndFilesHistory(messageHandler);
                        }
                    }
                })
                .show();
    }

    /**
     * "By File" goes through the storage permission request first, which opens the picker only
     * once access is granted.
     */
    private void ShowAddNZBDialog() {
        final CharSequence[] items = {"By URL", "By File"};
        new MaterialDialog.Builder(this)
                .title("Add NZB")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        if (which == 0) {
                            ShowAddNZBByURLDialog();
                        } else if (which == 1) {
                            RequestPermissions();
                        }
                    }
                })
                .show();
    }

    /**
     * Pro-only like file uploads. autoDismiss is off so an empty URL or a paste keeps the dialog
     * open, and Add and Cancel dismiss it themselves. The URL is handed to
     * SABnzbdController.addFile with messageHandler.
     */
    private void ShowAddNZBByURLDialog() {
        if (!GlobalSettings.IS_PRO) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
            return;
        }

        new MaterialDialog.Builder(this)
                .title("Add NZB By Url")
                .positiveText("Add")
                .neutralText("Paste URL")
                .negativeText("Cancel")
                .customView(R.layout.nzb_dialog_add_url, false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a URL.", Toast.LENGTH_SHORT).show();
                        } else {
                            SABnzbdController.addFile(messageHandler, value.toString(), "", null, getApplicationContext());
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        ClipboardManager clipMan = (ClipboardManager) NZBView.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData primaryClip = clipMan.getPrimaryClip();
                        // Nothing to paste when the clipboard is empty
                        if (primaryClip == null || primaryClip.getItemCount() < 1)
                            return;
                        // The first clip item is pasted and the cursor moved to its end.
                        ClipData.Item item = primaryClip.getItemAt(0);
                        ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).setText(item.getText());
                        if(item.getText() != null && item.getText().length() > 0)
                            ((EditText)dialog.getCustomView().findViewById(R.id.edit_text)).setSelection(((EditText)dialog.getCustomView().findViewById(R.id.edit_text)).getText().length());
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * isSendingCommand stays set until onPostExecute, so queue polling pauses meanwhile.
     * doInBackground returns 2 when the reply contains "true", 1 for any other reply and 0 on a
     * connection failure; only 2 refreshes the queue.
     */
    private void PauseItem(final int position) {
        isSendingCommand = true;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    String sabItem = queueRows.get(obj[0]);
                    String response = SABnzbdController.makeApiCall("queue", "&name=pause&value=" + sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                    if(response.contains("true"))
                        return 2;
                    else
                        return 1;
                } catch (HttpUtil.ServerConnectionException e) {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                isSendingCommand = false;
                Integer success = (Integer) result;
                if (success == 2) {
                    Crouton.makeText(nView, "Item has been paused.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                } else if (success == 1) {
                    Toast.makeText(getApplicationContext(), "Didn't receive a success", Toast.LENGTH_SHORT).show();
                } else {
                    Crouton.makeText(nView, "Failed to pause item.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position);
    }

    /**
     * Same request shape as PauseItem with name=resume, reduced to a Boolean; it does not set
     * isSendingCommand, so polling continues while it runs.
     */
    private void ResumeItem(final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    String sabItem = queueRows.get(obj[0]);
                    String response = SABnzbdController.makeApiCall("queue", "&name=resume&value=" + sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                    if(response.contains("true"))
                        return true;
                    else
                        return false;
                } catch (HttpUtil.ServerConnectionException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if (success) {
                    Crouton.makeText(nView, "Item has been resumed.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                } else {
                    Crouton.makeText(nView, "Failed to resume item.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position);
    }

    /**
     * The controller reports the outcome through messageHandler, so onPostExecute has nothing to
     * do.
     */
    private void DeleteItem(final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                String sabItem = queueRows.get(obj[0]);
                SABnzbdController.removeItem(messageHandler, sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute(position);
    }

    /**
     * The history ListView has a header row at index 0 (its adapter is a HeaderViewListAdapter),
     * so list positions are one ahead of historyRows and position - 1 is the row index. Example:
     * long-pressing the first history item gives position 1 and row 0.
     */
    private void RemoveItemFromHistory(final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                String sabItem = historyRows.get(obj[0]);
                SABnzbdController.removeItemFromHistory(messageHandler, sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute(position - 1);
    }

    /**
     * Same header offset as RemoveItemFromHistory; the controller also removes the files and
     * reports back through messageHandler.
     */
    private void RemoveAndDeleteItemFromHistory(final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                String sabItem = historyRows.get(obj[0]);
                SABnzbdController.removeAndDeleteItemFromHistory(messageHandler, sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute(position - 1);
    }

    /**
     * Same header offset; the retry outcome arrives through messageHandler.
     */
    private void RetryItemFromHistory(final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                String sabItem = historyRows.get(obj[0]);
                SABnzbdController.retryItemFromHistory(messageHandler, sabItem.split(SABnzbdController.SPLIT_KEY)[3]);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        }.execute(position - 1);
    }

    /**
     * Creates the Kodi client on first use and sends field 10 of the history row, the value the
     * detail panel shows as the path, or an empty path when that field is blank. The outcome is
     * shown as a toast from the Retrofit callback.
     */
    private void PlayWithKodi(final int position) {
        if (kodiRestClient == null)
            kodiRestClient = new KodiRestClient();

        String[] values = historyRows.get(position - 1).split(SABnzbdController.SPLIT_KEY);

        String path = "";
        if(values[10] != null && values[10].length() > 0)
            path = values[10];

        kodiRestClient.getApiService().sendPathToKodi(new Rpc(path), new retrofit.Callback<Rpc>() {
                    @Override
                    public void success(Rpc result, Response response) {
                        Toast.makeText(getApplicationContext(), "Sent to Kodi", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Toast.makeText(getApplicationContext(), "Error: " + retrofitError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * ETA comes from Calculator using MB left and KB/s; MB left is shown in GB by dividing by
     * 1024, and the speed switches to MB/s from 1024 KB/s. Example: mbleft 3072 and kbpersec 2048
     * pass 3 to formatFull for the GB text and 2 for the MB/s text. Any failure, such as a missing
     * key or a null view, is swallowed and leaves the later labels unchanged.
     */
    private void updateLabels(JSONObject jsonObject, String statusText) {
        try {
            Double mbleft = jsonObject.getDouble("mbleft");
            Double kbpersec = jsonObject.getDouble("kbpersec");
            String etaText = Calculator.calculateETA(mbleft, kbpersec);

            ((TextView) findViewById(R.id.nzbview_statusText)).setText(statusText);

            if (mbleft > 0)
                etaText += "  •  " + Formatter.formatFull((mbleft / 1024)) + " GB left";
            else
                etaText += "  •  ---";

            if (kbpersec < 1024)
                currentSpeedTextView.setText(Formatter.formatShort(kbpersec) + " KB/s");
            else
                currentSpeedTextView.setText(Formatter.formatFull(kbpersec / 1024) + " MB/s");

            ((TextView) findViewById(R.id.nzbview_totalTime)).setText(etaText);
        } catch (Throwable t) {
        }
    }

    /**
     * Shows a cancelable progress dialog while SABnzbdController.getCategories runs; the category
     * list arrives as message code 5 carrying position, which opens the chooser for that queue
     * row.
     */
    public void getCategories(final int position) {

        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Getting Category List...")
                .progress(true, 0)
                .show();
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask o = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        o.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                SABnzbdController.getCategories(messageHandler, position);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if (!success)
                    Toast.makeText(getApplicationContext(), "Could not get category list", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * The result arrives as message code 20 and fills the warnings list.
     */
    public void getWarnings() {
        SABnzbdController.getWarnings(messageHandler);
    }

    /**
     * The selected index refers to categoryRows and is passed with the queue position to
     * setCategory.
     */
    public void showSetCategoryDialog(final int position) {
        final CharSequence[] items = categoryRows.toArray(new CharSequence[categoryRows.size()]);
        new MaterialDialog.Builder(this)
                .title("Set Category")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        setCategory(which, position);
                        }
                })
                .show();
    }


    /**
     * Executed with (position, item), so obj[0] is the queue row and obj[1] the category index.
     * The category name is URL-encoded as UTF-8 and sent with field 3 of the row; a reply
     * containing "true" returns the category index so the success message can name it, while any
     * other reply or exception returns -1.
     */
    public void setCategory(final int item, final int position) {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    String catName = URLEncoder.encode(categoryRows.get(obj[1]), "UTF-8");
                    String sabItem = queueRows.get(obj[0]);
                    String response = SABnzbdController.makeApiCall("change_cat", "&value=" + sabItem.split(SABnzbdController.SPLIT_KEY)[3] + "&value2=" + catName);
                    if(response.contains("true"))
                        return obj[1];
                    else
                        return -1;
                }
                catch( HttpUtil.ServerConnectionException e) {
                    return -1;
                } catch (Throwable e) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Integer resultInt = (Integer) result;
                if (resultInt > -1) {
                    Crouton.makeText(nView, "Category changed to " + categoryRows.get(resultInt) + ".", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                } else {
                    Crouton.makeText(nView, "Failed to change category.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position, item);
    }

    /**
     * Drag controller for queue rows; swipe removal is disabled, and creating the floating row
     * marks isDragging so refreshes stop from the very start of a drag.
     */
    private class QueueListController extends DragSortController {
        DragSortListView mDslv;

        public QueueListController(DragSortListView dslv, int ID) {
            super(dslv, ID, DragSortController.ON_DOWN, 0);
            setRemoveEnabled(false);
            mDslv = dslv;

            setDragInitMode(ON_DOWN);
        }

        @Override
        public View onCreateFloatView(int position) {
            View view = super.onCreateFloatView(position);
            isDragging = true;

            return view;
        }
    }

    /**
     * Rebuilds six thresholds: "Unlimited" (0) and 92%, 80%, 72%, 48% and 32% of CONNECTION_SPEED
     * × 1024 / 8. Rates above 1000 are labelled in MB/s with one decimal after dividing by 1024,
     * others in KB/s with none. Example: CONNECTION_SPEED 50 gives 6400, so 92% is 5888 shown as
     * "5.8 MB/s"; CONNECTION_SPEED 5 gives 640, so 92% is 588.8 shown as "589 KB/s".
     */
    private void PopulateThresholdLimits() {
        if(speedLimitThresholds == null)
            speedLimitThresholds = new ArrayList<SpeedLimitThreshold>();

        speedLimitThresholds.clear();
        speedLimitThresholds.add(new SpeedLimitThreshold("Unlimited", 0.0));

        double mXLimit = GlobalSettings.CONNECTION_SPEED * 1024.0 / 8.0;

        double maxVal1 = mXLimit * 0.92;
        double maxVal2 = mXLimit * 0.80;
        double maxVal3 = mXLimit * 0.72;
        double maxVal4 = mXLimit * 0.48;
        double maxVal5 = mXLimit * 0.32;

        if(maxVal1 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", maxVal1 / 1024) + " MB/s", maxVal1));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", maxVal1) + " KB/s", maxVal1));

        if(maxVal2 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", maxVal2 / 1024) + " MB/s", maxVal2));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", maxVal2) + " KB/s", maxVal2));

        if(maxVal3 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", maxVal3 / 1024) + " MB/s", maxVal3));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", maxVal3) + " KB/s", maxVal3));

        if(maxVal4 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", maxVal4 / 1024) + " MB/s", maxVal4));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", maxVal4) + " KB/s", maxVal4));

        if(maxVal5 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", maxVal5 / 1024) + " MB/s", maxVal5));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", maxVal5) + " KB/s", maxVal5));

    }

    /**
     * One throttle choice: the label shown in the dialog and the rate sent to the server as text.
     */
    public class SpeedLimitThreshold {
        public String DisplayString = "";
        public Double ThresholdRate = 0.0;
        public SpeedLimitThreshold(String display, double rate) {
            DisplayString = display;
            ThresholdRate = rate;
        }
    }

    public void throttleButtonClicked(View v) {
        PopulateThresholdLimits();
        showThrottleDialog("");
    }

    /**
     * Item n of the dialog matches threshold n and index 6 is "Custom"; the percentage prefixes
     * match the multipliers in PopulateThresholdLimits. On a version-one server speedLimitAmount
     * is a percentage of CONNECTION_SPEED / 8, so 50 and 40 give "40% (2.5 MB/s)", and 0 or 100
     * read "Unlimited"; otherwise it is a rate, where 2500 shows "2.5 MB/s", 500 shows "500 KB/s"
     * and 0 "Unlimited". The positive button opens the connection speed dialog.
     */
    public void showThrottleDialog(final String currentSpeed) {
        final CharSequence[] items = {"100% - " + (speedLimitThresholds.get(0).DisplayString),
                "92% - " + (speedLimitThresholds.get(1).DisplayString),
                "80% - " + (speedLimitThresholds.get(2).DisplayString),
                "72% - " + (speedLimitThresholds.get(3).DisplayString),
                "48% - " + (speedLimitThresholds.get(4).DisplayString),
                "32% - " + (speedLimitThresholds.get(5).DisplayString),
                "Custom"};

        String currentSpeedAmountText = "";

        if(SABnzbdController.isVersionOne()) {
            double speedAmount = GlobalSettings.CONNECTION_SPEED / 8.0 * speedLimitAmount / 100.0;
            if(speedLimitAmount > 0 && speedLimitAmount != 100)
                currentSpeedAmountText = Math.round(speedLimitAmount) + "% (" + String.format("%.1f", speedAmount) + " MB/s)";
            else
                currentSpeedAmountText = "Unlimited";
        } else {
            float nSpeed = speedLimitAmount;
            if(nSpeed > 1000)
                currentSpeedAmountText = String.format("%.1f", nSpeed / 1000) + " MB/s";
            else if(nSpeed > 0)
                currentSpeedAmountText = String.format("%.0f", nSpeed) + " KB/s";
            else
                currentSpeedAmountText = "Unlimited";
        }


        new MaterialDialog.Builder(this)
                .title("Current Speed: " + currentSpeedAmountText)
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        setThrottleSpeed(which, false);
                    }
                })
                .positiveText("Customize")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        showInternetSpeedLimitDialog();
                    }
                })
                .show();
    }

    /**
     * Stores the typed text under the maximum connection speed preference and reloads
     * GlobalSettings from the stored preferences; the text is saved as typed, without a numeric
     * check.
     */
    private void showInternetSpeedLimitDialog() {
        new MaterialDialog.Builder(NZBView.this)
                .title("Customize Speed Limit")
                .positiveText("Save")
                .negativeText("Cancel")
                .customView(R.layout.internetspeed_threshold_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a value.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                ServerManager.SetSpecificPreferenceParam(getApplicationContext(), "maximum_connection_speed_preference", value.toString());
                                GlobalSettings.RefreshSettings(dialog.getContext());
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * Pro-only. With isRawRate false, value is the dialog index: indices 0 to 5 send that
     * threshold's rate as text (5888.0 is sent as "5888.0"), index 6 returns "Custom" and other
     * indices return false. With isRawRate true the number itself is sent. onPostExecute refreshes
     * on a true Boolean, reports failure on false, opens the custom dialog on the "Custom" string
     * and dismisses the progress dialog in each case.
     */
    public void setThrottleSpeed(final int value, final Boolean isRawRate) {
        if(!GlobalSettings.IS_PRO) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
            return;
        }

        final MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .content("Throttling...")
                .progress(true, 0)
                .show();

        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask o = this;
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        o.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                if(!isRawRate) {
                    Integer index = (Integer)obj[0];
                    if(index == 0)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(0).ThresholdRate.toString());
                    else if(index == 1)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(1).ThresholdRate.toString());
                    else if(index == 2)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(2).ThresholdRate.toString());
                    else if(index == 3)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(3).ThresholdRate.toString());
                    else if(index == 4)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(4).ThresholdRate.toString());
                    else if(index == 5)
                        return SABnzbdController.SetSpeed(speedLimitThresholds.get(5).ThresholdRate.toString());
                    else if(index == 6)
                        return "Custom";
                }
                else
                    return SABnzbdController.SetSpeed(String.valueOf(value));

                return false;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result instanceof Boolean) {

                    Boolean success = (Boolean) result;
                    if (success) {
                        refreshNZBQueueInfo();
                        Crouton.makeText(nView, "Throttle set", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    } else {
                        Crouton.makeText(nView, "Failed to set throttle", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    }
                }
                else if(result instanceof String) {
                    showCustomThresholdDialog();
                }
                mDialog.dismiss();
            }
        }.execute(value);
    }


    /**
     * The limit must parse as an integer and is sent unchanged as a raw rate, so 750 sends "750".
     */
    public void showCustomThresholdDialog() {
        new MaterialDialog.Builder(NZBView.this)
                .title("Custom Speed Limit")
                .positiveText("Set Limit")
                .negativeText("Cancel")
                .customView(R.layout.custom_threshold_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a limit.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer speedVal = Integer.parseInt(value.toString());
                                setThrottleSpeed(speedVal, true);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    /**
     * A thrown exception's message is shown as a toast; otherwise the restart confirmation Crouton
     * appears.
     */
    private void RestartSABnzbd() {
        final NZBView view1 = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    SABnzbdController.restartSABnzbd(messageHandler);
                } catch (Exception e) {
                    return e.getMessage();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result instanceof String){
                    Toast.makeText(getApplicationContext(), (String)result,  Toast.LENGTH_SHORT).show();
                }
                else {
                    Boolean boolResult = (Boolean)result;
                    if(boolResult)
                        Crouton.makeText(view1, "Restarting SABnzbd...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else
                        Crouton.makeText(view1, "ERROR: couldn't restart SABnzbd.  Try again.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute();
    }

    /**
     * Toggles pause and, on the first press (tracked in global preferences, defaulting to true),
     * shows the long-press tip. The flag is written false after each press with commit, which
     * saves synchronously.
     */
    public void pauseResumeButtonClicked(View v) {
        TogglePauseResume();

        SharedPreferences sharedPrefs = ServerManager.GetGlobalSharedPreferences(getApplicationContext());
        Boolean isFirstTimePauseButtonPressed = sharedPrefs.getBoolean("isFirstTimePauseButtonPressed", true);

        if(isFirstTimePauseButtonPressed)
            showPauseInfoDialog();

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("isFirstTimePauseButtonPressed", false);
        editor.commit();
    }

    /**
     * pauseTime is only the text of the confirmation; minutes goes to the controller. A thrown
     * exception's message becomes a toast, and success refreshes the queue so the pause icon
     * updates.
     */
    void PauseFor(final String pauseTime, final int minutes) {
        final NZBView view1 = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    SABnzbdController.pauseFor(messageHandler, minutes);
                } catch (Exception e) {
                    return e.getMessage();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result instanceof String){
                    Toast.makeText(getApplicationContext(), (String)result,  Toast.LENGTH_SHORT).show();
                }
                else {
                    Boolean boolResult = (Boolean) result;
                    if (boolResult) {
                        Crouton.makeText(view1, "Paused for " + pauseTime, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        refreshNZBQueueInfo();
                    }
                    else
                        Crouton.makeText(view1, "ERROR: couldn't pause SABnzbd.  Try again.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute();
    }

    /**
     * The number typed is minutes, so 90 pauses for "90 minutes"; non-numeric input shows a toast.
     */
    public void showCustomPauseDialog() {
        new MaterialDialog.Builder(NZBView.this)
                .title("Custom Pause Time")
                .positiveText("SET PAUSE TIME")
                .negativeText("Cancel")
                .customView(R.layout.nzb_dialog_custom_pause_time, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Editable value = ((EditText) dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a time.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer timeVal = Integer.parseInt(value.toString());
                                PauseFor(timeVal + " minutes", timeVal);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                    }
                })
                .show();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    public void showPauseInfoDialog() {
        new MaterialDialog.Builder(this)
                .title("ProTip!")
                .content("You can tap and hold on the pause button to set specific pause times.")
                .positiveText("Awesome. Got it.")
                .show();
    }

    public void onFinishClicked(View v) {
        showOnFinishChooserDialog();
    }

    /**
     * Closes the server panel and maps the choice to the keyword sent to the server, with "None"
     * sending an empty string; PopulateServerInfoLayer maps the same keywords back to labels.
     */
    public void showOnFinishChooserDialog() {
        final CharSequence[] items = {"Shutdown SAbnzbd", "Shutdown PC", "Standby PC", "Hibernate PC", "None"};

        new MaterialDialog.Builder(this)
                .title("Set On Finish Action")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        sabDetailLayer.closeLayer(true);
                        String action = "";
                        switch(which) {
                            case 0:
                                action = "shutdown_program";
                                break;
                            case 1:
                                action = "shutdown_pc";
                                break;
                            case 2:
                                action = "standby_pc";
                                break;
                            case 3:
                                action = "hibernate_pc";
                                break;
                            case 4:
                                action = "";
                                break;
                        }

                        SetOnFinishAction(action);
                    }
                })
                .show();
    }

    /**
     * Pro-only. The "Setting..." message appears as soon as the request is handed to the
     * controller; the confirmation and queue refresh arrive later through message code 21.
     */
    public void SetOnFinishAction(String action) {
        if(!GlobalSettings.IS_PRO) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
            return;
        }

        try {
            SABnzbdController.setOnFinishAction(messageHandler, action);
            Crouton.makeText(this, "Setting on finish action...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
        } catch (Exception e) {
            Crouton.makeText(this, "ERROR: couldn't set on finish action  Try again.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
        }
    }


    /**
     * Supplies the two pager pages. The queue page is inflated from its layout and its
     * DragSortListView wired up; for the history page the inflated layout is set aside and a
     * separately inflated PullToRefreshListView becomes the page. The list views are stored in
     * activity fields that the handler and the item actions use.
     */
    private class MyPagerAdapter extends PagerAdapter {

        Context context;

        @Override
        public int getCount() {
            // Two pages: 0 is the queue and 1 the history, matching getPageTitle.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Kept for inflating the history list and converting the padding below.
            context = collection.getContext();
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.nzb_queue_pager_view;
                    break;
                case 1:
                    resId = R.layout.nzb_history_pager_view;
                    break;
            }

            // Inflated without a parent; the view is added to the pager explicitly further down.
            View view = inflater.inflate(resId, null);

            if (view.findViewById(R.id.nzbview_NZBList) != null) {
                queueListView = (DragSortListView) view.findViewById(R.id.nzbview_NZBList);
                queueListView.setDropListener(onDrop);
                queueListView.setDragListener(onDrag);
                // Near the list edges (w above 0.8) the scroll speed equals the row count,
                // otherwise it is 2 × w. Example: w 0.5 gives 1.0, and w 0.9 with 30 rows gives
                // 30.
                queueListView.setDragScrollProfile(
                        new DragSortListView.DragScrollProfile() {
                            @Override
                            public float getSpeed(float w, long t) {
                                return (w > 0.8f) ? queueListRowAdapter.getCount() : 2.0f * w;
                            }
                        });


                // The grab handle view starts drags; setDragInitMode here replaces the mode set in
                // QueueListController's constructor.
                DragSortController controller = new QueueListController(queueListView, R.id.nzbview_queueRowGrabber);
                controller.setDragHandleId(R.id.nzbview_queueRowGrabber);
                controller.setRemoveEnabled(false);
                controller.setDragInitMode(1);

                queueListView.setFloatViewManager(controller);
                queueListView.setOnTouchListener(controller);
                queueListView.setDragEnabled(true);

                // The first menu entry reads "Resume" when field 6 of the row is "Paused" and
                // "Pause" otherwise; menu indices 0 to 5 map to the cases below.
                queueListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                        String sabItem = queueRows.get(i);

                        CharSequence [] menuItems;

                        if(!sabItem.split(SABnzbdController.SPLIT_KEY)[6].equals("Paused")) {
                            menuItems = new CharSequence[] { "Pause", "Set Category", "Set Priority", "Move", "Rename", "Delete"};
                        } else {
                            menuItems = new String[] { "Resume", "Set Category", "Set Priority", "Move", "Rename", "Delete"};
                        }

                        MaterialDialog dialogBox = new MaterialDialog.Builder(adapterView.getContext())
                                .title(sabItem.split(SABnzbdController.SPLIT_KEY)[0])
                                .negativeText("Cancel")
                                .items(menuItems)
                                .titleColorRes(android.R.color.white)
                                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        switch (which) {
                                            case 0: //Resume/Pause
                                                // The row is read again at selection time, so pause
                                                // or resume follows the row's status after any
                                                // refresh that happened while the menu was open.
                                                String sabItem = queueRows.get(i);

                                                if(!sabItem.split(SABnzbdController.SPLIT_KEY)[6].equals("Paused"))
                                                    PauseItem(i);
                                                else
                                                    ResumeItem(i);

                                                break;

                                            case 1: //Set Category
                                                getCategories(i);
                                                break;

                                            case 2: //Set Priority
                                                ShowPriorityDialog(i);
                                                break;

                                            case 3: //Move
                                                ShowMoveDialog(i);
                                                break;

                                            case 4: //Rename
                                                ShowRenameDialog(i);
                                                break;

                                            case 5: //Delete
                                                DeleteItem(i);
                                                break;
                                        }
                                    }
                                })
                                .show();

                        return true;
                    }
                });

            }



            // The history page is a pull-to-refresh list inflated with the pager as parent but not
            // attached, then added by addView below.
            if(resId == R.layout.nzb_history_pager_view) {
                historyListView = (PullToRefreshListView)
                        LayoutInflater.from(context).inflate(R.layout.nzbview_history_pulllist,
                                collection, false);

                ((ListView)historyListView.getRefreshableView()).setTag("historyListView");
                // A touch scroll or fling sets isScrollingList and only idle clears it, so replies
                // and history refreshes are held off for the whole scroll.
                historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE && isScrollingList)
                            isScrollingList = false;
                        else if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                            isScrollingList = true;
                        else if (scrollState == SCROLL_STATE_FLING)
                            isScrollingList = true;

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });

                // Click positions include the header row, so position - 1 is the historyRows
                // index; the detail panel is filled before it slides open.
                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        historyDetailIndex = position - 1;
                        String item = historyRows.get(historyDetailIndex);
                        PopulateHistoryDetails(item, false);
                        historyDetailLayer.openLayer(true);
                    }
                });

                ((ListView)historyListView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Status is field 1 of the row: a non-failed item offers Play On Kodi
                        // (when Kodi is enabled) and removal, while a failed item offers Retry,
                        // removal, and removal with file deletion. i - 1 skips the header row.
                        String sabItem = historyRows.get(i - 1);

                        CharSequence [] menuItems;

                        if(SettingsLauncherView.IsKodiEnabled(getApplicationContext(), true) && sabItem.split(SABnzbdController.SPLIT_KEY)[1] != null && !sabItem.split(SABnzbdController.SPLIT_KEY)[1].equals("Failed")) {
                            menuItems = new CharSequence[] { "Play On Kodi", "Remove from history"};
                        } else if(sabItem.split(SABnzbdController.SPLIT_KEY)[1] != null && !sabItem.split(SABnzbdController.SPLIT_KEY)[1].equals("Failed")) {
                            menuItems = new CharSequence[] { "Remove from history"};
                        } else {
                            menuItems = new CharSequence[] { "Retry", "Remove from history", "Remove and delete files"};
                        }

                        MaterialDialog dialogBox = new MaterialDialog.Builder(adapterView.getContext())
                                .title(sabItem.split(SABnzbdController.SPLIT_KEY)[0])
                                .negativeText("Cancel")
                                .items(menuItems)
                                .titleColorRes(android.R.color.white)
                                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Actions are matched by their label text rather than by
                                        // index because the menu's entries and their positions
                                        // differ with item status. The handlers get the raw list
                                        // position i and subtract the header offset themselves.
                                        if(text.toString().equalsIgnoreCase("Remove from history"))
                                            RemoveItemFromHistory(i);
                                        else if(text.toString().equalsIgnoreCase("Retry"))
                                            RetryItemFromHistory(i);
                                        else if(text.toString().equalsIgnoreCase("Remove and delete files"))
                                            RemoveAndDeleteItemFromHistory(i);
                                        else if(text.toString().equalsIgnoreCase("Play On Kodi"))
                                            PlayWithKodi(i);
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                // Pull labels promise 20 more items, matching the step added to HistoryLimit on
                // refresh.
                historyListView.setPullLabel("Pull for more history...");
                historyListView.setReleaseLabel("Release for more history...");
                historyListView.getLoadingLayoutProxy().setLastUpdatedLabel("Next 20 items");
                // The 44 dp bottom padding is applied to the whole pager, not just the history
                // page.
                collection.setPadding(0, 0, 0, Helpers.ConvertDPtoPx(44, context));
                collection.addView(historyListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Pulling the list loads the next 20 history items
                historyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    // Raises HistoryLimit by 20 and reloads, so the reply contains the longer
                    // list; switching to the queue page resets it to 20.
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        SABnzbdController.HistoryLimit += 20;
                        refreshNZBHistoryInfo(0);
                    }
                });

                historyListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                    }
                });

                // Returning the pull list as the page object lets isViewFromObject match it to the
                // view that was added.
                view = historyListView;
            }
            else {
                // Queue page: the not-connected and empty-queue panels are looked up here, so the
                // handler's show and hide methods work only after this page has been created.
                if (view.findViewById(R.id.nzbview_notconnected_display) != null) {
                    notConnectedMessageView = (LinearLayout) view.findViewById(R.id.nzbview_notconnected_display);
                }

                if (view.findViewById(R.id.nzbview_nothinginqueue_display) != null) {
                    nothingInQueueView = (LinearLayout) view.findViewById(R.id.nzbview_nothinginqueue_display);
                }

                ((ViewPager) collection).addView(view, 0);
                // Records the queue page's view by position.
                pagerViews[position] = view;
            }

            return view;
        }

        /**
         * Removes the page view when the pager drops it.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        /**
         * A page object is its own view, as returned by instantiateItem.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Queue" : "History";
        }

        /**
         * No state is saved, so the pager rebuilds its pages from scratch.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }


    }

    View[] pagerViews = new View[2];

    /**
     * Back first closes whichever detail panels are open and consumes the key; only with both
     * closed does it reach the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (historyDetailLayer.isOpened() || sabDetailLayer.isOpened()) {
                if(historyDetailLayer.isOpened())
                    historyDetailLayer.closeLayer(true);

                if(sabDetailLayer.isOpened())
                    sabDetailLayer.closeLayer(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills the history detail panel from a row split on SPLIT_KEY: 0 title, 1 status, 2
     * completion time in seconds, 4 and 5 extra status text, 6 size, 7 category, 8 stage log JSON,
     * 9 source URL, 10 path. Resizing happens only when the panel is being opened, not when a
     * history refresh re-renders it.
     */
    private void PopulateHistoryDetails(String item, boolean isRefreshing) {
        String[] values = item.split(SABnzbdController.SPLIT_KEY);

        if(!isRefreshing) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams params = historyDetailLayer.getLayoutParams();
            params.width = (int) Math.round(width * 0.82);
            historyDetailLayer.setLayoutParams(params);
        }

        TextView tt = (TextView)findViewById(R.id.nzbview_historydetail_title);
        if(tt != null) {
            tt.setText(values[0]);
            FontHelper.SetFont(this, tt, FontHelper.FontStyle.BoldCondensed);
        }

        // Section titles get the bold condensed font on each call.
        TextView tt1 = (TextView)findViewById(R.id.nzbview_historydetail_statustitle);
        FontHelper.SetFont(this, tt1, FontHelper.FontStyle.BoldCondensed);
        TextView tt2 = (TextView)findViewById(R.id.nzbview_historydetail_completedtitle);
        FontHelper.SetFont(this, tt2, FontHelper.FontStyle.BoldCondensed);
        TextView tt3 = (TextView)findViewById(R.id.nzbview_historydetail_sizetitle);
        FontHelper.SetFont(this, tt3, FontHelper.FontStyle.BoldCondensed);
        TextView tt4 = (TextView)findViewById(R.id.nzbview_historydetail_cateogrytitle);
        FontHelper.SetFont(this, tt4, FontHelper.FontStyle.BoldCondensed);
        TextView tt5 = (TextView)findViewById(R.id.nzbview_historydetail_downloadtitle);
        FontHelper.SetFont(this, tt5, FontHelper.FontStyle.BoldCondensed);
        TextView tt6 = (TextView)findViewById(R.id.nzbview_historydetail_unpacktitle);
        FontHelper.SetFont(this, tt6, FontHelper.FontStyle.BoldCondensed);
        TextView tt7 = (TextView)findViewById(R.id.nzbview_historydetail_repairtitle);
        FontHelper.SetFont(this, tt7, FontHelper.FontStyle.BoldCondensed);
        TextView tt8 = (TextView)findViewById(R.id.nzbview_historydetail_pathtitle);
        FontHelper.SetFont(this, tt8, FontHelper.FontStyle.BoldCondensed);

        // Completed items show their status; other items show field 4 when present; failed items
        // with at least six fields show "Failed - " plus field 5. Completed, failed and other
        // statuses each get their own color.
        TextView tt9 = (TextView)findViewById(R.id.nzbview_historydetail_status);
        if(tt9 != null) {
            if(values[1].equals("Completed")) {
                tt9.setText(values[1]);
            } else if(values.length > 4) {
                tt9.setText(values[4]);
            } else {
                tt9.setText(values[1]);
            }

            if(values[1].equals("Failed") && values.length >= 6) {
                tt9.setText(values[1] + " - " + values[5]);
            }

            if(values[1].equals("Completed")) {
                tt9.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
            }
            else if (values[1].equals("Failed")) {
                tt9.setTextColor(getResources().getColor(R.color.nzb_failed_color));
            }
            else {
                tt9.setTextColor(getResources().getColor(R.color.nzb_fetching_color));
            }
        }

        // Field 2 is seconds, so it is multiplied by 1000 for milliseconds. The date uses one
        // color within 7 days and another after. Age text: under 60 minutes in minutes (negative
        // clamped to 0), under 24 hours in hours, otherwise in days with "s" after more than one,
        // so 30 hours shows "1 day" and 50 hours "2 days". If parsing fails both strings stay
        // empty.
        tt9 = (TextView)findViewById(R.id.nzbview_historydetail_completed);
        String date = "";
        String timePostedString = "";
        try {
            Date nzbDate = new Date(Long.parseLong(values[2]) *1000);
            Date nowDate = new Date();

            DateTime now = new DateTime();
            DateTime timePosted = new DateTime().withMillis(Long.parseLong(values[2]) *1000);
            Duration dur = new Duration(timePosted,now);
            if(dur.getStandardDays() < 7)
                tt9.setTextColor(getResources().getColor(R.color.sabnzbd_color));
            else
                tt9.setTextColor(getResources().getColor(R.color.sanzbd_log_color));

            date = DateTimeHelper.getInstance(getApplicationContext()).getSABnzbdHistoryTime(nzbDate, nowDate);

            if(dur.getStandardMinutes() < 60)
                timePostedString = Math.max(0, dur.getStandardMinutes()) + " minutes";
            else if(dur.getStandardHours() < 24)
                timePostedString = dur.getStandardHours() + " hours";
            else {
                timePostedString = dur.getStandardDays() + " day";
                if(dur.getStandardDays() > 1)
                    timePostedString += "s";
            }

        } catch (Exception e) {

        }
        // The result reads like the date followed by "   (3 hours ago)".
        tt9.setText(date + "");
        tt9.setText(tt9.getText() + "   (" + timePostedString +" ago)");

        tt = (TextView)findViewById(R.id.nzbview_historydetail_size);
        if(tt != null) {
            tt.setText(values[6]);
        }

        tt = (TextView)findViewById(R.id.nzbview_historydetail_category);
        if(tt != null) {
            tt.setText(values[7]);
        }

        // Only the host of the source URL in field 9 is shown. A URISyntaxException leaves the
        // previous text in place, while other failures such as a missing field show "--".
        tt = (TextView)findViewById(R.id.nzbview_historydetail_source);
        if(tt != null) {
            try {
                URI uri = new URI(values[9]);
                tt.setText(uri.getHost());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
                tt.setText("--");
            }
        }

        // A row without field 10 shows "--".
        tt = (TextView)findViewById(R.id.nzbview_historydetail_path);
        if(tt != null) {
            try {
                tt.setText(values[10]);
            } catch(Exception e) {
                tt.setText("--");
            }
        }

        // Field 8 is a JSON array of stage objects with "name" and "actions". getString on an
        // actions array returns its JSON text, in which slashes can appear escaped as \/, and the
        // replacements turn that text into readable lines: escaped line breaks become newlines,
        // quotes and brackets go, and commas start new paragraphs. Unpack and repair drop their
        // brackets by cutting the first and last character, so ["Unpacked 3 files"] ends as
        // "Unpacked 3 files".
        try {
            String download = "";
            String unpack = "";
            String repair = "";
            if(values.length > 8) {

                JSONArray slots = new JSONArray(values[8]);
                for (int i = 0; i < slots.length(); i++) {
                    if (slots.getJSONObject(i).getString("name").equals("Download")) {
                        download = slots.getJSONObject(i).getString("actions");
                        download = download.replace("<br\\/>", "\n");
                        download = download.replace("Aborted, cannot be completed", "");
                        download = download.replace("Downloaded in ", "");
                        download = download.replace("[", "");
                        download = download.replace("]", "");
                        download = download.replace("\"", "");
                        download = download.replace("\\/", "'");
                        download = download.replace(",", "\n\n");
                    }
                    else if (slots.getJSONObject(i).getString("name").equals("Unpack")) {
                        unpack = slots.getJSONObject(i).getString("actions");
                        unpack = unpack.replace("<br\\/>", "\n");
                        unpack = unpack.replace("\"", "");
                        unpack = unpack.replace("\\/", "'");
                        unpack = unpack.replace(",", "\n\n");
                        unpack = unpack.replace("'", "/");
                        unpack = unpack.substring(1, unpack.length() - 1);
                    }
                    else if (slots.getJSONObject(i).getString("name").equals("Repair")) {
                        repair = slots.getJSONObject(i).getString("actions");
                        repair = repair.replace("<br\\/>", "\n");
                        repair = repair.replace("\"", "");
                        repair = repair.replace("\\/", "'");
                        repair = repair.replace(",", "\n\n");
                        repair = repair.replace("'", "/");
                        repair = repair.substring(1, repair.length() - 1);
                    }
                }
            }


            // Download text is set on each call; the unpack and repair sections, titles included,
            // are shown only when they have text and are hidden and cleared otherwise, so an item
            // without those stages does not keep another item's text.
            tt9 = (TextView)findViewById(R.id.nzbview_historydetail_download);
            tt9.setText(download);

            if(unpack.length() > 0) {
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_unpack);
                tt9.setText(unpack);
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_unpacktitle);
                tt9.setVisibility(View.VISIBLE);
            } else {
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_unpacktitle);
                tt9.setVisibility(View.GONE);
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_unpack);
                tt9.setText("");
            }

            if(repair.length() > 0) {
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_repair);
                tt9.setText(repair);
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_repairtitle);
                tt9.setVisibility(View.VISIBLE);
            } else {
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_repairtitle);
                tt9.setVisibility(View.GONE);
                tt9 = (TextView)findViewById(R.id.nzbview_historydetail_repair);
                tt9.setText("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a new adapter over the warning lines for the server panel's log list each time
     * warnings arrive.
     */
    private void PopulateServerInfoLayer(ArrayList<String> warningArr) {
        ListView warningsListView = (ListView)findViewById(R.id.nzbview_sabdetail_loglist);
        WarningsListAdapter warningsListAdapter = new WarningsListAdapter(this, R.id.nzbview_sabdetail_loglist, warningArr);

        warningsListView.setAdapter(warningsListAdapter);
    }

    /**
     * Fills the server panel from the statistics string split on SPLIT_KEY: fields 0 to 3 are
     * download totals shown with "B" appended, 4 free space in GB, 5 uptime and 6 update info.
     * Missing fields show "--" or "None", and the on-finish label comes from onFinishActionString.
     */
    private void PopulateServerInfoLayer(String unsplitValues) {
        String[] values = unsplitValues.split(SABnzbdController.SPLIT_KEY);

        TextView tt = (TextView)findViewById(R.id.nzbview_sabdetail_today);
        if(tt != null) {
            if(values.length >= 1)
                tt.setText(values[0] + "B");
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_weekly);
        if(tt != null) {
            if(values.length >= 2)
                tt.setText(values[1] + "B");
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_monthly);
        if(tt != null) {
            if(values.length >= 3)
                tt.setText(values[2] + "B");
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_total);
        if(tt != null) {
            if(values.length >= 4)
                tt.setText(values[3] + "B");
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_onfinish);
        if(tt != null) {
            String tString = "";
            // The keywords match those sent by showOnFinishChooserDialog; "null" reads "None" in
            // gray and the others get the on-finish color.
            if(onFinishActionString.equals("null"))
                tString = "None";
            else if(onFinishActionString.equals("shutdown_program"))
                tString = "Shutdown\nSABnzbd";
            else if(onFinishActionString.equals("shutdown_pc"))
                tString = "Shutdown\nPC";
            else if(onFinishActionString.equals("standby_pc"))
                tString = "Standby\nPC";
            else if(onFinishActionString.equals("hibernate_pc"))
                tString = "Hibernate\nPC";

            if(tString.equals("None"))
                tt.setTextColor(getResources().getColor(R.color.ics_gray));
            else
                tt.setTextColor(getResources().getColor(R.color.sabnzbd_onfinish_color));

            tt.setText(tString);

        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_freespace);
        if(tt != null) {
            if(values.length >= 5)
                tt.setText(values[4] + " GB");
            else
                tt.setText("--");

            // Free space below 10 GB turns red; a missing or non-numeric field is ignored.
            try {
                if(Double.parseDouble(values[4]) < 10)
                    tt.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            } catch (Exception e) { }
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_uptime);
        if(tt != null) {
            if(values.length >= 6)
                tt.setText(values[5]);
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbview_sabdetail_update);
        if(tt != null) {
            // Any non-empty update field reads "Available!"; an empty or missing one reads "None".
            if(values.length >= 7) {
                if(values[6].length() > 0) {
                    tt.setText("Available!");
                    tt.setTextColor(getResources().getColor(R.color.nzb_green_color));
                }
                else {
                    tt.setText("None");
                    tt.setTextColor(getResources().getColor(R.color.ics_gray));
                }
            }
            else {
                tt.setText("None");
                tt.setTextColor(getResources().getColor(R.color.ics_gray));
            }
        }
    }

    /**
     * With isRefreshing false the panel is resized as in onCreate, then it slides open, fetches
     * warnings (message code 20) and requests history with a delay of 300, whose reply refreshes
     * the statistics through "serverstats".
     */
    private void ShowServerInfoLayer(boolean isRefreshing) {
        if(!isRefreshing) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams params = sabDetailLayer.getLayoutParams();
            params.width = (int) Math.round(width * 0.82);
            sabDetailLayer.setLayoutParams(params);
        }

        sabDetailLayer.openLayer(true);
        getWarnings();
        refreshNZBHistoryInfo(300);
    }
}
