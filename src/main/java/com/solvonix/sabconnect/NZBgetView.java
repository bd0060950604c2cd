/*
 * Shows a remote download server's queue and history as two swipeable pages, with a status bar, a
 * speed label and sliding detail panels. Each server call runs in its own AsyncTask. The task
 * calls NZBGetAPI.callMethod with an RPC method name, hands the result back on the main thread,
 * and writes it into the static row lists that the queue and history adapters display. A Handler
 * re-posts autoRefreshDelayed every NZBGET_REFRESH_RATE seconds, which refreshes the visible page
 * and the status. The flags isDragging, isSendingCommand, paused and isScrollingList suppress
 * refreshes while the user or a command is busy. List views exist only after
 * MyPagerAdapter.instantiateItem runs, so refreshes attach the adapters lazily.
 */
package com.solvonix.sabconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StrictMode;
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
import android.widget.ArrayAdapter;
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
import com.solvonix.sabconnect.nzbget.NZBGetHistoryListRowAdapter;
import com.solvonix.sabconnect.nzbget.NZBGetLogListAdapter;
import com.solvonix.sabconnect.nzbget.NZBGetQueueListRowAdapter;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.sabapi.Calculator;
import com.solvonix.sabconnect.sabapi.Formatter;
import com.solvonix.sabconnect.sabapi.SABnzbdController;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.slidinglayer.SlidingLayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Activity for the queue and history screen. BackButtonMenuEnabled, SetUpNavBar and ReloadNavBar
 * come from the NZB360Activity base. Long-press menus and dialogs here turn user choices into
 * editqueue, rate and pause commands, and each successful command triggers a fresh fetch of the
 * affected list.
 */
public class NZBgetView extends NZB360Activity {
    final int REMOVE_FROM_HISTORY_SELECTION = 6;
    final int RETRY_FROM_HISTORY_SELECTION = 7;
    final int REMOVE_AND_DELETE_FROM_HISTORY_SELECTION = 8;
    /**
     * RetryItemFromHistory compares its mode only against RETRY_ITEM_POSTPROCESS, which sends
     * HistoryProcess. Every other value, including RETRY_ITEM_DOWNLOAD, sends HistoryReturn.
     */
    final int RETRY_ITEM_POSTPROCESS = 16;
    final int RETRY_ITEM_DOWNLOAD = 17;
    FloatingActionButton pauseButton;
    SlidingLayer nzbgetDetailLayer;
    SlidingLayer historyDetailLayer;
    private DragSortListView queueListView = null;
    private PullToRefreshListView historyListView = null;
    /**
     * The field is static, so the rows outlive a single activity instance, for example across the
     * finish-and-restart done on a theme change. Refreshes clear and refill this list in place
     * rather than reassigning it, and then call notifyDataSetChanged on the adapter built over it
     * in onCreate.
     */
    private static ArrayList<HashMap<String, Object>> queueRows = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows from the history call, after deleted items are filtered out. The history list reports
     * positions one higher than indexes here: tapping list position 1 reads row 0, so every
     * history handler subtracts one.
     */
    private static ArrayList<HashMap<String, Object>> historyRows = new ArrayList<HashMap<String, Object>>();
    /**
     * Category names filled by getCategories. Index 0 is always "*", which setCategory sends as an
     * empty category. Later entries follow the Category1.Name, Category2.Name order found in the
     * server config, so a dialog index maps straight to an entry here.
     */
    private static ArrayList<String> categoryRows = new ArrayList<String>();
    /**
     * Last status map received by updateLabels. PopulateServerInfoLayer reads it when the server
     * info panel opens, so that panel can show data up to one status poll old.
     */
    private static HashMap<String, Object> statusItems = new HashMap<String, Object>();
    NZBGetQueueListRowAdapter queueListRowAdapter;
    NZBGetHistoryListRowAdapter historyListRowAdapter;
    /**
     * True from the moment a queue row's float view is created until the drop is handled. While
     * set, refreshNZBQueueInfo does nothing and refreshNZBHistoryInfo skips touching its list
     * view, so a refresh cannot reorder rows under the user's finger.
     */
    private boolean isDragging = false;
    /**
     * Current server download limit, taken as DownloadLimit divided by 1024. Zero means no limit:
     * it selects the green throttle icon and the "Unlimited" title in the throttle dialog.
     */
    private Long speedLimitAmount = 0L;
    TextView currentSpeedTextView;
    ViewPager myPager;
    LinearLayout nothingInQueueView, notConnectedMessageView;
    /**
     * Index into historyRows of the item shown in the history detail panel. refreshNZBHistoryInfo
     * re-populates the panel from this index after each fetch while the panel is open.
     */
    int historyDetailIndex = 0;
    /**
     * Theme name captured in onCreate. onResume compares the current setting against it and
     * restarts the activity when they differ, because setTheme only takes effect before the layout
     * is built.
     */
    String previousTheme = "";
    /**
     * Mirrors DownloadPaused from the last status poll. TogglePauseResume uses it to choose
     * pausedownload or resumedownload, and updateLabels uses it to choose the play or pause icon.
     */
    private boolean isNZBgetPaused = false;
    /**
     * Set while PauseItem's request is in flight, and cleared on the main thread before its
     * follow-up refresh. In between, refreshNZBQueueInfo returns immediately so a stale fetch
     * cannot overwrite the item's state.
     */
    private boolean isSendingCommand = false;

    /** Remember our handler so we can remove it when needed */
    Handler mAutoRefreshHandler;
    /**
     * Screen wake lock taken only when NZBGET_KEEP_SCREEN_ON is set. SetWakeLock replaces it on
     * each resume and onPause releases it.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Drop handler for the draggable queue. It moves the row locally at once so the list shows the
     * new order, then asks the server to move the group by the same distance. On failure only a
     * toast appears, and the local order stays until the next queue refresh replaces it.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The item is read through the adapter at the drag's source position before
                    // the list is changed, so it is the row the user actually picked up.
                    final ListAdapter adapter = queueListView.getAdapter();
                    HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(from);
                    // Removal uses HashMap equality, so the first row with equal contents is
                    // removed. Inserting at the target index then completes the reorder, for
                    // example from 5 and to 2 puts the row at index 2.
                    queueRows.remove(item);
                    queueRows.add(to, item);
                    ((BaseAdapter) queueListView.getAdapter()).notifyDataSetChanged();
                    // The server needs a relative move, not a target index. Dragging from 5 to 2
                    // gives an offset of -3, so the group moves up three places, and dragging from
                    // 1 to 4 gives +3.
                    final int offset = to - from;
                    new AsyncTask<Integer, Void, Object>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Object doInBackground(Integer... obj) {
                            Boolean b;
                            try {
                                // LastID identifies the group in every editqueue call in this
                                // class. The map stores it as a Long, and it is narrowed to int
                                // for the ID array.
                                Integer id = ((Long) item.get("LastID")).intValue();
                                Integer[] objs = new Integer[1];
                                objs[0]= id;
                                 // editqueue takes a command name, a numeric offset, a text
                                 // argument and an array of IDs. Here the offset carries the move
                                 // distance and the text is empty.
                                 b = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "GroupMoveOffset", offset, "", objs);
                                // A null reply becomes false so that onPostExecute can unbox the
                                // result without a NullPointerException. The catch below does the
                                // same for any error in the call.
                                if (b == null)
                                    b = false;
                            } catch (Exception e) {
                                b = false;
                            }
                            return b;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            Boolean success = (Boolean) result;
                            if (success)
                                refreshNZBQueueInfo();
                            else
                                Toast.makeText(getApplicationContext(), "Error moving item", Toast.LENGTH_SHORT).show();
                        }
                    }.execute();
                    // Cleared right after the move task is started, not when it finishes. Periodic
                    // refreshes can therefore resume before the server confirms the move, and may
                    // briefly show the old order.
                    isDragging = false;
                }
            };
    /**
     * Each drag movement re-asserts isDragging, which the drop handler clears.
     */
    private DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {
        @Override
        public void drag(int from, int to) {
            isDragging = true;
        }
    };

    /**
     * API singleton fetched in onCreate and again in onResume. All background tasks here use it,
     * except PauseItem, RetryItemFromHistory and DownloadItemAgain, which call
     * NZBGetAPI.getInstance directly.
     */
    NZBGetAPI nzbGetAPI;

    /**
     * Constructor
     */
    public NZBgetView() {
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The settings must be refreshed and the theme chosen before super.onCreate and
        // setContentView, because a theme set after the layout is inflated does not restyle it.
        BackButtonMenuEnabled = true;
        GlobalSettings.RefreshSettings(this);
        previousTheme = GlobalSettings.NZBGET_THEME;
        // "dark", in any letter case, selects the dark theme. "standard" and every other value,
        // including an empty one, fall back to the standard theme.
        if (GlobalSettings.NZBGET_THEME.equalsIgnoreCase("standard")) {
            setTheme(R.style.NZBGetTheme);
        } else if (GlobalSettings.NZBGET_THEME.equalsIgnoreCase("dark"))
            setTheme(R.style.NZBGetDarkTheme);
        else
            setTheme(R.style.NZBGetTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nzbgetview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!= null)
            setSupportActionBar(toolbar);

        // SetUpNavBar receives the toolbar even when findViewById returned null, in which case
        // setSupportActionBar above was skipped.
        SetUpNavBar(toolbar);

        // permitAll turns off every StrictMode thread check for the main thread, so blocking disk
        // or network work done there later is not flagged or penalised.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Host selection runs before the API instance is fetched below. onResume repeats it so a
        // network change while in the background is picked up.
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBGET);

        // Handles a launch that opens an nzb file directly, by asking to upload it before the
        // pager is built.
        DetectIntents();

