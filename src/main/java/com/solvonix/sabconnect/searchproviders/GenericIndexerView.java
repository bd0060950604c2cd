/*
 * Browses one Newznab-style indexer. It fetches or reuses the indexer's categories and lets the
 * user drill into subcategories. Category feeds or text searches load into a results list that
 * loads further pages on scroll. Results can be sorted and narrowed by size, grabs and rating
 * sliders whose per-subcategory defaults persist as "categoryId:min-max" strings; a long-press
 * queues an item, searches its title or saves its .nzb. Clicks and menu items start AsyncTasks
 * that pass feeds to ProcessFeedResult, FilterList and ShowResultsList, which share
 * currentDirectory, currentSubdirectory, currentLoadedFeed and allResultItems; tracked tasks are
 * cancelled in onPause.
 */
package com.solvonix.sabconnect.searchproviders;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.devspark.appmsg.AppMsg;
import com.edmodo.rangebar.RangeBar;
import com.greysonparrelli.permiso.Permiso;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.ImdbShareViaActivity;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.helpers.events.OfflineQueueEvent;
import com.solvonix.sabconnect.newznabapi.NewznabAPI;
import com.solvonix.sabconnect.newznabapi.NewznabFeed;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.newznabapi.NewznabServerProperties;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.sabapi.SABnzbdController;
import com.solvonix.sabconnect.searchproviders.listadapters.GenericIndexerView_DirListAdapter;
import com.solvonix.sabconnect.searchproviders.listadapters.GenericIndexerView_MovieResultsListAdapter;
import com.solvonix.sabconnect.searchproviders.listadapters.GenericIndexerView_StandardResultsListAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.slidinglayer.SlidingLayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Works as a three-level screen: the top-level category list (currentDirectory null), one
 * category's subcategories (currentDirectory set, no results shown), and a results list
 * (isShowingResults true). The back key and the toolbar home item both walk back down these
 * levels. The activity is also the click listener for the fill buttons on the history rows.
 */
public class GenericIndexerView extends NZB360Activity implements View.OnClickListener
{
	/**
	 * The indexer chosen by the "index" extra; its ServerProperties supply the categories and the
	 * MaxLimit page size used in feed URLs and paging.
	 */
	NewznabIndexer indexer;
    /**
     * The full indexer list from ActivitiesBridge; it is kept so GetServerInfo can write the whole
     * list back to file after changing one entry's ServerProperties.
     */
    ArrayList<NewznabIndexer> indexerArr;
    Boolean hasLoaded = false;
    /**
     * True from ShowResultsList until HideResultsList. It decides whether back or home leaves the
     * results, and whether LoadResultsIntoList still applies a result once its dialog is gone.
     */
    Boolean isShowingResults = false;
    NewznabAPI newznabApi;
    ListView directoryListView;
    ListView historyListView;
    ListView resultsListView;
    LinearLayout errorLayout;
    /**
     * Backing list of the directory adapter. It is cleared and refilled in place and the wrapped
     * adapter is then notified, so this same list instance has to be kept.
     */
    ArrayList<NewznabServerProperties.NewznabCategory> directoryListItems;
    /**
     * Top-level category being browsed, or null at the category root; an ID of "2000" turns on the
     * movie feed, the movie options in the long-press dialog and the year sort.
     */
    NewznabServerProperties.NewznabCategory currentDirectory;
    /**
     * Subcategory whose results are shown, or null; when set, its ID wins over currentDirectory's
     * in searches, feed URLs and the saved-filter lookup.
     */
    NewznabServerProperties.NewznabCategory currentSubdirectory;
    /**
     * TotalItems of the shown feed, set in ShowResultsList; paging in onScroll stops once
     * offsetIndex passes it.
     */
    Integer totalItemsForCurrentResults = 0;
    /**
     * Number of items removed by the current filters; reset for a fresh feed and carried forward
     * when later pages are filtered.
     */
    Integer filterNotificationCount = 0;
    /**
     * Feed behind the results list. Its _feedUrl is rewritten in place to add or strip the
     * trailing "&offset=" parameter, and its NZBList is the list the results adapter shows.
     */
    NewznabFeed currentLoadedFeed = null;
    /**
     * Tasks started by GetServerInfo, LoadResultsIntoList, LoadAdditionalResultsIntoList and
     * PerformSearch are added here; onPause cancels and clears them.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
    /**
     * Set while the history list is scrolling, so the touch listener does not take the finger lift
     * that ends a scroll as a tap that closes the history.
     */
    Boolean isScrollingHistoryListView = false;
    /**
     * Set while a history context menu is open, so a touch on the list underneath does not close
     * the history.
     */
    Boolean isContextMenuDisplayed = false;
    /**
     * Result offset of the last requested page; grows by MaxLimit per page and goes back to 0 on
     * refresh, a new search or leaving the results.
     */
    Integer offsetIndex = 0;
    Toolbar toolbar;
    /**
     * First visible result position at the previous scroll event; comparing against it gives the
     * scroll direction for hiding or showing the toolbar.
     */
    int mLastFirstVisibleItem = 0;
    MenuItem searchMenuItem;
    MenuItem sortMenu;
    MenuItem filterMenu;
    SlidingLayer filterLayer;
    /**
     * Search history, newest first and capped at 20 entries. It stays null until
     * PrepareSearchHistory or ClearSearchHistory sets it, and PerformSearch records nothing while
     * it is null.
     */
    ArrayList<String> searchHistoryStringsList;
    /**
     * Loading row added as the results footer while a further page loads; its presence is the
     * guard that keeps onScroll from asking for another page at the same time.
     */
    View footerLoader;
    View messageBar;
    /**
     * True when opened from a list of several indexers; then home at the category root closes the
     * screen, and the hamburger menu is never shown.
     */
    boolean multipleIndexers = false;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Unfiltered copy of every loaded result, later pages included; FilterList(boolean) rebuilds
     * the shown list from it, so loosening a slider brings items back.
     */
    ArrayList<NewznabItem> allResultItems;
	
