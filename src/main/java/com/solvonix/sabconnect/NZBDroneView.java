/*
 * Runs the Sonarr screen as a four-page pager: upcoming episodes, series, missed episodes and
 * history. Each page is filled by an asynchronous GET through NzbDroneAPI, whose success handler
 * stores the parsed list in a field, binds a new adapter and calls the matching Update method to
 * refresh the view and its empty-state message. The inner pager adapter inflates the pages and
 * assigns the ListView and message fields that the loaders check for null. Series are kept twice:
 * totalShowList holds every series from the server, while showList is what the adapters display,
 * possibly thinned by the smart filter. Long presses open either a monitor/remove dialog for a
 * series or a sliding panel that lists releases for an episode and posts a chosen one back.
 * Server-switch events are received only between onStart and onStop, and the full series list is
 * written to a private cache file on every pause.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Record;
import com.solvonix.sabconnect.nzbdroneapi.Release;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneAiringSoonListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneEpisodeSearchDetailListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneHistoryListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneJustAiredListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneShowBannerListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneShowBannerNoTitleListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneShowStandardWithFanartListAdapter;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDrone_ShowGridListAdapter;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneAddShowView;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowDetailView;
import com.loopj.android.http.TextHttpResponseHandler;
import com.slidinglayer.SlidingLayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NZBDroneView extends NZB360Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Page indexes are 0 Upcoming, 1 Series, 2 Missed and 3 History, matching the titles in
	 * MySBPagerAdapter.getPageTitle.
	 */
	ViewPager myPager;
	ListView airingSoonListView;
	/**
	 * Null until the first calendar response is parsed; onPageSelected treats null as not yet
	 * loaded.
	 */
	ArrayList<Episode> airingSoonList;
	ListView justAiredListView;
	/**
	 * Filled by GetQueue; each entry's episode id is matched against justAiredList so that queued
	 * episodes drop off the Missed page.
	 */
	ArrayList<Series> queueList;
	ArrayList<Episode> justAiredList;
	ListView showsListView;
	ListView showStandardListView;
	GridView showGridView;
	/**
	 * The list behind whichever series adapter is active. With the smart filter on it holds only
	 * monitored series that have not ended. The long-press listener indexes into it by row
	 * position.
	 */
	ArrayList<Series> showList;
	ListView historyListView;
	ArrayList<Record> historyList;

	/**
	 * Unfiltered copy of every series from the last load; ToggleSmartFilter rebuilds showList from
	 * it and SaveShowsToFile writes it out.
	 */
	ArrayList<Series> totalShowList;

	List<AsyncTask> asyncTasks=new ArrayList<AsyncTask>();

	LinearLayout noTVShowsMessage;
	LinearLayout noAiringSoonMessage;
	LinearLayout noJustAiredMessage;
	LinearLayout noHistoryMessage;
	/**
	 * Connection placeholders, one per page, set when each page is inflated;
	 * UpdateAllConnectedMessages hides them once a load succeeds.
	 */
	LinearLayout notConnectedMessageTVShows;
	LinearLayout notConnectedMessageAiringSoon;
	LinearLayout notConnectedMessageJustAired;
	LinearLayout notConnectedMessageHistory;
	/**
	 * Slide-in panel for manual release searches. episodeSearchList inside it is assigned only by
	 * ManuallyFetchEpisodes, so release download clicks depend on a search having filled it first.
	 */
	SlidingLayer episodeSearchLayer;
	ListView episodeSearchList;
	/**
	 * Both smart-filter flags are read from preferences in onCreate and written back by
	 * ToggleSmartFilter.
	 */
	boolean mSmartFilterEnabled = false;
	boolean firstTimeSmartFilter = true;
	/**
	 * True while a release search request is in flight; cleared by both its success and failure
	 * handlers.
	 */
	boolean isManuallyFetchingEpisodes = false;
	/**
	 * Captured the first time the Smart Filter item is tapped, so ToggleSmartFilter can swap its
	 * icon afterwards.
	 */
	MenuItem smartFilterMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it already holds true while the base class runs its own
		// onCreate.
		BackButtonMenuEnabled = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nzbdrone_view);
		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		if ( toolbar != null ) {
			setSupportActionBar( toolbar );
		}
		SetUpNavBar(toolbar);

		GlobalSettings.RefreshSettings(this);
		// Host-address selection for the Sonarr service runs before any of the loads below sends a
		// request.
		NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBDRONE);
		
					SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(getApplicationContext());

	        mSmartFilterEnabled         = sharedPrefs.getBoolean("NzbDroneSmartFilterEnabled", false);
	        firstTimeSmartFilter        = sharedPrefs.getBoolean("firstTimeSmartFilter", true);
		
		// The opening tab comes from settings; ViewPager clamps an index outside 0 to 3 to the
		// nearest page.
		int tabIndex = GlobalSettings.NZBDRONE_DEFAULT_TAB;
		MySBPagerAdapter adapter = new MySBPagerAdapter();
		myPager = (ViewPager) findViewById(R.id.nzbdroneview_horizontalPager);
		myPager.setAdapter(adapter);
        // A limit of 4 with only four pages keeps every page instantiated, so the list fields
        // assigned in instantiateItem stay set while the user swipes.
        myPager.setOffscreenPageLimit(4);
        myPager.setCurrentItem(tabIndex);
		
		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.nzbdroneview_tabindicator);
		tabs.setViewPager(myPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) { }

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageSelected(int position) {
				// Fetches a page's data on selection only when its view exists and its list has
				// never been filled. History is not requested in onCreate, so this is usually
				// where it first loads.
				if (position == 0 && airingSoonListView != null && airingSoonList == null)
					LoadAiringSoonList();
				else if (position == 1 && (showsListView != null || showStandardListView != null || showGridView != null) && showList == null)
					LoadShowsList();
				else if (position == 2 && justAiredListView != null && justAiredList == null)
					LoadJustAiredList();
				else if (position == 3 && historyListView != null && historyList == null)
					LoadHistoryList();
			}
		});
		ImageHelper.setSonarrGlide(getApplicationContext());
        // Three of the four pages start loading together; their responses can arrive in any order.
        LoadShowsList();
        LoadAiringSoonList();
        LoadJustAiredList();

        episodeSearchLayer = (SlidingLayer) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodesearchlayer);
        episodeSearchLayer.setShadowWidth(10);

        episodeSearchLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        episodeSearchLayer.setSlidingEnabled(true);
        episodeSearchLayer.setSlidingFromShadowEnabled(true);
        
        // The panel is 82% of the screen width after capping at 500dp. If 500dp converts to 1500px
        // on a 1080px-wide screen, min gives 1080, and 1080 × .82 rounds to 886px.
        Display display = getWindowManager().getDefaultDisplay();         
		int width = display.getWidth();
		width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
		
		ViewGroup.LayoutParams params = episodeSearchLayer.getLayoutParams();
		params.width = (int) Math.round(width * .82);
		episodeSearchLayer.setLayoutParams(params); 
		
		// Created after the loads above have started; the LoadShowsList success handler clears and
		// refills this list instead of replacing it.
		totalShowList = new ArrayList<Series>();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These items are added by title with no id, so onOptionsItemSelected can tell them apart
		// only by these exact strings. Renaming one here means renaming it there too.
		menu.add("Rescan " + GlobalSettings.NAME_NZBDRONE + " Factory Folder")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Run RSS Sync")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add("Refresh")
		.setIcon(R.drawable.ic_refresh_material)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// The eye-off icon marks the filter as active, the same icons ToggleSmartFilter swaps
		// between.
		if(mSmartFilterEnabled)
	     menu.add("Smart Filter")
		.setIcon(R.drawable.ic_eye_off)
	   .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
		menu.add("Smart Filter")
		.setIcon(R.drawable.ic_eye)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add("Add")
		.setIcon(R.drawable.ic_menu_add)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean valueToReturn = true;
		 switch (item.getItemId()) {
	     case R.id.home_menu_about:
	          Intent intentAbout = new Intent(this, AboutView.class);
	          startActivity(intentAbout);
	          break;
	     case R.id.home_menu_sendfeedback:
	          Intent intentFeedback = new Intent(this, SendFeedback.class);
	          startActivity(intentFeedback);
	          break;
	     case R.id.home_menu_settings:
	     	Intent intentSettings= new Intent(this, SettingsLauncherView.class);
         	startActivity(intentSettings);
	     	break;
	     // Items added by title only land here, because their id is the default.
	     default:    
		// Refresh reloads all four pages and leaves the switch at once, so the result stays true
		// and the base class is not called.
		if(item.getTitle().equals("Refresh"))
        {
        	LoadShowsList();
        	LoadAiringSoonList();
        	LoadHistoryList();
        	LoadJustAiredList();
        	break;
        }
        // A title of Update Series Cover Art reloads the three pages loaded in onCreate. Titles
        // Clear History... and Restart skip the actions below but still reach super.
        if (item.getTitle().equals("Update Series Cover Art"))
        {
          	 LoadShowsList();
          	 LoadAiringSoonList();
          	 LoadJustAiredList();
        }
        else if (!item.getTitle().equals("Clear History...")
        		&& !item.getTitle().equals("Restart " + GlobalSettings.NAME_NZBDRONE))
        {
			if(item.getTitle().equals("Rescan " + GlobalSettings.NAME_NZBDRONE + " Factory Folder"))
				RescanDroneFactoryFolder();
			else if (item.getTitle().equals("Run RSS Sync"))
				RunRssSync();
			else if (item.getTitle().equals("Add"))
				AddShow();
			else if (item.getTitle().equals("Smart Filter")) {
			  // The MenuItem is kept because ToggleSmartFilter changes its icon later and needs a
			  // reference to it.
			  if(smartFilterMenuItem == null)
				 smartFilterMenuItem = item;
			  ToggleSmartFilter();
			}
        }
		// Every title except Refresh, including the ones handled above, is still passed to the
		// base class, whose answer becomes the return value.
		valueToReturn = super.onOptionsItemSelected(item);
		break;
		 }
		return valueToReturn;
	}
	
	/**
	 * Sends DELETE series/{id} with deleteFiles=true or false, so removing with or without files
	 * differs only in the query string. The progress dialog stays up until one of the handlers
	 * dismisses it. On success the series leaves both showList and totalShowList, so a later
	 * filter toggle or cache save cannot bring it back.
	 */
	private void RemoveShow(final Series series, Boolean deleteFiles)
	{
		final MaterialDialog progressDialog = new MaterialDialog.Builder(NZBDroneView.this)
        .content("Removing " + series.getTitle())
        .progress(true, 0)
        .show();	
		
		final NZBDroneView activity = this;
		NzbDroneAPI.delete("series/" + series.getId() + "?deleteFiles=" + deleteFiles.toString(), new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				progressDialog.dismiss();
				showList.remove(series);
				totalShowList.remove(series);
				UpdateTVShowsList();
			}

			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				progressDialog.dismiss();
				Crouton.makeText(activity, "Couldn't remove series. Try again. Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});	
	}
	
	/**
	 * Read-modify-write: fetches the full series JSON, changes its monitored flag with
	 * NzbDroneAPI.updateSeriesMonitoring, and PUTs the whole object back to the same path. The
	 * local Series and the list view change only after the PUT succeeds, so a failed request
	 * leaves the displayed state as it was.
	 */
	private void ToggleSeriesMonitoring(final Series series, final Boolean isMonitoring)
	{	
		final NZBDroneView activity = this;
		NzbDroneAPI.get("series/" + series.getId(), null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				StringEntity json = null;
				try {
					response = NzbDroneAPI.updateSeriesMonitoring(response, isMonitoring);
					json = new StringEntity(response, "application/json", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Crouton.makeText(activity, "Couldn't change monitoring status. Try again. Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					Crouton.makeText(activity, "Couldn't change monitoring status. Try again. Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
					return;
				}

				NzbDroneAPI.put(activity, "series/" + series.getId(), json, "application/json", new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						if(isMonitoring)
							Crouton.makeText(activity, "Series is now being monitored", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
						else
							Crouton.makeText(activity, "Series is no longer being monitored", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();

						series.setMonitored(isMonitoring);
						UpdateTVShowsList();
					}
				 
					@Override
					public void onFailure(int statuscode, Header[] headers, String response, Throwable arg3) {
						Crouton.makeText(activity, "Couldn't change monitoring status.  Try again.  Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
					}
				});
				
			}
			
			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				Crouton.makeText(activity, "Couldn't retrieve series details: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});	
	}
	
	/**
	 * Queues a server command by POSTing {"name":"downloadedepisodesscan"} to the command endpoint
	 * and logs an analytics event first. The success message appears as soon as the POST returns.
	 */
	private void RescanDroneFactoryFolder() {
		Answers.getInstance().logCustom(new CustomEvent("Sonarr Rescan Factory Folder"));
        JSONObject obj = new JSONObject();
        try {
			obj.put("name", "downloadedepisodesscan");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
        StringEntity json = null;
		try {
			json = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final NZBDroneView activity = this;
		NzbDroneAPI.post(this, "command", json, "application/json", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Crouton.makeText(activity, "Rescanning " + GlobalSettings.NAME_NZBDRONE + " Factory Folder...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
			}
		 
			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				Crouton.makeText(activity, "couldn't rescan " + GlobalSettings.NAME_NZBDRONE + " factory folder.  Try again.  Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});	
	}
	
	/**
	 * Same command pattern as the factory-folder rescan, with the command name rsssync.
	 */
	private void RunRssSync() {
		Answers.getInstance().logCustom(new CustomEvent("Sonarr RSS Sync"));
        JSONObject obj = new JSONObject();
        try {
			obj.put("name", "rsssync");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
        StringEntity json = null;
		try {
			json = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final NZBDroneView activity = this;
		NzbDroneAPI.post(this, "command", json, "application/json", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Crouton.makeText(activity, "Running RSS Sync..", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
			}
		 
			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				Crouton.makeText(activity, "Couldn't run RSS sync.  Try again.  Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});	
	}
	
	/**
	 * Delivered through the bus registered in onStart. After a server switch, if Sonarr is still
	 * enabled, it reselects the host address and reloads all four pages against the new server.
	 */
	public void onEvent(ServerSwitchedEvent event)
	{
		boolean isConnected =  SettingsLauncherView.IsNZBDroneEnabled(getApplicationContext(), false);
		if(isConnected == true)
		{
			NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBDRONE);
			LoadShowsList();
			LoadAiringSoonList();
			LoadHistoryList();
			LoadJustAiredList();
			Log.e("sds", "Sonarr View - Server Refreshed");
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the register call in onStart, so server-switch events reach this screen only
		// while it is started.
		Helpers.getBus().unregister(this);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Helpers.getBus().register(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		boolean isNzbDroneEnabled = SettingsLauncherView.IsNZBDroneEnabled(this, false);
		// If Sonarr was disabled while the user was away, the screen is replaced by NZBView in a
		// new task, which clears this activity from the back stack.
		if(!isNzbDroneEnabled)
		{
			Intent intent = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	startActivity(intent);
        	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		}
		else
		{
			if (ActivitiesBridge.reloadNavBar)
			{
				ReloadNavBar();
				NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_NZBDRONE);
			}
			if(ActivitiesBridge.needsUpdate)
			{		 
				// The flag is cleared before the load, so one update request causes exactly one
				// reload.
				ActivitiesBridge.needsUpdate = false;
				LoadShowsList(); 
			}
			ActivitiesBridge.showNotification(historyListView);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the cache file in step with the last successful series load.
		SaveShowsToFile();
	}
	
	/**
	 * Row buttons route here by view id; several adapters receive this activity as a constructor
	 * argument. Both search buttons start a server-side episode search, the release download
	 * button posts a release, and the row menu button opens the standard series list's context
	 * menu.
	 */
	@Override
	public void onClick(View buttonClicked) {
		if(buttonClicked.getId() == R.id.sickbeard_justaired_listitem_searchbutton)
			missedSearchButtonClicked(buttonClicked);
		else if(buttonClicked.getId() == R.id.sickbeard_airingsoon_listitem_searchbutton)
			missedSearchButtonClicked(buttonClicked);
		else if (buttonClicked.getId() == R.id.nzbdrone_episode_release_listitem_downloadbutton)
			episodeDownloadButtonClicked(buttonClicked);
		else if (buttonClicked.getId() == R.id.sickbeard_showstandard_listitem_menubutton)
		{
			showStandardListView.showContextMenuForChild(buttonClicked);
		}
	}
	
	/**
	 * Long-pressing either search button opens the manual release picker for the Episode stored in
	 * the button's tag. Returning true consumes the press, so Android does not also deliver the
	 * ordinary click and start an automatic search.
	 */
	@Override
	public boolean onLongClick(View view) {
		
		boolean valueToReturn = false;
		
		if(view instanceof ImageButton)
			if(view.getId() == R.id.sickbeard_justaired_listitem_searchbutton || view.getId() == R.id.sickbeard_airingsoon_listitem_searchbutton)
			{
				ImageButton searchButton = ((ImageButton)view);
				Episode episode = ((Episode)searchButton.getTag());		
				ManuallyFetchEpisodes(episode);
				
				valueToReturn = true;
			}
		
		return valueToReturn;
	}
	
	public void AddShow() {
			Intent intent = new Intent(this, NzbDroneAddShowView.class);
			startActivity(intent);
	}
	
	/**
	 * The Episode is read from the button's tag; a missing tag produces a toast instead of a
	 * request.
	 */
	public void missedSearchButtonClicked(View view)
	{
		ImageButton searchButton = ((ImageButton)view);
		Episode episode = ((Episode)searchButton.getTag());
		if(episode != null)
			ForceManualEpisodeSearch(episode.getId(), searchButton);
		else
			Toast.makeText(getApplicationContext(), "This shouldn't happen.  Try refreshing.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds {"name":"EpisodeSearch","episodeIds":[id]} and POSTs it as a command. For example, id
	 * 42 gives episodeIds [42]. Unlike ManuallyFetchEpisodes, no release list is shown; the user
	 * sees only a confirmation or an error message.
	 */
	public void ForceManualEpisodeSearch(int episodeID, ImageButton searchButton)
	{
        JSONObject obj = new JSONObject();
        try {
			obj.put("name", "EpisodeSearch");
		} catch (JSONException e3) {
			e3.printStackTrace();
		}
        
        int[] e = new int[1];
        e[0] = episodeID;
        
        // The JSONArray is built from a list so that it serialises as a JSON array of numbers.
        ArrayList<Integer> eIntegers = new ArrayList<Integer>();
        eIntegers.add(episodeID);
        try{
        	JSONArray array = new JSONArray(eIntegers);
        	obj.put("episodeIds", array);
        } 
        catch (JSONException exception){
        	exception.printStackTrace();
        }
        
        StringEntity json = null;
		try {
			json = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		final NZBDroneView activity = this;
		NzbDroneAPI.post(this, "command", json, "application/json", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Crouton.makeText(activity, "Searching for episode...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
			}
		 
			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				Crouton.makeText(activity, "Couldn't search for episode.  Try again.  Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});	
	}

	/**
	 * The first call shows an explanation dialog and immediately stores
	 * firstTimeSmartFilter=false, so the dialog appears only once for that preference store.
	 */
	private void ToggleSmartFilter() {
		SharedPreferences sharedPrefs = ServerManager.GetCurrentSharedPreferences(getApplicationContext());

		Answers.getInstance().logCustom(new CustomEvent("Sonarr Smart Filter Toggled"));
		if(firstTimeSmartFilter) {
			MaterialDialog dialog = new MaterialDialog.Builder(this)
		    .title("Smart Filter")
		    .content("Smart Filter auto-hides TV Shows that are either paused or have ended within the SERIES tab to make managing your ongoing shows easier.")
		    .positiveText("DISMISS")
		    .positiveColorRes(R.color.sonarr_color)
		    .iconRes(R.drawable.ic_eye_off)
		    .show();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("firstTimeSmartFilter", false);
			editor.commit();
			firstTimeSmartFilter = false;
		}

		// Returns before the flag changes when the series have not loaded yet. A tap during
		// loading therefore leaves the filter state and icon unchanged, apart from the one-time
		// dialog.
		if(showList == null || totalShowList == null)
			return;
		
		// Enabling filters showList in place; disabling rebuilds it from totalShowList, which is
		// why the full copy must stay current.
		if(!mSmartFilterEnabled) {
			PerformSmartFilter();
			 mSmartFilterEnabled = true;
			 smartFilterMenuItem.setIcon(R.drawable.ic_eye_off);
		}
		else {
			 showList.clear();
			 for(Series s : totalShowList)
				 showList.add(s);
			 mSmartFilterEnabled = false;
			 smartFilterMenuItem.setIcon(R.drawable.ic_eye);
		}
		
		// The sort key removes every "The " in a title and lowercases the rest: "The Office" sorts
		// as "office" and "Into The Void" as "into void". PerformSmartFilter already sorts on the
		// enable path, so this sort matters mainly when disabling.
		Collections.sort(showList, new Comparator<Series>() {
		    public int compare(Series show1, Series show2) {
				String left = show1.getTitle().replace("The ", "").toLowerCase();
				String right = show2.getTitle().replace("The ", "").toLowerCase();
	        	return left.compareTo(right.toString());
		    }
		});
		
		// Persisted so that the next onCreate starts with the same filter state and menu icon.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("NzbDroneSmartFilterEnabled", mSmartFilterEnabled);
		editor.commit();
		
		UpdateTVShowsList();
    }

	// Hides unmonitored and ended series, then sorts by title ignoring "The "
	private void PerformSmartFilter()
	{
		if(showList == null)
			return;
		
		// Removing at i shifts later items left, so i-- checks the same index again. For
		// [unmonitored A, ended B, C]: A is removed, B moves to index 0 and is removed, and C
		// stays.
		for(int i = 0; i < showList.size(); i++) {
			if(!showList.get(i).getMonitored() || showList.get(i).getStatus().equalsIgnoreCase("ended")) {
				showList.remove(i);
				i--;
			}
		}
		
		Collections.sort(showList, new Comparator<Series>() {
		    public int compare(Series show1, Series show2) {
				String left = show1.getTitle().replace("The ", "").toLowerCase();
				String right = show2.getTitle().replace("The ", "").toLowerCase();
	        	return left.compareTo(right.toString());
		    }
		});
	}
	
	/**
	 * Refreshes the series view that the layout setting selects, the same choice LoadShowsList
	 * makes. banners_new and banners_notitle_new use showsListView, posters_new uses the grid, and
	 * any other value uses the standard list. After notifying the adapter, the empty message is
	 * shown when the adapter has no rows and hidden otherwise.
	 */
	public void UpdateTVShowsList ()
	{
		if(showsListView != null && (GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("banners_new") ||
				GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new")))
		{
			if (showsListView.getAdapter() != null)
			{
				((BaseAdapter)showsListView.getAdapter()).notifyDataSetChanged();
				if (showsListView.getAdapter() != null && showsListView.getAdapter().getCount() < 1  && noTVShowsMessage != null)
					noTVShowsMessage.setVisibility(View.VISIBLE);
				else
				{
					if (noTVShowsMessage != null)
					noTVShowsMessage.setVisibility(View.GONE);
				}
			}
		}
		else if(showGridView != null && GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("posters_new"))
		{
			if (showGridView.getAdapter() != null)
			{
				((BaseAdapter)showGridView.getAdapter()).notifyDataSetChanged();
				if (showGridView.getAdapter() != null && showGridView.getAdapter().getCount() < 1  && noTVShowsMessage != null)
					noTVShowsMessage.setVisibility(View.VISIBLE);
				else
				{
					if (noTVShowsMessage != null)
						noTVShowsMessage.setVisibility(View.GONE);
				}
			}
			else
				noTVShowsMessage.setVisibility(View.VISIBLE);
		}
		else if(showStandardListView.getAdapter() != null)
		{
			((BaseAdapter)showStandardListView.getAdapter()).notifyDataSetChanged();
			if (showStandardListView.getAdapter() != null && showStandardListView.getAdapter().getCount() < 1  && noTVShowsMessage != null)
				noTVShowsMessage.setVisibility(View.VISIBLE);
			else
			{
				if (noTVShowsMessage != null)
					noTVShowsMessage.setVisibility(View.GONE);
			}
		}
		else
			noTVShowsMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * updateAdapter is false right after a new adapter has been set, since a fresh adapter needs
	 * no change notice; the empty-message check runs either way.
	 */
	public void UpdateAiringSoonList (boolean updateAdapter) {
		if(airingSoonListView != null)
		{
			if(updateAdapter)
				if (airingSoonListView.getAdapter() != null)
					((BaseAdapter)airingSoonListView.getAdapter()).notifyDataSetChanged();
			if (airingSoonListView.getAdapter() != null && airingSoonListView.getAdapter().getCount() < 1 && noAiringSoonMessage != null)
				noAiringSoonMessage.setVisibility(View.VISIBLE);
			else
			{
				if (noAiringSoonMessage != null)
					noAiringSoonMessage.setVisibility(View.GONE);
			} 
		}		
	}

	/**
	 * Requests the calendar from today through six days ahead, with both ends formatted as
	 * yyyy-MM-dd. On success the not-connected placeholders are hidden and a new adapter is bound.
	 * The fanart variant is used only with the standard_with_fanart_new layout.
	 */
	public void LoadAiringSoonList ()
	{
		Log.e("nzb360", "Loading Airing Soon List...");
		ShowRefreshBar();
		final NZBDroneView activity = this;
		String API_URL = "calendar?start=";
		API_URL += DateTime.now().toString("yyyy-MM-dd");
		API_URL += "&end=";
		API_URL += DateTime.now().plusDays(6).toString("yyyy-MM-dd");

		NzbDroneAPI.get(API_URL, null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				airingSoonList = NzbDroneAPI.getAiringSoon(response);
				UpdateAllConnectedMessages(false);
				HideRefreshBar();
				
				if(airingSoonListView != null && airingSoonList != null)
				{
					boolean fanArtEnabled = false;
					if(GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("standard_with_fanart_new")) {
						fanArtEnabled = true;
					}
					
					airingSoonListView.setAdapter(new NZBDroneAiringSoonListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_airingsoon_list, airingSoonList, activity, fanArtEnabled));
					UpdateAiringSoonList(false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				HideRefreshBar();
				Crouton.makeText(activity, "Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});
	}

	/**
	 * Applies the queue filter first, so the row count used for the empty message already excludes
	 * queued episodes.
	 */
	public void UpdateJustAiredList () 
	{
		FilterJustAiredListFromQueue();
		
		if(justAiredListView != null)
		{
			if (justAiredListView.getAdapter() != null)
				((BaseAdapter)justAiredListView.getAdapter()).notifyDataSetChanged();
			if (justAiredListView.getAdapter() != null && justAiredListView.getAdapter().getCount() < 1 && noJustAiredMessage != null)
				noJustAiredMessage.setVisibility(View.VISIBLE);
			else
			{
				if (noJustAiredMessage != null)
					noJustAiredMessage.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Starts a queue request alongside a calendar request covering the last seven days through
	 * today. Both success handlers lead to FilterJustAiredListFromQueue, so whichever response
	 * arrives second removes the queued episodes.
	 */
	public void LoadJustAiredList ()
	{
		ShowRefreshBar();
		Log.e("nzb360", "Loading Just Aired List...");
		GetQueue();
		
		final NZBDroneView activity = this;

		NzbDroneAPI.get("calendar?start=" + DateTime.now().minusDays(7).toString("yyyy-MM-dd")
				+ "&end=" + DateTime.now().toString("yyyy-MM-dd"), null, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						HideRefreshBar();
						justAiredList = NzbDroneAPI.getAiringSoon(response);
						if(justAiredList != null)
						{
							// After the calendar order is reversed, episodes that already have a
							// file are dropped. i-- rechecks the index that each removal shifts
							// the next episode into.
							Collections.reverse(justAiredList);
							for(int i = 0; i < justAiredList.size(); i++) {
								if(justAiredList.get(i).getHasFile()) {
									justAiredList.remove(i);
									i--;
								}
							}
														
							if(justAiredListView != null)
							{
								justAiredListView.setAdapter(new NZBDroneJustAiredListAdapter(getApplicationContext(), R.id.nzbdrone_main_pager_justaired_list, justAiredList, activity));
								UpdateJustAiredList ();
							}
						}
						else
							UpdateJustAiredList();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String response,	Throwable arg3) {
						HideRefreshBar();
						Crouton.makeText(activity, "Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
					}
				});
	}

	/**
	 * Parses all series and copies them into totalShowList before any filtering, then either
	 * smart-filters showList or only sorts it by title. The layout setting shows one of three
	 * views and hides the other two. posters_new binds the grid; the two banner layouts bind
	 * showsListView; standard_with_fanart_new binds the standard list with fanart, and any other
	 * value binds it without.
	 */
	public void LoadShowsList ()
	{
		ShowRefreshBar();
		Log.e("nzb360", "Loading Shows List...");
		final NZBDroneView activity = this;
		
		NzbDroneAPI.get("series", null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				showList = NzbDroneAPI.getAllSeries(response);
				// Cleared even when parsing returns null, so the filter has no stale full list to
				// restore afterwards.
				totalShowList.clear();
				if(showList != null)
					for(Series s : showList)
						totalShowList.add(s);
				HideRefreshBar();
				if(showList != null)
				{
					if(mSmartFilterEnabled)
						PerformSmartFilter();
					else
					{
						Collections.sort(showList, new Comparator<Series>() {
						    public int compare(Series show1, Series show2) {
								String left = show1.getTitle().replace("The ", "").toLowerCase();
								String right = show2.getTitle().replace("The ", "").toLowerCase();
					        	return left.compareTo(right.toString());
						    }
						});
					}
					
					UpdateAllConnectedMessages(false);
					if(GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("posters_new"))
					{
						if (showsListView != null)
							showsListView.setVisibility(View.GONE);
						if (showStandardListView != null)
							showStandardListView.setVisibility(View.GONE);
						if (showGridView != null)
						{
							showGridView.setVisibility(View.VISIBLE);
							showGridView.setAdapter(new NZBDrone_ShowGridListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_shows_grid, showList));
						}
					}
					else if (GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("banners_new"))
					{
						if (showGridView != null)
							showGridView.setVisibility(View.GONE);
						if (showStandardListView != null)
							showStandardListView.setVisibility(View.GONE);
						if (showsListView != null)
						{
							showsListView.setVisibility(View.VISIBLE);
							showsListView.setAdapter(new NZBDroneShowBannerListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList));
							// Fast scroll is turned on only for 10 or more series: 9 leaves it
							// off, 10 turns it on.
							if (showList != null && showList.size() >= 10)
							{
								showsListView.setFastScrollEnabled(true);
							}
							else
							{
								showsListView.setFastScrollEnabled(false);
							}
						}
					}
					else if (GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("banners_notitle_new"))
					{
						if (showGridView != null)
							showGridView.setVisibility(View.GONE);
						if (showStandardListView != null)
							showStandardListView.setVisibility(View.GONE);
						if (showsListView != null)
						{
							showsListView.setVisibility(View.VISIBLE);
							showsListView.setAdapter(new NZBDroneShowBannerNoTitleListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList));
							if (showList != null && showList.size() >= 10)
							{
								showsListView.setFastScrollEnabled(true);
							}
							else
							{
								showsListView.setFastScrollEnabled(false);
							}
						}
					}
					else if (GlobalSettings.NZBDRONE_SHOWS_VISUAL_LAYOUT.equals("standard_with_fanart_new"))
					{
						if (showGridView != null)
							showGridView.setVisibility(View.GONE);
						if (showsListView != null)
							showsListView.setVisibility(View.GONE);
						if (showStandardListView != null) {
							showStandardListView.setVisibility(View.VISIBLE);
							showStandardListView.setAdapter(new NZBDroneShowStandardWithFanartListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList, true, activity));
						}
					}
					else
					{
						if (showGridView != null)
							showGridView.setVisibility(View.GONE);
						if (showsListView != null)
							showsListView.setVisibility(View.GONE);
						if (showStandardListView != null) {
							showStandardListView.setVisibility(View.VISIBLE);
							showStandardListView.setAdapter(new NZBDroneShowStandardWithFanartListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_showsstandard_list, showList, false, activity));
						}
					}
				}
				// Any exception while refreshing the view becomes an on-screen message instead of
				// escaping the response handler.
				try{
					UpdateTVShowsList();
				} catch(Exception ex) {
					Crouton.makeText(activity, "A critical error has occured: " + ex.getMessage() + ".  Please update to the latest " + GlobalSettings.NAME_NZBDRONE + " and contact me via the submit feedback feature.", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
				}
			}

			// A failed series load only hides the refresh bar; no message is shown.
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				HideRefreshBar();
			}
		});
	}

	/**
	 * Also hides the not-connected placeholders, since reaching this point means a history
	 * response was parsed.
	 */
	public void UpdateHistoryList ()
	{
		if(historyListView != null)
		{
			UpdateAllConnectedMessages(false);
			if (historyListView.getAdapter() != null)
				((BaseAdapter)historyListView.getAdapter()).notifyDataSetChanged();
			if (historyListView.getAdapter() != null && historyListView.getAdapter().getCount() < 1 && noHistoryMessage != null)
				noHistoryMessage.setVisibility(View.VISIBLE);
			else
			{
				if (noHistoryMessage != null)
					noHistoryMessage.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Fetches only the first page: the 100 most recent records, sorted by date descending. Older
	 * history is never requested here.
	 */
	public void LoadHistoryList ()
	{
		ShowRefreshBar();
		Log.e("nzb360", "Loading History List...");
		final NZBDroneView activity = this;

		NzbDroneAPI.get("history?page=1&pageSize=100&sortKey=date&sortDir=desc", null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				HideRefreshBar();
				historyList = NzbDroneAPI.getAllHistory(response);
				if(historyList != null)
				{
					if(historyListView != null)
					{
						historyListView.setAdapter(new NZBDroneHistoryListAdapter(getApplicationContext(), R.id.sickbeard_main_pager_history_list, historyList));
						UpdateHistoryList();
					}	
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				HideRefreshBar();
				Crouton.makeText(activity, "Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
			}
		});
	}

	/**
	 * Shows or hides the four connection placeholders together. Each one is null until its page is
	 * inflated, and any exception is swallowed so that a view problem cannot interrupt a load
	 * handler. Within this class it is only called with false.
	 */
	public void UpdateAllConnectedMessages(boolean shouldShow)
	{
		try
		{
			if(shouldShow)
			{
				if(notConnectedMessageJustAired != null)
					notConnectedMessageJustAired.setVisibility(View.VISIBLE);
				if(notConnectedMessageAiringSoon != null)
					notConnectedMessageAiringSoon.setVisibility(View.VISIBLE);
				if(notConnectedMessageTVShows != null)
					notConnectedMessageTVShows.setVisibility(View.VISIBLE);
				if(notConnectedMessageHistory != null)
					notConnectedMessageHistory.setVisibility(View.VISIBLE);
			}
			else
			{
				if(notConnectedMessageJustAired != null)
					notConnectedMessageJustAired.setVisibility(View.GONE);
				if(notConnectedMessageAiringSoon != null)
					notConnectedMessageAiringSoon.setVisibility(View.GONE);
				if(notConnectedMessageTVShows != null)
					notConnectedMessageTVShows.setVisibility(View.GONE);
				if(notConnectedMessageHistory != null)
					notConnectedMessageHistory.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Writes the unfiltered series list with Java serialisation to the private file
	 * nzbdroneshowscache.bin, replacing its previous contents. A null or empty list writes
	 * nothing, so an earlier cache survives a failed load. Write errors are only printed.
	 */
	public void SaveShowsToFile()
	{
		if(totalShowList != null && totalShowList.size() > 0)
		{
			FileOutputStream fos;
			try {
				fos = this.openFileOutput("nzbdroneshowscache.bin",Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(totalShowList);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the four pages and wires each page's views into the activity's fields. A page assigns
	 * fields only when its position matches and its layout contains the expected list view.
	 */
	private class MySBPagerAdapter extends PagerAdapter{
		private  Context context;

		@Override
		public int getCount() {
			// Fixed at four, matching the four layout cases below and the titles in getPageTitle.
			return 4;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			context = collection.getContext();
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.layout.nzbdrone_main_pager_airingsoon;
				break;
			case 1:
				resId = R.layout.nzbdrone_main_pager_shows;
				break;
			case 2:
				resId = R.layout.nzbdrone_main_pager_justaired;
				break;
			case 3:
				resId = R.layout.nzbdrone_main_pager_history;
				break;
			}

			// Inflated without a parent; the pager adds the view itself at the end of this method.
			View view = inflater.inflate(resId, null);
			
			if(view.findViewById(R.id.nzbdrone_main_pager_airingsoon_list) != null && position == 0)
			{
				airingSoonListView = (ListView) view.findViewById(R.id.nzbdrone_main_pager_airingsoon_list);

				airingSoonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The detail screen receives the episode's series, not the episode. It
						// goes through ActivitiesBridge before startActivity so that the detail
						// view can pick it up.
						Episode futureEpisode = (Episode) airingSoonListView.getAdapter().getItem(position);
						Intent intent = new Intent(getApplicationContext(), NzbDroneShowDetailView.class);
						ActivitiesBridge.setObject(futureEpisode.getSeries());
						startActivity(intent);
						overridePendingTransition(R.anim.blow_up_enter,R.anim.blow_up_exit);
					}
				});
				
				if(view.findViewById(R.id.nzbdrone_main_pager_airingsoon_noitems) != null)
					noAiringSoonMessage = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_airingsoon_noitems);
				if(view.findViewById(R.id.nzbdrone_main_pager_airingsoon_connecting) != null)
					notConnectedMessageAiringSoon = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_airingsoon_connecting);
			}
			else if(view.findViewById(R.id.nzbdrone_main_pager_shows_list) != null && position == 1)
			{ 
				// The Series page holds all three series views at once; LoadShowsList shows one
				// and hides the others.
				showGridView = (GridView) view.findViewById(R.id.nzbdrone_main_pager_shows_grid);
				showGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getApplicationContext(), NzbDroneShowDetailView.class);
						// Grid and list rows pass the adapter's own item straight to the detail
						// screen.
						ActivitiesBridge.setObject(showGridView.getAdapter().getItem(position));
						startActivity(intent);
						overridePendingTransition(R.anim.blow_up_enter,R.anim.blow_up_exit);	
					}
				});
				
				showsListView = (ListView) view.findViewById(R.id.nzbdrone_main_pager_shows_list);

				showsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(getApplicationContext(), NzbDroneShowDetailView.class);
						ActivitiesBridge.setObject(showsListView.getAdapter().getItem(position));
						startActivity(intent);
						overridePendingTransition(R.anim.blow_up_enter,R.anim.blow_up_exit);
					}
				});
				
				showStandardListView = (ListView) view.findViewById(R.id.nzbdrone_main_pager_showsstandard_list);

				showStandardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(getApplicationContext(), NzbDroneShowDetailView.class);
						ActivitiesBridge.setObject(showStandardListView.getAdapter().getItem(position));
						startActivity(intent);
						overridePendingTransition(R.anim.blow_up_enter,R.anim.blow_up_exit);
					}
				});
				
				// One long-click listener serves all three views because each adapter is built
				// from showList, so a row position maps to the same series in any layout.
				showStandardListView.setOnItemLongClickListener(showsLongClickListener);
				showGridView.setOnItemLongClickListener(showsLongClickListener);
				showsListView.setOnItemLongClickListener(showsLongClickListener);
				
				if(view.findViewById(R.id.nzbdrone_main_pager_shows_noitems) != null)
					noTVShowsMessage = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_shows_noitems);
				if(view.findViewById(R.id.nzbdrone_main_pager_shows_connecting) != null)
					notConnectedMessageTVShows = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_shows_connecting);
			}
			else if(view.findViewById(R.id.nzbdrone_main_pager_justaired_list) != null && position == 2)
			{
				justAiredListView = (ListView) view.findViewById(R.id.nzbdrone_main_pager_justaired_list);
				justAiredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Episode futureEpisode = (Episode) justAiredListView.getAdapter().getItem(position);
						Intent intent = new Intent(getApplicationContext(), NzbDroneShowDetailView.class);
						ActivitiesBridge.setObject(futureEpisode.getSeries());
						startActivity(intent);
						overridePendingTransition(R.anim.blow_up_enter,R.anim.blow_up_exit);	
					}
				});
				if(view.findViewById(R.id.nzbdrone_main_pager_justaired_noitems) != null)
					noJustAiredMessage = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_justaired_noitems);
				if(view.findViewById(R.id.nzbdrone_main_pager_justaired_connecting) != null)
					notConnectedMessageJustAired = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_justaired_connecting);
			}
			else if(view.findViewById(R.id.nzbdrone_main_pager_history_list) != null && position == 3)
			{
				// History rows get no click handler; only the list and its placeholders are bound.
				historyListView = (ListView) view.findViewById(R.id.nzbdrone_main_pager_history_list);
				if(view.findViewById(R.id.nzbdrone_main_pager_history_noitems) != null)
					noHistoryMessage = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_history_noitems);
				if(view.findViewById(R.id.nzbdrone_main_pager_history_connecting) != null)
					notConnectedMessageHistory = (LinearLayout) view.findViewById(R.id.nzbdrone_main_pager_history_connecting);

			}

			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {  
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (View) arg1;
		}

		@Override
		public int getItemPosition(Object object){
			// POSITION_NONE makes the pager treat every page as changed whenever
			// notifyDataSetChanged is called on this adapter, so pages are rebuilt instead of
			// reused.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
				return position == 0 ? "Upcoming" :
					position == 1 ? "Series" :
					position == 2 ? "Missed" : 
					position == 3 ? "History" : null;	
		}
		
		@Override
		public Parcelable saveState () {
		    // Returning null means the adapter saves no state of its own.
		    return null;
		}
	}

	/**
	 * Offers Stop Monitoring or Start Monitoring, depending on the series' current flag, plus
	 * Remove. Remove opens a second dialog that chooses whether files are deleted too. The series
	 * is looked up in showList by row position, both here and again when an option is chosen, so
	 * showList must match the adapter's rows.
	 */
	AdapterView.OnItemLongClickListener showsLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, final long id) {
				final Series series = showList.get(position);
				CharSequence items[];
				if(series.getMonitored())
					items = new CharSequence[] {"Stop Monitoring", "Remove"};
				else
					items = new CharSequence[] {"Start Monitoring", "Remove"};
				
				MaterialDialog menuDialog = new MaterialDialog.Builder(parent.getContext())
				.title(series.getTitle())
				.negativeText("Cancel")
                .items(items)
                .titleColorRes(android.R.color.white)
                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        if(text.toString().equalsIgnoreCase("Stop Monitoring"))
                        	ToggleSeriesMonitoring(showList.get(position), false);
                        else if(text.toString().equalsIgnoreCase("Start Monitoring"))
                        	ToggleSeriesMonitoring(showList.get(position), true);
                        else if(text.toString().equalsIgnoreCase("Remove"))
                        {
                			new MaterialDialog.Builder(view.getContext())
                            .title("Remove " + showList.get(position).getTitle())
                            .content("Remove just the series or remove the series and delete all files?")
                            .positiveText("Remove + delete files")
                            .negativeText("Remove only")
                            .negativeColorRes(R.color.sonarr_color)
                            .neutralText("Cancel")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The positive button also deletes files, the negative one
                                    // removes only the series, and the neutral Cancel does
                                    // nothing.
                                    RemoveShow(showList.get(position), true);
                                }
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                	RemoveShow(showList.get(position), false);
                                }
                            })
                            .show();
                        }
                    }
                }).show();
				
				// Returning true consumes the long press so that no item click follows it.
				return true;
			}
	};
	
	/**
	 * Queue entries are parsed with the series parser; each result's getEpisode() supplies the
	 * queued episode id used for matching.
	 */
	private void GetQueue() {
		NzbDroneAPI.get("queue", null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				queueList = NzbDroneAPI.getAllSeries(response);		
				FilterJustAiredListFromQueue();
				Log.d("Queue List", "finished");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
				// A failed queue request is only logged, so the Missed page keeps any episodes
				// that may already be queued.
				Log.d("Queue List", "failed: " + response);
			}
		});
	}
	
	// Drops missed episodes that are already in the download queue
	private void FilterJustAiredListFromQueue() {
		// Does nothing until the queue, the missed list and its view all exist; the later of the
		// two loads is the one that passes this check. Ids are compared with equals, queued
		// episode against each missed episode.
		if(queueList != null && justAiredList != null && justAiredListView != null)
		{
			for(int i = 0; i < queueList.size(); i++) {
				for(int x = 0; x < justAiredList.size(); x++) {
					if(queueList.get(i).getEpisode().getId().equals(justAiredList.get(x).getId())) {
						justAiredList.remove(x);
						UpdateJustAiredList();
					}
				}
			}
		}
	}
	
	/**
	 * Users who are not pro are sent to the upgrade screen, and nothing is posted.
	 */
	public void episodeDownloadButtonClicked(View view)
	{
		if(!GlobalSettings.IS_PRO)
		{
			Intent intent = new Intent(this.getApplicationContext(), GoProView.class);
			startActivity(intent);
			return;
		}
		
		final Release release = ((Release) view.getTag());
		// isDownloading is set and the list is refreshed before the request so the row can show
		// progress; both handlers clear the flag again.
		release.isDownloading = true;
		((BaseAdapter)episodeSearchList.getAdapter()).notifyDataSetChanged();
		
		StringEntity json = null;
		try {
			// The release's raw JSON from the search result is posted back unchanged to the
			// release endpoint.
			json = new StringEntity(release.rawJsonString, "application/json", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		json.setContentType("application/json");
		final NZBDroneView activity = this;
		NzbDroneAPI.post(this, "release", json, "application/json", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Crouton.makeText(activity, "Downloading release", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
				episodeSearchLayer.closeLayer(true);
				release.isDownloading = false;
				((BaseAdapter)episodeSearchList.getAdapter()).notifyDataSetChanged();
				// Refreshes the queue so the Missed page filter can drop the episode once it is
				// queued.
				GetQueue();
			}
		 
			@Override
			public void onFailure(int statuscode, Header[] headers,	String response, Throwable arg3) {
				Crouton.makeText(activity, "Couldn't download release.  Try again.  Error: " + response, CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
				release.isDownloading = false;
				((BaseAdapter)episodeSearchList.getAdapter()).notifyDataSetChanged();
			}
		});	
	}
	
	/**
	 * Resizes the panel with the same 82%, 500dp-capped formula as onCreate and fills the header
	 * before any results arrive.
	 */
	private void PopulateInitialInfoEpisodeSearchLayer(Episode episode)
	{
        Display display = getWindowManager().getDefaultDisplay();         
		int width = display.getWidth();
		width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
		ViewGroup.LayoutParams params = episodeSearchLayer.getLayoutParams();
		params.width = (int) Math.round(width * .82);
		episodeSearchLayer.setLayoutParams(params);
		
		ImageView iconView = ((ImageView)findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_icon));
		if(iconView != null)
		{	
			URI test = null;
			try {
				// Any failure while building the poster URI leaves test null, and the bundled
				// poster is shown instead; Glide's error drawable covers a failed image load.
				test = URI.create(NzbDroneAPI.GetImageTypeFromSeries(episode.getSeries(), NzbDroneAPI.ImageType.poster));
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			if(test != null)
				Glide.with(getApplicationContext())
				.load(test.toString())
				.fitCenter()
				.crossFade()
				.error(R.drawable.sonarr_bg_poster)
				.into(iconView);
			else
				iconView.setImageResource(R.drawable.sonarr_bg_poster);
		}

		TextView titleView = ((TextView)findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodetitle));
		if(titleView != null)
		{
			String text = "";
			text += episode.getSeasonNumber();
			text += "x";
			// Episode numbers below 10 get a leading zero: season 3 episode 7 becomes "3x07:
			// title", and episode 12 becomes "3x12: title".
			if (episode.getEpisodeNumber() < 10)
				text += "0" + episode.getEpisodeNumber();
			else
				text += episode.getEpisodeNumber();
			
			text += ": " + episode.getTitle();
			
			titleView.setText(text);
			FontHelper.SetFont(getApplicationContext(), titleView, FontHelper.FontStyle.Light);
			titleView.setSelected(true);
		}
		
		TextView sizeView = ((TextView)findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_size));
		if(sizeView != null)
		{
			// Size and quality show the placeholders "--" and "MISSING", because no release has
			// been chosen yet.
			sizeView.setText("--");
			sizeView.setTextColor(getResources().getColor(R.color.ics_gray));
			FontHelper.SetFont(getApplicationContext(), sizeView, FontHelper.FontStyle.Light);
		}
		
		TextView qualityView = ((TextView)findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_quality));
        if(qualityView != null)
		{
			String qualityData = "MISSING";
	 		qualityView.setTextColor(getResources().getColor(R.color.sickbeard_wanted_color));
			qualityView.setBackgroundDrawable(null);
			qualityView.setText(qualityData);
			FontHelper.SetFont(getApplicationContext(), qualityView, FontHelper.FontStyle.Condensed);
		}
	}
	
	/**
	 * Opens the panel at once with a spinner, then asks the server for the episode's releases and
	 * swaps the spinner for the list, largest release first.
	 */
	private void ManuallyFetchEpisodes(final Episode episode)
	{
		PopulateInitialInfoEpisodeSearchLayer(episode);
		episodeSearchLayer.openLayer(true);
		final View progressBar = findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_progressbar);
		episodeSearchList = (ListView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist); 

		progressBar.setVisibility(View.VISIBLE);
		episodeSearchList.setVisibility(View.GONE);
		
		isManuallyFetchingEpisodes = true;
		final NZBDroneView activity = this;
		NzbDroneAPI.get("release?episodeid=" + episode.getId(), null, 35000, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				ArrayList<Release> foundEpisodes = NzbDroneAPI.getAllReleases(response);
				Log.d("Episode Search List", "finished");
				isManuallyFetchingEpisodes = false;
				progressBar.setVisibility(View.GONE);
				episodeSearchList.setVisibility(View.VISIBLE);
				
				if(foundEpisodes != null && foundEpisodes.size() > 0) {
					Collections.sort(foundEpisodes, new Comparator<Release>(){
			            // Sorts descending by size: 700, 1400 and 350 come out as 1400, 700, 350.
			            // Equal sizes compare as 0 through equals on the boxed values.
			            public int compare(Release episode1, Release episode2)
			            {
			            	if(episode1.getSize() > episode2.getSize())
			            		return -1;
			            	else if(episode1.getSize().equals(episode2.getSize()))
			            		return 0;
           
			            	return 1;
			            }
			        });
					
					episodeSearchList = (ListView) findViewById(R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist); 
					// This adapter receives the activity; onClick routes the download button's id
					// to episodeDownloadButtonClicked.
					episodeSearchList.setAdapter(new NZBDroneEpisodeSearchDetailListAdapter(getApplicationContext(), R.id.nzbdrone_show_season_detail_episodesearch_view_episodelist, foundEpisodes, activity));
				}
				else {
					// The isOpened check skips the message when the user has already closed the
					// panel while waiting for results.
					if(episodeSearchLayer.isOpened()) {
						Crouton.makeText(activity, "No episodes found", CroutonHelper.SABnzbd_INFO, R.id.topportion).show();
						episodeSearchLayer.closeLayer(true);
					}
				}
			}
		 
			@Override
			public void onFailure(int statusCode, Header[] headers,	String response, Throwable arg3) {
				Log.d("Episode Search List", "" + response);
				Crouton.makeText(activity, "Error searching for episodes.  Try again?", CroutonHelper.SABnzbd_FAILURE, R.id.topportion).show();
				episodeSearchLayer.closeLayer(true);
				isManuallyFetchingEpisodes = false;
			}
		});	
	}
}
