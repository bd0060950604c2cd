/*
 * Shows one series' episodes, grouped under season header rows, and lets the user check episodes
 * to change their monitoring or start searches. It also covers editing, refreshing, monitoring and
 * removing the series, a manual release search in a sliding layer, and sending an episode file's
 * path to a remote player. onCreate takes the Series from ActivitiesBridge and fetches queue and
 * episodes. When the episodes arrive, LoadSeasonsList builds the flat row list, then GetQueue and
 * GetEpisodeFiles overwrite each matching episode's status string and refresh the adapter. A
 * Handler repeats the queue and file fetches while the activity is not paused. Header rows are
 * plain Episode objects whose overview is "Season Number Header", and most row loops skip them by
 * that marker.
 */
package com.solvonix.sabconnect.nzbdroneviews;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.devspark.appmsg.AppMsg;
import com.google.gson.Gson;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.RetrofitServices.Kodi.KodiRestClient;
import com.solvonix.sabconnect.RetrofitServices.Kodi.Rpc;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.EpisodeFile;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Quality;
import com.solvonix.sabconnect.nzbdroneapi.Release;
import com.solvonix.sabconnect.nzbdroneapi.RootFolder;
import com.solvonix.sabconnect.nzbdroneapi.Season;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdroneapi.Tag;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneEpisodeSearchDetailListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneShowSeasonDetailListAdapter;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.slidinglayer.SlidingLayer;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also serves as the click and long-click listener handed to both list adapters, so row
 * checkboxes, search buttons and release download buttons all come back to onClick and onLongClick
 * here.
 */