        MyPagerAdapter adapter = new MyPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.nzbview_horizontalPager);
        myPager.setAdapter(adapter);
        // Opens on the page chosen in settings: 0 is the queue and 1 is the history.
        myPager.setCurrentItem(GlobalSettings.NZBGET_DEFAULT_TAB);

        // The page-change listener is attached to the tab strip only afterwards, so starting on
        // the history page does not reach onPageSelected and the history has to be fetched here
        // explicitly.
        if(GlobalSettings.NZBGET_DEFAULT_TAB == 1) {
            refreshNZBHistoryInfo();
        }

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.nzbview_tabindicator);
        tabs.setViewPager(myPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // On the history page, the first visit fetches rows. A later visit rebinds the adapter
            // if the list lost it. Returning to the queue page resets the shared HistoryLimit to
            // 20, which undoes the growth from pull-to-refresh.
            public void onPageSelected(int position) {
                if (position == 1 && historyRows.size() < 1) {
                    refreshNZBHistoryInfo();
                }
                else if(position == 1 && historyListView != null)
                {
                    // The list's adapter is read through its refreshable inner ListView. A null
                    // result means no adapter has been bound yet, and only then is the history
                    // adapter attached.
                    HeaderViewListAdapter hvlAdapter =
                            (HeaderViewListAdapter) ((ListView) historyListView.getRefreshableView()).getAdapter();
                    if(hvlAdapter == null) {
                        historyListView.setAdapter(historyListRowAdapter);
                    }
                }
                else if(position == 0)
                {
                    SABnzbdController.HistoryLimit = 20;
                }
            }
        });

        mAutoRefreshHandler = new Handler();
        // removeCallbacks before postDelayed keeps at most one pending refresh. The rate setting
        // is in seconds, so a rate of 5 posts the runnable 5000 ms ahead.
        mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
        mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.NZBGET_REFRESH_RATE * 1000);

        pauseButton = (FloatingActionButton)findViewById(R.id.nzbview_pausebutton);
        // Long-pressing the pause button offers timed pauses instead of a plain toggle. The plain
        // toggle is wired through pauseResumeButtonClicked.
        pauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence[] items = new CharSequence[7];
                items[0] = "5 minutes";
                items[1] = "15 minutes";
                items[2] = "30 minutes";
                items[3] = "1 hour";
                items[4] = "3 hours";
                items[5] = "6 hours";
                items[6] = "Custom";
                new MaterialDialog.Builder(view.getContext())
                        .title("Pause for...")
                        .negativeText("Cancel")
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // Menu index maps to minutes: 0 → 5, 1 → 15, 2 → 30, 3 → 60, 4 →
                                // 180, 5 → 360. Index 6 asks for a custom number of minutes
                                // instead.
                                if(i == 0)
                                    PauseFor("5 minutes", 5);
                                else if(i == 1)
                                    PauseFor("15 minutes", 15);
                                else if(i == 2)
                                    PauseFor("30 minutes", 30);
                                else if(i == 3)
                                    PauseFor("1 hour", 60);
                                else if(i == 4)
                                    PauseFor("3 hours", 180);
                                else if(i == 5)
                                    PauseFor("6 hours", 360);
                                else if(i == 6)
                                    showCustomPauseDialog();
                            }
                        })
                        .show();
                // Records the long-press use as a custom analytics event.
                Answers.getInstance().logCustom(new CustomEvent("Long Press Pause - NZBget"));
                // Returning true consumes the long press, so releasing the button does not also
                // run its click action and toggle the pause state.
                return true;
            }
        });
        nzbGetAPI = NZBGetAPI.getInstance(this);

        // The history detail panel slides in from the edge with a 10-pixel shadow. While it is
        // open the floating pause button is hidden, so the button does not cover the panel.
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
            public void onClose() {
                pauseButton.show(true);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });
        // Panel width is 82% of the smaller of the screen width and 500dp. For example, a 1080 px
        // screen at density 3 gives min(1080, 1500) = 1080, and 1080 × 0.82 rounds to 886 px.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
        ViewGroup.LayoutParams params = historyDetailLayer.getLayoutParams();
        params.width = (int) Math.round(width *.82);
        historyDetailLayer.setLayoutParams(params);

        // The server info panel gets the same shadow, sliding and pause-button hiding behaviour as
        // the history panel.
        nzbgetDetailLayer = (SlidingLayer) findViewById(R.id.nzbgetview_sabDetailLayer);
        nzbgetDetailLayer.setShadowWidth(10);
        nzbgetDetailLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        nzbgetDetailLayer.setSlidingEnabled(true);
        nzbgetDetailLayer.setSlidingFromShadowEnabled(true);
        nzbgetDetailLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                pauseButton.hide(true);
            }

            @Override
            public void onClose() {
                pauseButton.show(true);
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });
        ViewGroup.LayoutParams params2 = historyDetailLayer.getLayoutParams();
        params2.width = (int) Math.round(width *.82);
        nzbgetDetailLayer.setLayoutParams(params);

        // Both adapters wrap the static row lists but are not attached here. The list views are
        // created later by the pager, and refreshNZBQueueInfo, refreshNZBHistoryInfo and
        // onPageSelected bind the adapters once a view exists.
        queueListRowAdapter = new NZBGetQueueListRowAdapter(this, queueRows);
        historyListRowAdapter = new NZBGetHistoryListRowAdapter(this, historyRows);

        // Starts the first status fetch, which fills the status bar, the speed label and the
        // throttle icon.
        UpdateStatus();
    }
    @Override
    public void onStop(){
        super.onStop();
        // Unregistering in onStop pairs with the registration in onStart, so server-switch events
        // arrive only while the activity is visible.
        Helpers.getBus().unregister(this);
    }

    @Override
    public void onStart(){
        super.onStart();
        Helpers.getBus().register(this);
    }

    /**
     * Bus callback for a server change. Ignored when this download client is not enabled in
     * settings. Otherwise both lists are emptied and redrawn first, so the previous server's rows
     * disappear before the new server's rows arrive.
     */
    public void onEvent(ServerSwitchedEvent event)
    {
        if (!SettingsLauncherView.IsNZBGetEnabled(this.getApplicationContext(), false))
            return;
        queueRows.clear();
        historyRows.clear();
        queueListRowAdapter.notifyDataSetChanged();
        historyListRowAdapter.notifyDataSetChanged();
        refreshNZBQueueInfo();
        refreshNZBHistoryInfo();
        Log.e("sds", "NZB Get View - Server Refreshed");
    }

    /**
     * Releases any lock still held before creating a new one, so repeated onResume calls do not
     * stack locks. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright until onPause releases
     * it.
     */
    private void SetWakeLock(){
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NZB 360 - NZBGet wakelock");
        mWakeLock.acquire();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void goToSettingsView()
    {
        Intent i = new Intent(this, SettingsLauncherView.class);
        startActivity(i);
    }

    /*
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Besides the inflated menu, an untitled item is added whose action view is the speed
        // label. currentSpeedTextView stays null until this runs, which is why
        // showNotConnectedMessage checks it for null.
        getMenuInflater().inflate(R.menu.nzbget_menu, menu);
        MenuItem mItem = menu.add("");
        mItem.setActionView(R.layout.speed_text_view);
        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        currentSpeedTextView = (TextView)mItem.getActionView().findViewById(R.id.speedtextview_speedtext);
        // Must run after currentSpeedTextView is assigned, because it attaches the throttle click
        // handler to that view.
        setFonts();
        return true;
    }

    /*
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu items that are handled here return true. Unknown ids go to the base class, which
        // may handle them, for example the toolbar's home button.
        switch (item.getItemId())
        {
            // Intents to other activities //
            case R.id.home_menu_addbyurl:
                // Adding an nzb first needs storage permission. The file picker opens only from
                // the permission callback, after access is granted.
                RequestPermissions();
                break;
            // The clear-history item is consumed without doing anything.
            case R.id.home_menu_clearhistory:
                break;
            case R.id.home_menu_about:
                Intent i2 = new Intent(this, AboutView.class);
                startActivity(i2);
                break;
            case R.id.home_menu_sendfeedback:
                Intent i = new Intent(this, SendFeedback.class);
                startActivity(i);
                break;
            case R.id.home_menu_settings:
                goToSettingsView();
                break;
            case R.id.home_menu_serverinfo_nzbget:
                ShowServerInfoLayer(false);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Attaches a click handler to the speed label. Tapping it rebuilds the six throttle choices
     * from the current connection-speed setting and then opens the throttle dialog, the same path
     * as the throttle button.
     */
    private void setFonts()
    {
        currentSpeedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopulateThresholdLimits();
                showThrottleDialog("");
            }
        });
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // paused must be cleared before refreshNZBQueueInfo and UpdateStatus below, because both
        // return immediately while it is true.
        paused = false;
        GlobalSettings.RefreshSettings(this);

        // A theme change made in settings needs a fresh activity. The activity finishes and
        // restarts itself so onCreate can apply the new theme before inflating.
        if (!GlobalSettings.NZBGET_THEME.equalsIgnoreCase(previousTheme))
        {
            this.finish();
            startActivity(new Intent(this, this.getClass()));
        }

        // Permiso needs the current activity to show its dialogs and request permissions, so it is
        // re-pointed on every resume.
        Permiso.getInstance().setActivity(this);

        nzbGetAPI = NZBGetAPI.getInstance(this);
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBGET);
        // Resumes the API connections that onPause cancelled.
        nzbGetAPI.ResumeConnections();
        if (ActivitiesBridge.reloadNavBar) {
            ReloadNavBar();
        }
        UpdateTextSizes();
        refreshNZBQueueInfo();
        UpdateStatus();

        // The runnable stops re-posting itself once it sees paused, so resuming must schedule it
        // again. Removing first avoids two pending copies.
        mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
        mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.NZBGET_REFRESH_RATE * 1000);
        if (GlobalSettings.NZBGET_KEEP_SCREEN_ON)
            SetWakeLock();
        // Runs the offline queue's processing, handled by OfflineQueue.
        OfflineQueue.RunProcessQueue();
    }
    /**
     * True between onPause and onResume. UpdateStatus, refreshNZBQueueInfo and autoRefreshDelayed
     * check it. refreshNZBHistoryInfo does not, so a pull-to-refresh or a server switch can still
     * fetch history while paused.
     */
    protected boolean paused;
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels every in-flight connection of the shared API instance. onResume reopens them
        // with ResumeConnections.
        NZBGetAPI.getInstance(this).CancelAllConnections();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        paused = true;
    }

    /**
     * Permission results must be forwarded to Permiso, or the callbacks registered in
     * RequestPermissions never fire.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks for external storage write access. When every requested permission is granted the nzb
     * file picker opens. Otherwise a toast explains why access is needed. If the platform asks for
     * a rationale, Permiso shows it in a dialog first.
     */
    public void RequestPermissions()
    {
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
     * Handles an ACTION_VIEW launch that points at a file. The content URI is turned into a file
     * path, and the user must confirm before the upload starts. Any other launch action leaves the
     * screen unchanged.
     */
    private void DetectIntents(){
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String data = intent.getDataString();
            // RealPathFinder converts the URI into a filesystem path. If it yields null, the File
            // constructor below throws a NullPointerException, and the catch turns that into a
            // toast and returns early.
            data = RealPathFinder.getPath(this, Uri.parse(data));
            File f;
            try {
                f = new File(data);
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), "Could not load nzb file", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Add NZB");
            alert.setMessage("Upload: " + f.getName() + "?");
            alert.setPositiveButton("Yes, upload!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        // Upload failures throw only on this main thread. The network result is
                        // reported separately by the upload task's own message.
                        UploadNZBFile(f);
                    }
                    catch(Exception e)
                    {
                        Toast.makeText(getApplicationContext(), "File error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
            alert.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Toast.makeText(getApplicationContext(), "Maybe next time... =(", Toast.LENGTH_SHORT).show();
                }
            });
            alert.show();
        }
    }

    /**
     * Refreshes only the list on the visible page: 0 is the queue and 1 is the history. The status
     * bar is refreshed in every case.
     */
    public void refreshButtonClicked(View v)
    {
        switch (myPager.getCurrentItem())
        {
            case 0:
                refreshNZBQueueInfo();
                break;
            case 1:
                refreshNZBHistoryInfo();
                break;
        }
        UpdateStatus();
    }

    /**
     * Tapping the status bar opens the server info panel and logs an analytics event.
     */
    public void statusBarClicked(View v)
    {
        ShowServerInfoLayer(false);
        Answers.getInstance().logCustom(new CustomEvent("NZBGet Stats Quick View"));
    }

    private void UpdateTextSizes()
    {
    }

    /**
     * Fetches the server status in the background. Any error becomes the Integer 0, and a null
     * reply stays null. Neither is a HashMap, so updateLabels runs only for a real status map and
     * the labels otherwise keep their last values.
     */
    public void UpdateStatus()
    {
        if(paused) return;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Object o = null;
                try {
                    o =  nzbGetAPI.callMethod(getApplicationContext(), "status");
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    o = 0;
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof HashMap)
                updateLabels((HashMap<String,Object>)result);
            }
        }.execute();
    }

    /**
     * Publishes one status map to the screen. The map is first stored for the server info panel,
     * which is re-populated at once if open. All label work sits in a catch of Throwable, so a
     * missing key, a wrong type or a null view stops the update part-way and leaves the remaining
     * labels as they were.
     */
    private void updateLabels(HashMap<String, Object> hashMap) {
        statusItems = hashMap;
        if(nzbgetDetailLayer.isOpened())
            PopulateServerInfoLayer();
        try {
            Long mbleft = (Long)hashMap.get("RemainingSizeMB");

            // The raw rate is stored globally before conversion. Dividing by 1000 gives the KB/s
            // figure used below, for example 2048000 becomes 2048.
            Long kbpersec = (Long) hashMap.get("DownloadRate");
            Helpers.NzbGetDownloadRate = kbpersec;
            kbpersec = kbpersec / 1000;

            Long l = (Long)hashMap.get("RemainingSizeLo");
            // Dividing DownloadLimit by 1024 gives the limit in KB/s. For example, 1048576 gives
            // 1024. A zero limit selects the green throttle icon and any other value the yellow
            // one.
            speedLimitAmount = (Long)hashMap.get("DownloadLimit") / 1024;
            if(speedLimitAmount == 0) {
                ((ImageView) findViewById(R.id.nzbview_throttlebutton_icon)).setImageResource(R.drawable.ic_throttle_green);
            } else {
                ((ImageView) findViewById(R.id.nzbview_throttlebutton_icon)).setImageResource(R.drawable.ic_throttle_yellow);
            }

            String statusText = "--";
            // Paused, Downloading, Idle
            isNZBgetPaused = (Boolean)hashMap.get("DownloadPaused");

            // Paused takes precedence, then standby shows as Idle. Every remaining case reads
            // Downloading, so the initial "--" is shown only if the map lacks these keys.
            if((Boolean)hashMap.get("DownloadPaused")) {
                statusText = "Paused";
            }
            else if((Boolean)hashMap.get("ServerStandBy")) {
                statusText = "Idle";
            }
            else if(!(Boolean)hashMap.get("DownloadPaused")) {
                statusText = "Downloading";
            }

            if(isNZBgetPaused) {
                pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_white));
            }
            else
                pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white));

            ((TextView) findViewById(R.id.nzbview_statusText)).setText(statusText);
            // Rates under 1024 KB/s are shown in KB/s. Higher rates are divided by 1024, so 2048
            // shows as 2 MB/s in Formatter.formatFull's format.
            if(kbpersec < 1024L)
                currentSpeedTextView.setText(Formatter.formatShort(kbpersec) + " KB/s");
            else
                currentSpeedTextView.setText(Formatter.formatFull(kbpersec / ((double) 1024)) + " MB/s");

            // The ETA comes from the remaining megabytes and the KB/s rate computed above.
            String etaText = Calculator.calculateETA(mbleft, kbpersec);

            // Remaining size is shown in GB by dividing megabytes by 1024, so 3072 MB shows as 3
            // GB left. Zero or a negative size shows dashes instead.
            if(mbleft > 0)
                etaText += "  •  " + Formatter.formatFull(mbleft.doubleValue() / 1024) + " GB left";
            else
                etaText += "  •  ---";
            ((TextView) findViewById(R.id.nzbview_totalTime)).setText(etaText);

            // Redraws the queue rows after the status update. If the list has no adapter yet this
            // throws, and the surrounding catch absorbs it.
            ArrayAdapter<HashMap<String, Object>> adapter = (ArrayAdapter<HashMap<String, Object>>)queueListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Non-pro users are sent to the upgrade screen and nothing is uploaded. Otherwise the file is
     * sent under its last path segment, behind a progress dialog. Cancelling the dialog cancels
     * the task, so neither result message appears.
     */
    private void UploadNZBFile(final File file)
    {
        if(!GlobalSettings.IS_PRO)
        {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
        }
        else {
            // A path such as "/" splits to an empty array because Java drops trailing empty
            // strings. That case takes the error branch instead of indexing past the end.
            final String[] filePaths = file.getPath().split("/");
            if (filePaths.length < 1) {
                Crouton.makeText(this, "Error getting filename", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
            } else {
                MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                        .content("Uploading " + filePaths[filePaths.length - 1] + "...")
                        .progress(true, 0).show();
                final Activity activity = this;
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
                    protected Object doInBackground(Integer... params) {
                        Object o = null;
                        try {
                            // Uploads the file under its base name. Any exception becomes false
                            // and reports as "Error adding NZB".
                            o = nzbGetAPI.UploadNZB(getApplicationContext(), "append", filePaths[filePaths.length - 1], "", 0, false, file.getAbsolutePath());
                        } catch (Exception e) {
                            o = false;
                        }
                        return o;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        Boolean success = (Boolean) result;
                        // A null reply counts as failure. Success refreshes the queue so the new
                        // item appears.
                        if (success != null && success) {
                            Crouton.makeText(activity, "NZB added successfully", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                            refreshNZBQueueInfo();
                        } else {
                            Crouton.makeText(activity, "Error adding NZB", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                        }
                        progressDialog.dismiss();
                    }
                }.execute();
            }
        }
    }

    /**
     * Opens the file browser at /sdcard. Only files are selectable, and only those with the nzb
     * extension. The chosen path comes back in onActivityResult under request code 1.
     */
    private void ShowFilePickerDialog()
    {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", "/sdcard");
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("SELECTION_MODE", 1);
        intent.putExtra("FORMAT_FILTER", new String[] { "nzb" });
        startActivityForResult(intent, 1);
    }

    /**
     * Every RESULT_OK result that carries a RESULT_PATH extra is uploaded. The request code only
     * decides whether the log line is printed.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {

        if (resultCode == RESULT_OK) {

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
     * Deletes one history entry by its ID and re-fetches the history on success. The task receives
     * position - 1 because history list positions are one higher than historyRows indexes.
     */
    private void RemoveItemFromHistory(int position)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {

                Integer id = ((Long) historyRows.get(obj[0]).get("ID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                // HistoryDelete takes no offset or text, only the entry's ID.
                Boolean result = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "HistoryDelete", 0, "", objs);
                if(result == null)
                    result = false;

                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                Boolean res = (Boolean)result;
                if(res) {
                    Crouton.makeText(activity, "Item has been removed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo();
                } else {
                    Crouton.makeText(activity, "Error removing item from history", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position - 1);
    }
    /**
     * Re-queues a history entry. RETRY_ITEM_POSTPROCESS sends HistoryProcess, which reruns
     * post-processing. Any other mode sends HistoryReturn. The entry is again addressed by
     * position - 1.
     */
    private void RetryItemFromHistory(int position, final int mode)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Integer id = ((Long) historyRows.get(obj[0]).get("ID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) NZBGetAPI.getInstance(getApplicationContext()).callMethod(getApplicationContext(), "editqueue", mode == RETRY_ITEM_POSTPROCESS ? "HistoryProcess" : "HistoryReturn", 0, "", objs);
                if(result == null)
                    result = false;
                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                Boolean res = (Boolean)result;
                if(res) {
                    Crouton.makeText(activity, "Item is retrying...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo();
                } else {
                    Crouton.makeText(activity, "Error retrying item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position - 1);
    }
    /**
     * Sends HistoryRedownload for the entry at position - 1 and re-fetches the history if the
     * server accepts it.
     */
    private void DownloadItemAgain(int position)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Integer id = ((Long) historyRows.get(obj[0]).get("ID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) NZBGetAPI.getInstance(getApplicationContext()).callMethod(getApplicationContext(), "editqueue", "HistoryRedownload", 0, "", objs);
                if(result == null)
                    result = false;
                return result;
            }
            @Override
            protected void onPostExecute(Object result) {
                Boolean res = (Boolean)result;
                if(res) {
                    Crouton.makeText(activity, "Re-downloading...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBHistoryInfo();
                } else {
                    Crouton.makeText(activity, "Error re-downloading item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position - 1);
    }

    /**
     * Turns each menu choice into a target index for MoveNZBItem. For example, an item at 3 with
     * "Move UP 10" targets -7, an offset of -10. No bound is applied here. "Move to End" uses an
     * offset of a million positions, far beyond the queue length, and leaves the limit to the
     * server.
     */
    private void ShowMoveDialog(final int position)
    {
        CharSequence[] items = new CharSequence[5];
        items[0] = "Move to Top";
        items[1] = "Move UP 10";
        items[2] = "Move DOWN 10";
        items[3] = "Move to End";
        items[4] = "Move to position...";
        new MaterialDialog.Builder(this)
                .title("Move")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        if(i == 0)
                            MoveNZBItem(position, 0);
                        else if(i == 1)
                            MoveNZBItem(position, position - 10);
                        else if(i == 2)
                            MoveNZBItem(position, position + 10);
                        else if(i == 3)
                            MoveNZBItem(position, position + 1000000);
                        else if(i == 4)
                            showCustomMoveDialog(position);
                    }
                })
                .show();
    }
    /**
     * The user types a 1-based position, which is converted to an index by subtracting one. Typing
     * 1 for the item at index 4 gives target 0 and offset -4. Text that does not parse shows a
     * toast. The keyboard is forced open with the dialog and toggled shut on save, cancel or
     * dismiss.
     */
    public void showCustomMoveDialog(final int currentPos)
    {
        new MaterialDialog.Builder(this)
                .title("Move to position")
                .positiveText("MOVE ITEM")
                .negativeText("Cancel")
                .customView(R.layout.nzb_move_dialog_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        Editable value = tv.getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a number.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer posVal=Integer.parseInt(value.toString());
                                MoveNZBItem(currentPos, posVal - 1);
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .show();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sends a relative GroupMoveOffset for the item at currentPos. Unlike the drop handler, the
     * local list is not reordered first, so the new order appears only after the refresh that
     * follows success.
     */
    private void MoveNZBItem(int currentPos, int toPos)
    {
        final ListAdapter adapter = queueListView.getAdapter();
        int adapterSize = adapter.getCount();
        final HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(currentPos);
        final int offset = toPos - currentPos;
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Integer id = ((Long) item.get("LastID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "GroupMoveOffset", offset, "", objs);
                if(result == null)
                    result = false;
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if(success) {
                    Crouton.makeText(activity, "Item has been moved", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                }
                else
                {
                    Crouton.makeText(activity, "Error moving item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute();
    }

    /**
     * Sends GroupSetPriority with the numeric priority as the text argument and offset 0. A
     * progress dialog covers the call, and cancelling it cancels the task. The queue is not
     * re-fetched, so the row changes only at the next periodic refresh.
     */
    private void SetPriority(int pos, int val)
    {
        final ListAdapter adapter = queueListView.getAdapter();
        final HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(pos);
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Setting Priority...").progress(true, 0).show();
        final Activity activity = this;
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
                Integer id = ((Long) item.get("LastID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "GroupSetPriority", 0, Integer.toString(val), objs);
                if(result == null)
                    result = false;

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if(success) {
                    Crouton.makeText(activity, "Priority set", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                }
                else
                {
                    Crouton.makeText(activity, "Failed to set priority", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                progressDialog.dismiss();
            }
        }.execute();
    }
    /**
     * Labels map to the values sent: Force 900, Very High 100, High 50, Normal 0, Low -50, Very
     * Low -100.
     */
    private void ShowPriorityDialog(final int position) {
        CharSequence[] items = new CharSequence[6];
        items[0] = "Force";
        items[1] = "Very High";
        items[2] = "High";
        items[3] = "Normal";
        items[4] = "Low";
        items[5] = "Very Low";
        new MaterialDialog.Builder(this)
                .title("Set Priority")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        if (i == 0)
                            SetPriority(position, 900);
                        else if (i == 1)
                            SetPriority(position, 100);
                        else if (i == 2)
                            SetPriority(position, 50);
                        else if (i == 3)
                            SetPriority(position, 0);
                        else if (i == 4)
                            SetPriority(position, -50);
                        else if (i == 5)
                            SetPriority(position, -100);
                    }
                })
                .show();
    }

    /**
     * Pre-fills the dialog with the item's current name and puts the caret after it. An empty name
     * is rejected with a toast before any request is sent.
     */
    public void ShowRenameDialog(final int currentPos)
    {
        String title = queueRows.get(currentPos).get("NZBName").toString();
        MaterialDialog d = new MaterialDialog.Builder(this)
                .title("Rename Item")
                .positiveText("Save")
                .negativeText("Cancel")
                .customView(R.layout.nzb_dialog_rename, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        Editable value = tv.getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a name.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                RenameNZBItem(currentPos, value.toString());
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That name doesn't seem to work.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .show();
        EditText tv = (EditText) d.getCustomView().findViewById(R.id.edit_text);
        tv.setText(title);
        tv.setSelection(title.length());
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * The new name is URL-encoded before sending, so "My File" is sent as "My+File". No queue
     * refresh follows, so the old name stays visible until the next periodic fetch.
     */
    private void RenameNZBItem(int currentPos, final String newTitle)
    {
        final ListAdapter adapter = queueListView.getAdapter();
        final HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(currentPos);
        ((BaseAdapter) queueListView.getAdapter()).notifyDataSetChanged();
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Renaming item...").progress(true, 0).show();
        final Activity activity = this;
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
                Integer id = ((Long) item.get("LastID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "GroupSetName", 0, URLEncoder.encode(newTitle), objs);
                if(result == null)
                    result = false;
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if(success) {
                    Crouton.makeText(activity, "Item renamed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                }
                else
                {
                    Crouton.makeText(activity, "Item failed to rename", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Reads the item from queueRows by index before starting, so the progress text and the ID
     * refer to the row the user long-pressed, even if a refresh reorders rows meanwhile.
     */
    private void DeleteItem(final int position) {
        final HashMap<String, Object> nzbItem = queueRows.get(position);
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Deleting \"" + nzbItem.get("NZBName") + "\"").progress(true, 0).show();
        final Activity activity = this;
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
                Integer id = ((Long) nzbItem.get("LastID")).intValue();
                Integer[] objs = new Integer[1];
                objs[0]= id;
                Boolean result = (Boolean) nzbGetAPI.callMethod(getApplicationContext(), "editqueue", "GroupDelete", 0, "", objs);
                if(result == null)
                    result = false;
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if(success) {
                    Crouton.makeText(activity, "Item has been deleted", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                }
                else
                {
                    Crouton.makeText(activity, "Error deleting item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                progressDialog.dismiss();
            }
        }.execute(position);
    }


    /**
     * Loads the server config and collects category names into categoryRows, then opens the
     * picker. Any error, including a null reply or an unexpected entry type, returns false and
     * shows a toast instead of the dialog.
     */
    public void getCategories(final int position)
    {
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Getting Category List...").progress(true, 0).show();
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
                Object[] resultsHashMap = (Object[]) nzbGetAPI.callMethod(getApplicationContext(), "loadconfig");
                categoryRows.clear();
                categoryRows.add("*");
                int catIndex = 1;
                // Matches names strictly in sequence: catIndex advances only on a match, so
                // Category2.Name is looked for only after Category1.Name was found. Entries
                // Category1.Name=Movies and Category2.Name=TV yield ["*", "Movies", "TV"].
                for (int i = 0; i < resultsHashMap.length; i++) {
                    HashMap<String, String> hMap = (HashMap<String, String>) resultsHashMap[i];
                    if (hMap.get("Name").equals("Category" + catIndex + ".Name")) {
                        categoryRows.add(hMap.get("Value").toString());
                        catIndex++;
                    }
                }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                if(success) {
                    showSetCategoryDialog(position);
                }
                else
                    Toast.makeText(getApplicationContext(), "Could not get category list", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }.execute();
    }
    /**
     * Dialog indexes equal categoryRows indexes, so the chosen index goes straight to setCategory.
     */
    public void showSetCategoryDialog(final int position)
    {
        CharSequence[] items = categoryRows.toArray(new CharSequence[categoryRows.size()]);

        new MaterialDialog.Builder(this)
                .title("Set Category")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        setCategory(i, position);
                    }
                })
                .show();
    }

    /**
     * Runs with obj[0] as the queue row and obj[1] as the category index. URLEncoder leaves "*"
     * unchanged, so the comparison below still catches it and sends an empty category. Success
     * returns the category index so the message can name it. Failure returns -1.
     */
    public void setCategory(int item, int position)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Integer success = -1;
                try {
                    String catName = URLEncoder.encode(categoryRows.get(obj[1]), "UTF-8");
                    if(catName.equals("*"))
                        catName = "";

                    Integer id = ((Long) queueRows.get(obj[0]).get("LastID")).intValue();
                    Integer[] objs = new Integer[1];
                    objs[0]= id;
                    Boolean result = (Boolean) nzbGetAPI.callMethod(activity, "editqueue", "GroupSetCategory", 0, catName, objs);

                    if (result != null && result == true){
                        success = obj[1];
                    }

                } catch (Throwable e) {
                    success = -1;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Object result) {
                Integer resultInt = (Integer) result;
                if(resultInt > -1) {
                    Crouton.makeText(activity, "Category changed to " + categoryRows.get(resultInt), CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                }
                else
                {
                    Crouton.makeText(activity, "Failed to change category", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position, item);
    }


    /**
     * Result codes: 2 when the server returned true, 1 when it returned false, 0 on any exception.
     * A null reply also lands in 0, because comparing a null Boolean with true throws while
     * unboxing.
     */
    private void PauseItem(final int position)
    {
        // Blocks queue refreshes until the pause reply arrives. The flag is cleared first in
        // onPostExecute so the refresh that follows success is allowed to run.
        isSendingCommand = true;
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Integer success = 0;
                try {
                    Integer id = ((Long) queueRows.get(obj[0]).get("LastID")).intValue();
                    Integer[] objs = new Integer[1];
                    objs[0]= id;
                    Boolean result = (Boolean) NZBGetAPI.getInstance(activity).
                            callMethod(activity, "editqueue", "GroupPause", 0, "", objs);
                    if(result == true) {
                        success = 2;
                    }
                    else
                        success = 1;
                }
                catch (Exception e)
                {
                    success = 0;
                }
                return success;
            }
            @Override
            protected void onPostExecute(Object result) {
                isSendingCommand = false;
                Integer success = (Integer)result;
                if(success == 2) {
                    Crouton.makeText(activity, "Item has been paused", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                }
                else if(success == 1)
                {
                    Toast.makeText(getApplicationContext(), "Didn't receive a success", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Crouton.makeText(activity, "Failed to pause item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position);
    }

    /**
     * Resumes one queue group by its LastID. A null reply, false, or the error marker all show the
     * failure message. Only true refreshes the queue.
     */
    private void ResumeItem(final int position)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Object o = null;
                try {
                    Integer id = ((Long) queueRows.get(obj[0]).get("LastID")).intValue();
                    Integer[] objs = new Integer[1];
                    objs[0]= id;
                    Boolean result = (Boolean) nzbGetAPI.callMethod(activity, "editqueue", "GroupResume", 0, "", objs);
                    o = result;
                } catch (Exception e) {
                    Log.e("Server fail: ", String.valueOf(e.getMessage()));
                    o = 9;
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object result) {
                // a failed request yields a non-Boolean marker
                Boolean success = result instanceof Boolean ? (Boolean) result : null;
                if (success != null && success) {
                    Crouton.makeText(activity, "Item has been resumed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                } else {
                    Crouton.makeText(activity, "Failed to resume item", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute(position);
    }

    /**
     * Fills the history detail panel from one history map. On an open the panel is also resized.
     * On a refresh the width is left alone. Most fields are read with casts that throw on missing
     * keys, except those in try blocks or null checks.
     */
    private void PopulateHistoryDetails(HashMap<String, Object> item, boolean isRefreshing)
    {
        if(!isRefreshing) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams params = historyDetailLayer.getLayoutParams();
            params.width = (int) Math.round(width * 0.82);
            historyDetailLayer.setLayoutParams(params);
        }

        // The title view is null-checked because the panel layout may lack it. Every section
        // heading is then set in the bold condensed font.
        TextView tt = (TextView)findViewById(R.id.nzbview_historydetail_title);
        if(tt != null) {
            tt.setText(item.get("Name").toString());
            FontHelper.SetFont(this, tt, FontHelper.FontStyle.BoldCondensed);
        }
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

        TextView tt9 = (TextView)findViewById(R.id.nzbview_historydetail_speedtitle);
        FontHelper.SetFont(this, tt9, FontHelper.FontStyle.BoldCondensed);
        TextView tt10 = (TextView)findViewById(R.id.nzbview_historydetail_totaltimetitle);
        FontHelper.SetFont(this, tt10, FontHelper.FontStyle.BoldCondensed);
        TextView tt11 = (TextView)findViewById(R.id.nzbview_historydetail_downloadtimetitle);
        FontHelper.SetFont(this, tt11, FontHelper.FontStyle.BoldCondensed);
        TextView tt12 = (TextView)findViewById(R.id.nzbview_historydetail_repairtimetitle);
        FontHelper.SetFont(this, tt12, FontHelper.FontStyle.BoldCondensed);
        TextView tt13 = (TextView)findViewById(R.id.nzbview_historydetail_unpacktitle);
        FontHelper.SetFont(this, tt13, FontHelper.FontStyle.BoldCondensed);

        TextView tt14 = (TextView)findViewById(R.id.nzbview_historydetail_status);
        if(tt14 != null)
        {
            // Items with a Status key go through GetItemHistoryState. Items without it fall back
            // to GetOldItemHistoryState. The colour marks success, failure or unknown, and any
            // other state keeps the current colour.
            if(item.get("Status") != null) {
                tt14.setText(NZBGetAPI.GetItemHistoryState(item).toString());
                if (NZBGetAPI.GetItemHistoryState(item) == NZBGetAPI.ItemHistoryState.SUCCESS)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
                else if (NZBGetAPI.GetItemHistoryState(item) == NZBGetAPI.ItemHistoryState.FAILURE)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_failed_color));
                else if (NZBGetAPI.GetItemHistoryState(item) == NZBGetAPI.ItemHistoryState.UNKNOWN)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_orange_color));
            }
            else {
                tt14.setText(NZBGetAPI.GetOldItemHistoryState(item).toString());
                if (NZBGetAPI.GetOldItemHistoryState(item) == NZBGetAPI.ItemHistoryState.SUCCESS)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
                else if (NZBGetAPI.GetOldItemHistoryState(item) == NZBGetAPI.ItemHistoryState.FAILURE)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_failed_color));
                else if (NZBGetAPI.GetOldItemHistoryState(item) == NZBGetAPI.ItemHistoryState.UNKNOWN)
                    tt14.setTextColor(getResources().getColor(R.color.nzb_orange_color));
            }
        }
        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_completed);
        String date = "";
        String timePostedString="";
        try
        {
            // HistoryTime is in seconds. Multiplying by 1000 gives the milliseconds that Date and
            // DateTime expect.
            Date nzbDate = new Date((Long)item.get("HistoryTime") *1000);
            Date nowDate = new Date();

            DateTime now = new DateTime();
            DateTime timePosted = new DateTime().withMillis((Long)item.get("HistoryTime") *1000);
            Duration dur = new Duration(timePosted, now);
            // Entries under seven days old use the accent colour. Older ones use the muted
            // old-date colour.
            if(dur.getStandardDays() < 7)
                tt14.setTextColor(getResources().getColor(R.color.sabnzbd_color));
            else
                tt14.setTextColor(getResources().getColor(R.color.sickbeard_old_date_color));
            date = DateTimeHelper.getInstance(getApplicationContext()).getSABnzbdHistoryTime(nzbDate, nowDate);

            // Elapsed time is shown in the coarsest fitting unit. 45 minutes shows "45 minutes",
            // 90 minutes shows "1 hours", and 3 days shows "3 days". Math.max clamps a future
            // timestamp to 0 minutes. If anything here throws, both strings stay empty and the
            // label reads "   ( ago)".
            if(dur.getStandardMinutes() < 60)
            {
                timePostedString = Math.max(0, dur.getStandardMinutes()) + " minutes";
            }
            else if(dur.getStandardHours() < 24)
            {
                timePostedString = dur.getStandardHours() + " hours";
            }
            else
            {
                timePostedString = dur.getStandardDays() + " day";
                if(dur.getStandardDays() > 1)
                    timePostedString += "s";
            }
        }
        catch (Exception e) {}
        tt14.setText(date + "   (" + timePostedString + " ago)");

        TextView tt15 = (TextView)findViewById(R.id.nzbview_historydetail_size);
        // FileSizeMB is converted to bytes for the shared size formatter, so 2 MB becomes 2097152.
        if(tt15 != null)
            tt15.setText(Helpers.GetStringSizeFromBytes((Long)item.get("FileSizeMB") * 1024 * 1024));
        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_category);
        if(tt14 != null) {
            if(item.get("Category") != null)
                tt14.setText(item.get("Category").toString());
            else
                tt14.setText("");
        }

        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_health);
        // Health is divided by 10 to get a whole percentage, so 1000 shows 100% and 987 shows 98%.
        if((Long)item.get("Health") != null)
        {
            tt14.setText((Long) item.get("Health") / 10 + "%");
        }
        else
            tt14.setText("--");

        // Prefers a non-empty FinalDir, then DestDir. If neither exists the view keeps whatever
        // text it had.
        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_path);
        if(item.get("FinalDir") != null && item.get("FinalDir").toString().length() > 0)
            tt14.setText(item.get("FinalDir").toString());
        else if(item.get("DestDir") != null)
            tt14.setText(item.get("DestDir").toString());

        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_par);
        tt14.setText(item.get("ParStatus").toString());
        // SUCCESS is coloured as done and NONE as queued. Every other par status gets the failure
        // colour.
        if((item.get("ParStatus").equals("SUCCESS")))
            tt14.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
        else if((item.get("ParStatus").equals("NONE")))
            tt14.setTextColor(getResources().getColor(R.color.nzb_queued_color));
        else
            tt14.setTextColor(getResources().getColor(R.color.nzb_failed_color));
        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_unpack);
        tt14.setText(item.get("UnpackStatus").toString());
        if((item.get("UnpackStatus").equals("SUCCESS")))
            tt14.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
        else if((item.get("UnpackStatus").equals("NONE")))
            tt14.setTextColor(getResources().getColor(R.color.nzb_queued_color));
        else if(NZBGetAPI.GetOldItemHistoryState(item) == NZBGetAPI.ItemHistoryState.FAILURE)
            tt14.setTextColor(getResources().getColor(R.color.nzb_failed_color));

        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_speed);
        try {
            double speed = 0;
            // Zero download time leaves the speed at 0. Above 1024 MB the rate is computed from
            // megabytes: 2048 MB over 1024 s gives 2048 × 1048576 / 1024 = 2097152 bytes/s.
            // Otherwise the low size word is divided by the seconds using whole-number division.
            if ((Long) item.get("DownloadTimeSec") > 0) {
                if ((Long) item.get("DownloadedSizeMB") > 1024)
                        speed = (1024 *((Long) item.get("DownloadedSizeMB") * (double)1024)) / (Long) item.get("DownloadTimeSec");
                else
                    speed = ((Long) item.get("DownloadedSizeLo")) / ((Long) item.get("DownloadTimeSec"));
            }
            tt14.setText(Helpers.GetStringSizeFromBytes(speed));
        }
        catch (Exception e) {
            tt14.setText("???");
        }
        TextView tt16 = (TextView)findViewById(R.id.nzbview_historydetail_totaltime);
        // Total time is download plus post-processing seconds, formatted as h:mm:ss. For example,
        // 3725 seconds shows as 1:02:05.
        long s = (Long) item.get("DownloadTimeSec") + (Long) item.get("PostTotalTimeSec");
        tt16.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));

        TextView tt17 = (TextView)findViewById(R.id.nzbview_historydetail_downloadtime);
        s = (Long) item.get("DownloadTimeSec");
        tt17.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));

        TextView tt18 = (TextView)findViewById(R.id.nzbview_historydetail_verificationtime);
        // The verification figure adds par and repair seconds together.
        s = (Long) item.get("ParTimeSec") + (Long) item.get("RepairTimeSec");
        tt18.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));

        TextView tt19 = (TextView)findViewById(R.id.nzbview_historydetail_repairtime);
        s = (Long) item.get("RepairTimeSec");
        tt19.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));

        tt14 = (TextView)findViewById(R.id.nzbview_historydetail_unpacktime);
        s = (Long) item.get("UnpackTimeSec");
        tt14.setText(String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));
    }

    /*
     * Refreshes the information for current status in queue.
     */
    private void refreshNZBQueueInfo() {
        // Skipped while a row is being dragged, a pause command is pending, or the activity is
        // paused, so stale data cannot overwrite a change in progress.
        if(isDragging || isSendingCommand || paused) return;
        new AsyncTask<Integer, Void, Object>() {
            // Rows are collected on the background thread into this task-local field and copied
            // into queueRows only in onPostExecute. The shared list is therefore changed only on
            // the main thread.
            ArrayList<HashMap<String,Object>> newRows;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Integer integer = 0;
                try {
                    Object tObject = nzbGetAPI.callMethod(getApplicationContext(), "listgroups");
                    if(tObject != null) {
                        tObject = (Object[])tObject;
                        Object[] hashMaps = (Object[]) tObject;
                        ArrayList<HashMap<String,Object>> arry = new ArrayList<HashMap<String,Object>>();
                        for(int i = 0; i < hashMaps.length; i++)
                        {
                            arry.add((HashMap<String,Object>)hashMaps[i]);
                        }
                        newRows = arry;
                        // Success is signalled only for a non-null reply. A null reply or any
                        // exception leaves the result at 0, and the not-connected message is
                        // shown.
                        integer = 1;
                    }
                }
                catch (Exception e)
                {
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Object result) {
                if((Integer)result == 1)
                {
                    // The rows are replaced even while the history list is scrolling or the queue
                    // view does not yet exist. Only the view updates are skipped, and they catch
                    // up on the next refresh.
                    queueRows.clear();
                    queueRows.addAll(newRows);
                    if(queueListView != null && !isScrollingList) {
                        if (queueListView.getAdapter() == null) {
                            queueListView.setAdapter(queueListRowAdapter);
                        }
                        // An empty queue shows the nothing-in-queue panel. Otherwise both message
                        // panels are hidden.
                        if (queueListView != null && queueListView.getAdapter().getCount() > 0)
                            hideNothingInQueueMessage();
                        else
                            showNothingInQueueMessage();
                        queueListRowAdapter.notifyDataSetChanged();
                        queueListView.setVisibility(View.VISIBLE);
                    }
                }
                else
                    showNotConnectedMessage();
            }
        }.execute();
    }

    /**
     * Set while the history list is being touch-scrolled or flung, cleared when it comes to rest.
     * It blocks history fetches and the queue view update so lists do not jump mid-scroll.
     */
    Boolean isScrollingList = false;

    /**
     * Fetches history entries for the history page. Unless NZBGET_SHOW_DELETED_ITEMS is set,
     * entries whose Status is "DELETED/MANUAL" are dropped.
     */
    private void refreshNZBHistoryInfo() {
        if(isScrollingList) return;
        new AsyncTask<Integer, Void, Object>() {
            ArrayList<HashMap<String,Object>> newRows;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Integer integer = 0;
                try {
                    Object tObject = nzbGetAPI.callMethod(getApplicationContext(), "history");
                    if(tObject != null) {
                        tObject = (Object[])tObject;
                        Object[] hashMaps = (Object[])tObject;
                        ArrayList<HashMap<String,Object>> arry = new ArrayList<HashMap<String,Object>>();
                        for(int i = 0; i < hashMaps.length; i++)
                        {
                            if(GlobalSettings.NZBGET_SHOW_DELETED_ITEMS)
                                arry.add((HashMap<String, Object>) hashMaps[i]);
                            else if (!((HashMap<String, Object>) hashMaps[i]).get("Status").equals("DELETED/MANUAL"))
                                arry.add((HashMap<String, Object>) hashMaps[i]);
                        }
                        newRows = arry;
                    }
                    integer = 1;
                }
                catch (Exception e)
                {
                    integer = 0;
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute keys off newRows rather than the returned code. A null reply or a
                // failure leaves historyRows untouched, but onRefreshComplete still runs so the
                // pull spinner stops.
                if(newRows != null) {
                    historyRows.clear();
                    historyRows.addAll(newRows);
                }
                if(historyListView != null && !isDragging) {
                    if (((ListView)(historyListView.getRefreshableView())).getAdapter() == null) {
                        historyListView.setAdapter(historyListRowAdapter);
                    }
                    historyListRowAdapter.notifyDataSetChanged();
                    historyListView.onRefreshComplete();
                }
                // If the detail panel is open, it is re-populated from the same index without
                // resizing. The bounds check covers a list that shrank since the panel was opened.
                if(historyDetailLayer.isOpened() && historyDetailIndex < historyRows.size())
                    PopulateHistoryDetails(historyRows.get(historyDetailIndex), true);
            }
        }.execute();
    }

    /**
     * One throttle choice: the label shown in the dialog and the rate sent to the server. The
     * rates are on the same thousand-based KB/s scale as the labels.
     */
    public class SpeedLimitThreshold
    {
        public String DisplayString = "";
        public Double ThresholdRate = 0d;
        public SpeedLimitThreshold(String display, double rate)
        {
            DisplayString = display;
            ThresholdRate = rate;
        }
    }

    ArrayList<SpeedLimitThreshold> speedLimitThresholds;

    /**
     * Rebuilds exactly six choices: Unlimited at rate 0, then 91.2%, 80%, 72%, 48% and 32% of the
     * configured connection speed multiplied by 1000 and divided by 8. A setting of 100 gives
     * 12500, so the choices read 11.4, 10.0, 9.0, 6.0 and 4.0 MB/s. Rates of 1000 or less show in
     * KB/s: a setting of 5 gives 570, 500, 450, 300 and 200 KB/s.
     */
    private void PopulateThresholdLimits()
    {
        if(speedLimitThresholds == null)
            speedLimitThresholds = new ArrayList<SpeedLimitThreshold>();

        speedLimitThresholds.clear();
        speedLimitThresholds.add(new SpeedLimitThreshold("Unlimited", 0d));

        double connSpeed = (GlobalSettings.NZBGET_CONNECTION_SPEED * 1000d)/8;
        double connSpeed1 = connSpeed * .912d;
        double connSpeed2 = connSpeed * .8d;
        double connSpeed3 = connSpeed * .72d;
        double connSpeed4 = connSpeed * .48d;
        double connSpeed5 = connSpeed * .32d;

        if(connSpeed1 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", connSpeed1 / 1000) + " MB/s", connSpeed1));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", connSpeed1) + " KB/s", connSpeed1));

        if(connSpeed2 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", connSpeed2 / 1000) + " MB/s", connSpeed2));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", connSpeed2) + " KB/s", connSpeed2));

        if(connSpeed3 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", connSpeed3 / 1000) + " MB/s", connSpeed3));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", connSpeed3) + " KB/s", connSpeed3));

        if(connSpeed4 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", connSpeed4 / 1000) + " MB/s", connSpeed4));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", connSpeed4) + " KB/s", connSpeed4));

        if(connSpeed5 > 1000)
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.1f", connSpeed5 / 1000) + " MB/s", connSpeed5));
        else
            speedLimitThresholds.add(new SpeedLimitThreshold(String.format("%.0f", connSpeed5) + " KB/s", connSpeed5));
    }

    public void throttleButtonClicked(View v)
    {
        PopulateThresholdLimits();
        showThrottleDialog("");
    }

    /**
     * Reads indexes 0 to 5 of speedLimitThresholds, so PopulateThresholdLimits must run first.
     * Both callers do that. The title shows the current limit: over 1000 in MB/s with one decimal,
     * so 1536 reads 1.5 MB/s, then positive values in KB/s, and zero as Unlimited.
     */
    public void showThrottleDialog(String currentSpeed)
    {
        CharSequence[] items = new CharSequence[7];
        items[0] = speedLimitThresholds.get(0).DisplayString;
        items[1] = speedLimitThresholds.get(1).DisplayString;
        items[2] = speedLimitThresholds.get(2).DisplayString;
        items[3] = speedLimitThresholds.get(3).DisplayString;
        items[4] = speedLimitThresholds.get(4).DisplayString;
        items[5] = speedLimitThresholds.get(5).DisplayString;
        items[6] = "Custom";
        String currentSpeedAmountText = "";
        if(speedLimitAmount > 1000)
            currentSpeedAmountText =  String.format("%.1f", speedLimitAmount.floatValue() / 1000) + " MB/s";
        else if(speedLimitAmount > 0)
            currentSpeedAmountText = String.format("%.0f", speedLimitAmount.floatValue()) + " KB/s";
        else
            currentSpeedAmountText = "Unlimited";

        new MaterialDialog.Builder(this)
                .title("Current Speed: " + currentSpeedAmountText)
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Picks pass their index, not a rate. setThrottleSpeed looks the rate up,
                        // and index 6 leads to the custom-limit dialog.
                        setThrottleSpeed(i, false);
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
     * Saves the typed connection speed as a preference and reloads settings, so the next throttle
     * dialog derives its six choices from it. Only emptiness is checked here. A non-numeric value
     * is stored as typed.
     */
    private void showInternetSpeedLimitDialog(){
        MaterialDialog d = new MaterialDialog.Builder(this)
                .title("Customize Speed Limit")
                .positiveText("Save")
                .negativeText("Cancel")
                .customView(R.layout.internetspeed_threshold_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        Editable value = tv.getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a value.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                ServerManager.SetSpecificPreferenceParam(getApplicationContext(),
                                        "nzbget_maximum_connection_speed_preference", value.toString());
                                GlobalSettings.RefreshSettings(dialog.getContext());
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .show();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Non-pro users go to the upgrade screen. Otherwise either an index into speedLimitThresholds
     * or a raw rate is sent. Index 6 returns the string "Custom" instead of calling the server,
     * which makes onPostExecute open the custom dialog. Any index past 6 yields false.
     */
    public void setThrottleSpeed(final int value, final Boolean isRawRate)
    {
        if(!GlobalSettings.IS_PRO)
        {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
        }
        else {
            MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Throttling...").progress(true, 0).show();
            final Activity activity = this;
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
                    Object o = null;
                    if (!isRawRate) {
                        int index = obj[0];
                        if (index == 0)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(0).ThresholdRate.intValue());
                        else if (index == 1)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(1).ThresholdRate.intValue());
                        else if (index == 2)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(2).ThresholdRate.intValue());
                        else if (index == 3)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(3).ThresholdRate.intValue());
                        else if (index == 4)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(4).ThresholdRate.intValue());
                        else if (index == 5)
                            o = nzbGetAPI.callMethod(activity, "rate", speedLimitThresholds.get(5).ThresholdRate.intValue());
                        else if (index == 6)
                            o = "Custom";
                        else
                            o = false;
                    } else {
                        o = nzbGetAPI.callMethod(activity, "rate", value);
                    }
                    return o;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (result instanceof Boolean) {
                        Boolean success = (Boolean) result;
                        if (success) {
                            // After a successful throttle, the status is re-fetched so the
                            // throttle icon and the current-limit figure reflect the new limit.
                            UpdateStatus();
                            Crouton.makeText(activity, "Throttle set", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        } else {
                            Crouton.makeText(activity, "Failed to set throttle", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                        }
                    } else if (result instanceof String) {
                        showCustomThresholdDialog();
                    }
                    progressDialog.dismiss();
                }
            }.execute(value);
        }
    }
    /**
     * The typed whole number is passed as a raw rate, bypassing the threshold table. Text that
     * does not parse shows a toast and sends nothing.
     */
    public void showCustomThresholdDialog()
    {
        new MaterialDialog.Builder(this)
                .title("Custom Speed Limit")
                .positiveText("Set Limit")
                .negativeText("Cancel")
                .customView(R.layout.custom_threshold_view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        Editable value = tv.getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a limit.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer speedVal=Integer.parseInt(value.toString());
                                setThrottleSpeed(speedVal, true);
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .show();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Toggles first, then shows the long-press tip only on the first press ever. The flag is
     * written false after every press, so the tip never appears again.
     */
    public void pauseResumeButtonClicked(View v)
    {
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
     * Chooses the command from the last polled pause state. Any reply other than null or false
     * counts as success.
     */
    private void TogglePauseResume(){
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected Object doInBackground(Integer... obj) {
                Integer integer = 0;
                try {
                    Object r;
                    if(!isNZBgetPaused) {
                        r = nzbGetAPI.callMethod(activity, "pausedownload");
                    } else {
                        r = nzbGetAPI.callMethod(activity, "resumedownload");
                    }
                    integer = (r != null && !Boolean.FALSE.equals(r)) ? 1 : 0;
                }
                catch (Exception e)
                {
                    integer = 0;
                }
                return integer;
            }
            @Override
            protected void onPostExecute(Object result) {
                Integer resultInt = (Integer)result;
                if(resultInt == 1) {
                    // isNZBgetPaused still holds the state from before the toggle, since the
                    // status is not re-polled here. A paused server therefore gets the "Resumed"
                    // message. The flag flips only at the next UpdateStatus.
                    if(isNZBgetPaused)
                        Crouton.makeText(activity, "Downloading Resumed", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else
                        Crouton.makeText(activity, "Downloading Paused", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    refreshNZBQueueInfo();
                }
                else{
                    if(isNZBgetPaused)
                        Crouton.makeText(activity, "Failed to resume downloads", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    else
                        Crouton.makeText(activity, "Failed to pause downloads", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
            }
        }.execute();
    }

    /**
     * Pauses with pausedownload2, then schedules an automatic resume in seconds, so 15 minutes
     * sends 900. The resume is scheduled only when the pause call returned something. Exceptions
     * surface their message as a toast.
     */
    void PauseFor(final String pauseTime, final int minutes)
    {
        final Activity activity = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Object o = null;
                try {
                    Object tObject = nzbGetAPI.callMethod(getApplicationContext(), "pausedownload2");
                    if (tObject != null) {
                        o = nzbGetAPI.callMethod(getApplicationContext(), "scheduleresume", minutes * 60);
                    }
                    if (o == null)
                        o = false;
                } catch (Exception e) {
                    o = e.getMessage();
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String)
                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                else {
                    Boolean boolResult = (Boolean) result;
                    if (boolResult) {
                        Crouton.makeText(activity, "Paused for " + pauseTime, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        refreshNZBQueueInfo();
                    } else {
                        Crouton.makeText(activity, "Couldn't pause NZBGet.  Try again.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * The entered whole number is taken as minutes and reused in the confirmation text, so 45
     * reads "Paused for 45 minutes".
     */
    public void showCustomPauseDialog()
    {
        new MaterialDialog.Builder(this)
                .title("Custom Pause Time")
                .positiveText("SET PAUSE TIME")
                .negativeText("Cancel")
                .customView(R.layout.nzb_dialog_custom_pause_time, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText tv = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
                        Editable value = tv.getText();
                        if (value.toString().length() < 1) {
                            Toast.makeText(getApplicationContext(), "You must enter a time.", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                Integer timeVal=Integer.parseInt(value.toString());
                                PauseFor(timeVal + " minutes", timeVal);
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "That value doesn't seem to work.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                })
                .show();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void showPauseInfoDialog()
    {
        new MaterialDialog.Builder(this)
                .title("ProTip!")
                .content("You can tap and hold on the pause button to set specific pause times.")
                .positiveText("Awesome. Got it.")
                .show();
    }

    /** Runnable update task. Re-runs every few seconds as needed */
    private Runnable autoRefreshDelayed = new Runnable(){
        // While paused, the runnable removes itself and does nothing, which ends the polling loop
        // until onResume re-posts it.
        public void run() {
            if (paused) {
                mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
                return;
            }
            // Refreshes only the visible page: 0 is the queue and 1 is the history. The status is
            // then fetched on every tick, after the next tick is already scheduled.
            switch (myPager.getCurrentItem())
            {
                case 0:
                    refreshNZBQueueInfo();
                    break;
                case 1:
                    refreshNZBHistoryInfo();
                    break;
            }

            if(!paused) {
                mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
                mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.NZBGET_REFRESH_RATE * 1000);
            }
            UpdateStatus();
        }
    };


    /**
     * Shows the empty-queue panel and hides the not-connected panel, but only once both panels
     * exist on the inflated queue page.
     */
    private void showNothingInQueueMessage() {
        if (nothingInQueueView != null && notConnectedMessageView != null)
        {
            nothingInQueueView.setVisibility(View.VISIBLE);
            notConnectedMessageView.setVisibility(View.GONE);
        }
    }

    private void hideNothingInQueueMessage() {
        nothingInQueueView.setVisibility(View.GONE);
        notConnectedMessageView.setVisibility(View.GONE);
    }

    /**
     * Hides the queue list and the empty panel, shows the not-connected panel, and resets the
     * status bar and speed label. Each view is null-checked because this can run before the pager
     * or the menu has built it.
     */
    private void showNotConnectedMessage() {
        if(queueListView != null) { queueListView.setVisibility(View.GONE); }
        if(nothingInQueueView != null) nothingInQueueView.setVisibility(View.GONE);
        if(notConnectedMessageView!=null) notConnectedMessageView.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.nzbview_statusText)).setText("Connecting...");
        ((TextView)findViewById(R.id.nzbview_totalTime)).setText("---");
        if(currentSpeedTextView != null)
            currentSpeedTextView.setText("");
    }

    /**
     * Builds a fresh log adapter each time the server info panel loads its log.
     */
    private void PopulateServerInfoLayer(ArrayList<HashMap<String,Object>> logEntries)
    {
        ListView warningsListView = (ListView)findViewById(R.id.nzbgetview_sabdetail_loglist);
        warningsListView.setAdapter(new NZBGetLogListAdapter(this, R.id.nzbgetview_sabdetail_loglist, logEntries));
    }

    /**
     * Fills the server info panel from the last status map. Sizes are given in MB and multiplied
     * by 1024 × 1024 for the byte formatter. Each pause flag shows ACTIVE when false, PAUSED when
     * true, and "--" when absent.
     */
    private void PopulateServerInfoLayer()
    {
        if(statusItems == null) return;

        TextView tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_total);
        if(tt != null) {
            if (statusItems.get("DownloadedSizeMB") != null)
                tt.setText(Helpers.GetStringSizeFromBytes((Long) statusItems.get("DownloadedSizeMB") * 1024 * 1024));
            else
                tt.setText("--");
        }
        tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_freespace);
        if(tt != null) {
            if (statusItems.get("FreeDiskSpaceMB") != null)
                tt.setText(Helpers.GetStringSizeFromBytes((Long) statusItems.get("FreeDiskSpaceMB") * 1024 * 1024));
            else
                tt.setText("--");
        }
        tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_update);
        if(tt != null) {
            if (statusItems.get("UpTimeSec") != null)
                tt.setText(Helpers.GetSexyUpdateTimeString((Long) statusItems.get("UpTimeSec")));
            else
                tt.setText("--");
        }

        tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_download);
        if(tt != null)
        {
            if(statusItems.get("Download2Paused") != null) {
                if(!(Boolean)statusItems.get("Download2Paused")) {
                    tt.setText("ACTIVE");
                    tt.setTextColor(getResources().getColor(R.color.nzb_green_color));
                }
                else {
                    tt.setText("PAUSED");
                    tt.setTextColor(getResources().getColor(R.color.nzb_orange_color));
                }
            }
            else {
                tt.setText("--");
                tt.setTextColor(getResources().getColor(R.color.ics_blue));
            }
        }

        tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_postprocessing);
        if(tt != null)
        {
            if(statusItems.get("PostPaused") != null) {
                if(!(Boolean)statusItems.get("PostPaused")) {
                    tt.setText("ACTIVE");
                    tt.setTextColor(getResources().getColor(R.color.nzb_green_color));
                }
                else {
                    tt.setText("PAUSED");
                    tt.setTextColor(getResources().getColor(R.color.nzb_orange_color));
                }
            }
            else {
                tt.setText("--");
                tt.setTextColor(getResources().getColor(R.color.ics_blue));
            }
        }
        tt = (TextView)findViewById(R.id.nzbgetview_sabdetail_nzbdirscan);
        if(tt != null)
        {
            if(statusItems.get("ScanPaused") != null) {
                if(!(Boolean)statusItems.get("ScanPaused")) {
                    tt.setText("ACTIVE");
                    tt.setTextColor(getResources().getColor(R.color.nzb_green_color));
                }
                else {
                    tt.setText("PAUSED");
                    tt.setTextColor(getResources().getColor(R.color.nzb_orange_color));
                }
            }
            else {
                tt.setText("--");
                tt.setTextColor(getResources().getColor(R.color.ics_blue));
            }
        }
    }
    /**
     * Opens the server info panel, fills it from the cached status at once, and starts a log
     * fetch. On an open, not a refresh, the width is recomputed as 82% of the smaller of the
     * screen and 500dp.
     */
    private void ShowServerInfoLayer(boolean isRefreshing)
    {
        if(!isRefreshing) {
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams params = nzbgetDetailLayer.getLayoutParams();
            params.width = (int) Math.round(width * 0.82);
            nzbgetDetailLayer.setLayoutParams(params);
        }
        nzbgetDetailLayer.openLayer(true);
        PopulateServerInfoLayer();
        GetLog();
    }

    /**
     * Waits 400 ms and then requests the log with arguments 0 and 20. A null reply becomes an
     * empty string and an exception becomes its message, and either one is shown as a toast
     * instead of filling the list.
     */
    void GetLog() {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Object o = null;
                try {
                    Thread.sleep(400);
                    o = nzbGetAPI.callMethod(getApplicationContext(), "log", 0, 20);
                    if (o == null)
                        o = "";
                } catch (Exception e) {
                    o = e.getMessage();
                }
                return o;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String)
                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                else {
                    Object result1 = (Object[])result;
                    Object[] logs = (Object[])result1;
                    ArrayList<HashMap<String,Object>> logEntries = new ArrayList<HashMap<String, Object>>();
                    // Entries are reversed before display, so [a, b, c] from the server is listed
                    // as c, b, a.
                    for (int i=0; i < logs.length; i++)
                        logEntries.add((HashMap<String, Object>) logs[logs.length - 1 - i]);
                    PopulateServerInfoLayer(logEntries);
                }
            }
        }.execute();
    }

    /**
     * Back first closes whichever detail panels are open, both if both are, and consumes the key.
     * Only with both panels closed does back reach the base class. Every other key is passed
     * through.
     */
    @Override
    public boolean onKeyDown(int keyCode,
                             android.view.KeyEvent event)
    {
        boolean isItConsumed = true;
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
        {
            if (!historyDetailLayer.isOpened() && !nzbgetDetailLayer.isOpened())
                isItConsumed = super.onKeyDown(keyCode, event);
            else
            {
                if(historyDetailLayer.isOpened())
                    historyDetailLayer.closeLayer(true);
                if(nzbgetDetailLayer.isOpened())
                    nzbgetDetailLayer.closeLayer(true);
            }
        }
        else
            isItConsumed = super.onKeyDown(keyCode, event);
        return isItConsumed;
    }

    /**
     * Holds the queue page's view at index 0. The history branch returns its pull-to-refresh list
     * without storing it here.
     */
    View[] pagerViews = new View[2];
    /**
     * Supplies the two pages and, while inflating them, assigns queueListView, historyListView and
     * the message panels on the activity. Those fields stay null until the pager asks for each
     * page.
     */
    private class MyPagerAdapter extends PagerAdapter
    {
        private Context context;

        public int getCount() {
            return 2;
        }

        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            context = collection.getContext();
            int resId = 0;
            switch(position){
                case 0:
                    resId = R.layout.nzbget_queue_pager_view;
                    break;
                case 1:
                    resId = R.layout.nzb_history_pager_view;
                    break;
            }
            View view = inflater.inflate(resId, null);
            if (view.findViewById(R.id.nzbview_NZBList) != null) {
                queueListView = (DragSortListView) view.findViewById(R.id.nzbview_NZBList);
                // Auto-scroll speed while dragging near an edge. Past 80% of the way into the
                // scroll zone the speed equals the row count, so long queues scroll fast. Below
                // that it is twice the fraction, so 0.5 gives 1.0.
                queueListView.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
                    @Override
                    public float getSpeed(float w, long t) {
                        if (w > 0.8f) {
                            return queueListRowAdapter.getCount();
                        } else {
                            return 2.0f * w;
                        }
                    }
                });
                queueListView.setDropListener(onDrop);
                queueListView.setDragListener(onDrag);
                // Drags start only from the grabber handle, on touch down, and rows cannot be
                // swiped away.
                DragSortController controller = new QueueListController(queueListView,
                        R.id.nzbview_queueRowGrabber);
                controller.setDragHandleId(R.id.nzbview_queueRowGrabber);
                controller.setRemoveEnabled(false);
                controller.setDragInitMode(1);
                queueListView.setFloatViewManager(controller);
                queueListView.setOnTouchListener(controller);
                queueListView.setDragEnabled(true);
                queueListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                        // The queue list has no header, so the position indexes queueRows
                        // directly. The first menu entry is Pause or Resume depending on the row's
                        // current state.
                        final HashMap<String, Object> nzbItem = queueRows.get(i);
                        CharSequence[] menuItems;
                        if (NZBGetAPI.GetItemState(nzbItem) != NZBGetAPI.ItemState.PAUSED) {
                            menuItems = new CharSequence[6];
                            menuItems[0] = "Pause";
                            menuItems[1] = "Set Category";
                            menuItems[2] = "Set Priority";
                            menuItems[3] = "Move";
                            menuItems[4] = "Rename";
                            menuItems[5] = "Delete";
                        } else {
                            menuItems = new String[6];
                            menuItems[0] = "Resume";
                            menuItems[1] = "Set Category";
                            menuItems[2] = "Set Priority";
                            menuItems[3] = "Move";
                            menuItems[4] = "Rename";
                            menuItems[5] = "Delete";
                        }

                        new MaterialDialog.Builder(adapterView.getContext())
                                .title(nzbItem.get("NZBName").toString())
                                .negativeText("Cancel")
                                .items(menuItems)
                                .titleColorRes(android.R.color.white)
                                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                        // Menu indexes 1 to 5 are the same in both variants. Only
                                        // index 0 checks the state again to choose pause or
                                        // resume.
                                        switch (which) {
                                            case 0:
                                                if (NZBGetAPI.GetItemState(nzbItem) != NZBGetAPI.ItemState.PAUSED) {
                                                    PauseItem(i);
                                                } else {
                                                    ResumeItem(i);
                                                }
                                                break;
                                            case 1:
                                                getCategories(i);
                                                break;
                                            case 2:
                                                ShowPriorityDialog(i);
                                                break;
                                            case 3:
                                                ShowMoveDialog(i);
                                                break;
                                            case 4:
                                                ShowRenameDialog(i);
                                                break;
                                            case 5:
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
            // For the history page the inflated layout is replaced by a separately inflated
            // pull-to-refresh list, which is added to the pager directly and returned as the page
            // view.
            if(resId == R.layout.nzb_history_pager_view) {
                historyListView = (PullToRefreshListView)LayoutInflater.from(context)
                        .inflate(R.layout.nzbview_history_pulllist, collection, false);
                ((ListView)historyListView.getRefreshableView()).setTag("historyListView");
                historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Scroll state 0 is idle, 1 is touch scrolling and 2 is a fling. The flag
                        // is set during either movement and cleared at rest.
                        if(scrollState == 0 && isScrollingList){
                            isScrollingList = false;
                        } else if(scrollState == 1) {
                            isScrollingList = true;
                        } else if(scrollState == 2) {
                            isScrollingList = true;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }
                });
                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Records the row index for later refreshes and fills the panel before
                        // sliding it open.
                        historyDetailIndex = position - 1;
                        PopulateHistoryDetails(historyRows.get(position - 1), false);
                        historyDetailLayer.openLayer(true);
                    }
                });
                ((ListView)historyListView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {

                        final HashMap<String, Object> item = historyRows.get(i - 1);
                        CharSequence[] menuItems = null;
                        String title = "";
                        // The dialog title prefers NZBName, then NZBNicename, and shows "???" when
                        // neither exists.
                        if (item.get("NZBName") != null)
                            title = item.get("NZBName").toString();
                        else if (item.get("NZBNicename") != null)
                            title = item.get("NZBNicename").toString();
                        else
                            title = "???";

                        NZBGetAPI.ItemHistoryState itemHistoryState;
                        if (item.get("Status") == null) {
                            itemHistoryState = NZBGetAPI.GetOldItemHistoryState(item);
                        } else {
                            itemHistoryState = NZBGetAPI.GetItemHistoryState(item);
                        }

                        // Successful and unknown entries offer download-again and removal. Failed
                        // or deleted entries offer the two retries and removal.
                        if (itemHistoryState == NZBGetAPI.ItemHistoryState.SUCCESS) {
                            menuItems = new CharSequence[2];
                            menuItems[0] = "Download again";
                            menuItems[1] = "Remove from history";
                        } else if (itemHistoryState == NZBGetAPI.ItemHistoryState.UNKNOWN) {
                            menuItems = new CharSequence[2];
                            menuItems[0] = "Download again";
                            menuItems[1] = "Remove from history";
                        } else if (itemHistoryState == NZBGetAPI.ItemHistoryState.FAILURE ||
                                itemHistoryState == NZBGetAPI.ItemHistoryState.DELETED) {
                            menuItems = new CharSequence[3];
                            menuItems[0] = "Retry download";
                            menuItems[1] = "Retry post process";
                            menuItems[2] = "Remove from history";
                        }
                        new MaterialDialog.Builder(adapterView.getContext())
                                .title(title)
                                .negativeText("Cancel")
                                .items(menuItems)
                                .titleColorRes(android.R.color.white)
                                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                                        // Dispatches on the label text rather than the index
                                        // because the menu's length and order depend on the
                                        // entry's state. The raw list position i is passed, and
                                        // each action subtracts one itself.
                                        if (charSequence.toString().equalsIgnoreCase("Remove from history"))
                                            RemoveItemFromHistory(i);
                                        else if (charSequence.toString().equalsIgnoreCase("Retry download"))
                                            RetryItemFromHistory(i, RETRY_ITEM_DOWNLOAD);
                                        else if (charSequence.toString().equalsIgnoreCase("Retry post process"))
                                            RetryItemFromHistory(i, RETRY_ITEM_POSTPROCESS);
                                        else if (charSequence.toString().equalsIgnoreCase("Download again"))
                                            DownloadItemAgain(i);
                                    }
                                })
                                .show();
                        return true;
                    }
                });
                historyListView.setPullLabel("Pull for more history...");
                historyListView.setReleaseLabel("Release for more history...");
                historyListView.getLoadingLayoutProxy().setLastUpdatedLabel("Next 20 items");
                collection.setPadding(0,0,0, Helpers.ConvertDPtoPx(44, context));
                collection.addView(historyListView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                historyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                        // Each pull raises the shared HistoryLimit by 20 before re-fetching.
                        // Showing the queue page resets it to 20.
                        SABnzbdController.HistoryLimit+=20;
                        refreshNZBHistoryInfo();
                    }
                });
                historyListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {

                    }
                });
                view = historyListView;
            }
            else {
                // The queue page's message panels are captured here so that the show and hide
                // helpers can toggle them.
                if (view.findViewById(R.id.nzbview_notconnected_display) != null)
                    notConnectedMessageView = (LinearLayout) view.findViewById(R.id.nzbview_notconnected_display);
                if (view.findViewById(R.id.nzbview_nothinginqueue_display) != null)
                    nothingInQueueView = (LinearLayout) view.findViewById(R.id.nzbview_nothinginqueue_display);
                ((ViewPager) collection).addView(view, 0);
                pagerViews[position] = view;
            }
            return view;
        }
        /**
         * Sets isDragging as soon as the floating row is created, which is before any drag
         * callback. A refresh cannot land between the touch-down and the first movement.
         */
        private class QueueListController extends DragSortController
        {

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
         * Removes the page's view from the pager when the pager discards that page.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Queue" : "History";
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no saved state for its pages.
            return null;
        }
    }
}