    /**
     * Resolves the indexer, builds the API client and wires the listeners of every list before any
     * data loads. It then either reads cached categories or fetches them, and finally sizes the
     * filter panel. It finishes straight away when no indexer list, a negative index or a null
     * indexer was handed over.
     */
    public void onCreate(Bundle savedInstanceState) 
    {	
        super.onCreate(savedInstanceState);
        // Permiso has to know the current activity before any permission request; onResume sets it
        // again.
        Permiso.getInstance().setActivity(this);
        setContentView(R.layout.generic_indexer_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        SetUpNavBar();
        // The indexer list comes through a static bridge rather than the intent, so it is null if
        // the caller did not set it before starting this activity.
        indexerArr = (ArrayList<NewznabIndexer>) ActivitiesBridge.getObject();
		int pos = getIntent().getExtras().getInt("index", 0);
        multipleIndexers = getIntent().getExtras().getBoolean("multipleIndexers");
		if (indexerArr == null || pos < 0) {
			finish();
			return;
		}
        if (indexerArr != null) {
            indexer = indexerArr.get(pos);
        }
		if(indexer == null)
		{
			finish();
			return;
		}
        // A single indexer gets the hamburger menu plus the up arrow with BackButtonMenuEnabled;
        // when opened from an indexer list only the up arrow is shown.
        if(!multipleIndexers) {
            ShowHamburgerMenu();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            BackButtonMenuEnabled = true;
        }
        else {
            HideHamburgerMenu();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		// Optional indexer flags are copied onto the API only when present, so a null keeps the
		// API's own default.
		newznabApi = new NewznabAPI(indexer.Host, indexer.APIKey);
        if(indexer.DefaultToIMDB != null)
            newznabApi.DefaultToIMDbTab = indexer.DefaultToIMDB;
        if(indexer.EnhancedSpotweb != null)
            newznabApi.EnhancedSpotweb = indexer.EnhancedSpotweb;
        directoryListItems = new ArrayList<NewznabServerProperties.NewznabCategory>();
        allResultItems = new ArrayList<NewznabItem>();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.generic_indexerview_swiperefreshlayout);
        swipeRefreshLayout.setProgressViewOffset(false, Helpers.ConvertDPtoPx(60, this), Helpers.ConvertDPtoPx(98, this));
        swipeRefreshLayout.setProgressBackgroundColor(R.color.search_color);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.white));
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh restarts at the first page: offsetIndex goes back to 0
                        // and the trailing offset parameter is cut from the URL. For example
                        // "...&limit=100&offset=200" splits on "&", the last piece is
                        // "offset=200", and removing "&offset=200" leaves the first-page URL. This
                        // depends on the offset being the last parameter, which onScroll ensures
                        // by appending it.
                        offsetIndex = 0;
                        if(currentLoadedFeed._feedUrl.contains("&offset=")) {
                            String[] qStrings = currentLoadedFeed._feedUrl.split("&");
                            currentLoadedFeed._feedUrl = currentLoadedFeed._feedUrl.replace("&" + qStrings[qStrings.length-1], "");
                        }
                        // fromSwipeToRefresh true skips the modal loading dialog, because the
                        // swipe spinner already shows progress.
                        LoadResultsIntoList(currentLoadedFeed, true);
                    }
                }
        );
        directoryListView = (ListView) findViewById(R.id.generic_indexer_view_directorylist);
        // Inflated once and reused as the results footer for every page load.
        footerLoader = getLayoutInflater().inflate(R.layout.list_footer_loading, null);
        messageBar = findViewById(R.id.messagebar);
        resultsListView = (ListView) findViewById(R.id.generic_indexer_view_resultslist);
        // Long-pressing a result opens a dialog whose options depend on setup: send to each
        // enabled download client, search the movie title, share to the add activity, and save the
        // .nzb. The position counts the header rows, so the handlers use the same position to read
        // the item again from resultsListView's adapter.
        resultsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l)
            {
                NewznabItem nzbItem = (NewznabItem) adapterView.getAdapter().getItem(position);
                if (nzbItem != null)
                {
                    List<String> list = new ArrayList<String>();
                    // Category fetches start as soon as a client option is offered. Both write
                    // into the same row list behind the dialog's spinner, so whichever finishes
                    // last decides the rows.
                    if(SettingsLauncherView.IsSABnzbdEnabled(getApplicationContext(), true)) {
                        list.add("Send to SABnzbd");
                        getSabnzbdCategories();
                    }
                    if (SettingsLauncherView.IsNZBGetEnabled(getApplicationContext(), false)) {
                        list.add("Send to NZBGet");
                        getNZBGetCategories();
                    }
                    // Movie options appear only in category "2000" while the movie layout is on; a
                    // null SexyMovieLayoutEnabled counts as on.
                    if(currentDirectory != null && currentDirectory.ID != null && currentDirectory.ID.equals("2000") &&
                            (indexer.SexyMovieLayoutEnabled == null || indexer.SexyMovieLayoutEnabled == true)) {
                        list.add("Search for \"" + Helpers.ParseSexyMovieTitle(nzbItem) + "\"");
                        // The share option needs a stored API key for that service and an IMDbID
                        // on the item, because the ID is built into the shared link.
                        if(GlobalSettings.COUCHPOTATO_API_KEY != null &&
                                GlobalSettings.COUCHPOTATO_API_KEY.length() > 0 &&
                                nzbItem.IMDbID != null && nzbItem.IMDbID.length() > 0)
                            list.add("Add to CouchPotato");
                    }
                    list.add("Download NZB to device");

                    CharSequence stocks[] = list.toArray(new CharSequence[list.size()]);

                    // The options are shown in the ListView inside the custom layout, which is set
                    // up below once the dialog is built.
                    itemContextDialog = new MaterialDialog.Builder(adapterView.getContext())
                            .title(nzbItem.Title)
                            .negativeText("Cancel")
                            .customView(R.layout.genericindexerview_item_dialog_layout, false)
                            .titleColorRes(android.R.color.white)
                            .itemsColorRes(R.color.nzbdrone_lightgray_color)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if (text.toString().equals("Send to SABnzbd")) {
                                        NetworkSwitcher.SmartSetHostAddress(dialog.getContext(), GlobalSettings.NAME_SABNZBD);
                                        NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                        SendNZBToSab(nzbItem);
                                    } else if (text.toString().equals("Send to NZBGet")) {
                                        NetworkSwitcher.SmartSetHostAddress(dialog.getContext(), GlobalSettings.NAME_NZBGET);
                                        NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                        SendNZBToNZBGet(nzbItem);
                                    } else if (text.toString().contains("Search for")) {
                                        NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);

                                        String categoryID = currentDirectory == null ? null : currentDirectory.ID;
                                        if (currentSubdirectory != null) categoryID = currentSubdirectory.ID;

                                        PerformSearch(Helpers.ParseSexyMovieTitle(nzbItem), categoryID);
                                    } else if (text.toString().contains("Add to CouchPotato")) {
                                        NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);

                                        Intent intent = new Intent(getApplicationContext(), ImdbShareViaActivity.class);
                                        Bundle bundle = new Bundle();
                                        // The share activity receives a title link built from the
                                        // item's IMDbID under the standard EXTRA_TEXT key, just as
                                        // if the text had been shared from another app.
                                        bundle.putString("android.intent.extra.TEXT", "http://imdb.com/rg/an_share/title/title/tt" + nzbItem.IMDbID + "/");
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                    } else if (text.toString().contains("Download NZB to device")) {
                                        // Saving the file to the device is limited to pro users;
                                        // everyone else is sent to the upgrade screen.
                                        if (GlobalSettings.IS_PRO == false) {
                                            Intent i = new Intent(getApplicationContext(), GoProView.class);
                                            startActivity(i);
                                        } else {
                                            // Without write permission nothing downloads;
                                            // RequestPermissions asks for it, and the user has to
                                            // choose the option again afterwards.
                                            if (checkWriteExternalPermission()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Downloaded NZB From Search"));
                                                android.widget.Toast.makeText(getApplicationContext(), "Downloading nzb file to device...", android.widget.Toast.LENGTH_SHORT).show();
                                                final NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                                // getNzbDownloadFile turns the title into a single
                                                // file name inside the downloads folder.
                                                File file = getNzbDownloadFile(nzbItem.Title);
                                                AsyncHttpClient client = new AsyncHttpClient();
                                                // FileAsyncHttpResponseHandler writes the response
                                                // body into the given file and calls back on the
                                                // thread that created it, the main thread here.
                                                client.get(nzbItem.Link, new FileAsyncHttpResponseHandler(file) {
                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                        android.widget.Toast.makeText(getApplicationContext(), "Error downloading nzb.  Try again.", android.widget.Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, File response) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                                        intent.setData(Uri.fromFile(response));
                                                        // The notification's Open action views the saved
                                                        // file with whichever app handles it.
                                                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

                                                        Notification noti = new NotificationCompat.Builder(getApplicationContext())
                                                                .setContentTitle(".nzb download complete")
                                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(nzbItem.Title + ".nzb has been downloaded to path /sdcard/NZB 360 Downloads/"))
                                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nzblogo))
                                                                .setColor(getResources().getColor(R.color.windowBGColor))
                                                                .setSmallIcon(R.drawable.ic_download_white_24dp)
                                                                // Add an action to open the nzb file
                                                                .addAction(R.drawable.ic_open_in_new_white_18dp, "Open", pIntent).build();
                                                        // Auto-cancel removes the notification once it is
                                                        // tapped.
                                                        noti.flags |= Notification.FLAG_AUTO_CANCEL;
                                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                        // The item's hashCode is the notification ID; a
                                                        // second notify with the same ID replaces the
                                                        // earlier notification.
                                                        notificationManager.notify(nzbItem.hashCode(), noti);
                                                    }
                                                });
                                            } else
                                                RequestPermissions();
                                        }
                                    }
                                }
                            }).build();

                    View v = itemContextDialog.getCustomView();

                    // The spinner shows a single "Default (loading)" row until a category fetch
                    // completes and replaces the shared rows.
                    nzbgetCategoryRows.clear();
                    nzbgetCategoryRows.add("Default (loading)");
                    nzbgetCategorySpinner = (Spinner) v.findViewById(R.id.dialog_spinner_category);
                    nzbgetCategoryDataAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.category_spinner_item, nzbgetCategoryRows);
                    nzbgetCategorySpinner = (Spinner) v.findViewById(R.id.dialog_spinner_category);
                    nzbgetCategorySpinner.setAdapter(nzbgetCategoryDataAdapter);

                    ListView lv = (ListView) v.findViewById(R.id.contentListView);
                    // The option strings double as commands: the click handler below compares the
                    // tapped row's text with the same literals, so changing a label here needs the
                    // matching change there.
                    lv.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, list));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            // Each row is the simple_list_item_1 TextView, so its text is the
                            // option string.
                            String text = ((TextView) view).getText().toString();
                            if (text.toString().equals("Send to SABnzbd")) {
                                NetworkSwitcher.SmartSetHostAddress(getBaseContext(), GlobalSettings.NAME_SABNZBD);
                                NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                SendNZBToSab(nzbItem);
                            } else if (text.toString().equals("Send to NZBGet")) {
                                NetworkSwitcher.SmartSetHostAddress(getBaseContext(), GlobalSettings.NAME_NZBGET);
                                NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                SendNZBToNZBGet(nzbItem);
                            } else if (text.toString().contains("Search for")) {
                                NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);

                                String categoryID = currentDirectory == null ? null : currentDirectory.ID;
                                if (currentSubdirectory != null) categoryID = currentSubdirectory.ID;

                                PerformSearch(Helpers.ParseSexyMovieTitle(nzbItem), categoryID);
                            } else if (text.toString().contains("Add to CouchPotato")) {
                                NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);

                                Intent intent = new Intent(getApplicationContext(), ImdbShareViaActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("android.intent.extra.TEXT", "http://imdb.com/rg/an_share/title/title/tt" + nzbItem.IMDbID + "/");
                                intent.putExtras(bundle);
                                startActivity(intent);

                            } else if (text.toString().contains("Download NZB to device")) {
                                // Each failing check returns before the dismiss at the end, so the
                                // dialog stays open behind the upgrade screen or the permission
                                // prompt.
                                if (GlobalSettings.IS_PRO == false) {
                                    Intent i = new Intent(getApplicationContext(), GoProView.class);
                                    startActivity(i);
                                    return;
                                }

                                if (!checkWriteExternalPermission()) {
                                    RequestPermissions();
                                    return;
                                }

                                Answers.getInstance().logCustom(new CustomEvent("Downloaded NZB From Search"));
                                android.widget.Toast.makeText(getApplicationContext(), "Downloading nzb file to device...", android.widget.Toast.LENGTH_SHORT).show();
                                final NewznabItem nzbItem = (NewznabItem) resultsListView.getAdapter().getItem(position);
                                File file = getNzbDownloadFile(nzbItem.Title);
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.get(nzbItem.Link, new FileAsyncHttpResponseHandler(file) {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                        android.widget.Toast.makeText(getApplicationContext(), "Error downloading nzb.  Try again.", android.widget.Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, File response) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.fromFile(response));
                                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

                                        Notification noti = new NotificationCompat.Builder(getApplicationContext())
                                                .setContentTitle(".nzb download complete")
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(nzbItem.Title + ".nzb has been downloaded to path /sdcard/NZB 360 Downloads/"))
                                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.nzblogo))
                                                .setColor(getResources().getColor(R.color.windowBGColor))
                                                .setSmallIcon(R.drawable.ic_download_white_24dp)
                                                // Add an action to open the nzb file
                                                .addAction(R.drawable.ic_open_in_new_white_18dp, "Open", pIntent).build();
                                        noti.flags |= Notification.FLAG_AUTO_CANCEL;
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(nzbItem.hashCode(), noti);
                                    }
                                });
                            }
                            // Every path that acts ends here and closes the dialog.
                            itemContextDialog.dismiss();
                        }
                    });
                    itemContextDialog.show();
                }
                return true;
            }

        });
        // Paging and toolbar hiding are both driven by the results list scroll.
        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A new page is requested only when the last row is fully on screen, no footer is
                // present (so no page is already loading) and offsetIndex has not passed the
                // total. Adding the footer first works as the lock until
                // LoadAdditionalResultsIntoList removes it.
                if (resultsListView.getAdapter() != null && resultsListView.getLastVisiblePosition() == resultsListView.getAdapter().getCount() - 1 &&
                        resultsListView.getChildAt(resultsListView.getChildCount() - 1).getBottom() <= resultsListView.getHeight() &&
                        resultsListView.getFooterViewsCount() == 0 && offsetIndex <= totalItemsForCurrentResults) {
                    resultsListView.addFooterView(footerLoader);
                    // With MaxLimit "100", the first trigger makes offsetIndex 100 and the URL
                    // gains "&offset=100"; the next trigger strips that and appends "&offset=200".
                    offsetIndex += Integer.parseInt(indexer.ServerProperties.MaxLimit);
                    if(currentLoadedFeed._feedUrl.contains("&offset=")) {
                        String[] qStrings = currentLoadedFeed._feedUrl.split("&");
                        currentLoadedFeed._feedUrl = currentLoadedFeed._feedUrl.replace("&" + qStrings[qStrings.length-1], "");
                    }
                    currentLoadedFeed._feedUrl += "&offset=" + offsetIndex;
                    LoadAdditionalResultsIntoList(currentLoadedFeed);
                }
                // Scrolling down past a new first row hides the toolbar and scrolling up shows it
                // again; an unchanged first row changes nothing.
                if (view.getId() == resultsListView.getId()) {
                    final int currentFirstVisibleItem = resultsListView.getFirstVisiblePosition();
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        HideToolbar();
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        ShowToolbar();
                    }
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        });

        historyListView = (ListView) findViewById(R.id.generic_indexer_view_historylist);
        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE)
                    isScrollingHistoryListView = false;
                else
                    isScrollingHistoryListView = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        historyListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A tap on the history list (finger lifted, not at the end of a scroll, no context
                // menu open) collapses the search box and hides the history. Returning false
                // leaves the event to the list, so the item click still fires.
                if (event.getAction() == MotionEvent.ACTION_UP && !isScrollingHistoryListView && !isContextMenuDisplayed) {
                    if (searchMenuItem != null)
                        searchMenuItem.collapseActionView();
                    historyListView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (searchHistoryStringsList != null && searchHistoryStringsList.size() >= position - 1)
                    PrepareSearch(searchHistoryStringsList.get(position), false);
                Answers.getInstance().logCustom(new CustomEvent("Search - Searched from history list"));
            }
        });
        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, final int position, long l)
            {
                // The long-press offers one option, removing the entry; choosing it updates the
                // shown list and saves the history.
                String searchItem = (String) historyListView.getAdapter().getItem(position);
                CharSequence[] items = { "Remove \"" + searchItem + "\"" };

                Answers.getInstance().logCustom(new CustomEvent("Search - Removed Item From Search History"));


                new MaterialDialog.Builder(adapterView.getContext())
                        .title("Remove from search history")
                        .negativeText("Cancel")
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if(which == 0) {
                                    // The position captured at long-press indexes straight into
                                    // the history list, which has no header rows.
                                    searchHistoryStringsList.remove(position);
                                    ((BaseAdapter) historyListView.getAdapter()).notifyDataSetChanged();
                                    Helpers.saveArray(searchHistoryStringsList, "searchHistoryList", dialog.getContext());
                                }
                            }
                        })
                        .show();

                return true;
            }

        });
        // A 30-unit, non-selectable header pads the top of the results, so result position 0 is
        // this header and the click handlers ignore it.
        TextView padding = new TextView(this);
        padding.setHeight(Helpers.ConvertDPtoPx(30, this));
        resultsListView.addHeaderView(padding, null, false);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProcessResultsListClick(view, position);
            }
        });
        errorLayout = (LinearLayout) findViewById(R.id.generic_indexer_view_error);

        if (multipleIndexers)
            getSupportActionBar().setTitle(indexer.Name);
        // Cached categories are used when the indexer already has ServerProperties; otherwise they
        // are fetched, with false so the screen stays open afterwards.
        if(indexer.ServerProperties == null)
            GetServerInfo(false);
        else
            LoadCachedServerInfo();
        filterLayer = (SlidingLayer) findViewById(R.id.genericindexerview_filterlayer);

        filterLayer.setShadowWidth(10);
        filterLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        filterLayer.setSlidingEnabled(true);
        filterLayer.setSlidingFromShadowEnabled(true);
        // The filter panel is 82% of the smaller of the screen width and the Helpers conversion of
        // 500. On a 1080-pixel screen where that conversion is larger, width = 1080 × 0.82 =
        // 885.6, rounded to 886.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        width = (int) Math.min(width, Helpers.ConvertDPtoPx(500, this));
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) filterLayer.getLayoutParams();
        params.width = (int) Math.round((double) width * 0.82);
        filterLayer.setLayoutParams(params);
        SetUpFilterLayer();
	    
	}

    /**
     * Adapter and spinner for the category picker in the long-press dialog; both clients' fetches
     * use them, and nzbgetCategoryRows is the shared backing list.
     */
    ArrayAdapter<String> nzbgetCategoryDataAdapter;
    Spinner nzbgetCategorySpinner;
    private ArrayList<String> nzbgetCategoryRows = new ArrayList<String>();
    private ArrayList<String> sabnzbdCategoryRows = new ArrayList<String>();
    /**
     * Sets the host through NetworkSwitcher, then asks SABnzbdController for categories on a
     * background thread. The answer arrives as message 5 on sabnzbdmessageHandler, which fills the
     * dialog's spinner rows.
     */
    public void getSabnzbdCategories() {
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_SABNZBD);
        new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected Object doInBackground(Integer... params) {
                SABnzbdController.getCategories(sabnzbdmessageHandler, 0);
                return true;
            }

            @Override
            protected void onPostExecute(Object result) {
                Boolean succeeded = (Boolean) result;
            }

        }.execute();
    }
    NZBGetAPI nzbGetAPI;
    /**
     * The long-press dialog currently shown; the category callbacks find the spinner through its
     * custom view, so it has to be assigned by the time they run.
     */
    MaterialDialog itemContextDialog;
    /**
     * Loads the NZBGet configuration in the background and collects its category names for the
     * dialog's spinner.
     */
    public void getNZBGetCategories() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBGET);
        nzbGetAPI = NZBGetAPI.getInstance(GenericIndexerView.this);
        new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected Object doInBackground(Integer... params) {
                Boolean succeeded;
                // The configuration comes back as an array of maps with "Name" and "Value" keys; a
                // null answer still yields the single "Default" row.
                Object[] resultsHashMap = (Object[]) nzbGetAPI.callMethod(getApplicationContext(), "loadconfig");
                ArrayList<String> rows = new ArrayList<String>();
                rows.add("Default");

                if (resultsHashMap == null) {
                    succeeded = true;
                } else {
                    // Category names are read in numbered order: an entry counts only when its
                    // Name is "Category" + the next expected number + ".Name", e.g.
                    // "Category1.Name" then "Category2.Name". catIndex advances only on a match,
                    // so a category listed before the one numbered just below it is skipped.
                    int catIndex = 1;
                    for (int i = 0; i < resultsHashMap.length; i++) {
                        HashMap<String, String> hMap = (HashMap<String, String>) resultsHashMap[i];
                        if (hMap.get("Name").equals("Category" + catIndex + ".Name")) {
                            rows.add(hMap.get("Value").toString());
                            catIndex++;
                        }
                    }
                    if (rows.size() == 0)
                        rows.add("Default");
                    succeeded = true;
                }

                // The returned rows begin with "Default", which the send methods turn into an
                // empty category.
                return succeeded ? rows : null;
            }

            @Override
            protected void onPostExecute(Object result) {
                View v = itemContextDialog.getCustomView();
                nzbgetCategorySpinner = (Spinner) v.findViewById(R.id.dialog_spinner_category);

                Boolean success = result != null;
                if (success) {
                    nzbgetCategoryRows.clear();
                    nzbgetCategoryRows.addAll((ArrayList<String>) result);
                    nzbgetCategoryDataAdapter.notifyDataSetChanged();
                    // After the rows are swapped, the entry whose name equals the open category's
                    // name, ignoring case, is preselected; with several matches the last one wins.
                    for (int i = 0; i < nzbgetCategoryRows.size(); i++) {
                        if (nzbgetCategoryRows !=null && nzbgetCategoryRows.get(i) != null &&
                                currentDirectory != null && nzbgetCategoryRows.get(i).toLowerCase().contentEquals(currentDirectory.Name.toLowerCase()))
                            nzbgetCategorySpinner.setSelection(i);
                    }
                }
            }

        }.execute();
    }

    /**
     * Receives the category result on the main thread: message 5 carries a String array that
     * replaces the shared spinner rows.
     */
    private Handler sabnzbdmessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    Object[] categoryResult = (Object[])msg.obj;
                    String[] items = (String[])categoryResult;
                    ArrayList<String> list = new ArrayList<String>();
                    Collections.addAll(list, items);
                    nzbgetCategoryRows.clear();
                    nzbgetCategoryRows.addAll(list);
                    // Normalises the rows so the spinner has a usable first entry: an empty list
                    // or a lone "None" becomes "Default", and a leading "*" is renamed; e.g. ["*",
                    // "movies", "tv"] shows as ["Default", "movies", "tv"].
                    if (nzbgetCategoryRows != null && nzbgetCategoryRows.size() == 0) {
                        nzbgetCategoryRows.clear();
                        nzbgetCategoryRows.add("Default");
                    }
                    if (nzbgetCategoryRows != null && nzbgetCategoryRows.size() == 1 && nzbgetCategoryRows.get(0).equals("None")) {
                        nzbgetCategoryRows.clear();
                        nzbgetCategoryRows.add("Default");
                    }
                    if (nzbgetCategoryRows != null && nzbgetCategoryRows.get(0).equals("*")) {
                        nzbgetCategoryRows.set(0, "Default");
                    }

                    View v = itemContextDialog.getCustomView();
                    nzbgetCategorySpinner = (Spinner) v.findViewById(R.id.dialog_spinner_category);
                    nzbgetCategoryDataAdapter.notifyDataSetChanged();
                    // Preselects the row matching the open category's name, as in the NZBGet path.
                    for (int i = 0; i < nzbgetCategoryRows.size(); i++) {
                        if (nzbgetCategoryRows !=null && nzbgetCategoryRows.get(i) != null &&
                                currentDirectory != null && nzbgetCategoryRows.get(i).toLowerCase().contentEquals(currentDirectory.Name.toLowerCase()))
                            nzbgetCategorySpinner.setSelection(i);
                    }

                    break;
                default: break;
            }
        }
    };

    /**
     * Message 6 carries the add-NZB reply text and message 22 reports an item placed in the
     * offline queue; other codes are ignored.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    ProcessAddNZBResult(msg.obj);
                    break;
                case 22:
                    ProcessOfflineQueueAdd();
                    break;
                default: break;
            }
        }
    };


    /**
     * Forwards permission results to Permiso so the callback given in RequestPermissions runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Requests storage write access; the outcome is only reported by a toast, and the user has to
     * start the download again.
     */
    public void RequestPermissions() {
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {
                if (resultSet.areAllPermissionsGranted())
                    android.widget.Toast.makeText(getApplicationContext(), "Awesome, everything should work now.  Try downloading the nzb again.", android.widget.Toast.LENGTH_LONG).show();
                else
                    android.widget.Toast.makeText(getApplicationContext(), "nzb360 cannot download the nzb without file write access.", android.widget.Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                Permiso.getInstance().showRationaleInDialog("Storage Access", "nzb360 needs access to your internal storage to download and store nzb files.", null, callback);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Checks the same WRITE_EXTERNAL_STORAGE permission that RequestPermissions asks for.
     */
    private boolean checkWriteExternalPermission()
    {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds "<storage root>/NZB 360 Downloads/<title>.nzb", replacing slashes, backslashes and
     * NUL characters with "_" so the title stays one file name; e.g. "Show/S01E01" becomes
     * "Show_S01E01.nzb". A null title becomes "null.nzb" through String.valueOf.
     */
    private File getNzbDownloadFile(String title)
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "NZB 360 Downloads");
        String name = String.valueOf(title).replace('/', '_').replace('\\', '_').replace('\0', '_') + ".nzb";
        return new File(dir, name);
    }

    /**
     * Key code 66 is KEYCODE_ENTER; pressing it searches the text in the search box. Both the down
     * and up events of Enter are reported as handled, so neither reaches default handling; all
     * other keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event)
    {
        boolean handled = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
    	switch (keyCode)
        {
        	case 66: //enter
                if (action == KeyEvent.ACTION_DOWN)
                {
                    EditText searchTextBox = (EditText)searchMenuItem.getActionView();
                    PrepareSearch(searchTextBox.getText().toString(), true);
                }
	        break;
	        
	        default: 
	        	handled = super.dispatchKeyEvent(event);
    	}	
    	return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Permiso.getInstance().setActivity(this);
    }

    /**
     * Leaving the screen cancels each tracked task, interrupting it if running, and forgets them,
     * so their onPostExecute does not touch the views. The category fetch tasks are not in this
     * list.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        for (int i = 0; i < asyncTasks.size(); i++) {
        	if (!asyncTasks.get(i).isCancelled())
        		asyncTasks.get(i).cancel(true);
        }
        asyncTasks.clear();
    }
    
    @Override
    public void onBackPressed() 
    {
    	super.onBackPressed(); 
    	overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Fixed menu IDs open other screens and home steps back a level. All other items are matched
     * on their title, so the titles must stay equal to the strings given in onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {  
        boolean handled;
    	switch(item.getItemId()) 
        {
	    	case R.id.home_menu_about: 
	    	{
	    		Intent aboutIntent = new Intent(this, AboutView.class);
                startActivity(aboutIntent);
                handled = true;
	    	}
	    	break;
	    	case R.id.home_menu_sendfeedback: 
	    	{
	    		Intent feedbackIntent = new Intent(this, SendFeedback.class);
                startActivity(feedbackIntent);
                handled = true;
	    	}
	    	break;
	    	case R.id.home_menu_settings: 
	    	{
	    		Intent settingsIntent = new Intent(this, SettingsLauncherView.class);
                startActivity(settingsIntent);
                handled = true;
	    	}
	    	break;
	    	default: 
                // Home from results returns to the category level, or to the root when the
                // category is "Bookmarks"; at the root with several indexers it closes the screen;
                // inside a category it goes to the root.
                if(item.getItemId() == android.R.id.home) {
                    if(isToolbarHidden)
                        ShowToolbar();
                    if(isShowingResults) {
                        HideResultsList();
                        if(currentDirectory != null) {
                            if (currentDirectory.Name.equals("Bookmarks"))
                                UpdateListWithDirectory(null);
                        }
                        handled = true;
                        break;
                    }
                    else if(currentDirectory == null && multipleIndexers) {
                        // After finishing, this branch still falls through to the superclass call
                        // below.
                        finish();
                        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
                    }
                    else if(currentDirectory != null) {
                        UpdateListWithDirectory(null);
                        handled = true;
                        break;
                    }
                    handled = super.onOptionsItemSelected(item);
                    break;
                }
                if(item.getTitle().equals("Update Server Info"))
                    GetServerInfo(true);
                if(item.getTitle().equals("Clear Search History"))
                    ClearSearchHistory();
                if(item.getTitle().equals("filter"))
                {
                    // Before opening, the save button's label names the category title currently
                    // shown, e.g. Set as Default for "Movies > HD".
                    if (!filterLayer.isOpened()) {
                        Button saveFilterButton = (Button) findViewById(R.id.genericindexerview_filter_savebutton);
                        String category = ((TextView) findViewById(R.id.generic_indexer_view_categorytitle)).getText().toString();
                        saveFilterButton.setText("Set as Default for \"" + category + "\"");
                        filterLayer.openLayer(true);
                    }
                    else
                        filterLayer.closeLayer(true);
                }
                if(item.getTitle().equals("Search"))
                {
                    // The search item may not have been stored by onCreateOptionsMenu yet, so the
                    // selected item is used in its place.
                    if (searchMenuItem == null)
                        searchMenuItem = item;

                    final EditText searchTextBox = (EditText)searchMenuItem.getActionView();
                    searchTextBox.setText("");
                    // The keyboard's search action searches without toggling the keyboard, unlike
                    // Enter in dispatchKeyEvent.
                    searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                PrepareSearch(searchTextBox.getText().toString(), false);
                                handled = true;
                            }
                            return handled;
                        }
                    });

                    UpdateSearchField();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Brings up the soft keyboard for the freshly cleared box; the history overlay
                    // is shown only when history saving is on.
                    if (imm != null)
                        imm.toggleSoftInput(0, 1);
                    searchTextBox.requestFocus();
                    if (GlobalSettings.GENERAL_SAVE_SEARCH_HISTORY)
                    {
                        PrepareSearchHistory();
                        historyListView.setVisibility(View.VISIBLE);
                    }
                }
                if(item.getTitle().equals("By Time"))
                {
                    SortResults(0);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Time"));
                }
                if(item.getTitle().equals("By Title"))
                {
                    SortResults(1);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Title"));
                }
                if(item.getTitle().equals("By Comments"))
                {
                    SortResults(2);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Comments"));
                }
                if(item.getTitle().equals("By Size"))
                {
                    SortResults(3);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Size"));
                }
                if(item.getTitle().equals("By Year"))
                {
                    SortResults(4);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Year"));
                }
                if(item.getTitle().equals("By Grabs")) {
                    SortResults(5);
                    Answers.getInstance().logCustom(new CustomEvent("Search Sort - Grabs"));
                }
	    		handled = super.onOptionsItemSelected(item);
            }
        return handled;		
    }

    /**
     * Marks the context menu as open so the history touch listener leaves the list alone. Only the
     * history list gets an entry, a remove item with ID 100.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        isContextMenuDisplayed = true;
        if (v.getId() == R.id.generic_indexer_view_historylist) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String searchItem = (String) historyListView.getAdapter().getItem(info.position);
            menu.setHeaderTitle("Remove from search history");
            menu.add(0, 100, 0, "Remove \"" + searchItem + "\"");

        }
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
        isContextMenuDisplayed = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // ID 100 is the remove entry made in onCreateContextMenu; info.position indexes the
        // history list directly.
        if (item.getItemId() == 100) {
            searchHistoryStringsList.remove(info.position);
            ((BaseAdapter) historyListView.getAdapter()).notifyDataSetChanged();
            Helpers.saveArray(searchHistoryStringsList, "searchHistoryList", this);
        }
        return true;
    }


    /**
     * Builds the action bar: update and clear entries in the overflow, the collapsible search box,
     * a sort submenu and a filter item. Sort and filter start hidden and ShowResultsList reveals
     * them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add("Update Server Info").setIcon(R.drawable.restart_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if(GlobalSettings.GENERAL_SAVE_SEARCH_HISTORY)
            menu.add("Clear Search History").setIcon(R.drawable.restart_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        searchMenuItem = menu.add("Search");
        searchMenuItem.setIcon(R.drawable.ic_search);
        searchMenuItem.setActionView(R.layout.nzbmatrixview_searchbox);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search item was the last one added, so the last index finds it again for the expand
        // listener.
        MenuItem menuItem = menu.getItem(menu.size() - 1);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            // Collapsing the search box hides the keyboard and the history, and brings sort and
            // filter back only while results are showing; expanding hides both.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText searchText = (EditText) searchMenuItem.getActionView();
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                historyListView.setVisibility(View.GONE);
                if (isShowingResults)
                {
                    sortMenu.setVisible(true);
                    filterMenu.setVisible(true);
                }
                return true;  // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                sortMenu.setVisible(false);
                filterMenu.setVisible(false);
                return true;
            }
        });
        // The order of the sort entries matters: index 2 is "By Year", which ShowResultsList shows
        // only for category "2000".
        final SubMenu sortMenuItem = menu.addSubMenu("");
        sortMenuItem.add("By Time");
        sortMenuItem.add("By Title");
	    sortMenuItem.add("By Year");
	    sortMenuItem.add("By Comments");
	    sortMenuItem.add("By Size");
        sortMenuItem.add("By Grabs");
	    sortMenu = sortMenuItem.getItem();
	    sortMenu.setIcon(R.drawable.ic_sort);
	    sortMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    sortMenu.setVisible(false);

        final SubMenu filterMenuItem = menu.addSubMenu("filter");
        filterMenu = filterMenuItem.getItem();
        // On API 16 and later the icon goes on the menu item, below that on the submenu header.
        if(Build.VERSION.SDK_INT >= 16){
            filterMenu.setIcon(R.drawable.ic_menu_notifications);
        }
        else {
            filterMenuItem.setIcon(R.drawable.ic_filter);
        }
        filterMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        filterMenu.setVisible(false);

	    return true; 
    }

    /**
     * Shows the search history rows. Each row's fill button carries its text as the tag and
     * reports clicks to the activity's onClick, which copies that text into the search box.
     */
    public class GenericIndexerView_HistoryListAdapter extends ArrayAdapter<String> 
    {
		private Context context;
        private ArrayList<String> items;
        GenericIndexerView gView;

        public GenericIndexerView_HistoryListAdapter(Context c, int textViewResourceId, ArrayList<String> items, GenericIndexerView gview)
        {
			super(c, textViewResourceId, items);
			this.context = c; 
			this.items = items;
            gView = gview;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            // A recycled row is reused when given; a fresh one is inflated only when none is
            // supplied.
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.generic_indexer_view_historylistitem, null);
            }
            String directoryItem = items.get(position);
            if (directoryItem != null) 
            {
            	ImageButton fillButton = (ImageButton) v.findViewById(R.id.generic_indexer_view_historylistitem_fillbutton);
            	fillButton.setTag(directoryItem);
                fillButton.setOnClickListener(gView);
                // The button is made non-focusable so taps on the rest of the row still produce a
                // list item click.
                fillButton.setFocusable(false);

            	TextView tt = (TextView) v.findViewById(R.id.generic_indexer_view_historylistitem_title);
                if (tt != null) 
                {
                    tt.setText(directoryItem);
                    FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
                }
            }
            return v;
    	}
    }


    /**
     * Loads the history from storage on first use only, then attaches the adapter once or
     * refreshes it; while the history is empty no adapter is attached.
     */
    private void PrepareSearchHistory()
    {
        if (searchHistoryStringsList == null) {
            searchHistoryStringsList = new ArrayList<String>();
            searchHistoryStringsList = Helpers.loadArray("searchHistoryList", this);
        }
        if(searchHistoryStringsList.size() > 0)
        {
            if (historyListView.getAdapter() == null) {
                GenericIndexerView_HistoryListAdapter adapter = new GenericIndexerView_HistoryListAdapter(this, R.id.generic_indexer_view_historylist, searchHistoryStringsList, GenericIndexerView.this);
                historyListView.setAdapter(adapter);
            } else {
                ((BaseAdapter) historyListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the in-memory history, or creates it if never loaded, saves the empty list and hides
     * the history overlay.
     */
    private void ClearSearchHistory()
    {
        if (searchHistoryStringsList != null)
            searchHistoryStringsList.clear();

        else
            searchHistoryStringsList = new ArrayList<String>();
        Helpers.saveArray(searchHistoryStringsList, "searchHistoryList", this);
        if (historyListView != null &&  historyListView.getAdapter() != null)
            ((BaseAdapter)historyListView.getAdapter()).notifyDataSetChanged();
        historyListView.setVisibility(View.GONE);
    }

    /**
     * Collapses the search box, optionally toggles the keyboard and hides the history, then
     * searches the trimmed text in the open subcategory, else the category, else everywhere.
     */
    private void PrepareSearch(String searchString, boolean shouldShowKeyboard)
    {
        if (searchMenuItem != null)
            searchMenuItem.collapseActionView();
        if (shouldShowKeyboard)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            historyListView.setVisibility(View.GONE);
        }
        String categoryID = currentDirectory == null ? null : currentDirectory.ID;
        if (currentSubdirectory != null) categoryID = currentSubdirectory.ID;
        PerformSearch(searchString.trim(), categoryID);
    }

    /**
     * Places the item in the offline queue for NZBGet rather than sending it here. The spinner
     * choice becomes the category, other screens learn of the item through the bus event, and
     * RunProcessQueue starts processing.
     */
    private void SendNZBToNZBGet(NewznabItem nzbItem) {
        if(GlobalSettings.IS_PRO == false) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
        }
        else {
            String category = "";
            if(nzbgetCategorySpinner != null && nzbgetCategorySpinner.getSelectedItem() != null)
                category = nzbgetCategorySpinner.getSelectedItem().toString();
            // contains("Default") also matches "Default (loading)", so a choice made before the
            // categories arrive is sent as an empty category.
            if (category.contains("Default"))
                category = "";

            OfflineQueue.AddSearchItemToQueue(this, nzbItem, OfflineQueueItem.OfflineQueueService.NZBget, category);
            Helpers.getBus().post(new OfflineQueueEvent("new_item_added"));
            com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", AppMsg.STYLE_INFO);
            OfflineQueue.RunProcessQueue();
            Answers.getInstance().logCustom(new CustomEvent("Search - Send to NZBget"));
        }
    }

    /**
     * Same queueing path as SendNZBToNZBGet for the other client, but only for items with a
     * non-empty Link; any other item shows an alert instead.
     */
    private void SendNZBToSab(NewznabItem nzbItem)
    {
        if(GlobalSettings.IS_PRO == false) {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
        }
        else {
            Answers.getInstance().logCustom(new CustomEvent("Search - Send to SAB"));
            if (nzbItem != null && nzbItem.Link != null && nzbItem.Link.length() > 0)
            {
                String category = "";
                if (nzbgetCategorySpinner != null && nzbgetCategorySpinner.getSelectedItem() != null)
                    category = nzbgetCategorySpinner.getSelectedItem().toString();
                if (category.contains("Default"))
                    category = "";

                OfflineQueue.AddSearchItemToQueue(this, nzbItem, OfflineQueueItem.OfflineQueueService.SABnzbd, category);
                Helpers.getBus().post(new OfflineQueueEvent("new_item_added"));
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", AppMsg.STYLE_INFO);
                OfflineQueue.RunProcessQueue();
            } else
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
        }
    }

    /**
     * Response to message 22: a confirmation using a style built with 3000 and the green colour.
     */
    private void ProcessOfflineQueueAdd() {
        com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to offline queue!", new AppMsg.Style(3000, R.color.nzb_green_color));
    }

    /**
     * Counts as success only when the reply contains the exact text {"status":true}; any other
     * text, or null, shows an error.
     */
    private void ProcessAddNZBResult(Object result) {
        if (result != null)
        {
            String stringResult = (String)result;
            if (stringResult != null && stringResult.contains("{\"status\":true}"))
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", new AppMsg.Style(3000, R.color.ics_blue));
            else
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR adding item to queue =(", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
        }
        else
        {
            com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR adding item to queue", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
        }
    }
    
    /**
     * Fills the category list from the indexer's cached ServerProperties. With the XXX hiding
     * setting on, categories whose numeric ID is 6000–6999 are dropped; i steps back after each
     * removal so the element that moved into its place is still checked, and IDs that do not parse
     * stay because the exception is caught.
     */
    private void LoadCachedServerInfo()
    {
        directoryListItems.clear();
        directoryListItems.addAll(indexer.ServerProperties.Categories);
        if(GlobalSettings.GENERAL_HIDEXXX) {
            for (int i = 0; i < directoryListItems.size(); i++) {
                try {
                    int cat = Integer.parseInt(directoryListItems.get(i).ID);
                    if (cat >= 6000 && cat < 7000) {
                        directoryListItems.remove(i);
                        i--;
                    }
                } catch (Exception e) {
                }
            }
        }
        // The padding header goes in before setAdapter, which older ListView versions require; it
        // also makes position 0 the header in ProcessDirListClick.
        TextView padding = new TextView(this);
        padding.setHeight(Helpers.ConvertDPtoPx(30, this));
        directoryListView.addHeaderView(padding);
        directoryListView.setAdapter(new GenericIndexerView_DirListAdapter(this, R.id.nzbmatrixview_directorylist, directoryListItems));
        directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProcessDirListClick(view, position);
            }
        });
    }

    /**
     * Fetches the server's properties behind a cancellable progress dialog. On success the
     * categories are stored on the indexer and the whole indexer list is saved. With
     * isUpdatingCache the screen closes after a toast, so the new categories appear next time it
     * opens; otherwise the category list is built here. A failure, or an answer without
     * categories, shows the error layout.
     */
    private void GetServerInfo(final Boolean isUpdatingCache)
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
              .content("Retrieving server info...")
              .progress(true, 0)
              .show();
        final GenericIndexerView activity = this;
        AsyncTask<Integer, Void, Object>
                task = new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {
                // Cancelling the dialog cancels this task, so its onPostExecute never runs.
                final AsyncTask thisTask = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        thisTask.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Boolean succeeded = null;
                try
                {
                    newznabApi.GetProperties();
                    succeeded = true;
                }
                catch(Exception ex){}
                // Any exception leaves succeeded null, which onPostExecute treats as failure.
                return succeeded;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null)
                {
                    if(newznabApi.ServerProperties.Categories.size() < 1) {
                        errorLayout.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                        return;
                    }

                    indexer.ServerProperties = newznabApi.ServerProperties;
                    Helpers.SaveIndexersToFile(indexerArr, activity);
                    if(isUpdatingCache)
                    {
                        android.widget.Toast.makeText(getApplicationContext(), "Server info updated.", android.widget.Toast.LENGTH_SHORT).show();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ex) {
                        }
                        activity.finish();
                        return;
                    }

                    directoryListItems.clear();
                    directoryListItems.addAll(newznabApi.ServerProperties.Categories);
                    if (GlobalSettings.GENERAL_HIDEXXX)
                    {
                        for (int i = 0; i < directoryListItems.size(); i++)
                        {
                            try
                            {
                                int cat = Integer.parseInt(directoryListItems.get(i).ID);
                                if ( (cat < 6000 || cat >= 7000) == false) {
                                    directoryListItems.remove(i);
                                    i--;
                                }
                            }
                            catch (Exception ex) { }
                        }
                    }
                    // Same header-before-adapter setup as LoadCachedServerInfo.
                    TextView padding = new TextView(activity);
                    padding.setHeight(Helpers.ConvertDPtoPx(30, activity));
                    directoryListView.addHeaderView(padding);
                    directoryListView.setAdapter(new GenericIndexerView_DirListAdapter(activity, R.id.nzbmatrixview_directorylist, directoryListItems));
                    directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ProcessDirListClick(view, position);
                        }
                    });
                }
                else
                {
                    errorLayout.setVisibility(View.VISIBLE);
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Error retrieving server information", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                }
                try {
                    progressDialog.dismiss();
                }
                catch(Exception ex){}

            }

        }.execute();

        asyncTasks.add(task);
    }

    /**
     * Sets the search box hint to the scope of the next search, e.g. "Search Movies > HD" or
     * "Search All", followed by a long run of spaces.
     */
    private void UpdateSearchField()
    {
        if (searchMenuItem != null)
        {
            String searchString;
            if (currentDirectory == null) searchString = "Search All";
            else searchString = "Search " + currentDirectory.Name;
            if (currentSubdirectory != null)
            {
                searchString += " > " + currentSubdirectory.Name;
            }
            EditText searchText = (EditText)searchMenuItem.getActionView();
            searchText.setHint(searchString + "                                                                                                                                                    ");
        }
    }

    /**
     * Header text for the current level: "Categories" at the root, "All" for results searched from
     * the root, otherwise the category name plus " > subcategory"; e.g. Movies with HD open gives
     * "Movies > HD".
     */
    private void UpdateCategoryTitle()
    {
        String searchString;
        if (currentDirectory == null) searchString = "Categories";
        else searchString = currentDirectory.Name;
        if (currentDirectory == null && isShowingResults == true) searchString = "All";
        if (currentSubdirectory != null && currentSubdirectory.Name != null)
        {
            searchString += " > " + currentSubdirectory.Name;
        }
        ((TextView)findViewById(R.id.generic_indexer_view_categorytitle)).setText(searchString);
    }

    /**
     * Tracks whether the toolbar has been animated away, so each hide or show animation runs once
     * per change and home or back can bring it back.
     */
    boolean isToolbarHidden = false;
    public void HideToolbar()
    {
        if(!isToolbarHidden) {
            isToolbarHidden = true;
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_off));
            messageBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_off_messagebar));
        }
    }

    public void ShowToolbar()
    {
        if(isToolbarHidden) {
            isToolbarHidden = false;
            toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_on));
            messageBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_on_messagebar));
        }
    }

    /**
     * Position 0 is the padding header. At the root a click opens that category. Inside a
     * category, position 1 is the "All" row made by UpdateListWithDirectory and uses the parent
     * ID, while position n ≥ 2 maps to Subcategories[n − 2] (one header plus the All row). The
     * clicked entry becomes currentSubdirectory and its first page loads.
     */
    private void ProcessDirListClick(View view, int position)
    {
        if(position != 0) {
            // Opening a new list drops unsaved slider changes, so the saved per-category filters
            // apply again.
            hasTemporarilyChangedFilters = false;
            String title = ((TextView) view.findViewById(R.id.nzbmatrix_dirlistitem_title)).getText().toString();
            if (currentDirectory == null)
                UpdateListWithDirectory((NewznabServerProperties.NewznabCategory) directoryListView.getItemAtPosition(position));
            else {
                if (title.equals("...")) {
                    UpdateListWithDirectory(null);
                } else {
                    NewznabServerProperties.NewznabCategory dir = (NewznabServerProperties.NewznabCategory) directoryListView.getItemAtPosition(position);
                    currentSubdirectory = dir;
                    String subcatId;
                    NewznabFeed feed;
                    if (position == 1)
                        subcatId = currentDirectory.ID;
                    else
                    {
                        NewznabServerProperties.NewznabCategory subcat = currentDirectory.Subcategories.get(position - 2);
                        subcatId = subcat.ID;
                    }
                    // Category "2000" with the movie layout on uses t=movie and the movie adapter;
                    // all others use t=search. E.g. subcategory 2040 with MaxLimit 100 builds
                    // <server>/api?t=movie&cat=2040&apikey=<key>&extended=1&limit=100.
                    if (currentDirectory.ID.equals("2000") && (indexer.SexyMovieLayoutEnabled == null || indexer.SexyMovieLayoutEnabled == true))
                        feed = new NewznabFeed("", newznabApi.ServerURL + "/api?t=movie&cat=" + subcatId + "&apikey=" + newznabApi.APIKey + "&extended=1&limit=" + indexer.ServerProperties.MaxLimit, NewznabFeed.ContentTypes.Movie);
                    else
                        feed = new NewznabFeed("", newznabApi.ServerURL + "/api?t=search&cat=" + subcatId + "&apikey=" + newznabApi.APIKey + "&extended=1&limit=" + indexer.ServerProperties.MaxLimit, NewznabFeed.ContentTypes.Standard);
                    // Swipe refresh is switched back on here because PerformSearch switches it
                    // off.
                    swipeRefreshLayout.setEnabled(true);
                    LoadResultsIntoList(feed, false);
                    UpdateSearchField();
                    UpdateCategoryTitle();
                }
            }
        }
    }
	
    /**
     * Opens the detail screen for a result; position 0 is the header. The item travels in the
     * intent, while the API client goes through the static ActivitiesBridge for the detail screen
     * to pick up.
     */
    private void ProcessResultsListClick(View view, int position)
    {        
		if(position != 0) {
            NewznabItem item = (NewznabItem) resultsListView.getAdapter().getItem(position);
                Intent i = new Intent(this, GenericIndexerStandardDetailView.class);
                i.putExtra("nzbitem", (NewznabItem) resultsListView.getAdapter().getItem(position));
                ActivitiesBridge.setObject(newznabApi);
                startActivity(i);
                overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
        }
    }

    //0 = date, 1 = title, 2 = comments, 3 = size, 4 = year, 5 = grabs
    private void SortResults(int sortType)
    {
        // Sorts the shown list in place, then refreshes the adapter behind the header wrapper.
        // Date, comments, size, year and grabs put the highest first; title sorts A–Z ignoring
        // case. Any exception, such as a size or grabs value that does not parse, is swallowed and
        // the adapter is not refreshed. FilterList(boolean) rebuilds from allResultItems, which
        // keeps arrival order, so a sort does not survive a slider change.
        try {
            if (sortType == 0) {
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        return rhs.PubDate.compareTo(lhs.PubDate);
                    }
                });
            }
            if (sortType == 1) {
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        return lhs.Title.compareToIgnoreCase(rhs.Title);
                    }
                });
            }
            if (sortType == 2) {
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        return rhs.Comments.compareTo(lhs.Comments);
                    }
                });
            }
            if (sortType == 3) {
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        // Sizes are parsed as doubles and compared rhs to lhs for largest first;
                        // e.g. "734003200" sorts before "52428800".
                        Double d1 = Double.parseDouble(rhs.Size);
                        Double d2 = Double.parseDouble(lhs.Size);
                        return d1.compareTo(d2);
                    }
                });
            }
            // Years are first filled from the titles. Items with a year come first, newest first:
            // compare returns 10000 when only rhs has a year, moving lhs after it, and −10000 when
            // only lhs has one. Two items without a year compare equal.
            if (sortType == 4) {
                FillInYear();
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        int compareTo = 0;
                        if (rhs.year != null && rhs.year.length() >= 1)
                        {
                            if (lhs.year != null && lhs.year.length() >= 1)
                            {
                                Integer d1 = Integer.parseInt(rhs.year.trim());
                                Integer d2 = Integer.parseInt(lhs.year.trim());
                                compareTo = d1.compareTo(d2);
                            }
                            else
                                compareTo = 10000;
                        }
                        else
                            compareTo = (lhs.year != null && lhs.year.length() >= 1) ? -10000 : 0;

                        return compareTo;
                    }
                });
            }
            if (sortType == 5)
            {
                Collections.sort(currentLoadedFeed.NZBList, new Comparator<NewznabItem>() {
                    @Override
                    public int compare(NewznabItem lhs, NewznabItem rhs) {
                        Integer one = Integer.parseInt(rhs.Grabs);
                        Integer two = Integer.parseInt(lhs.Grabs);
                        return one.compareTo(two);
                    }
                 });
            }
            HeaderViewListAdapter hlva = (HeaderViewListAdapter) resultsListView.getAdapter();
            ((BaseAdapter) hlva.getWrappedAdapter()).notifyDataSetChanged();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * For items without a year, takes the first 19xx or 20xx run in the title; e.g.
     * "Some.Film.2014.1080p" gets "2014". No match stores "", so the item is checked again on the
     * next year sort.
     */
    private void FillInYear()
    {
        for (Integer i = 0; i < currentLoadedFeed.NZBList.size(); i++) {
            NewznabItem nItem = currentLoadedFeed.NZBList.get(i);

                if (nItem.year == null || nItem.year.length() <= 0)
                {
                    String year = "";
                    String pattern = "19\\d{2}|20\\d{2}";
                    Pattern splitter = Pattern.compile(pattern);
                    Matcher regexMatcher = splitter.matcher(nItem.Title);
                    if (regexMatcher.find())
                        year += regexMatcher.group(0);
                    nItem.year = year;
                }
        }
    }

    /**
     * Refills the directory list for a level. Null loads the root categories, minus 6000–6999 when
     * XXX hiding is on, and restores the root nav button. A category loads an "All" row carrying
     * the category's own ID followed by its subcategories; with null Subcategories the list stays
     * empty. currentDirectory changes only after the list is built, and the adapter is reached
     * through the header wrapper.
     */
    private void UpdateListWithDirectory(NewznabServerProperties.NewznabCategory directory)
    {
        directoryListItems.clear();
        if (directory == null) {
            // A missing ServerProperties or category list throws here; the toast points the user
            // to refreshing the server info.
            try{directoryListItems.addAll(indexer.ServerProperties.Categories);}
            catch(Exception ex)
            {
                Toast.makeText(this, "No categories found for indexer.  Try selecting \"Update Server Info\", located in the menu.", Toast.LENGTH_LONG).show();
            }
            if(!multipleIndexers)
                ShowHamburgerMenu();
            else
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (GlobalSettings.GENERAL_HIDEXXX) {
                for (int i = 0; i < directoryListItems.size(); i++) {
                    try {
                        int cat = Integer.parseInt(directoryListItems.get(i).ID);
                        if (cat >= 6000 && cat < 7000) {
                            directoryListItems.remove(i);
                            i--;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        else
        {
            HideHamburgerMenu();
            Collection<? extends NewznabServerProperties.NewznabCategory> subDirs = directory.Subcategories;
            if (subDirs != null)
            {
                NewznabServerProperties.NewznabCategory all = indexer.ServerProperties.new NewznabCategory();
                all.Name = "All";
                all.ID = directory.ID;
                directoryListItems.add(all);
                directoryListItems.addAll(subDirs);
            }
        }

        currentDirectory = directory;
        HeaderViewListAdapter hlva = (HeaderViewListAdapter) directoryListView.getAdapter();
        ((BaseAdapter)hlva.getWrappedAdapter()).notifyDataSetChanged();
        UpdateSearchField();
        UpdateCategoryTitle();
    }

    /**
     * Loads the next page of currentLoadedFeed, whose URL onScroll has already given the new
     * offset. The footer is removed first whatever the outcome, which lets onScroll page again. A
     * failure shows an error and clears currentSubdirectory.
     */
    private void LoadAdditionalResultsIntoList(NewznabFeed feed)
    {
        if(feed == null)
            return;

        final GenericIndexerView activity = this;
        AsyncTask<Integer, Void, Object>
                task = new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                NewznabFeed feed1 = null;
                try
                {
                    NewznabFeed.RefreshResult result = feed.RefreshFeed(false);
                    if (result.Success)
                        feed1 = feed;

                }
                catch (Exception ex) {}
                return feed1;
            }

            @Override
            protected void onPostExecute(Object result) {
                resultsListView.removeFooterView(footerLoader);
                if (result != null)
                {
                    NewznabFeed feed = (NewznabFeed)result;
                    if (feed != null)
                    {
                        ProcessAdditionalFeedResult(feed);
                    }
                }
                else
                {
                    String errorText = "Error retrieving next set of items.";
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, errorText, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    currentSubdirectory = null;
                    UpdateCategoryTitle();
                }
            }

        }.execute();

        asyncTasks.add(task);
    }

    /**
     * Loads the first page of a feed. The modal dialog shows only for loads not started by a
     * swipe; cancelling it cancels the task and clears the subdirectory.
     */
    private void LoadResultsIntoList(NewznabFeed feed, boolean fromSwipeToRefresh)
    {
        if (feed == null)
            return;
        filterNotificationCount = 0;
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Loading...").progress(true, 0).build();
        if(!fromSwipeToRefresh)
            progressDialog.show();

        final GenericIndexerView activity = this;
        AsyncTask<Integer, Void, Object>
                task = new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {
                final AsyncTask thisTask = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        thisTask.cancel(true);
                        currentSubdirectory = null;
                        UpdateCategoryTitle();
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... params) {
                NewznabFeed feed1 = null;
                try
                {
                    // RefreshFeed is called with true here, unlike the paging path. A failed
                    // refresh whose Site is "301" shows an https hint, posted with runOnUiThread
                    // because doInBackground runs off the main thread.
                    NewznabFeed.RefreshResult result = feed.RefreshFeed(true);
                    if (result.Success)
                        feed1 = feed;
                    else if ("301".equals(result.Site))
                        runOnUiThread(() -> android.widget.Toast.makeText(getApplicationContext(), "This indexer only supports https.  Please change this in settings.", android.widget.Toast.LENGTH_SHORT).show());
                }
                catch (Exception ex) {}

                return feed1;
            }

            @Override
            protected void onPostExecute(Object result) {
                swipeRefreshLayout.setRefreshing(false);
                // The result is applied only while the results list is showing or the loading
                // dialog is still up; otherwise it is dropped.
                if (isShowingResults || progressDialog.isShowing()) {

                    if (result != null) {
                        NewznabFeed feed = (NewznabFeed) result;
                        if (feed != null) {
                            ProcessFeedResult(feed);
                        }
                    } else {
                        String errorText = "Error loading items";
                        if (currentDirectory != null && currentDirectory.ID.equals("2000") && (indexer.SexyMovieLayoutEnabled == null || indexer.SexyMovieLayoutEnabled == true))
                            com.solvonix.sabconnect.helpers.AppMsg.Show(activity, errorText, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                        else
                            com.solvonix.sabconnect.helpers.AppMsg.Show(activity, errorText, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                        currentSubdirectory = null;
                        UpdateCategoryTitle();
                    }
                    if (!fromSwipeToRefresh)
                        progressDialog.dismiss();
                    // Slider positions are reset to the saved values for the current subcategory
                    // after each load.
                    SetSavedFilterValues();
                }
            }

        }.execute();

        asyncTasks.add(task);
    }

    /**
     * Shows a fresh feed. It records the feed, copies its items into allResultItems before saved
     * filters trim feed.NZBList, picks which filter sections apply, and sets the adapter by
     * content type. A TotalItems of 0 only shows a message and leaves the previous results in
     * place.
     */
    public void ProcessFeedResult(NewznabFeed feed) {
        if(feed != null) {
            if (feed.TotalItems == 0)
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "No results found", com.solvonix.sabconnect.helpers.AppMsg.STYLE_CONFIRM);
             else
            {
                currentLoadedFeed = feed;
                allResultItems.clear();
                allResultItems.addAll(feed.NZBList);
                DetermineWhichFiltersShouldBeShown(feed.NZBList);
                FilterList(feed.NZBList, false, false);

                // One header means only the 30-unit pad from onCreate exists, so the 65-unit one
                // is added on the first result set only and later feeds do not stack more padding.
                if(resultsListView.getHeaderViewsCount() == 1)
                {
                    TextView padding = new TextView(this);
                    padding.setHeight(Helpers.ConvertDPtoPx(65, this));
                    resultsListView.addHeaderView(padding, null, false);
                }
                if(feed.ContentType == NewznabFeed.ContentTypes.Standard)
                    resultsListView.setAdapter(new GenericIndexerView_StandardResultsListAdapter(getApplicationContext(), R.id.generic_indexer_view_resultslist, feed.NZBList));
                if(feed.ContentType == NewznabFeed.ContentTypes.Movie)
                    resultsListView.setAdapter(new GenericIndexerView_MovieResultsListAdapter(getApplicationContext(), R.id.generic_indexer_view_resultslist, feed.NZBList));

                ShowResultsList();
            }
        }
    }

    /**
     * Appends a further page; a lone "No Results Found" item marks the end. New items join
     * allResultItems, then are filtered with the sliders if the user moved them, else with the
     * saved filter, and counted on top of earlier pages.
     */
    public void ProcessAdditionalFeedResult(NewznabFeed feed) {
        if(feed != null) {
            if (feed.NZBList.size() == 1 && feed.NZBList.get(0).Title != null && feed.NZBList.get(0).Title.contains("No Results Found"))
                com.solvonix.sabconnect.helpers.AppMsg.Show(this, "No results found", com.solvonix.sabconnect.helpers.AppMsg.STYLE_CONFIRM);
            else
            {
                currentLoadedFeed = feed;
                allResultItems.addAll(feed.NZBList);
                FilterList(feed.NZBList, hasTemporarilyChangedFilters, true);
                HeaderViewListAdapter hlva = (HeaderViewListAdapter) resultsListView.getAdapter();
                ((BaseAdapter) hlva.getWrappedAdapter()).notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Runs a text search. The term moves to the front of the history (earlier copies removed, at
     * most 20 kept) and is saved. A background task then builds the search URL and loads it as a
     * Standard feed. Swipe refresh is switched off until a category is opened again.
     */
    public void PerformSearch(String searchString, String categoryID)
    {
        offsetIndex = 0;
        String messageString = "Searching for\n\"" + searchString + "\"\n in ";
        if (currentDirectory == null) messageString += "all";
        else messageString += currentDirectory.Name;
        if (currentSubdirectory != null) 
        	messageString += " > " + currentSubdirectory.Name;
        
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content(messageString)
                .progress(true, 0)
                .show();

        if(GlobalSettings.GENERAL_SAVE_SEARCH_HISTORY && searchHistoryStringsList != null)
        {
            for (int i = 0; i < searchHistoryStringsList.size(); i++)
            {
                if (searchHistoryStringsList.get(i).equals(searchString))
                {
                    searchHistoryStringsList.remove(i);
                    i--;
                }
            }
            searchHistoryStringsList.add(0, searchString);
            // After inserting at the front, a 21st entry is removed, keeping 20.
            if(searchHistoryStringsList.size() >= 21)
                searchHistoryStringsList.remove(20);
            if(historyListView.getAdapter() != null)
                ((BaseAdapter)historyListView.getAdapter()).notifyDataSetChanged();
            Helpers.saveArray(searchHistoryStringsList, "searchHistoryList", this);
        }

        final GenericIndexerView activity = this;
        AsyncTask<Integer, Void, Object>
                task = new AsyncTask<Integer, Void, Object>
                () {

            @Override
            protected void onPreExecute() {
                final AsyncTask thisTask = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        thisTask.cancel(true);
                    }
                });
                swipeRefreshLayout.setEnabled(false);

            }

            @Override
            protected Object doInBackground(Integer... params) {
                NewznabFeed feed = null;
                String searchApiUrl;
                // {CATEGORIES} appears only in the template used inside a category, so a root
                // search never carries a cat parameter; the subcategory ID wins over the category
                // ID.
                if (currentDirectory != null)
                    searchApiUrl = newznabApi.ServerURL + "/api?t=search&q={SEARCHTERM}&cat={CATEGORIES}&apikey={APIKEY}&extended=1";
                else
                    searchApiUrl = newznabApi.ServerURL + "/api?t=search&q={SEARCHTERM}&apikey={APIKEY}&extended=1";

                if (currentSubdirectory != null)
                	searchApiUrl = searchApiUrl.replace("{CATEGORIES}", currentSubdirectory.ID);
                else     
                	if (currentDirectory != null)
                		searchApiUrl = searchApiUrl.replace("{CATEGORIES}", currentDirectory.ID);
                
                try 
                {
                    // The term is URL-encoded as UTF-8, e.g. "star wars" becomes "star+wars". The
                    // encoding-error path returns a message String instead of a feed, which
                    // onPostExecute tells apart with instanceof.
                    searchApiUrl = searchApiUrl.replace("{SEARCHTERM}", URLEncoder.encode(searchString, "UTF-8"));
                } catch (UnsupportedEncodingException e) 
                {
                    return (feed == null) ? "There was an error parsing your search string" : feed;
                }
                searchApiUrl = searchApiUrl.replace("{APIKEY}", newznabApi.APIKey);
                feed = new NewznabFeed("Search", searchApiUrl, NewznabFeed.ContentTypes.Standard);
                NewznabFeed.RefreshResult result = feed.RefreshFeed(false);
                if (!result.Success)
                    feed = null;
                return feed;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result != null)
                {
                    if(result instanceof NewznabFeed) {
                        NewznabFeed feed = (NewznabFeed)result;
                        if (feed != null)
                            ProcessFeedResult(feed);
                    }
                    else if (result instanceof String){
                        com.solvonix.sabconnect.helpers.AppMsg.Show(activity, (String)result, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    }
                }
                else
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Error getting search results", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                progressDialog.dismiss();

            }

        }.execute();

        asyncTasks.add(task);
    }

    /**
     * Switches to the results view. It shows the year sort only for category "2000", shows sort
     * and filter, and swaps the lists. The count is written with thousands separators, e.g. 12345
     * → "12,345 results", plus the filtered count when above 0. totalItemsForCurrentResults is set
     * here, which caps paging.
     */
    private void ShowResultsList() {
        try {
            if(currentDirectory != null && currentDirectory.ID.equals("2000"))
                sortMenu.getSubMenu().getItem(2).setVisible(true);
            else
                sortMenu.getSubMenu().getItem(2).setVisible(false);
        }
        catch(Exception ex){}

        sortMenu.setVisible(true);
        if(filterMenu != null)
            filterMenu.setVisible(true);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in
        );
        fadeInAnimation.setFillAfter(true);
        resultsListView.startAnimation(fadeInAnimation);
        resultsListView.setVisibility(View.VISIBLE);
        directoryListView.clearAnimation();
        directoryListView.setVisibility(View.GONE);
        isShowingResults = true;

        DecimalFormat df = new DecimalFormat("#,##0");
        String numString = df.format(currentLoadedFeed.TotalItems);
        if (filterNotificationCount < 1)
            ((TextView) findViewById(R.id.generic_indexer_view_searchresultcount)).setText(numString + " results");
        else
            ((TextView) findViewById(R.id.generic_indexer_view_searchresultcount)).setText(numString + " results  \u2022  " + filterNotificationCount + " filtered");
        totalItemsForCurrentResults = currentLoadedFeed.TotalItems;

        UpdateCategoryTitle();
    }

    /**
     * Returns from results to the category level: resets paging, hides sort and filter, closes the
     * filter panel, clears the subdirectory and rebuilds the list for currentDirectory.
     */
    private void HideResultsList() {
        isShowingResults = false;
        offsetIndex = 0;
        sortMenu.setVisible(false);
        filterMenu.setVisible(false);

        if(filterLayer.isOpened())
            filterLayer.closeLayer(true);

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in
        );
        fadeOutAnimation.setFillAfter(true);
        resultsListView.clearAnimation();
        resultsListView.setVisibility(View.GONE);
        directoryListView.startAnimation(fadeOutAnimation);
        directoryListView.setVisibility(View.VISIBLE);
        currentSubdirectory = null;
        UpdateSearchField();
        UpdateListWithDirectory(currentDirectory);
        ((TextView) findViewById(R.id.generic_indexer_view_searchresultcount)).setText("");
    }

    // Filter stuff
    private RangeBar sizeRangebar;
    /**
     * Configures the three filter sliders the same way and attaches their listeners, which relabel
     * and refilter on change.
     */
    public void SetUpFilterLayer()
    {
        sizeRangebar = (RangeBar) findViewById(R.id.genericindexerview_sizerangebar);
        sizeRangebar.setTickHeight(6);
        sizeRangebar.setBarWeight(0);
        sizeRangebar.setThumbRadius(5);
        sizeRangebar.setOnRangeBarChangeListener(sizeRangeBarListener);
        FontHelper.SetFont(this, (TextView)findViewById(R.id.genericindexerview_sizerangebartitle), FontHelper.FontStyle.Light);
        grabsRangebar = (RangeBar) findViewById(R.id.genericindexerview_grabsrangebar);
        grabsRangebar.setTickHeight(6);
        grabsRangebar.setBarWeight(0);
        grabsRangebar.setThumbRadius(5);
        grabsRangebar.setOnRangeBarChangeListener(grabsRangeBarListener);
        FontHelper.SetFont(this, (TextView)findViewById(R.id.genericindexerview_grabsrangebartitle), FontHelper.FontStyle.Light);
        ratingRangebar = (RangeBar) findViewById(R.id.genericindexerview_ratingsrangebar);
        ratingRangebar.setTickHeight(6);
        ratingRangebar.setBarWeight(0);
        ratingRangebar.setThumbRadius(5);
        ratingRangebar.setOnRangeBarChangeListener(ratingRangeBarListener);
        FontHelper.SetFont(this, (TextView) findViewById(R.id.genericindexerview_ratingrangebartitle), FontHelper.FontStyle.Light);

    }

    /**
     * Shows a filter section only if at least one result has a non-empty value for it; the scan
     * stops early once all three are found.
     */
    public void DetermineWhichFiltersShouldBeShown(ArrayList<NewznabItem> resultsList)
    {
        boolean showSize = false;
        boolean showGrabs = false;
        boolean showRating = false;
        for (int i = 0; i < resultsList.size(); i++)
        {
            if(resultsList.get(i).Size != null && resultsList.get(i).Size.length() > 0)
                showSize = true;
            if(resultsList.get(i).Grabs != null && resultsList.get(i).Grabs.length() > 0)
                showGrabs = true;
            if(resultsList.get(i).Rating != null && resultsList.get(i).Rating.length() > 0)
                showRating = true;
            if (showGrabs && showSize && showRating)
                break;
        }

        if(showSize)
            findViewById(R.id.genericindexerview_sizefilterlayout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.genericindexerview_sizefilterlayout).setVisibility(View.GONE);
        if(showGrabs)
            findViewById(R.id.genericindexerview_grabsfilterlayout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.genericindexerview_grabsfilterlayout).setVisibility(View.GONE);
        if(showRating)
            findViewById(R.id.genericindexerview_ratingfilterlayout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.genericindexerview_ratingfilterlayout).setVisibility(View.GONE);
    }

    /**
     * Slider path: puts the full result set back into the shown list, applies the slider values,
     * then refreshes the adapter.
     */
    public void FilterList(boolean isTemporary)
    {
        if(currentLoadedFeed == null)
            return;
        currentLoadedFeed.NZBList.clear();
        currentLoadedFeed.NZBList.addAll(allResultItems);
        FilterList(currentLoadedFeed.NZBList, true, false);

        HeaderViewListAdapter hlva = (HeaderViewListAdapter) resultsListView.getAdapter();
        ((BaseAdapter)hlva.getWrappedAdapter()).notifyDataSetChanged();
    }

    /**
     * Removes the items outside the size, grabs and rating ranges from resultsList. With
     * filterOnTheFly the ranges come from the sliders as a single entry; otherwise they come from
     * the saved comma lists of "categoryId:min-max". A saved entry is used only when its category
     * equals the open subcategory, or when the sliders were changed, and only the first usable
     * entry per filter applies. Any parse failure is logged and ends filtering for this call,
     * keeping removals already made.
     */
    public void FilterList(ArrayList<NewznabItem> resultsList, boolean filterOnTheFly, boolean filteringAdditionalResults)
    {
        if(!filteringAdditionalResults)
            filterNotificationCount = 0;
        // Counting starts from the running total so additional pages add to it; a fresh feed reset
        // it just above.
        Integer filterCount = filterNotificationCount;

        try {
            String[] filterSizes;
            if (!filterOnTheFly)
                filterSizes = GlobalSettings.NEWZNAB_FILTER_SIZES.split(",");
            else
            {
                filterSizes = new String[1];
                if (currentSubdirectory != null)
                    filterSizes[0] = currentSubdirectory.ID + ":" + sizeRangebar.getLeftIndex() + "-" + sizeRangebar.getRightIndex();
                else
                    filterSizes[0] = "0:" + sizeRangebar.getLeftIndex() + "-" + sizeRangebar.getRightIndex();
            }
            for (int i = 0; i < filterSizes.length; i++)
            {
                String[] catAndSizes = filterSizes[i].split(":");
                String category = catAndSizes[0];
                String sizes = catAndSizes[1];
                if((hasTemporarilyChangedFilters || (currentSubdirectory != null && currentSubdirectory.ID.equals(category))) == false)
                    continue;
                String[] minMax = sizes.split("-");
                String minString = minMax[0];
                String maxString = minMax[1];
                // Slider indices are gigabytes: index 2 gives 2 × 1024 × 1024 = 2,097,152, widened
                // to long, × 1024 = 2,147,483,648 bytes. A top index of 30 means no upper bound,
                // 2,000,000,000,000 bytes.
                Long min = (long) (Integer.parseInt(minString) * 1024 * 1024) * 1024;
                Long max = (long) (Integer.parseInt(maxString) * 1024 * 1024) * 1024;
                if (maxString.equals("30"))
                    max = 2000000000000L;
                for (int x = 0; x < resultsList.size(); x++) {
                    // Each removal steps x back so the next item, now at x, is still tested.
                    Long sizeLong = Long.parseLong(resultsList.get(x).Size);
                    if (sizeLong < min || sizeLong > max) {
                        resultsList.remove(x);
                        filterCount++;
                        x--;
                    }

                }
                break;
            }


            String[] filterGrabs;
            if (!filterOnTheFly)
                filterGrabs = GlobalSettings.NEWZNAB_FILTER_GRABS.split(",");
            else
            {
                filterGrabs = new String[1];
                if (currentSubdirectory != null)
                    filterGrabs[0] = currentSubdirectory.ID + ":" + grabsRangebar.getLeftIndex() + "-" + grabsRangebar.getRightIndex();
                else
                    filterGrabs[0] = "0:" + grabsRangebar.getLeftIndex() + "-" + grabsRangebar.getRightIndex();
            }
            for (int i = 0; i < filterGrabs.length; i++)
            {
                String[] catAndGrabs = filterGrabs[i].split(":");
                String category = catAndGrabs[0];
                String grabs = catAndGrabs[1];
                if((hasTemporarilyChangedFilters || (currentSubdirectory != null && currentSubdirectory.ID.equals(category))) == false)
                    continue;
                String[] minMax = grabs.split("-");
                String minString = minMax[0];
                String maxString = minMax[1];
                // Grab indices step by 5 from −5: index 0 → −5 → min 0 (keep all), index 1 → 0 →
                // min 1 (at least one grab), index 31 → 150 → no upper bound.
                int min = (Integer.parseInt(minString) - 1) * 5;
                int max = (Integer.parseInt(maxString) - 1) * 5;
                if (max == 150)
                    max = 100000000;
                if (min == 0)
                    min = 1;
                if (min == -5)
                    min = 0;
                for (int x = 0; x < resultsList.size(); x++) {

                    // Items without a grab count survive only when the minimum is 0.
                    if (resultsList.get(x).Grabs == null)
                    {
                        if (min == 0)
                            continue;
                        resultsList.remove(x);
                        filterCount++;
                        x--;
                    }
                    else {
                        Integer grabsInteger = Integer.parseInt(resultsList.get(x).Grabs);
                        if (grabsInteger < min || grabsInteger > max) {
                            resultsList.remove(x);
                            filterCount++;
                            x--;
                        }
                    }

                }
                break;
            }

            String[] filterRatings;
            if (!filterOnTheFly)
                filterRatings = GlobalSettings.NEWZNAB_FILTER_RATING.split(",");
            else
            {
                filterRatings = new String[1];
                if (currentSubdirectory != null)
                    filterRatings[0] = currentSubdirectory.ID + ":" + ratingRangebar.getLeftIndex() + "-" + ratingRangebar.getRightIndex();
                else
                    filterRatings[0] = "0:" + ratingRangebar.getLeftIndex() + "-" + ratingRangebar.getRightIndex();
            }
            for (int i = 0; i < filterRatings.length; i++)
            {
                String[] catAndRatings = filterRatings[i].split(":");
                String category = catAndRatings[0];
                String ratings = catAndRatings[1];
                if((hasTemporarilyChangedFilters || (currentSubdirectory != null && currentSubdirectory.ID.equals(category))) == false)
                    continue;
                String[] minMax = ratings.split("-");
                String minString = minMax[0];
                String maxString = minMax[1];
                // Rating indices are used directly as star counts, so an item rated "7.5" passes a
                // 7–8 range. Items without a rating survive only when the minimum is 0.
                int min = Integer.parseInt(minString);
                int max = Integer.parseInt(maxString);

                for (int x = 0; x < resultsList.size(); x++) {
                    if (resultsList.get(x).Rating == null)
                    {
                        if(min == 0)
                            continue;
                        resultsList.remove(x);
                        filterCount++;
                        x--;
                    } else {
                        Double ratingsInteger = Double.parseDouble(resultsList.get(x).Rating);
                        if (ratingsInteger < min || ratingsInteger > max) {
                            resultsList.remove(x);
                            filterCount++;
                            x--;
                        }
                    }

                }
                break;
            }
        }
        catch(Exception ex) {
            Log.e("FILTER CRASH", " " + ex.getMessage());
        }

        // The badge gets the running total even after an exception.
        updateNotificationsBadge(filterCount);
    }

    private RangeBar grabsRangebar;
    private RangeBar ratingRangebar;
    /**
     * Rating slider: labels both ends in stars, singular for 1. Only moves made by the user
     * refilter, with hasTemporarilyChangedFilters set; moves made by SetSavedFilterValues are
     * skipped through isSettingSavedFilters.
     */
    RangeBar.OnRangeBarChangeListener ratingRangeBarListener = new RangeBar.OnRangeBarChangeListener()
    {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
            ((TextView) findViewById(R.id.genericindexerview_minratingvalue)).setText(leftThumbIndex + " Stars");
            ((TextView) findViewById(R.id.genericindexerview_maxratingvalue)).setText(rightThumbIndex + " Stars");

            if(leftThumbIndex == 1)
                ((TextView) findViewById(R.id.genericindexerview_minratingvalue)).setText("1 Star");

            if (!isSettingSavedFilters) {
                hasTemporarilyChangedFilters = true;
                FilterList(true);
            }
        }
    };

    /**
     * Grabs labels use the same (index − 1) × 5 mapping as FilterList, e.g. index 3 reads "10
     * Grabs"; index 31 and above gets "+", index 1 reads "1 Grab" and index 0 "0 Grabs".
     */
    RangeBar.OnRangeBarChangeListener grabsRangeBarListener = new RangeBar.OnRangeBarChangeListener()
    {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
            ((TextView) findViewById(R.id.genericindexerview_mingrabsvalue)).setText((leftThumbIndex - 1) * 5 + " Grabs");
            ((TextView) findViewById(R.id.genericindexerview_maxgrabsvalue)).setText((rightThumbIndex - 1) * 5 + " Grabs");

            if(rightThumbIndex >= 31)
                ((TextView) findViewById(R.id.genericindexerview_maxgrabsvalue)).setText((rightThumbIndex - 1) * 5 + "+ Grabs");
            if(leftThumbIndex == 1)
                ((TextView) findViewById(R.id.genericindexerview_mingrabsvalue)).setText("1 Grab");
            if(leftThumbIndex == 0)
                ((TextView) findViewById(R.id.genericindexerview_mingrabsvalue)).setText("0 Grabs");

            if (!isSettingSavedFilters) {
                hasTemporarilyChangedFilters = true;
                FilterList(true);
            }
        }
    };

    /**
     * Size labels show the index in GB, with "GB+" from 30, matching the open upper bound in
     * FilterList.
     */
    RangeBar.OnRangeBarChangeListener sizeRangeBarListener = new RangeBar.OnRangeBarChangeListener()
    {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
            ((TextView) findViewById(R.id.genericindexerview_minsizevalue)).setText(leftThumbIndex + "GB");
            ((TextView) findViewById(R.id.genericindexerview_maxsizevalue)).setText(rightThumbIndex + "GB");

            if(rightThumbIndex >= 30)
                ((TextView) findViewById(R.id.genericindexerview_maxsizevalue)).setText(rightThumbIndex + "GB+");

            if (!isSettingSavedFilters) {
                hasTemporarilyChangedFilters = true;
                FilterList(true);
            }
        }
    };

    /**
     * isSettingSavedFilters silences the slider listeners while thumbs are placed in code.
     * hasTemporarilyChangedFilters records that the user moved a slider since the last list
     * change, which makes FilterList use the slider values.
     */
    boolean isSettingSavedFilters = false;
    boolean hasTemporarilyChangedFilters = false;
    /**
     * Places the sliders at the saved range for the open subcategory, or the full range at the
     * root. A Max not above Min is treated as unset and becomes the top index: 30 for size, 31 for
     * grabs, 10 for rating; e.g. (0, 0) becomes 0–30 for size.
     */
    public void SetSavedFilterValues()
    {
        isSettingSavedFilters = true;
        Helpers.FilterMinMax fMinMax;
        if(currentSubdirectory != null)
            fMinMax = Helpers.GetMinMaxForCategoryID(currentSubdirectory.ID, Helpers.NewznabFilterType.Size);
        else
            fMinMax = new Helpers.FilterMinMax(0, 0);
        if (fMinMax.Max <= fMinMax.Min)
            fMinMax.Max = 30;
        sizeRangebar.setThumbIndices(fMinMax.Min, fMinMax.Max);

        if(currentSubdirectory != null)
            fMinMax = Helpers.GetMinMaxForCategoryID(currentSubdirectory.ID, Helpers.NewznabFilterType.Grabs);
        else
            fMinMax = new Helpers.FilterMinMax(0, 0);
        if (fMinMax.Max <= fMinMax.Min)
            fMinMax.Max = 31;
        grabsRangebar.setThumbIndices(fMinMax.Min, fMinMax.Max);

        if(currentSubdirectory != null)
            fMinMax = Helpers.GetMinMaxForCategoryID(currentSubdirectory.ID, Helpers.NewznabFilterType.Rating);
        else
            fMinMax = new Helpers.FilterMinMax(0, 0);
        if (fMinMax.Max <= fMinMax.Min)
            fMinMax.Max = 10;
        ratingRangebar.setThumbIndices(fMinMax.Min, fMinMax.Max);
        isSettingSavedFilters = false;
    }

    public void SaveFilterClicked(View v)
    {
        filterLayer.closeLayer(true);
        SaveFilters(false);
        Answers.getInstance().logCustom(new CustomEvent("Search - Save Filters"));
    }

    /**
     * Saving needs a subcategory to key on, so nothing is stored at the root; isClearing removes
     * the subcategory's entries instead of writing new ones.
     */
    public void SaveFilters(boolean isClearing)
    {
        if (currentSubdirectory == null)
            return;
        SaveSizeFilter(isClearing);
        SaveGrabsFilter(isClearing);
        SaveRatingFilter(isClearing);
    }

    /**
     * Rewrites the saved size list without this subcategory's entry, appends the current slider
     * range unless clearing, and stores the result in GlobalSettings and the
     * "newznab_filter_sizes" preference. E.g. "2040:1-8,5030:0-4" with subcategory 2040 and
     * sliders 2–10 becomes "5030:0-4,2040:2-10"; clearing gives "5030:0-4,", whose trailing empty
     * piece String.split drops on the next read. An entry without ":" throws on parts[1] and ends
     * the copy at that point.
     */
    public void SaveSizeFilter(boolean isClearing)
    {
        String savedFilterString = "";
        String[] filterSizes = GlobalSettings.NEWZNAB_FILTER_SIZES.split(",");
        try {
            for (int i = 0; i < filterSizes.length; i++) {
                String[] parts = filterSizes[i].split(":");
                String category = parts[0];
                String sizes = parts[1];
                if (currentSubdirectory.ID.equals(category) == false)
                    savedFilterString += filterSizes[i] + ",";
            }
        }
        catch (Exception ex) {}
        if (isClearing == false)
            savedFilterString += currentSubdirectory.ID + ":" + sizeRangebar.getLeftIndex() + "-" + sizeRangebar.getRightIndex();
        GlobalSettings.NEWZNAB_FILTER_SIZES = savedFilterString;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("newznab_filter_sizes", savedFilterString);
        editor.commit();
    }

    /**
     * Same rewrite as SaveSizeFilter, for the grab slider indices, stored under
     * "newznab_filter_grabs".
     */
    public void SaveGrabsFilter(boolean isClearing)
    {
        String savedFilterString = "";
        String[] filterGrabs = GlobalSettings.NEWZNAB_FILTER_GRABS.split(",");
        try {
            for (int i = 0; i < filterGrabs.length; i++) {
                String[] parts = filterGrabs[i].split(":");
                String category = parts[0];
                String grabs = parts[1];
                if (currentSubdirectory.ID.equals(category) == false)
                    savedFilterString += filterGrabs[i] + ",";
            }
        }
        catch (Exception ex) { }
        if (isClearing == false)
            savedFilterString += currentSubdirectory.ID + ":" + grabsRangebar.getLeftIndex() + "-" + grabsRangebar.getRightIndex();
        GlobalSettings.NEWZNAB_FILTER_GRABS = savedFilterString;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("newznab_filter_grabs", savedFilterString);
        editor.commit();
    }

    /**
     * Same rewrite for the rating slider indices, stored under "newznab_filter_rating".
     */
    public void SaveRatingFilter(boolean isClearing)
    {
        String savedFilterString = "";
        String[] filterRating = GlobalSettings.NEWZNAB_FILTER_RATING.split(",");
        try {
            for (int i = 0; i < filterRating.length; i++) {
                String[] parts = filterRating[i].split(":");
                String category = parts[0];
                String rating = parts[1];
                if (currentSubdirectory.ID.equals(category) == false)
                    savedFilterString += filterRating[i] + ",";
            }
        }
        catch (Exception ex) { }
        if (isClearing == false)
            savedFilterString += currentSubdirectory.ID + ":" + ratingRangebar.getLeftIndex() + "-" + ratingRangebar.getRightIndex();
        GlobalSettings.NEWZNAB_FILTER_RATING = savedFilterString;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("newznab_filter_rating", savedFilterString);
        editor.commit();
    }

    /**
     * Deletes the subcategory's saved entries, then moves the sliders back to the full range. The
     * listeners stay silent during that move, so the shown list is not refiltered until the next
     * filter run.
     */
    public void clearFiltersClicked(View v)
    {
        SaveFilters(true);
        SetSavedFilterValues();
    }

    /**
     * Click handler for the history fill buttons: copies the row text from the tag into the search
     * box and puts the cursor at its end, without searching.
     */
    public @Override
    void onClick (View v) {
        EditText searchTextBox = (EditText) searchMenuItem.getActionView();
        searchTextBox.setText(v.getTag().toString());
        searchTextBox.requestFocus();
        searchTextBox.setSelection(searchTextBox.getText().length(), searchTextBox.getText().length());
        Answers.getInstance().logCustom(new CustomEvent("Search - Populated Search from History Arrow"));
    }


    /**
     * Writes both the result count line and the filter panel's count; the panel says "item" only
     * for exactly 1.
     */
    private void updateNotificationsBadge(int count) {
        filterNotificationCount = count;
        if (filterNotificationCount < 1)
            ((TextView) findViewById(R.id.generic_indexer_view_searchresultcount)).setText(totalItemsForCurrentResults + " results");
        else
            ((TextView) findViewById(R.id.generic_indexer_view_searchresultcount)).setText(totalItemsForCurrentResults + " results  \u2022  " + filterNotificationCount + " filtered");

        if(count != 1)
            ((TextView) findViewById(R.id.genericindexerview_filters_filtercounttext)).setText(Integer.toString(count) + " items filtered");
        else
            ((TextView) findViewById(R.id.genericindexerview_filters_filtercounttext)).setText(Integer.toString(count) + " item filtered");
    }

    /**
     * Back follows the same steps as the home button: it restores a hidden toolbar, then leaves
     * the results (going to the root from "Bookmarks") or goes from a category to the root. At the
     * root, back is left to the activity. Other keys go to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isToolbarHidden)
                    ShowToolbar();
                if (isShowingResults) {
                    HideResultsList();
                    // Stops any swipe-refresh spinner left over from the results view.
                    swipeRefreshLayout.setRefreshing(false);
                    if (currentDirectory != null)
                        if (currentDirectory.Name.equals("Bookmarks"))
                            UpdateListWithDirectory(null);
                }
                else if (currentDirectory == null)
                    handled = super.onKeyDown(keyCode, event);
                else
                    UpdateListWithDirectory(null);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
    
}