public class NzbDroneShowSeasonDetailView extends NZB360Activity implements View.OnClickListener,
        View.OnLongClickListener {
	/**
	 * The series on screen. Edits made here write back into this object, including rawJsonString,
	 * so later edits start from the last JSON sent.
	 */
	Series series;
	Handler mAutoRefreshHandler;
	/**
	 * Taken from series.getSeasons() on each list build; seasonToLoad indexes into it.
	 */
	List<Season> seasonList = null;
	ListView seasonsListView;
	/**
	 * Intent extra "position". 0 means show every season; any other value is an index into
	 * seasonList, not a season number.
	 */
	Integer seasonToLoad;
	/**
	 * Shared by GetQualityProfiles, GetRootPath and GetTags. Each step updates its text and any
	 * failure or the final step dismisses it.
	 */
	MaterialDialog progressDialog;
	MenuItem pauseResumeMenu;
	/**
	 * Flat backing list for the season adapter: header rows followed by their episodes. It is
	 * cleared and refilled rather than replaced, because the adapter is only created once and
	 * keeps this same list instance.
	 */
	ArrayList<Episode> episodeList;
	/**
	 * Last successfully fetched episode files. A failed fetch leaves the previous list in place.
	 */
	List<EpisodeFile> episodeFileList;
    ArrayList<Quality> qualities;
    ArrayList<RootFolder> rootFolders;
    ArrayList<Tag> tags;
	/**
	 * Queue entries parsed through NzbDroneAPI.getAllSeries. Each entry carries the queued
	 * episode, its status, quality, size and size left.
	 */
	ArrayList<Series> queueList;
	/**
	 * Raw episodes of the series from the last successful fetch. The queue and file merges write
	 * status strings onto these objects.
	 */
	List<Episode> episodes;
	/**
	 * totalCount and changedCount track the per-episode PUTs started by SetAllEpisodesAs. The
	 * progress dialog closes when changedCount reaches totalCount.
	 */
	int totalCount = 0;
	int changedCount = 0;
    ProgressBar progressBar;
    /**
     * Set in onPause. While true the auto-refresh runnable stops rescheduling itself, and onResume
     * uses it to know the loop must be restarted.
     */
    protected boolean paused;
    /**
     * Created lazily the first time the play option is picked from a long-press dialog, then
     * reused.
     */
    KodiRestClient kodiRestClient;

	/**
	 * Auto-refresh tick. It skips the fetches while a manual release search is running and then
	 * reschedules itself every 8 seconds. removeCallbacks before postDelayed keeps at most one
	 * pending copy. The first run waits GlobalSettings.REFRESH_RATE seconds, but later runs always
	 * use the fixed 8000 ms.
	 */
	private Runnable autoRefreshDelayed = new Runnable() {
		public void run() {
            if(!isManuallyFetchingEpisodes) {
                GetQueue();
                GetEpisodeFiles();
            }
            if(!paused) {
                mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
                mAutoRefreshHandler.postDelayed(autoRefreshDelayed, 8000L);
            }
		}
	};
	
	/**
	 * The "Set All As..." submenu item. It stays hidden until at least one non-header row is
	 * checked, and successful bulk actions hide it again.
	 */
	MenuItem setAsMenu;
	
    /**
     * The window feature has to be requested before super.onCreate and setContentView, because
     * Android rejects feature requests once content exists. Without a series handed over through
     * ActivitiesBridge the activity finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {		
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
		
        series = (Series) ActivitiesBridge.getObject();
        if(series == null)
            finish();
        else {
            setContentView(R.layout.nzbdrone_show_season_detail_view);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            SetUpNavBar();

            // A missing extra gives 0, which LoadSeasonsList treats as show all seasons.
            seasonToLoad = getIntent().getIntExtra("position", 0);
            progressBar = (ProgressBar) findViewById(R.id.nzbdrone_show_season_detail_view_loadingcircle);

            LoadTitleAndAirDate();
            LoadPosterImage();
            // The queue is fetched now and again once the episodes arrive. This early result can
            // only be merged if episodes already exist, which they do not on a first open.
            GetQueue();
            // Starts the background episode fetch. 0 makes the finished list open scrolled to the
            // top.
            GetEpisodesForSeries(0);

            episodeSearchLayer = (SlidingLayer) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodesearchlayer);
            episodeSearchLayer.setShadowWidth(10);
            episodeSearchLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
            episodeSearchLayer.setSlidingEnabled(true);
            episodeSearchLayer.setSlidingFromShadowEnabled(true);
            // ManuallyFetchEpisodes hides the action bar when it opens the layer, so closing the
            // layer by any route shows the bar again.
            episodeSearchLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
                @Override
                public void onOpen() {

                }

                @Override
                public void onClose() {
                    getSupportActionBar().show();
                }

                @Override
                public void onOpened() {

                }

                @Override
                public void onClosed() {

                }
            });

            // The layer width is 82% of the smaller of the screen width and 500 dp. For example, a
            // 1080 px screen at 3x density compares 1080 with 1500 px, keeps 1080, and gives
            // round(885.6) = 886 px.
            android.view.Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
            ViewGroup.LayoutParams params = episodeSearchLayer.getLayoutParams();
            params.width = (int) Math.round(width * 0.82);
            episodeSearchLayer.setLayoutParams(params);

            getSupportActionBar().setTitle(series.getTitle());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            HideHamburgerMenu();

            // Starts the auto-refresh loop. onResume will not restart it on the first resume,
            // because paused is still false then.
            mAutoRefreshHandler = new Handler();
            mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
            mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.REFRESH_RATE * 1000);
            ShowActionBarOffset();
        }
    }

	/**
	 * Returning false when there is no series keeps the menu from being shown. Items are
	 * identified by their titles in onOptionsItemSelected, so those strings must match exactly.
	 * The submenu titles use lowercase "monitoring", which keeps them distinct from "Start
	 * Monitoring Series".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean isInit = false;
        if(series == null)
        {
            finish();
        }
        else{
            SubMenu setAsSubMenu = menu.addSubMenu("Set All As...");
            setAsSubMenu.add("Start monitoring");
            setAsSubMenu.add("Stop monitoring");
            setAsSubMenu.add("Force search");
            setAsMenu = setAsSubMenu.getItem();
            setAsMenu.setIcon(R.drawable.ic_menu_set_as);
            setAsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Hidden until shouldEnableSetAsMenu finds a checked episode row.
            setAsMenu.setVisible(false);

            menu.add("Refresh").setIcon(R.drawable.ic_refresh_material)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            isInit = true;
        }
		return isInit;
	}
	
	/**
	 * The three id cases open other screens. Everything else is matched by title, and after a
	 * title match the code still falls through to super.onOptionsItemSelected and returns its
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
            case R.id.home_menu_about: {
                Intent aboutIntent = new Intent(this, AboutView.class);
                startActivity(aboutIntent);
                break;
            }
            case R.id.home_menu_sendfeedback: {
                Intent feedbackIntent = new Intent(this, SendFeedback.class);
                startActivity(feedbackIntent);
                break;
            }
            case R.id.home_menu_settings:
                Intent settingsIntent = new Intent(this, SettingsLauncherView.class);
                startActivity(settingsIntent);
                break;
            default:
		// The up arrow closes this screen and returns to the previous one.
		if(item.getItemId() == android.R.id.home) {
			finish();
			break;
		}
		// Reloads all episodes and keeps the current first visible row, so the list does not jump
		// back to the top.
		if(item.getTitle().equals("Refresh")) {
            if(seasonsListView != null)
			    GetEpisodesForSeries(seasonsListView.getFirstVisiblePosition());
		}
		else if(item.getTitle().equals("Force Full Update")) {
			UpdateShow();
		}
		else if(item.getTitle().equals("Stop Monitoring Series") || item.getTitle().equals("Start Monitoring Series")) {
            // Passes the opposite of the series' current monitored flag, so a monitored series is
            // switched off and vice versa.
            ToggleSeriesMonitoring(!series.getMonitored() ? true : false);
		}
		else if(item.getTitle().equals("Edit Series")) {
            // Starts the profile, root folder and tag fetch chain, which ends by opening the edit
            // dialog in ShowAddDialog.
            GetQualityProfiles();
		}
		else if(item.getTitle().equals("Remove Series")) {
            // Positive removes the series and deletes its files, negative removes only the series,
            // and neutral just closes the dialog.
            new MaterialDialog.Builder(this)
                    .title("Remove " + series.getTitle())
                    .content("Remove just the series or remove the series and delete all files?")
                    .positiveText("Remove + delete files")
                    .negativeColorRes(R.color.sonarr_color)
                    .negativeText("Remove only")
                    .neutralText("Cancel")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            RemoveShow(true);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            RemoveShow(false);
                        }
                    })
                    .show();
		}
		else if(item.getTitle().equals("Start monitoring")) {
			// The submenu entries act on every checked episode row. Header rows are unchecked
			// before anything is sent.
			SetAllEpisodesAs(true);
		}
		else if(item.getTitle().equals("Stop monitoring")) {
			SetAllEpisodesAs(false);
		}
		else if(item.getTitle().equals("Force search")) {
			ForceSearchForCheckedEpisodes();
		}
                handled = super.onOptionsItemSelected(item);
                break;
		}
		return handled;
    }
	
	/**
	 * Only stops rescheduling. A callback already posted still runs once and then sees paused and
	 * stops.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        paused = true;
        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
    }

    /**
     * Restarts the refresh loop only after a real pause. A missing series finishes the activity
     * here too.
     */
    @Override protected void onResume() {
        super.onResume();
        if(series == null)
            finish();
        else if(paused) {
            paused = false;
            mAutoRefreshHandler.removeCallbacks(autoRefreshDelayed);
            mAutoRefreshHandler.postDelayed(autoRefreshDelayed, GlobalSettings.REFRESH_RATE * 1000);
        }
    }
    
    public void LoadPosterImage() {
    }
    
    public void LoadTitleAndAirDate() {
        try
        {
            if(series.getStatus().equals("ended"))
            {
                if(!series.getMonitored()) { }
            }
            else if(!series.getMonitored()) { }
        }
        catch(Exception e) { }
    }
	
	/**
	 * GET "queue", then merge into episodes only if they are loaded. GetEpisodesForSeries calls
	 * this again after loading, so an early response is not lost for long. Failures are only
	 * logged.
	 */
	private void GetQueue()
	{
        NzbDroneAPI.get("queue", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            	queueList = NzbDroneAPI.getAllSeries(responseString);
            	if(queueList != null && episodes != null)
            		UpdateEpisodeWithQueueInfo();
                Log.d("Queue List", "finished");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("Queue List", "failed: " + responseString);
            }
        });
	}
	
	/**
	 * For each queue entry, every episode with the same id is marked downloading and given a
	 * status line. The nested loops cost queue size times episode count per refresh.
	 */
	private void UpdateEpisodeWithQueueInfo()
	{
		if(queueList == null || episodes == null)
			return;
		for(int i = 0; i < queueList.size(); i++)
		{
			for(int x = 0; x < episodes.size(); x++)
			{
				if(queueList.get(i).getEpisode().getId().equals(episodes.get(x).getId()))
				{
					episodes.get(x).setDownloading(true);
					if(queueList.get(i).getStatus().equals("Downloading"))
					{
						String metadata = "";
	                    try {
	                    	metadata += "DLING";
	                    	metadata += " - ";
	    					metadata += queueList.get(i).getQualityWrapper().getQuality().getName();
	    					metadata += " - ";
	    					// Percent done is (size - sizeleft) / size * 100, rounded. For
	    					// example, size 1000 and sizeleft 250 give 75, which shows as "DLING -
	    					// <quality> - 75%". A zero size makes NaN, which Math.round turns into
	    					// 0.
	    					Long perc_d = Math.round((queueList.get(i).getSize().doubleValue() - queueList.get(i).getSizeleft().doubleValue()) / queueList.get(i).getSize().doubleValue() * 100.0);
	    					Integer perc = perc_d.intValue();
	    					metadata += perc.toString() + "%";
	                    }
	                    catch (Exception e) {
	                    	metadata = "DOWNLOADING - ??? - ?%";
	    				}
	                    episodes.get(x).setStatus(metadata);
					}
					else if (queueList.get(i).getStatus().equals("Queued"))
					{
						String metadata = "";
						try {
							metadata += "QUEUED";
	                    	metadata += " - ";
	    					metadata += queueList.get(i).getQualityWrapper().getQuality().getName();
						} catch (Exception e) {
							metadata = "QUEUED - ???";
						}
	                    episodes.get(x).setStatus(metadata);
					}
					else
					{
						// Any status other than Downloading or Queued is shown as the upper-cased
						// status text.
						episodes.get(x).setStatus(queueList.get(i).getStatus().toUpperCase());
					}
				}
			}
		}
		
		// The queue response can arrive before LoadSeasonsList has found the list view, so the
		// refresh is skipped then.
		if(seasonsListView != null)
			((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Fetches all episode files of the series on a background thread with a blocking HTTP call,
	 * and parses the stream with LoganSquare. The stream is closed in finally even if parsing
	 * throws. An IOException leaves fetchedFiles null, so onPostExecute keeps the old file list.
	 */
	private void GetEpisodeFiles()
	{
		new AsyncTask<Boolean, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Boolean... params) {
                try {
                    InputStream in = NzbDroneAPI.getTrustAllClient()
                            .newCall(NzbDroneAPI.getAllEpisodeFilesRequest(series.getId()))
                            .execute().body().byteStream();
                    try {
                        fetchedFiles = LoganSquare.parseList(in, EpisodeFile.class);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            // Written in doInBackground and read in onPostExecute. AsyncTask makes the background
            // write visible to the UI thread.
            List<EpisodeFile> fetchedFiles;
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(fetchedFiles != null)
                    episodeFileList = fetchedFiles;
                if(episodeFileList != null && episodes != null)
                    UpdateEpisodeWithFileInfo();
            }
        }.execute();
	}
	
	/**
	 * Matches each file's id to an episode's episodeFileId and sets the status to "<quality> -
	 * <size>". Queue and file results arrive independently, so an episode that is both queued and
	 * has a file shows whichever status was written last.
	 */
	private void UpdateEpisodeWithFileInfo()
	{
		if(episodeFileList == null || episodes == null)
			return;
		for(int i = 0; i < episodeFileList.size(); i++)
		{
			for(int x = 0; x < episodes.size(); x++)
			{
				if(episodeFileList.get(i).getId().equals(episodes.get(x).getEpisodeFileId()))
				{
					String metadata = "";
                    try {
                    	metadata += episodeFileList.get(i).getQuality().getQuality().getName();
    					metadata += " - ";
    					metadata += Helpers.GetStringSizeFromBytes(episodeFileList.get(i).getSize().longValue());
                    }
                    catch (Exception e) {
                    	metadata = "DOWNLOADING - ???";
    				}
                    episodes.get(x).setStatus(metadata);
				}
			}
		}
		((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * POSTs the command {"name":"RefreshSeries","seriesId":id}. JSON or encoding errors are only
	 * printed, and the request is still sent with whatever was built.
	 */
	private void UpdateShow()
	{
        final NzbDroneShowSeasonDetailView activity = this;
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "RefreshSeries");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            obj.put("seriesId", series.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(obj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        NzbDroneAPI.post(this, "command", entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity,"Updating Series...", AppMsg.STYLE_INFO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity,"ERROR: couldn't update series.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
            }
        });

	}
	
	/**
	 * Read-modify-write. It first GETs the series' current JSON, flips its monitored flag through
	 * NzbDroneAPI.updateSeriesMonitoring, then PUTs the whole object back. The local series object
	 * is only changed after the PUT succeeds.
	 */
	private void ToggleSeriesMonitoring(final Boolean isMonitoring)
	{
        final NzbDroneShowSeasonDetailView activity = this;
        NzbDroneAPI.get("series/" + series.getId(), null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                StringEntity entity = null;
                try {
                    responseString = NzbDroneAPI.updateSeriesMonitoring(responseString, isMonitoring);
                    entity = new StringEntity(responseString, "application/json", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    e.printStackTrace();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    return;
                }
                final String sentJson = responseString;
                NzbDroneAPI.put(activity, "series/" + series.getId(), entity, "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (isMonitoring)
                            com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Series is now being monitored.", AppMsg.STYLE_INFO);
                        else
                            com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Series is no longer being monitored.", AppMsg.STYLE_INFO);
                        series.setMonitored(isMonitoring);
                        // Storing the sent JSON means a later AddShow builds on the changed
                        // monitoring state instead of the stale copy.
                        series.rawJsonString = sentJson;
                        UpdatePauseResumeMenu();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Couldn't retrieve series details: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
            }
        });
	}
	
	/**
	 * Produces "Stop Monitoring Series" or "Start Monitoring Series", exactly the titles
	 * onOptionsItemSelected compares against.
	 */
	public void UpdatePauseResumeMenu()
	{
		String pauseString = series.getMonitored() ? "Stop Monitoring" : "Start Monitoring";
		if(pauseResumeMenu != null)
			pauseResumeMenu.setTitle(pauseString + " Series");
	}
	
	/**
	 * Sends DELETE series/{id}?deleteFiles=true or false behind an indeterminate progress dialog.
	 * On success it sets ActivitiesBridge.needsUpdate and closes the activity. On failure it only
	 * dismisses the dialog and shows the error text.
	 */
	private void RemoveShow(boolean deleteFiles)
	{
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Removing " + series.getTitle())
                .progress(true, 0)
                .show();
        final NzbDroneShowSeasonDetailView activity = this;
        NzbDroneAPI.delete("series/" + series.getId() + "?deleteFiles=" + String.valueOf(deleteFiles), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ActivitiesBridge.needsUpdate = true;
                activity.finish();
                overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't remove series.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
            }
        });

	}
	
	/**
	 * Loads all episodes of the series off the UI thread. yPos is passed through to restore the
	 * scroll position. On failure the spinner is hidden, an alert is shown and the old list stays.
	 * On success the queue and file fetches are started afterwards, since both merges need
	 * episodes to be set.
	 */
	private void GetEpisodesForSeries(final int yPos)
	{
        new AsyncTask<Boolean, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Boolean... params) {
                try {
                    InputStream in = NzbDroneAPI.getTrustAllClient()
                                        .newCall(NzbDroneAPI.getAllEpisodesRequest(series.getId()))
                                        .execute().body().byteStream();
                    try {
                        fetched = LoganSquare.parseList(in, Episode.class);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            List<Episode> fetched;
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(fetched == null) {
                    progressBar.setVisibility(View.GONE);
                    com.solvonix.sabconnect.helpers.AppMsg.Show(NzbDroneShowSeasonDetailView.this, "ERROR: couldn't retrieve episodes.  Try again.", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    return;
                }
                episodes = fetched;
                LoadSeasonsList(yPos);
                GetQueue();
                GetEpisodeFiles();
            }
        }.execute();
	}
	
	/**
	 * Rebuilds episodeList from seasonList and episodes, then attaches the adapter once, click
	 * handlers, and the optional long-press dialog. It returns early if the list view or seasons
	 * are missing, which leaves the progress bar visible.
	 */
	private void LoadSeasonsList(int scrollYpos)
	{
		seasonsListView = (ListView) findViewById(R.id.nzbdrone_show_season_detail_view_seasonlist);
		seasonList = series.getSeasons();
		if(seasonsListView == null || seasonList == null)
			return;

		if(episodeList == null)
			episodeList = new ArrayList<Episode>();
		else
			episodeList.clear();
		
		// All-seasons mode adds one header row per season, followed by that season's episodes.
		// Season number 0 gets the title "Specials", and seasons numbered 10000 are left out.
		if(seasonToLoad == 0)
		{
			for(int i = 0; i < seasonList.size(); i++)
			{
				if(seasonList.get(i).getSeasonNumber() != 10000)
				{	
					Episode epHeader = new Episode();
					epHeader.setOverview("Season Number Header");
					epHeader.setSeasonNumber(seasonList.get(i).getSeasonNumber());
					if(seasonList.get(i).getSeasonNumber() == 0)
						epHeader.setTitle("Specials");
					else
						epHeader.setTitle("Season " + seasonList.get(i).getSeasonNumber());
					
					episodeList.add(epHeader);
					List<Episode> epList = NzbDroneAPI.GetEpisodesForSeason(episodes, seasonList.get(i).getSeasonNumber());
					// Episodes are appended from the last to the first element of what
					// GetEpisodesForSeason returns.
					for(int x = epList.size()-1; x >= 0; x--)
						episodeList.add(epList.get(x));
				}
			}
		}
		else
		{
			// Single-season mode requires seasonToLoad to be a valid index into seasonList; index
			// 0 can never be picked this way, because 0 means all seasons.
			Episode epHeader = new Episode();
			epHeader.setOverview("Season Number Header");
			epHeader.setSeasonNumber(seasonList.get(seasonToLoad).getSeasonNumber());
			if(seasonList.get(seasonToLoad).getSeasonNumber() == 0)
				epHeader.setTitle("Specials");
			else
				epHeader.setTitle("Season " + seasonList.get(seasonToLoad).getSeasonNumber());
			
			episodeList.add(epHeader);
			List<Episode> epList = NzbDroneAPI.GetEpisodesForSeason(episodes, seasonList.get(seasonToLoad).getSeasonNumber());
			for(int x = epList.size()-1; x >= 0; x--)
				episodeList.add(epList.get(x));

            // Sorts by descending episode number: for 3 and 5, s2 (5) is not below s1 (3) and they
            // differ, so 1 is returned and 5 comes first. Rows with a null number, such as the
            // header, compare equal to everything.
            Collections.sort(episodeList, new Comparator<Episode>() {
                @Override
                public int compare(Episode s1, Episode s2) {
                    int compare = 0;
                    if(s1.getEpisodeNumber() == null || s2.getEpisodeNumber() == null)
                        return 0;
                    if(s2.getEpisodeNumber() < s1.getEpisodeNumber())
                        compare = -1;
                    else if(!s2.getEpisodeNumber().equals(s1.getEpisodeNumber()))
                        compare = 1;
                    return compare;
                }
            });
		}

		// The adapter is only created once. Later reloads refill the same episodeList it already
		// holds.
		if(seasonsListView.getAdapter() == null) {
            seasonsListView.setAdapter(new NZBDroneShowSeasonDetailListAdapter(this, R.id.nzbdrone_show_season_detail_view_seasonlist, episodeList, this));
        }

        Animation slideInAdmination = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        seasonsListView.startAnimation(slideInAdmination);

		seasonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping a header toggles its whole season. Tapping an episode flips just that
                // row and rechecks whether the Set As menu should show.
                if(episodeList.get(position).getOverview().equalsIgnoreCase("season number header")) {
                    ToggleAllInSeasonChecked(position);
                }
                else{
                    episodeList.get(position).isChecked = !episodeList.get(position).isChecked;
                    ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
                    shouldEnableSetAsMenu();
                }
			}
		});
        // Long-press only gets a handler when remote playback is enabled in settings. Header rows
        // and rows without a file consume the long-press without opening a dialog.
        if(SettingsLauncherView.IsKodiEnabled(getApplicationContext(), true)) {
            seasonsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (episodeList.get(position).getOverview().equalsIgnoreCase("season number header")
                            || episodeList.get(position).getHasFile() == false) {
                        return true;
                    }

                    CharSequence[] items = new CharSequence[]{"Play On Kodi"};

                    new MaterialDialog.Builder(NzbDroneShowSeasonDetailView.this)
                            .title(episodeList.get(position).getTitle())
                            .negativeText("Cancel")
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if(kodiRestClient == null) {
                                        kodiRestClient = new KodiRestClient();
                                    }
                                    String path = "";
                                    // Looks up the episode's file path by file id. If several
                                    // files match, the last match wins. With no match, an empty
                                    // path is sent.
                                    for(int i = 0; i < episodeFileList.size(); i++) {
                                        if(episodeFileList.get(i).getId().equals(episodeList.get(position).getEpisodeFileId()))
                                            path = episodeFileList.get(i).getPath();
                                    }

                                    kodiRestClient.getApiService().sendPathToKodi(new Rpc(path),
                                            new retrofit.Callback<Rpc>() {
                                                @Override
                                                public void success(Rpc rpc, Response response) {
                                                    Toast.makeText(getApplicationContext(), "Sent to Kodi", Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    Toast.makeText(getApplicationContext(), "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            })
                            .show();
                    return true;
                }
            });
        }
		
		// Clamps the restored scroll position to the last row; for example, yPos 40 with 25 rows
		// selects row 24.
		seasonsListView.setSelection(Math.min(scrollYpos, seasonsListView.getAdapter().getCount()-1));
        progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Flips the header's checked flag and copies it to every following row until the next header
	 * or the end. For example, with rows header S2, e3, e2, header S1, tapping the first header
	 * sets e3 and e2 to the header's new value.
	 */
	public void ToggleAllInSeasonChecked(int position)
	{
		Episode epHeader = (Episode) seasonsListView.getAdapter().getItem(position);
		if(epHeader != null) {
            epHeader.isChecked = !epHeader.isChecked;
            for (int i = position + 1; i < seasonsListView.getAdapter().getCount(); i++) {
                Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
                if (ep.getOverview().equals("Season Number Header"))
                    break;
                else
                    ep.isChecked = epHeader.isChecked;
            }
            ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
            shouldEnableSetAsMenu();
            Answers.getInstance().logCustom(new CustomEvent("Sonarr Toggle All In Season"));
        }
	}
	
	/**
	 * The checkbox tag holds the row's adapter position and the row's checked state follows the
	 * box. Image buttons are told apart by id: the search button sits in episode rows and the
	 * download button in release rows.
	 */
	@Override
	public void onClick(View v) {
		if(v instanceof CheckBox) {
		    CheckBox cb = (CheckBox) v;

            Integer pos = (Integer) cb.getTag();
            if(pos != null) {
                Episode ep = (Episode) seasonsListView.getAdapter().getItem(pos);
                ep.isChecked = cb.isChecked();
                ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
                shouldEnableSetAsMenu();
            }
        }
        else if(v instanceof ImageButton) {
            if (v.getId() == R.id.sickbeard_show_season_detail_view_listitem_searchbutton) searchButtonClicked(v);
            else if (v.getId() == R.id.nzbdrone_episode_release_listitem_downloadbutton) episodeDownloadButtonClicked(v);
        }
	}

    /**
     * Long-pressing an episode's search button opens the manual release search instead of the
     * automatic search a short tap starts.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        if (v instanceof ImageButton) {
            if (v.getId() == R.id.sickbeard_show_season_detail_view_listitem_searchbutton){
                ImageButton button = (ImageButton) v;
                int pos = (Integer) button.getTag();
                Episode episode = (Episode) seasonsListView.getAdapter().getItem(pos);
                ManuallyFetchEpisodes(episode);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The menu shows if any non-header row is checked. The scan stops at the first one found.
     */
    public void shouldEnableSetAsMenu()
	{
		Boolean shouldEnable = false;
		for(int i = 0; i < seasonsListView.getAdapter().getCount(); i++)
		{
			Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
			if(ep.isChecked && !ep.getOverview().equals("Season Number Header"))
			{
				shouldEnable = true;
				break;
			}
		}
		
		setAsMenu.setVisible(shouldEnable);
	}
	
	/**
	 * Sends one PUT to episode/{id} per checked episode row, built from the episode serialized
	 * with Gson plus the new monitored value. Success and failure both count towards changedCount,
	 * so the dialog closes after the last response either way. For example, with 3 checked and 1
	 * failing, the third reply makes changedCount 3 and dismisses it. Successful rows are
	 * unchecked, and failed rows stay checked.
	 */
	public void SetAllEpisodesAs(final Boolean shouldMonitor)
	{
		String monitorString;
		if(!shouldMonitor)
			monitorString = "Stopping the monitoring of selected episodes.";
		else
			monitorString = "Starting the monitoring of selected episodes.";
			
		final ProgressDialog progressDialog = ProgressDialog.show(NzbDroneShowSeasonDetailView.this, "", monitorString, true, true);
		changedCount = 0;
		totalCount = 0;
		for(int i = 0; i < seasonsListView.getAdapter().getCount(); i++)
		{
			Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
			// Header rows can be checked by ToggleAllInSeasonChecked; clearing them here keeps
			// them out of the requests.
			if(ep.getOverview().equals("Season Number Header"))
				ep.isChecked = false;
			if(ep.isChecked && !ep.getOverview().equals("Season Number Header"))
			{
				totalCount++;
				try
				{
                    final Episode ep_f = ep;
                    Gson gson = new Gson();

					StringEntity entity = null;

                    entity = new StringEntity(NzbDroneAPI.updateEpisodeMonitoring(gson.toJson(ep).toString(), shouldMonitor), "application/json", "UTF-8");
				    final NzbDroneShowSeasonDetailView activity = this;
                    NzbDroneAPI.put(this, "episode/" + ep.getId(), entity, "application/json", new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            ep_f.isChecked = false;
                            ep_f.setMonitored(shouldMonitor);
                            changedCount++;
                            if(changedCount == totalCount)
                            {
                                if(shouldMonitor)
                                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Episodes are now being monitored.", AppMsg.STYLE_INFO);
                                else
                                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Episodes are no longer being monitored.", AppMsg.STYLE_INFO);
                                ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
                                progressDialog.dismiss();
                                setAsMenu.setVisible(false);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            changedCount++;
                            if(changedCount == totalCount)
                            {
                                progressDialog.dismiss();
                                ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
                            }
                            com.solvonix.sabconnect.helpers.AppMsg.Show(activity,"ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                        }
                    });
                    }
                    catch (Exception e) { }
                }
            }
    }

    /**
     * The button tag is the row position. The episode is flagged as searching and a one-item
     * EpisodeSearch command is sent. A "first time" flag in the default SharedPreferences makes
     * the long-press tip appear only once; commit writes it before the method returns.
     */
    public void searchButtonClicked(View v) {
        ImageButton button = (ImageButton) v;
        int pos = (Integer) button.getTag();
        Episode episode = (Episode) seasonsListView.getAdapter().getItem(pos);

        if (episode != null)
        {
            episode.isSearching = true;
            try {
                ForceManualEpisodeSearch(episode);

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean isFirstTimeEpisodeSearchButtonPressed = sharedPrefs.getBoolean("isFirstTimeNzbDroneEpisodeSearchButtonPressed", true);
                if(isFirstTimeEpisodeSearchButtonPressed)
                    showEpisodeSearchInfoDialog();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("isFirstTimeNzbDroneEpisodeSearchButtonPressed",false);
                editor.commit();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), "Int parsing error.  This shouldn't happen.  If it does, please let me know via the submit feedback feature.", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Season parsing error.  This shouldn't happen.  If it does, please let me know via the submit feedback feature.", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Shown only on the first tap of an episode search button.
	 */
	public void showEpisodeSearchInfoDialog()
	{
		new MaterialDialog.Builder(this)
		.title("ProTip!")
		.content("You can tap and hold on the search button to manually search for episodes.")
		.positiveText("Awesome. Got it.")
		.show();
	}
	
	/**
	 * Collects the checked episode rows, unchecking headers, and sends one EpisodeSearch command
	 * for all of them in reversed row order. JSON and encoding errors are only printed.
	 */
	public void ForceSearchForCheckedEpisodes()
	{
		ArrayList<Episode> episodeIds = new ArrayList<Episode>();
		for(int i = 0; i < seasonsListView.getAdapter().getCount(); i++)
		{
			Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
			if(ep.getOverview().equals("Season Number Header"))
				ep.isChecked = false;
			if(ep.isChecked && !ep.getOverview().equals("Season Number Header"))
				episodeIds.add(ep);
		}
		try {
			Collections.reverse(episodeIds);
			ForceManualEpisodeSearch(episodeIds);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps a single episode in a list so both entry points share one request builder.
	 */
	public void ForceManualEpisodeSearch(Episode episode) throws JSONException, UnsupportedEncodingException {
        ArrayList<Episode> episodes = new ArrayList<Episode>();
        episodes.add(episode);
        ForceManualEpisodeSearch(episodes);
	}

    /**
     * Builds a body like {"name":"EpisodeSearch","episodeIds":[12,15]} and POSTs it to "command".
     * The parameter hides the episodes field, so only the passed episodes are unchecked on
     * success. On failure they stay checked.
     */
    public void ForceManualEpisodeSearch(final ArrayList<Episode> episodes) throws JSONException, UnsupportedEncodingException {
        JSONObject obj = new JSONObject();
        obj.put("name", "EpisodeSearch");

        ArrayList<Integer> episodeIds = new ArrayList<Integer>();
        for(int i = 0 ; i < episodes.size(); i++) {
            episodeIds.add(episodes.get(i).getId());
        }

        JSONArray list = new JSONArray(episodeIds);
        obj.put("episodeIds", list);

        StringEntity entity = new StringEntity(obj.toString());
        final NzbDroneShowSeasonDetailView activity = this;
        NzbDroneAPI.post(this, "command", entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if(episodes.size() > 1)
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Searching for Episodes...", AppMsg.STYLE_INFO);
                else
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Searching for Episode...", AppMsg.STYLE_INFO);
                for(int i = 0; i < episodes.size(); i++)
                    episodes.get(i).isChecked = false;
                setAsMenu.setVisible(false);
                ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity,"ERROR: couldn't search for episode.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                ((BaseAdapter) seasonsListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

	/**
	 * Reuses the add-show dialog layout to edit an existing series, hiding the season, path and
	 * season-folder controls. It needs qualities and tags to be loaded; otherwise it shows a toast
	 * and returns.
	 */
	public void ShowAddDialog(final Series series)
	{
        if(qualities == null)
        {
            Toast.makeText(this, "Retrieving quality profiles, try again in a few seconds.", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(tags == null)
        {
            Toast.makeText(this, "Retrieving tags, try again in a few seconds.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The tag holder is emptied on every open, and the token listener rebuilds it as tokens
        // are added or removed.
        seriesTempHolderTags.clear();
		MaterialDialog dialog = new MaterialDialog.Builder(this)
		.title(series.getTitle())
		.customView(R.layout.nzbdrone_addshow_dialog, true)
		.positiveText("Save Changes")
		.negativeText("Cancel")
		.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // The spinner lists profiles in reverse order, so the position is mapped back.
                // With 3 profiles, spinner position 0 is qualities.get(2).
                int qualityPos = qualitySpinner.getSelectedItemPosition();
                int qualId = qualities.get(qualities.size() - 1 - qualityPos).getId();
                AddShow(series, qualId, (String) typeSpinner.getSelectedItem(), seriesTempHolderTags);
            }
        })
		.build();

		TextView seasonHintView = (TextView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonhint);
		seasonHintView.setVisibility(View.GONE);
		Spinner startingSeasonSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerstartingseason);
		startingSeasonSpinner.setVisibility(View.GONE);
		TextView pathHintView = (TextView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_pathhint);
		pathHintView.setVisibility(View.GONE);
		Spinner pathSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerpath);
		pathSpinner.setVisibility(View.GONE);
		TextView seasonFolderHintView = (TextView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonfolderhint);
		seasonFolderHintView.setVisibility(View.GONE);
		CheckBox cb = (CheckBox) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonfoldercheckbox);
		cb.setVisibility(View.GONE);

        tagsCompletionView = (TagsCompletionView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView);
        tagsCompletionView.setSplitChar(' ');
        tagsCompletionView.performBestGuess(false);
        tagsCompletionView.allowDuplicates(false);
        tagsCompletionView.setThreshold(1);
        tagsCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        ArrayAdapter<Tag> tagsAdapter = new ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags);
        ArrayList<Tag> addedTags = NzbDroneAPI.GetMatchingTags(series.getTags(),tags);
        for(int i = 0; i < addedTags.size(); i++)
            tagsCompletionView.addObject(addedTags.get(i));
        tagsCompletionView.setAdapter(tagsAdapter);
        // A new label is first created with POST "tag", and the returned tag is added to both tags
        // and the holder once the reply arrives. A known label goes straight into the holder.
        // Removing a token takes it out of the holder.
        tagsCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                Tag tag = (Tag) token;
                boolean exists = NzbDroneAPI.DoesTagAlreadyExist(tag.getLabel(), tags);
                if(!exists) {
                    RequestParams params = new RequestParams();
                    params.setUseJsonStreamer(true);
                    params.setContentEncoding("application/json");
                    params.put("label", tag.getLabel());
                    NzbDroneAPI.post("tag", params, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Toast.makeText(getApplicationContext(), "Error Adding Tag: " + responseString, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                Tag tag = NzbDroneAPI.getTag(jsonObject);
                                tags.add(tag);
                                seriesTempHolderTags.add(tag);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else{
                    seriesTempHolderTags.add(tag);
                }
            }

            @Override
            public void onTokenRemoved(Object token) {
                Tag tag = (Tag) token;
                seriesTempHolderTags.remove(tag);
            }
        });

		ArrayList<String> qualityTitles = new ArrayList<String>();
        int qIndex = 0;
		// Builds the titles from last to first. For example, with profiles [A id1, B id2, C id3],
		// the titles are C, B, A. A series on id 2 gives qIndex 1, and the selection is 3 - 1 - 1
		// = 1, which is B.
		for(int i = qualities.size()-1; i >= 0; i--) {
            if(series.getQualityProfileId() == qualities.get(i).getId())
                qIndex = i;
			qualityTitles.add(qualities.get(i).getName());
        }
		qualitySpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerquality);
		ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, qualityTitles);
		qualitySpinner.setAdapter(qualityAdapter);
		qualitySpinner.setSelection(qualities.size()-1-qIndex);
		
		// The order Standard, Daily, Anime matches the lowercase series types checked below.
		// AddShow lowercases the chosen title again before sending.
		ArrayList<String> typeTitles = new ArrayList<String>();
		typeTitles.add("Standard");
		typeTitles.add("Daily");
		typeTitles.add("Anime");
		typeSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnertype);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, typeTitles);
		typeSpinner.setAdapter(typeAdapter);
        if(series.getSeriesType().equals("standard"))
            typeSpinner.setSelection(0);
        else if(series.getSeriesType().equals("daily"))
            typeSpinner.setSelection(1);
        else if(series.getSeriesType().equals("anime"))
            typeSpinner.setSelection(2);
		dialog.show();
	}

    /**
     * These views are filled in ShowAddDialog and read by its Save callback. seriesTempHolderTags
     * holds the tags to send with the next save.
     */
    private TagsCompletionView tagsCompletionView;
    private Spinner qualitySpinner = null;
    private Spinner typeSpinner = null;
    private ArrayList<Tag> seriesTempHolderTags = new ArrayList<Tag>();

    /**
     * Starts from the series' last known raw JSON and overwrites profileId, seriesType
     * (lowercased) and tags (as a list of tag ids). The whole object is sent with PUT "series".
     * Only after success is the local series updated, including a cloned tag list and the JSON
     * that was sent.
     */
    public void AddShow(final Series series, Integer qualityId, String type, ArrayList<Tag> seriesTags)
    {
        JSONObject seriesToAdd = null;
        try {
            seriesToAdd = new JSONObject(series.rawJsonString);
        } catch (Exception e) { }
        try {
            seriesToAdd.put("profileId",qualityId);
            seriesToAdd.put("seriesType", type.toLowerCase());
            ArrayList<Integer> tagIds = new ArrayList<Integer>();
            for(int i = 0; i < seriesTags.size(); i++)
                tagIds.add(seriesTags.get(i).getId());
            JSONArray tagList = new JSONArray(tagIds);
            seriesToAdd.put("tags", tagList);
        } catch (Exception e) { }
        StringEntity entity = null;
        try {
            entity = new StringEntity(seriesToAdd.toString(), "application/json", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String sentJson = seriesToAdd.toString();
        final NzbDroneShowSeasonDetailView activity = this;
        NzbDroneAPI.put(this, "series", entity, "application/json", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Quality profile has been edited!", AppMsg.STYLE_INFO);
                series.setQualityProfileId(qualityId);
                series.setSeriesType(type);
                series.setTags((ArrayList)seriesTags.clone());
                series.rawJsonString = sentJson;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't edit quality profile.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
            }
        });
    }
	
	/**
	 * First step of the edit chain: profiles, then root folders, then tags, then the dialog. Each
	 * step starts the next only on success, and any failure dismisses the shared dialog and ends
	 * the chain.
	 */
	public void GetQualityProfiles()
	{
		progressDialog = new MaterialDialog.Builder(this)
		.content("Getting quality profiles...")
		.progress(true, 0)
		.show();
        NzbDroneAPI.get("profile", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                qualities = NzbDroneAPI.getAllQualityProfiles(responseString);
                Log.e("QPs", "Quality Profiles Set");
                GetRootPath();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
            }
        });
	}
	
	/**
	 * Stores the root folders for later use. A parse error is printed, and the chain still
	 * continues to GetTags.
	 */
	public void GetRootPath()
	{
        progressDialog.setContent("Getting root paths...");

        NzbDroneAPI.get("RootFolder", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    rootFolders = NzbDroneAPI.getAllRootFolders(responseString);
                    Log.e("RFs", "RootFolders Set");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GetTags();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
            }
        });
	}

    /**
     * Last fetch before the dialog. If parsing fails, tags stays as it was, and ShowAddDialog
     * refuses to open while it is null.
     */
    private void GetTags()
    {
        progressDialog.setContent("Getting tags...");
        NzbDroneAPI.get("tag", null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    tags = NzbDroneAPI.getAllTags(responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                ShowAddDialog(series);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
            }
        });
    }
	
	/**
	 * The sliding panel for manual release results, set up in onCreate and opened by
	 * ManuallyFetchEpisodes.
	 */
	SlidingLayer episodeSearchLayer;
    /**
     * Fills the layer's header for one episode: it resizes the layer with the same
     * 82%-of-min(screen, 500 dp) rule as onCreate, loads the poster with Glide with a fallback
     * drawable, and finds the episode's file by id. It then writes the title, size and quality
     * texts.
     */
    private void PopulateInitialInfoEpisodeSearchLayer(Episode episode) {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
        ViewGroup.LayoutParams params = episodeSearchLayer.getLayoutParams();
        params.width = (int) Math.round(width * 0.82);
        episodeSearchLayer.setLayoutParams(params);

        ImageView iv = (ImageView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_icon);
        if (iv != null) {
            GlideUrl glideUrl = null;
            try {
                glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, NzbDroneAPI.GetImageTypeFromSeries(series, NzbDroneAPI.ImageType.poster));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (glideUrl != null) {
                Glide.with(getApplicationContext())
                        .load(glideUrl)
                        .fitCenter()
                        .crossFade()
                        .error(R.drawable.sonarr_bg_poster)
                        .into(iv);
            } else
                iv.setImageResource(R.drawable.sonarr_bg_poster);
        }

        EpisodeFile episodeFile = null;
        if(episodeFileList != null)
            for(int i = 0; i < episodeFileList.size(); i++)
                if(episodeFileList.get(i).getId().equals(episode.getEpisodeFileId())) {
                    episodeFile = episodeFileList.get(i);
                    break;
                }

        TextView tt = (TextView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodetitle);
        if (tt != null) {
            // Formats season by episode with a zero-padded episode number: season 3 episode 7
            // gives "3x07", episode 12 gives "3x12", and a missing number shows "?".
            String se = "";
            if(episode.getSeasonNumber() != null) se += episode.getSeasonNumber();
            else se += "?";
            se += "x";
            if(episode.getEpisodeNumber() != null && episode.getEpisodeNumber() < 10) se += "0" + episode.getEpisodeNumber();
            else if(episode.getEpisodeNumber() != null) se += episode.getEpisodeNumber();
            else se += "?";

            if(episode.getTitle() != null)
                tt.setText(se + ": " + episode.getTitle());
            else
                tt.setText(se + ": ???");
            FontHelper.SetFont(getApplicationContext(), tt, FontHelper.FontStyle.Light);
            tt.setSelected(true);
        }

        tt = (TextView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_size);
        if (tt != null) {
            Long size = 0l;
            try
            {
                // A positive file size is shown formatted. Zero or less shows "--" in gray.
                if (episodeFile.getSize() > 0) {
                    tt.setText(Helpers.GetStringSizeFromBytes(episodeFile.getSize().longValue()));
                    tt.setTextColor(getResources().getColor(R.color.nzb_postprocessing_color));
                    FontHelper.SetFont(getApplicationContext(), tt, FontHelper.FontStyle.Light);
                } else {
                    tt.setText("--");
                    tt.setTextColor(getResources().getColor(R.color.ics_gray));
                    FontHelper.SetFont(getApplicationContext(), tt, FontHelper.FontStyle.Light);
                }
            }
            catch(Exception e) {

            }
        }

        tt = (TextView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_quality);
        if(tt != null) {
            String qualityData = "";
            // With a file the quality name is shown on a gray rounded background. With no file the
            // text is "MISSING" in the wanted colour and no background.
            if(episodeFile != null) {
                try {
                    qualityData += episodeFile.getQuality().getQuality().getName();
                } catch (Exception e) {
                    qualityData = " ???";
                }
                tt.setTextColor(getResources().getColor(R.color.nzbdrone_lightgray_color));
                tt.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner_gray));
            }
            else {
                qualityData = "MISSING";
                tt.setTextColor(getResources().getColor(R.color.sickbeard_wanted_color));
                tt.setBackgroundDrawable(null);
            }
            tt.setText(qualityData);
            FontHelper.SetFont(getApplicationContext(), tt, FontHelper.FontStyle.Condensed);
        }
    }

    /**
     * Non-pro users are sent to GoProView instead. Otherwise the release from the button tag is
     * flagged as downloading so its row can show that state, and its raw JSON is POSTed to
     * "release". Success closes the layer and refreshes the queue so the new download shows up.
     */
    public void episodeDownloadButtonClicked(View v) {
        if (GlobalSettings.IS_PRO == false) {
            Intent goProIntent = new Intent(getApplicationContext(), GoProView.class);
            startActivity(goProIntent);
        } else {
            final Release release = (Release) v.getTag();

            release.isDownloading = true;
            ((BaseAdapter) episodeSearchList.getAdapter()).notifyDataSetChanged();

            StringEntity entity = null;
            try {
                entity = new StringEntity(release.rawJsonString, "application/json", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            entity.setContentType("application/json");
            final NzbDroneShowSeasonDetailView activity = this;
            NzbDroneAPI.post(this, "release", entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Downloading release", AppMsg.STYLE_INFO);
                    episodeSearchLayer.closeLayer(true);
                    release.isDownloading = false;
                    ((BaseAdapter) episodeSearchList.getAdapter()).notifyDataSetChanged();
                    GetQueue();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "ERROR: couldn't download release.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                    release.isDownloading = false;
                    ((BaseAdapter) episodeSearchList.getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    ListView episodeSearchList;
    /**
     * True while a manual release search is running. The auto-refresh tick skips its fetches
     * during that time.
     */
    boolean isManuallyFetchingEpisodes = false;


    /**
     * Opens the layer, hides the action bar (onClose shows it again), and shows the progress view
     * before requesting releases for the episode. Results are sorted largest first; for example,
     * 1.4 GB comes before 700 MB. An empty result only shows a message and closes the layer if the
     * user has not closed it already. A failure closes the layer and clears the fetching flag.
     */
    private void ManuallyFetchEpisodes(Episode episode) {
        Answers.getInstance().logCustom(new CustomEvent("Sonarr Manual Episode Search - From Season View"));

        PopulateInitialInfoEpisodeSearchLayer(episode);

        getSupportActionBar().hide();
        episodeSearchLayer.openLayer(true);

        final View progressBar = (View) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_progressbar);
        episodeSearchList = (ListView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist);

        progressBar.setVisibility(View.VISIBLE);
        episodeSearchList.setVisibility(View.GONE);

        isManuallyFetchingEpisodes = true;
        final NzbDroneShowSeasonDetailView activity = this;
        NzbDroneAPI.get("release?episodeid=" + episode.getId(),
                null,
                35000,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        ArrayList<Release> foundEpisodes = NzbDroneAPI.getAllReleases(responseString);
                        Log.d("Episode Search List", "finished");
                        isManuallyFetchingEpisodes = false;
                        progressBar.setVisibility(View.GONE);
                        episodeSearchList.setVisibility(View.VISIBLE);
                        if (foundEpisodes != null && foundEpisodes.size() > 0) {
                            Collections.sort(foundEpisodes, new Comparator<Release>() {
                                public int compare(Release e1, Release e2) {
                                    return ((e1.getSize() > e2.getSize()) ? -1 : ((e1.getSize().longValue() == e2.getSize().longValue()) ? 0 : 1));
                                }
                            });

                            episodeSearchList = (ListView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist);
                            episodeSearchList.setAdapter(new NZBDroneEpisodeSearchDetailListAdapter(getApplicationContext(), R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist, foundEpisodes, activity));
                        } else {
                            if (episodeSearchLayer.isOpened()) {
                                com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "No episodes found", com.solvonix.sabconnect.helpers.AppMsg.STYLE_CONFIRM);
                                episodeSearchLayer.closeLayer(true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d("Episode Search List", "" + responseString);
                        com.solvonix.sabconnect.helpers.AppMsg.Show(activity, "Error searching for episodes.  Try again?", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
                        episodeSearchLayer.closeLayer(true);
                        isManuallyFetchingEpisodes = false;
                    }
                });
    }

    /**
     * Back first closes an open release layer. Only when it is closed does Back reach the default
     * handling and leave the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (episodeSearchLayer.isOpened()) {
                episodeSearchLayer.closeLayer(true);
            } else {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
