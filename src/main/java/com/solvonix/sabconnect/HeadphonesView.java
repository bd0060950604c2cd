/*
 * Shows a three-page tab screen for a Headphones server, with artists, wanted albums and history,
 * each filled by a background request through HeadphonesAPI. The pager adapter inflates each page,
 * stores its list and message views in the activity fields, and starts that page's load. Each load
 * writes its list field on the worker thread, then on the main thread hides the connecting
 * messages and rebuilds the list adapter. Menu items, long-press dialogs and context-menu items
 * start further background calls, some of which reload a list on success. Every task is recorded
 * in asyncTasks and cancelled in onPause, and the event bus registration spans onStart to onStop.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.solvonix.sabconnect.headphones.HeadphonesAddView;
import com.solvonix.sabconnect.headphones.HeadphonesArtistDetailView;
import com.solvonix.sabconnect.headphonesapi.ArtistAlbum;
import com.solvonix.sabconnect.headphonesapi.ArtistIndex;
import com.solvonix.sabconnect.headphonesapi.HeadphonesAPI;
import com.solvonix.sabconnect.headphonesapi.History;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesArtistsListAdapter;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesHistoryListAdapter;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesWantedAlbumsListAdapter;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

public class HeadphonesView extends NZB360Activity  {

    /**
     * Latest artist index, written by LoadArtists on the worker thread and read on the main thread
     * by UpdateArtistsList and onContextItemSelected; null until the first load succeeds.
     */
    List<ArtistIndex> artistsList;
    /**
     * Set only when the pager builds page 0, so code that touches it checks for null first.
     */
    ListView artistsListView;

    /**
     * Latest wanted albums, filled by LoadWantedList; its order matches the wanted adapter because
     * the adapter is built from this same list.
     */
    List<ArtistAlbum> wantedList;
    ListView wantedListView;
    /**
     * Shown when the wanted list is null or empty, hidden otherwise; null until page 1 is
     * inflated.
     */
    LinearLayout noWantedMessage;
    /**
     * Connecting placeholder on the wanted page; hidden by UpdateAllConnectedMessages(false) once
     * any list loads.
     */
    LinearLayout notConnectedMessageWanted;

    /**
     * Latest history entries, filled by LoadHistoryList after its short delay.
     */
    List<History> historyList;
    ListView historyListView;
    LinearLayout noHistoryMessage;
    LinearLayout notConnectedMessageHistory;

    /**
     * Empty-state and connecting views for the artists page, found in instantiateItem for position
     * 0 when the layout contains them.
     */
    LinearLayout noArtistMessage;
    LinearLayout notConnectedMessageArist;

    /**
     * Pager holding the three pages; its adapter is MyHPPagerAdapter.
     */
    ViewPager myPager;

    /**
     * Every task started by this screen is added here right after execute(), so onPause can cancel
     * them all; the list is emptied on each pause.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

    /**
     * Shared by the artists and wanted lists; the list's view id picks which actions the dialog
     * offers, and the chosen item's text picks the call to make.
     */
    AdapterView.OnItemLongClickListener musicLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
            CharSequence title = "";
            CharSequence[] actions = null;
            // Kept final so the dialog callback, which runs later, acts on the row that was
            // long-pressed.
            final Object item = adapterView.getAdapter().getItem(i);

            // Artists get three actions; the middle one depends on Status, e.g. Status "Paused"
            // gives Update Artist, Resume Artist, Delete Artist, while any other status gives
            // Pause Artist instead.
            if (adapterView.getId() == R.id.headphones_main_pager_artists_list)
            {
                ArtistIndex artist = (ArtistIndex) artistsListView.getAdapter().getItem(i);
                title = artist.ArtistName;
                String pauseResumeText;
                // The status test is case sensitive, so only the exact text "Paused" offers
                // Resume.
                if(artist.Status.equals("Paused")) pauseResumeText = "Resume Artist";
                else pauseResumeText = "Pause Artist";
                actions = new CharSequence[]{"Update Artist", pauseResumeText, "Delete Artist"};
            }
            else if (adapterView.getId() == R.id.headphones_main_pager_wanted_list) {
                // Wanted rows offer the single skip action, which sends only the album id.
                ArtistAlbum album = (ArtistAlbum) wantedListView.getAdapter().getItem(i);
                title = album.AlbumTitle;
                actions = new CharSequence[]{"Set as Skipped"};
            }

            // When the id matches neither list, title stays empty and actions stays null.
            new MaterialDialog.Builder(adapterView.getContext())
                    .title(title)
                    .negativeText("Cancel")
                    .items(actions)
                    .titleColorRes(android.R.color.white)
                    .itemsColorRes(R.color.nzbdrone_lightgray_color)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Matching ignores case, so these strings must equal the texts built
                            // above apart from case; a renamed action that no longer matches does
                            // nothing.
                            if (text.toString().equalsIgnoreCase("Update Artist"))
                                RefreshArtist((ArtistIndex) item);
                            else if (text.toString().equalsIgnoreCase("Pause Artist"))
                                PauseArtist((ArtistIndex) item);
                            else if (text.toString().equalsIgnoreCase("Resume Artist"))
                                ResumeArtist((ArtistIndex) item);
                            else if (text.toString().equalsIgnoreCase("Delete Artist"))
                                DeleteArtist((ArtistIndex) item);
                            else if (text.toString().equalsIgnoreCase("Set as Skipped")) {
                                SetAlbumAsSkipped(((ArtistAlbum) item).AlbumID);
                            }
                        }
                    })
                    .show();
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the layout, sets the toolbar as action bar, points the host at the Headphones
        // server, then builds the pager, whose pages start their loads once created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headphones_view);

        BackButtonMenuEnabled = true;
        Toolbar mToolbar = (Toolbar)this.findViewById(R.id.toolbar);
        // setSupportActionBar only runs when the layout has a toolbar; SetUpNavBar gets the
        // toolbar even when it is null.
        if (mToolbar != null)
            this.setSupportActionBar(mToolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call
        SetUpNavBar(mToolbar);

        // Settings are refreshed and the host chosen before the pager exists, so every load the
        // pages start uses the current server address.
        GlobalSettings.RefreshSettings(this);
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_HEADPHONES);

        ImageHelper.setHeadphonesGlide(getApplicationContext());

        // Tab to open on, taken from settings; ViewPager clamps it to 0..2, so a stored 5 opens
        // History and a negative value opens Artists.
        int targetSelection = GlobalSettings.HEADPHONES_DEFAULT_TAB;

        MyHPPagerAdapter adapter = new MyHPPagerAdapter();

        myPager = (ViewPager) findViewById(R.id.horizontalPager);
        myPager.setAdapter(adapter);
        // With three pages and an offscreen limit of 3, every page stays in range of any current
        // page, so each page is built once and its load runs once per creation.
        myPager.setOffscreenPageLimit(3);
        myPager.setCurrentItem(targetSelection);

        // The tab strip takes its titles from the adapter's getPageTitle.
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabindicator);

        // Attach the view pager to the tab strip
        tabs.setViewPager(myPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added by title only, with no id, so onOptionsItemSelected finds them by
        // comparing titles; these strings and the ones checked there must stay identical.
        menu.add("Force Wanted Search").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Force Post Process").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Built from the server name setting, so the check in onOptionsItemSelected rebuilds the
        // same string from the same setting.
        menu.add("Restart " + GlobalSettings.NAME_HEADPHONES).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Refresh and Add always show as toolbar icons; the three text items go where space
        // allows.
        menu.add("Refresh").setIcon(R.drawable.ic_refresh_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Add").setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

        /**
         * Explicit ids open the about, feedback and settings screens; every other item reaches the
         * default branch and is matched by its exact, case-sensitive title.
         */
        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home_menu_about:
                Intent I = new Intent(this,AboutView.class);
                startActivity(I);
                break;
            case R.id.home_menu_sendfeedback:
                Intent J = new Intent(this,SendFeedback.class);
                startActivity(J);
                break;
            case R.id.home_menu_settings:
                Intent K = new Intent(this,SettingsLauncherView.class);
                startActivity(K);
                break;
            default:
                if (item.getTitle().equals("Refresh")) {
                    // Refresh starts all three loads at once, each as its own task.
                    LoadArtists();
                    LoadWantedList();
                    LoadHistoryList();
                } else if (item.getTitle().equals("Restart " + GlobalSettings.NAME_HEADPHONES)) {
                    RestartHeadphones();
                }
                else if (item.getTitle().equals("Force Wanted Search")) {
                    ForceWantedSearch();
                }
                else if (item.getTitle().equals("Force Post Process")) {
                    ForcePostProcess();
                }
                else if (item.getTitle().equals("Add")) {
                    Intent L = new Intent(this,HeadphonesAddView.class);
                    startActivity(L);
                }
                else
                    result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes straight into artistsList or wantedList, which works because each
        // adapter is built from that list in the same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getTitle().equals("Update Artist"))
            RefreshArtist(artistsList.get(info.position));
        else if (item.getTitle().equals("Pause Artist"))
            PauseArtist(artistsList.get(info.position));
        else if (item.getTitle().equals("Resume Artist"))
            ResumeArtist(artistsList.get(info.position));
        else if (item.getTitle().equals("Delete Artist"))
            DeleteArtist(artistsList.get(info.position));
        else if (item.getTitle().equals("Set as Skipped"))
        {
            SetAlbumAsSkipped(wantedList.get(info.position).AlbumID);
        }
        // Always reports the item as handled, even when no title matched.
        return true;
    }

    /**
     * Receives server-switch events from the bus while the activity is registered, that is between
     * onStart and onStop.
     */
    public void onEvent(final ServerSwitchedEvent event){
        // When Headphones is disabled the event is ignored; otherwise the host is reset first so
        // the three reloads go to the new server.
        if (SettingsLauncherView.IsHeadphonesEnabled(getApplicationContext(),false)) {
            NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_HEADPHONES);
            LoadArtists();
            LoadWantedList();
            LoadHistoryList();
            Log.e("sds", "Headphones View - Server Refreshed");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with register in onStart, so no events reach a stopped
        // activity.
        Helpers.getBus().unregister(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Helpers.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker thread, and a cancelled task runs onCancelled instead
        // of onPostExecute, so no result touches the paused screen.
        for (int i = 0; i < asyncTasks.size(); i++)
            if (!asyncTasks.get(i).isCancelled())
                asyncTasks.get(i).cancel(true);
        // Clearing drops the finished and cancelled tasks so the list does not grow across pauses;
        // tasks started later are tracked afresh.
        asyncTasks.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings and host are refreshed on every resume, so changes made on another screen are
        // picked up before any reload.
        GlobalSettings.RefreshSettings(this);
        NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_HEADPHONES);

        // Other screens set these static flags on ActivitiesBridge; this screen reads them here.
        if (ActivitiesBridge.reloadNavBar)
            ReloadNavBar();

        if (ActivitiesBridge.needsUpdate) {
            // The flag is reset before reloading, so one request to update causes one reload of
            // all three lists.
            ActivitiesBridge.needsUpdate = false;
            LoadArtists();
            LoadWantedList();
            LoadHistoryList();
        }
    }


    //Menu Command Callbacks

    private void ForceWantedSearch() {
        final Activity activity = this;
        // Same pattern as the other command tasks: the background step returns the API result or,
        // on an exception, its message, and onPostExecute tells them apart by type.
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // A Boolean result means the server answered; true shows a success crouton,
                    // false a failure crouton.
                    returnData = HeadphonesAPI.forceSearch();
                } catch (Exception ex) {
                    // The message becomes the result, so failures reach the UI as a String; an
                    // exception with a null message yields null, and nothing is shown.
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                // Any result that is neither Boolean nor String, including null, shows nothing.
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success) Crouton.makeText(activity, "Searching for albums...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else Crouton.makeText(activity, "Couldn't search for new albums.  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    // String results are exception messages and are shown as an alert prefixed
                    // with "ERROR: ".
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        // Tracked so onPause can cancel it.
        asyncTasks.add(task);
    }

    private void ForcePostProcess() {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Same Boolean-or-message handling as ForceWantedSearch, with post-process
                    // texts.
                    returnData = HeadphonesAPI.forcePostProcess();
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success) Crouton.makeText(activity, "Forcing post process task", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else Crouton.makeText(activity, "Couldn't force the post process task.  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void RestartHeadphones() {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Same Boolean-or-message handling as ForceWantedSearch; the success text
                    // appears once the request returns, not when the server is back up.
                    returnData = HeadphonesAPI.restartHeadphones();
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success) Crouton.makeText(activity, "Restarting Heaphones Server...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                    else Crouton.makeText(activity, "Couldn't restart Headphones server.  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void RefreshArtist(final ArtistIndex artist) {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                // The update notice is shown before the request is sent, whatever the outcome.
                Crouton.makeText(activity, "Updating deails for " + artist.ArtistName, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    returnData = HeadphonesAPI.refreshArtist(artist.ArtistID);
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                // Only errors are reported; a Boolean result, true or false, shows nothing and
                // does not reload the list.
                if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void PauseArtist(final ArtistIndex artist) {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Sends the artist id; artist is final so the worker thread reads the same
                    // object the dialog or context menu chose.
                    returnData = HeadphonesAPI.pauseArtist(artist.ArtistID);
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success) {
                        Crouton.makeText(activity, "Paused "+artist.ArtistName, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        // On success the whole artist index is fetched again, so the status, and
                        // with it the Pause/Resume choice, reflects the server.
                        LoadArtists();
                    }
                    else Crouton.makeText(activity, "Couldn't pause "+artist.ArtistName+". Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void ResumeArtist(final ArtistIndex artist) {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Mirrors PauseArtist with the resume call and texts, reloading artists on
                    // success.
                    returnData = HeadphonesAPI.resumeArtist(artist.ArtistID);
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success) {
                        Crouton.makeText(activity, "Resumed "+artist.ArtistName, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        LoadArtists();
                    }
                    else Crouton.makeText(activity, "Couldn't resume "+artist.ArtistName+".  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void DeleteArtist(final ArtistIndex artist) {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Removal goes through removeArtist; on success the index is reloaded so the
                    // deleted row disappears.
                    returnData = HeadphonesAPI.removeArtist(artist.ArtistID);
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                if (result != null && result instanceof Boolean) {
                    boolean success = (boolean)result;
                    if (success)  {
                        Crouton.makeText(activity, "Deleted "+artist.ArtistName, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                        LoadArtists();
                    }
                    else Crouton.makeText(activity, "Couldn't delete "+artist.ArtistName+".  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void SetAlbumAsSkipped(final String albumID) {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Only the album id is sent.
                    returnData = HeadphonesAPI.setAlbumAsSkipped(albumID);
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                // Here an exception message is shown as a failure crouton rather than an AppMsg
                // alert.
                if (result instanceof String)
                {
                    Crouton.makeText(activity, (String) result, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                }
                else
                {
                    // Casting null is allowed, and Boolean.TRUE.equals(null) is false, so a null
                    // result falls into the failure crouton.
                    Boolean boolResult = (Boolean)result;
                    if (Boolean.TRUE.equals(boolResult)) {
                        // On success the wanted list is fetched again so the skipped album drops
                        // out; no success message is shown.
                        LoadWantedList();
                    } else {
                        Crouton.makeText(activity, "Couldn't set album as skipped.  Check Headphone's logs.", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
                    }
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    private void LoadArtists() {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // The field is assigned on the worker thread and read later by
                    // UpdateArtistsList on the main thread after onPostExecute runs.
                    artistsList = HeadphonesAPI.getIndex();
                    returnData = artistsList;
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onPostExecute(Object result) {
                // A List means the server answered, so the connecting placeholders on all three
                // pages are hidden before the artist list is rebuilt.
                if (result != null && result instanceof List) {
                    UpdateAllConnectedMessages(false);
                    UpdateArtistsList();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Shows the empty message for a null or empty list and hides it otherwise; e.g. an empty list
     * shows the message and still gets an adapter with no rows.
     */
    private void UpdateArtistsList() {
        if (artistsList != null && artistsList.size() > 0) {
            if (noArtistMessage != null)
                noArtistMessage.setVisibility(View.GONE);
        }
        else {
            if (noArtistMessage != null)
                noArtistMessage.setVisibility(View.VISIBLE);
        }

        // The view exists only once page 0 has been built, and a null list gets no adapter,
        // leaving the previous rows in place.
        if (artistsListView != null && artistsList != null)
            artistsListView.setAdapter(new HeadphonesArtistsListAdapter(getApplicationContext(), R.id.headphones_main_pager_artists_list, artistsList));
    }

    private void LoadWantedList() {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                // Wanted and history loads show the refresh bar; the artists load does not.
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Assigned on the worker thread, then read by UpdateWantedList on the main
                    // thread.
                    wantedList = HeadphonesAPI.getWantedList();
                    returnData = wantedList;
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onCancelled() {
                HideRefreshBar();
            }

            @Override
            protected void onPostExecute(Object result) {
                HideRefreshBar();
                if (result != null && result instanceof List) {
                    UpdateAllConnectedMessages(false);
                    // Same flow as LoadArtists: hide connecting placeholders, then rebuild the
                    // wanted list.
                    UpdateWantedList();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Same rules as UpdateArtistsList, applied to the wanted page's message and list.
     */
    private void UpdateWantedList() {
        if (wantedList != null && wantedList.size() > 0) {
            if (noWantedMessage != null)
                noWantedMessage.setVisibility(View.GONE);
        }
        else {
            if (noWantedMessage != null)
                noWantedMessage.setVisibility(View.VISIBLE);
        }
        if (wantedListView != null && wantedList != null)
            wantedListView.setAdapter(new HeadphonesWantedAlbumsListAdapter(getApplicationContext(), R.id.headphones_main_pager_wanted_list, wantedList));
    }

    private void LoadHistoryList() {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                ShowRefreshBar();
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnData;
                try {
                    // Waits 200 ms before asking for history; an interrupt from cancel(true) ends
                    // up in the catch, and a cancelled task's result is never delivered.
                    Thread.sleep(200);
                    historyList = HeadphonesAPI.getHistory();
                    returnData = historyList;
                } catch (Exception ex) {
                    returnData = ex.getMessage();
                }
                return returnData;
            };

            @Override
            protected void onCancelled() {
                HideRefreshBar();
            }

            @Override
            protected void onPostExecute(Object result) {
                // The bar is hidden before the result is checked, so it also disappears on errors.
                HideRefreshBar();
                if (result != null && result instanceof List) {
                    UpdateAllConnectedMessages(false);
                    UpdateHistoryList();
                }
                else if (result != null && result instanceof String) {
                    String failMessage = (String)result;
                    AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Same rules as UpdateArtistsList for the history page; the history list has no click or
     * long-press handlers.
     */
    private void UpdateHistoryList() {
        if (historyList != null && historyList.size() > 0) {
            if (noHistoryMessage != null)
                noHistoryMessage.setVisibility(View.GONE);
        }
        else {
            if (noHistoryMessage != null)
                noHistoryMessage.setVisibility(View.VISIBLE);
        }

        if (historyListView != null && historyList != null)
            historyListView.setAdapter(new HeadphonesHistoryListAdapter(getApplicationContext(), R.id.headphones_main_pager_history_list, historyList));
    }

    /**
     * With true, every connecting placeholder that has been found is shown; with false, each is
     * hidden; placeholders of pages not yet built are null and skipped.
     */
    public void UpdateAllConnectedMessages(boolean visible) {
        try {
            if (visible) {
                if (notConnectedMessageWanted != null)
                    notConnectedMessageWanted.setVisibility(View.VISIBLE);
                if (notConnectedMessageHistory != null)
                    notConnectedMessageHistory.setVisibility(View.VISIBLE);
                if (notConnectedMessageArist != null)
                    notConnectedMessageArist.setVisibility(View.VISIBLE);
            } else {
                if (notConnectedMessageWanted != null)
                    notConnectedMessageWanted.setVisibility(View.GONE);
                if (notConnectedMessageArist != null)
                    notConnectedMessageArist.setVisibility(View.GONE);
                if (notConnectedMessageHistory != null)
                    notConnectedMessageHistory.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the three pages on demand, wiring each one's views into the activity fields and
     * starting its load.
     */
    private class MyHPPagerAdapter extends PagerAdapter {

        private Context context;

        @Override
        public int getCount() {
            // Fixed at three pages: artists, wanted, history.
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Stores the pager's context.
            context = collection.getContext();

            // getCount limits position to 0..2, so resId is always set by one of the cases below.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.headphones_main_pager_artists;
                    break;
                case 1:
                    resId = R.layout.headphones_main_pager_wanted;
                    break;
                case 2:
                    resId = R.layout.headphones_main_pager_history;
                    break;
            }

            // Inflated with no parent, so the pager adds it below.
            View view = inflater.inflate(resId, null);
            // Each branch needs both the expected list view and the matching position, so a layout
            // without that list gets no handlers and starts no load.
            if (view.findViewById(R.id.headphones_main_pager_artists_list) != null && position == 0) {
                artistsListView = (ListView) view.findViewById(R.id.headphones_main_pager_artists_list);
                artistsListView.setOnItemLongClickListener(musicLongClickListener);
                artistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getApplicationContext(), HeadphonesArtistDetailView.class);
                        // The clicked ArtistIndex is handed to the detail screen through
                        // ActivitiesBridge rather than the intent.
                        ActivitiesBridge.setObject(artistsListView.getAdapter().getItem(position));
                        startActivity(i);
                        overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                    }
                });
                if (view.findViewById(R.id.headphones_main_pager_artists_noartists) != null)
                    noArtistMessage = (LinearLayout) view.findViewById(R.id.headphones_main_pager_artists_noartists);
                if (view.findViewById(R.id.headphones_main_pager_artists_connecting) != null)
                    notConnectedMessageArist = (LinearLayout) view.findViewById(R.id.headphones_main_pager_artists_connecting);
                // Each time this page is built its artists are fetched again.
                LoadArtists();
            }
            else if (view.findViewById(R.id.headphones_main_pager_wanted_list) != null && position == 1) {
                wantedListView = (ListView) view.findViewById(R.id.headphones_main_pager_wanted_list);
                wantedListView.setOnItemLongClickListener(musicLongClickListener);
                wantedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent i = new Intent(getApplicationContext(), HeadphonesArtistDetailView.class);
                        // Wanted rows pass a comma-joined string instead of an object, e.g. artist
                        // id "a1" and album id "b2" give "a1,b2", so the detail screen receives
                        // either type.
                        ActivitiesBridge.setObject(((ArtistAlbum) wantedListView.getAdapter().getItem(position)).ArtistID + "," + ((ArtistAlbum) wantedListView.getAdapter().getItem(position)).AlbumID);
                        startActivity(i);
                        overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                    }
                });
                if (view.findViewById(R.id.headphones_main_pager_wanted_noalbums) != null)
                    noWantedMessage = (LinearLayout) view.findViewById(R.id.headphones_main_pager_wanted_noalbums);
                if (view.findViewById(R.id.headphones_main_pager_wanted_connecting) != null)
                    notConnectedMessageWanted = (LinearLayout) view.findViewById(R.id.headphones_main_pager_wanted_connecting);
                // Loaded after the message views are found, so UpdateWantedList can set their
                // visibility.
                LoadWantedList();
            }
            else if (view.findViewById(R.id.headphones_main_pager_history_list) != null && position == 2) {
                historyListView = (ListView) view.findViewById(R.id.headphones_main_pager_history_list);
                // The load starts before the message views below are found, but its result is
                // posted back to the main thread and handled only after this method returns, by
                // which time the fields are set.
                LoadHistoryList();
                if (view.findViewById(R.id.headphones_main_pager_history_nohistory) != null)
                    noHistoryMessage = (LinearLayout) view.findViewById(R.id.headphones_main_pager_history_nohistory);
                if (view.findViewById(R.id.headphones_main_pager_history_connecting) != null)
                    notConnectedMessageHistory = (LinearLayout) view.findViewById(R.id.headphones_main_pager_history_connecting);
            }

            ((ViewPager) collection).addView(view, 0);

            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the tab strip; any position beyond 2 returns null.
            return position == 0 ? "Artists" :
                    position == 1 ? "Wanted" :
                            position == 2 ? "History" : null;
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so the current page is not restored from this adapter.
            return null;
        }
    }
}
