/*
 * Shows one series from the server: its title, airing and size line, fanart and poster, and a
 * season list with per-season file counts, plus actions to search, refresh, edit, remove or change
 * monitoring. onCreate takes the Series handed over through ActivitiesBridge, and onResume
 * rebuilds the header and season list. The season list puts a made-up "all seasons" entry (season
 * number 10000) at index 0, and the counting and options code rely on that index. Every server
 * call is asynchronous and updates the shared series field and the list adapter in its callback.
 * The edit dialog opens only after a chain of calls: quality profiles, then root folders, then
 * tags.
 */
package com.solvonix.sabconnect.nzbdroneviews;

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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Quality;
import com.solvonix.sabconnect.nzbdroneapi.RootFolder;
import com.solvonix.sabconnect.nzbdroneapi.Season;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdroneapi.Tag;
import com.solvonix.sabconnect.nzbdronelistadapters.NzbDroneShowDetailSeasonListAdapter;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.slidinglayer.SlidingLayer;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NzbDroneShowDetailView extends NZB360Activity implements View.OnClickListener
{
	/**
	 * The series being shown, shared with the season detail screen through ActivitiesBridge; if it
	 * is null when onCreate runs, the activity finishes.
	 */
	Series series = null;
	ListView seasonListView;
	/**
	 * Every episode of the series, filled in by GetEpisodesForSeries and read by
	 * UpdateSeriesUIInfo to count files per season; it keeps its old value when a fetch fails.
	 */
	List<Episode> episodes;
	ArrayList<RootFolder> rootFolders;
	ArrayList<Quality> qualities;
	/**
	 * One progress dialog shared by GetQualityProfiles, GetRootPath and GetTags, which change its
	 * text step by step and dismiss it at the end or on the first failure.
	 */
	MaterialDialog progressDialog;
	WebView imdbWebView;
	/**
	 * Tasks that onPause cancels and then clears.
	 */
	List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	ImageView showPoster;
	FloatingActionMenu floatingActionMenu;
	FloatingActionButton toggleSeriesFABbutton;
	SlidingLayer imdbLayer;
	ArrayList<Tag> tags;
	private TagsCompletionView tagsCompletionView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		// The caller puts a Series here before starting this activity; an Integer is accepted but
		// leaves series null, so the activity finishes further down.
		Object object = ActivitiesBridge.getObject();
		if (object instanceof Series)
		{
			series = (Series) object;
		}
		else if(object instanceof Integer)
		{
			//SeriesId
		}
		setContentView(R.layout.nzbdrone_show_detail_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		SetUpNavBar();
		
		imdbLayer = (SlidingLayer) findViewById(R.id.nzbdrone_show_detail_view_imdblayer);
		imdbLayer.setShadowWidth(10);
		imdbLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
		imdbLayer.setSlidingEnabled(true);
		imdbLayer.setSlidingFromShadowEnabled(true);
		imdbLayer.setOnInteractListener(new SlidingLayer.OnInteractListener(){
			@Override
			public void onOpen() {
				
			}
			@Override
			public void onClose() {
				
			}
			@Override
			public void onOpened() {

			}
			@Override
			public void onClosed() {
			} 
		});

		// The sliding IMDb panel is 88% of the screen width, with the width capped at 500dp.
		// Example: a 1080 px wide screen with 500dp = 1500 px keeps 1080, and 1080 * 0.88 = 950.4
		// rounds to 950 px.
		Display display = this.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		width = Math.min(width, Helpers.ConvertDPtoPx(500, this));
		ViewGroup.LayoutParams params = imdbLayer.getLayoutParams();
		params.width = (int) Math.round(width * 0.88);
		imdbLayer.setLayoutParams(params);
		if (series != null) 
		{
			LoadTitleAndAirDate();
			LoadPosterImage();
			
			floatingActionMenu = (FloatingActionMenu) findViewById(R.id.nzbdrone_show_detail_view_fab);
			// When the menu opens, the poster is dimmed and the monitor button's label and icon
			// are set from the current monitored flag, so the button always offers the opposite of
			// the present state.
			floatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
				@Override
				public void onMenuToggle(boolean b) {
					if(b) {
						FadeOutPoster();
						if(series != null) {
							String pauseString = "";
							if(series.getMonitored()) {
								pauseString = "Stop Monitoring";
								toggleSeriesFABbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_outline_white_18dp));
							}
							else {
								pauseString = "Start Monitoring";
								toggleSeriesFABbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bookmark_white_18dp));
							}
							toggleSeriesFABbutton.setLabelText(pauseString + " Series");
						}
					}
					else
						FadeInPoster();
				}
			});
			showPoster = (ImageView)findViewById(R.id.nzbdrone_show_detail_view_showposter);
			// Tapping the dimmed poster closes the open action menu, and the menu listener then
			// fades the poster back in.
			showPoster.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					floatingActionMenu.close(true);
				}
			});
			
			toggleSeriesFABbutton = (FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_monitorseries);
			toggleSeriesFABbutton.setOnClickListener(fabClickListener);
			((FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_forcefullupdate)).setOnClickListener(fabClickListener);
			((FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_editseries)).setOnClickListener(fabClickListener);
			((FloatingActionButton) findViewById(R.id.nzbdrone_show_detail_view_fab_menu_item_removesseries)).setOnClickListener(fabClickListener);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			HideHamburgerMenu();
			ShowActionBarOffset();
		}
		else finish();
	}  
	
	/**
	 * Field initializers run during construction, before onCreate, so this listener already exists
	 * when onCreate attaches it to the buttons.
	 */
	private View.OnClickListener fabClickListener = new View.OnClickListener()
	{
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
					// Sends the inverse of the current flag; the change is made through a fresh
					// GET and then a PUT inside ToggleSeriesMonitoring.
					ToggleSeriesMonitoring(!series.getMonitored() ? true : false);
					floatingActionMenu.close(true);
					break;
				case R.id.nzbdrone_show_detail_view_fab_menu_item_editseries:
					// Starts the profile, root folder and tag loading chain, which ends by opening
					// the edit dialog.
					GetQualityProfiles();
					floatingActionMenu.close(false);
					break;
			}
		}
	};
	
	MenuItem pauseResumeMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(series == null) {
			finish();
			return false;
		}
		// onOptionsItemSelected matches this item by its title "Refresh", so the two strings must
		// stay identical.
		menu.add("Refresh").setIcon(R.drawable.ic_refresh_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if(series == null) finish();
		if(series.getMonitored()) {
		}
    	return true;
	}
	
	public void imdbClicked(View v)
	{
		imdbLayer.openLayer(true);
		LoadIMDVView();
		floatingActionMenu.close(false);
		Answers.getInstance().logCustom(new CustomEvent("Sonarr - IMDB Pressed"));
	}
	
	public void removeSeriesClicked(View v)
	{
		// Positive removes the series and deletes its files, negative removes only the series
		// entry, and neutral only dismisses the dialog.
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
		floatingActionMenu.close(false);
	}

	private void FadeOutPoster() {
		// setFillAfter keeps the poster at 0.2 alpha after the fade ends, until FadeInPoster runs
		// the reverse animation.
		AlphaAnimation alpha = new AlphaAnimation(0.95F, 0.2F);
		alpha.setDuration(300);
		alpha.setFillAfter(true);
		showPoster.startAnimation(alpha);
	}
	private void FadeInPoster() {
		AlphaAnimation alpha = new AlphaAnimation(0.2F, 0.95F);
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		showPoster.startAnimation(alpha);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing series makes a later onCreateOptionsMenu call finish instead of building a menu
		// for a series that has been left.
		series = null;
		this.overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 boolean result = true;
		 // Items with no fixed id are matched by title. After a title match, the branch still
		 // falls through to the superclass handler, and its result is returned. The home branch
		 // breaks before that call.
		 switch (item.getItemId()) {
	        case R.id.home_menu_about:
	            Intent aboutIntent = new Intent(this, AboutView.class);
	            startActivity(aboutIntent);
	            break;
	        case R.id.home_menu_sendfeedback:
	        	Intent feedbackIntent = new Intent(this, SendFeedback.class);
	            startActivity(feedbackIntent);
	            break;
	        case R.id.home_menu_settings:
	            Intent settingsIntent = new Intent(this, SettingsLauncherView.class);
	            startActivity(settingsIntent);
	            break;
	        default:          
	            if(item.getItemId() == android.R.id.home)
	            {
	            	finish();
	            	series = null;
	            	this.overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
	            	break;
	            }
				else if(item.getTitle().equals("Refresh"))
				{
					LoadFullShow();
				}
				else if(item.getTitle().equals("Force Full Update"))
				{
					UpdateShow();
				}
				else if(item.getTitle().equals("Stop Monitoring Series") || item.getTitle().equals("Start Monitoring Series"))
				{
					ToggleSeriesMonitoring(series.getMonitored() ? false : true);
				}
				else if(item.getTitle().equals("Edit Series")) 
				{
					GetQualityProfiles();
				}
				else if(item.getTitle().equals("Remove Series"))
				{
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
				result = super.onOptionsItemSelected(item);
			
	            break;  
		 }
    return result;
	}
	
	@Override
	public void onClick(View v) {
		// The season row's options button is an ImageView, and it opens the context menu of the
		// list row that contains it.
		if(v instanceof ImageView) { //Season options button
			if(v.getId() == R.id.nzbdrone_show_detail_season_list_item_season_menubutton) {
				seasonListView.showContextMenuForChild(v);
			}
		}
	}
	
	private void SeriesSearch() {
		// Builds the command body {"name":"SeriesSearch","seriesId":id} and posts it to the
		// "command" endpoint. A JSON or encoding error is only printed, so a null entity can still
		// be passed to the post.
		JSONObject obj = new JSONObject();
		try {obj.put("name", "SeriesSearch");}catch (JSONException e) {e.printStackTrace();}
		try {obj.put("seriesId", series.getId()); }catch (JSONException e) {e.printStackTrace();}
		StringEntity entity = null;
		try { entity = new StringEntity(obj.toString());}catch (UnsupportedEncodingException e) {e.printStackTrace();}
		
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.post(this, "command", entity, "application/json", new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Searching for all episodes in this series...", new AppMsg.Style(3000, R.color.ics_blue));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: force a series search.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			}
				
		});
	}
	
	private void SeasonSearch(final int seasonNumber) {
		// Same command shape as SeriesSearch, with seasonNumber added so the server searches only
		// that season.
		JSONObject obj = new JSONObject();
		try {obj.put("name", "SeasonSearch");}catch (JSONException e) {e.printStackTrace();}
		try {obj.put("seriesId", series.getId());
			obj.put("seasonNumber", seasonNumber);
		}catch (JSONException e) {e.printStackTrace();}
		StringEntity entity = null;
		try { entity = new StringEntity(obj.toString());}catch (UnsupportedEncodingException e) {e.printStackTrace();}
		
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.post(this, "command", entity, "application/json", new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Searching for all episodes in Season " + seasonNumber + "...", new AppMsg.Style(3000, R.color.ics_blue));
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: force a season search.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			}
			
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set by RemoveShow after a successful delete, so a screen that comes back for a removed
		// series closes.
		if(ActivitiesBridge.needsUpdate)
			finish();
		UpdatePauseResumeMenu();
		// Redone on every resume because the season detail screen shares the same Series object
		// and may have changed its monitored flags.
		LoadTitleAndAirDate();
		LoadSeasonList();
		if(seasonListView != null && seasonListView.getAdapter() != null)
			((BaseAdapter)seasonListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cancels each task that is not already cancelled so that no callback runs after the
		// screen leaves the foreground.
		for(int i = 0; i < asyncTasks.size(); i++)
		{
			if(!asyncTasks.get(i).isCancelled())
				asyncTasks.get(i).cancel(true);
		}
		asyncTasks.clear();
	}
	
	private void LoadFullShow() {
		final NzbDroneShowDetailView detailView = this;
		// Replaces series with a freshly parsed copy and rebuilds the header, images, season list
		// and menu title. A JSON error leaves the old object in place and shows an alert.
		NzbDroneAPI.get("series/" + series.getId(), null, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					series = NzbDroneAPI.getSeries(responseString);
					LoadTitleAndAirDate();
					LoadPosterImage();
					LoadSeasonList();
					UpdatePauseResumeMenu();
				} catch (JSONException e) {
					e.printStackTrace();
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Couldn't retrieve series details.", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Couldn't retrieve series details: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
				
			}
			
		});
	}

    public void LoadPosterImage()
    {
    	ImageView episodeImageView = (ImageView) findViewById(R.id.nzbdrone_show_detail_view_showposter);
    	// The fanart fills the large background view, and the poster goes into the cover art view.
    	// Only the poster has a fallback drawable when loading fails.
    	String fanArt = NzbDroneAPI.GetImageTypeFromSeries(series, NzbDroneAPI.ImageType.fanart);
    	GlideUrl fanArtGlideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, fanArt);
		Glide.with(getApplicationContext()).load(fanArtGlideUrl)
		.fitCenter()
		.crossFade()
		.into(episodeImageView);
		
		episodeImageView = (ImageView) findViewById(R.id.nzbdrone_show_detail_view_coverart);	
		String coverArt = NzbDroneAPI.GetImageTypeFromSeries(series, NzbDroneAPI.ImageType.poster);
    	GlideUrl coverArtGlideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, coverArt);
   
		Glide.with(getApplicationContext())
		.load(coverArtGlideUrl)
		.fitCenter()
		.error(R.drawable.sonarr_bg_poster_hq)
		.crossFade()
		.into(episodeImageView);
    }
	
	public void LoadTitleAndAirDate()
	{
		try {
	        String timeString = "";
	        // Three cases: an ended series shows "Aired on <network>". With an air time, it shows
	        // the time on the network, in 24-hour form or converted to 12-hour form by the device
	        // setting. Otherwise it shows "Airs on <network>".
	        if(series.getStatus().equals("ended"))
	        	timeString += "Aired on " + series.getNetwork();
	        else if(series.getAirTime() != null)
	        {
	        	DateTimeHelper dtHelper = DateTimeHelper.getInstance(getApplicationContext());
	        	if(dtHelper.Is24h)
	        		timeString += series.getAirTime() + " on " + series.getNetwork();
	        	else
	        		timeString += Helpers.getSonarr12HourTime(series.getAirTime()) + " on " + series.getNetwork();
	        }
            else 
            	timeString += "Airs on " + series.getNetwork();

	        boolean isMonitored = false;
			if(series.getMonitored())
				isMonitored = true;
			else
				isMonitored = false;
			
			// Builds "year   •   certification   •   size   • " and uses dashes for missing parts.
			// Example: year 2010 with no certification and a null size gives "2010   •   ---   •
			// --   • ".
			String statusString = "";
			if (series.getYear() != null) statusString += series.getYear();
			else statusString += "----";
			if (series.getCertification() != null) 
				statusString += "   •   " + series.getCertification();
			else 
				statusString += "   •   ---";
			// Size on disk may arrive as a Long or an Integer. Any other type, or zero, leaves
			// dSize at 0 and prints "0 MB".
			if(series.getSizeOnDisk() != null) {
				double dSize = 0;
				if(series.getSizeOnDisk() instanceof Long)
					dSize = (Long)series.getSizeOnDisk();
				else if(series.getSizeOnDisk() instanceof Integer)
					dSize = (Integer)series.getSizeOnDisk();
				if (dSize > 0)
					statusString += "   •   " + Helpers.GetStringSizeFromBytes(dSize) + "   • ";
				else 
					statusString += "   •  0 MB   • ";
			} else 
				statusString += "   •  --   • ";

	        TextView textView = (TextView) findViewById(R.id.nzbdrone_show_detail_view_airing_info);
	        textView.setText(timeString);
	        textView = (TextView) findViewById(R.id.nzbdrone_show_detail_view_title);
	        textView.setText(series.getTitle());
	        textView = (TextView) findViewById(R.id.nzbdrone_show_detail_view_status);
	        textView.setText(statusString);
		}
		catch (Exception e)
		{
			Log.e("sds", "sd");
		}
	}
	
	public void LoadSeasonList()
	{
		if(series == null) finish();
		seasonListView = (ListView) findViewById(R.id.nzbdrone_show_detail_view_seasonlist);
		// The made-up "all seasons" row uses season number 10000, which UpdateSeriesUIInfo and
		// ShowSeasonOptionsDialog treat as the whole-series entry.
		Season allSeasons = new Season();
		allSeasons.setSeasonNumber(10000);
		if(series.getSeasons() != null) {
			// The check on the first season number prevents a second reverse and a second entry
			// when this runs again from onResume or LoadFullShow. Example: seasons [0,1,2,3]
			// become [3,2,1,0] and then [10000,3,2,1,0]. An empty list gets no entry.
			if(series.getSeasons().size() > 0 && series.getSeasons().get(0).getSeasonNumber() != 10000) {
				Collections.reverse(series.getSeasons());//reverse it to make it easier with indexes
				series.getSeasons().add(0, allSeasons);//add the all-seasons entry on top
			}
			seasonListView.setAdapter(new NzbDroneShowDetailSeasonListAdapter(this, R.id.nzbdrone_show_detail_view_seasonlist, series, series.getSeasons()));
			
			seasonListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position,long id) 
				{
					// The season screen receives the row position as an extra and the same Series
					// object through ActivitiesBridge, so its indexes match this list, entry 0
					// included.
					Intent seasonIntent = new Intent(getApplicationContext(), NzbDroneShowSeasonDetailView.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					seasonIntent.putExtra("position", position);
					ActivitiesBridge.setObject(series);
					startActivity(seasonIntent);
					overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
				}
			});
			
			seasonListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					ShowSeasonOptionsDialog(position);
					return true;
				}
			});
		}
		else com.solvonix.sabconnect.helpers.AppMsg.Show(this, "This show appears to have no season data.  Try updating the show.", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
		// Runs whether or not season data existed, so the file counts are refreshed after each
		// list rebuild.
		GetEpisodesForSeries();
	}
	
	private void GetEpisodesForSeries()
	{
		// The episode list is fetched on a background thread and parsed directly from the response
		// stream. The result is stored in the task's own field and is published to episodes only
		// on the UI thread in onPostExecute.
		new AsyncTask<Boolean, Integer, String>()
		{
			protected void onPreExecute() {
			}

			protected String doInBackground(Boolean... arg)
			{
				try
				{
					if(series != null && series.getId() != null)
					{
						InputStream in = (NzbDroneAPI.getTrustAllClient().newCall(NzbDroneAPI.getAllEpisodesRequest(series.getId())).execute()).body().byteStream();
						try {
							if(in != null)
								fetched = (LoganSquare.parseList(in, Episode.class));
						} finally {
							// The stream is closed in finally, so it is released even when parsing
							// throws.
							if(in != null)
								in.close();
						}
					}
				}
				catch (IOException e)
				{
					// An I/O failure leaves fetched null, so episodes keeps its previous list and
					// the counts are recomputed from it.
					e.printStackTrace();
				}
				return null;
			}
			List<Episode> fetched;

			protected void onPostExecute(String result)
			{
				if(fetched != null)
					episodes = fetched;
				UpdateSeriesUIInfo();
			}
		}.execute();
	}
	
	private void UpdateSeriesUIInfo()
	{
		int totalFileCount = 0;
		int totalHasFileCount = 0;
		
		if(series != null && series.getSeasons() != null) {
			// For each season, counts the episodes whose season number matches and how many of
			// them have a file. The result is stored as that season's only map entry: season
			// number -> [hasFile, total].
			for(int i = 0; i < series.getSeasons().size(); i++)
			{
				int hasFileCount = 0;
				int fileCount = 0;
				if(episodes != null)
				{
					for (int x = 0; x < episodes.size(); x++)
					{
						if (episodes.get(x).getSeasonNumber().equals(series.getSeasons().get(i).getSeasonNumber()))
						{
							fileCount++;
							if (episodes.get(x).getHasFile())
							{
								hasFileCount++;
							}
						}	
					}	
				}
				
				// Specials (season 0) count toward the series total only when the include-specials
				// setting is on. Example: seasons 1 and 2 with 8/10 and 5/5 files, plus specials
				// with 1/3, give a total of 13/15 with the setting off and 14/18 with it on.
				if(series.getSeasons().get(i).getSeasonNumber() != 0) {
					totalFileCount += fileCount;
					totalHasFileCount += hasFileCount;
				}
				else { //Specials
					if(
							GlobalSettings.NZBDRONE_INCLUDE_SPECIALS) 
					{
						totalFileCount += fileCount;
						totalHasFileCount += hasFileCount;
					}
				}
				
				series.getSeasons().get(i).seasonStatuses = new HashMap<Integer, Integer[]>();
	
				series.getSeasons().get(i).seasonStatuses.put(series.getSeasons().get(i).getSeasonNumber(), new Integer[]{hasFileCount, fileCount});
			}
			
			// Index 0 is the "all seasons" entry added by LoadSeasonList. Its per-season count is
			// replaced with the series totals under key 10000.
			if(series.getSeasons().size() > 0) {
				series.getSeasons().get(0).seasonStatuses.clear();
				series.getSeasons().get(0).seasonStatuses.put(10000, new Integer[]{totalHasFileCount, totalFileCount});
			}
			if(seasonListView != null && seasonListView.getAdapter() != null)
				((BaseAdapter)seasonListView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	private void UpdateShow()
	{
		JSONObject obj = new JSONObject();
		// Posts a RefreshSeries command for this series; the server reloads the series data, and
		// this screen only shows a notice.
		try {obj.put("name", "RefreshSeries");}catch (JSONException e) 
		{e.printStackTrace();}
		
		try {obj.put("seriesId", series.getId());}catch (JSONException e) 
		{e.printStackTrace();}
		
		StringEntity entity = null;
		try 
		{ entity = new StringEntity(obj.toString());}
		catch (UnsupportedEncodingException e) 
		{e.printStackTrace();}
		
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.post(this, "command", entity, "application/json", new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Updating Show...", AppMsg.STYLE_INFO);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't update show.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			}
		});	
	}
	
	private void ToggleSeriesMonitoring(final Boolean isMonitoring){
		final NzbDroneShowDetailView detailView = this;
		// Fetches the current series JSON first so that the PUT sends the server's latest copy,
		// with only the monitored flag changed.
		NzbDroneAPI.get("series/" + series.getId(), null, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				StringEntity entity = null;
				try {
					responseString = NzbDroneAPI.updateSeriesMonitoring(responseString,isMonitoring);;
					entity = new StringEntity(responseString, "application/json", "UTF-8");
				} catch (UnsupportedEncodingException e) {
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
					e.printStackTrace();
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
					return;
				}
				// Kept so that after a successful PUT the local raw JSON matches what the server
				// stored; SetSeasonMonitoringStatus and AddShow build their bodies from that copy.
				final String sentJson = responseString;
				
				NzbDroneAPI.put(detailView, "series/" + series.getId(), entity, "application/json", new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess( int statusCode, Header[] headers, String responseString)
					{
						if(isMonitoring)
							com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Series is now being monitored.", AppMsg.STYLE_INFO);
						else
							com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Series is no longer being monitored.", AppMsg.STYLE_INFO);
						// The local model is updated only after the server accepts the change, and
						// then the menu title, header and list are redrawn.
						series.setMonitored(isMonitoring);
						series.rawJsonString = sentJson;
						UpdatePauseResumeMenu();
						LoadTitleAndAirDate();
						((BaseAdapter)seasonListView.getAdapter()).notifyDataSetChanged();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
					{				
						com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
					}
					
				});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Couldn't retrieve series details: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
				
			}
			
		});
	}

    public void UpdatePauseResumeMenu() {
    	String pauseString = "";
		if(series.getMonitored())
			pauseString = "Stop Monitoring";
		else
			pauseString = "Start Monitoring";
    	// The menu item reference is checked for null, so the title is set only when the item has
    	// been stored.
    	if(pauseResumeMenu != null)
    		pauseResumeMenu.setTitle(pauseString + " Series");
    }
    
	private void RemoveShow(Boolean deleteFiles)
	{
		// The progress dialog stays open until the DELETE returns; deleteFiles is sent as the text
		// "true" or "false" in the query string.
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Removing " + series.getTitle()).progress(true, 0).show();
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.delete("series/" + series.getId() + "?deleteFiles=" + deleteFiles.toString(),
			new TextHttpResponseHandler()
			{
				@Override
				public void onSuccess( int statusCode, Header[] headers, String responseString)
				{
					// Tells the other screens that the series list changed; onResume here checks
					// the same flag.
					ActivitiesBridge.needsUpdate = true;
					detailView.finish();
					overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
					progressDialog.dismiss();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
				{
					progressDialog.dismiss();
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't remove series.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
				}
			});
	}
	
	private void ShowSeasonOptionsDialog(final int seasonIndex)
	{
		// Position 0 is the "all seasons" entry, so it offers a series search and series
		// monitoring. Other rows act on the season at that list position.
		if(seasonIndex == 0)
		{
			String monitoringString = "";
			if(series.getMonitored()) monitoringString = "Stop monitoring series";
			else monitoringString = "Start monitoring series";
			CharSequence[] items = new CharSequence[] {"Search all episodes in series", monitoringString};
			
			
			new MaterialDialog.Builder(this)
		    .title(series.getTitle())
		    .negativeText("Cancel")
		    .items(items)
	    	    .itemsCallback(new MaterialDialog.ListCallback() {
		    	        @Override
		    	        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
			    	        	if(which == 0) { //search
								SeriesSearch();
							}
							else if(which == 1) {
								ToggleSeriesMonitoring(!series.getMonitored() ? true : false);
							}
							
					    }
	    	   }).show();
		}
		else {
		
			final Season season = series.getSeasons().get(seasonIndex);
			String monitoringString = "";
			if(season.getMonitored()) monitoringString = "Stop monitoring";
			else monitoringString = "Start monitoring";
			CharSequence[] items = new CharSequence[] {"Search all episodes", monitoringString};
			String title = "";
			// Season number 0 is titled "Specials"; positive numbers are titled "Season N".
			if(season.getSeasonNumber() > 0) title = "Season " + season.getSeasonNumber();
			else title = "Specials";
			new MaterialDialog.Builder(this)
	    .title(title)
	    .negativeText("Cancel")
	    .items(items)
    	    .itemsCallback(new MaterialDialog.ListCallback() {
	    	        @Override
	    	        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						if(which == 0) { //search
							SeasonSearch(season.getSeasonNumber());
						}
						else if(which == 1) {
							// Sends the inverse of the season's current monitored flag.
							SetSeasonMonitoringStatus(season.getSeasonNumber(), !season.getMonitored() ? true : false);
						}
				    }
    	   }).show();
		}
	}
	
	private void SetSeasonMonitoringStatus(final int seasonId, final Boolean isMonitored)
	{
		StringEntity entity = null;
		String seriesJson = null;
		try {
			// Unlike ToggleSeriesMonitoring, there is no fresh GET here: the body is built from
			// the cached raw JSON, so that copy must be kept up to date after each successful PUT.
			seriesJson = NzbDroneAPI.updateSeasonMonitoring(series.rawJsonString,seasonId, isMonitored);
			entity = new StringEntity(seriesJson, "application/json", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR: couldn't change monitoring status.  Try again.  Error: " + e.getMessage(), com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			e.printStackTrace();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR: couldn't change monitoring status.  Try again.  Error: " + e.getMessage(), com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			return;
		}
		final String sentJson = seriesJson;
		
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.put(this, "series/" + series.getId(), entity, "application/json", new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				if(isMonitored)
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Season is now being monitored.", AppMsg.STYLE_INFO);
				else
					com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Season is no longer being monitored.", AppMsg.STYLE_INFO);
				
				// Finds the season by number, not by list position, because the list was reversed
				// and has the extra entry at index 0.
				for(int i = 0; i < series.getSeasons().size(); i++) {
					if(series.getSeasons().get(i).getSeasonNumber().equals(seasonId)) {
						series.getSeasons().get(i).setMonitored(isMonitored);
						series.rawJsonString = sentJson;
						break;
					}
				}
				((BaseAdapter)seasonListView.getAdapter()).notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{				
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't change monitoring status.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
			}
			
		});		
	}

    /**
     * Set when the edit dialog is built and read in its positive callback.
     */
    private Spinner qualitySpinner = null;
    private Spinner typeSpinner = null;
    
    /**
     * The parameter shadows the series field. The dialog reuses the add-show layout and hides its
     * add-only widgets: starting season, root path and season folder.
     */
    public void ShowAddDialog(final Series series) {
    	// Both lists come from the GetQualityProfiles chain; without them the dialog cannot fill
    	// its spinners.
    	if (qualities == null) {
    		Toast.makeText(this, "Retrieving quality profiles, try again in a few seconds.", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	if (tags == null) {
    		Toast.makeText(this, "Retrieving tags, try again in a few seconds.", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// Starts each dialog with an empty tag list; only tokens added through the listener below
    	// are sent when the user saves.
    	seriesTempHolderTags.clear();
    	final MaterialDialog dialog = new MaterialDialog.Builder(this)
	    .title(series.getTitle())
	    .customView(R.layout.nzbdrone_addshow_dialog, true)
	    .positiveText("Save Changes")
	    .negativeText("Cancel")
	    .callback(new MaterialDialog.ButtonCallback() {
	        @Override
	        public void onPositive(MaterialDialog dialog) {
	        	int qualityPos = qualitySpinner.getSelectedItemPosition();
	        	// The spinner lists profiles in reverse order, so spinner position p maps to
	        	// qualities index size-1-p. Example: with 3 profiles, position 0 is qualities[2].
	        	int qualId = qualities.get(qualities.size() - 1 - qualityPos).getId();
	        	AddShow(series, qualId, (String) typeSpinner.getSelectedItem(), seriesTempHolderTags);
	        }
	    })
	    .build();
		
		TextView seasonHintText = (TextView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonhint);
		seasonHintText.setVisibility(View.GONE);
		
		final Spinner startingSeasonSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerstartingseason);
		startingSeasonSpinner.setVisibility(View.GONE);

		TextView pathHint = (TextView)dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_pathhint);
		pathHint.setVisibility(View.GONE);
		Spinner rootPathSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerpath);
		rootPathSpinner.setVisibility(View.GONE);
		
		TextView seasonFolderHintText = (TextView) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonfolderhint);
		seasonFolderHintText.setVisibility(View.GONE);
		final CheckBox seasonFolderCheckBox = (CheckBox) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonfoldercheckbox);
		seasonFolderCheckBox.setVisibility(View.GONE); 
		
		tagsCompletionView = (TagsCompletionView)dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView);
		tagsCompletionView.setSplitChar(' ');
		tagsCompletionView.performBestGuess(false);
		tagsCompletionView.allowDuplicates(false);
		tagsCompletionView.setThreshold(1);
		tagsCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		ArrayAdapter<Tag> tagsAdapter = new ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags);
		// Turns the series' tags into Tag objects from the loaded list and shows them as tokens
		// before the listener is attached.
		ArrayList<Tag> addedTags = NzbDroneAPI.GetMatchingTags(series.getTags(), tags);
		for(int i = 0; i < addedTags.size();i++)
			tagsCompletionView.addObject(addedTags.get(i));	
		tagsCompletionView.setAdapter(tagsAdapter);
		tagsCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener()
		{
			@Override
			public void onTokenAdded(Object token) {
				Tag tag = (Tag)token;
				// A label the server does not have yet is first created by POST to "tag". Only the
				// Tag parsed from the response, with the server's id, goes into the known tags and
				// the selected tags; a failed POST shows a toast and adds nothing.
				if(!NzbDroneAPI.DoesTagAlreadyExist(tag.getLabel(), tags)) {
					RequestParams params = new RequestParams();
					params.setUseJsonStreamer(true);
					params.setContentEncoding("application/json");
					params.put("label", tag.getLabel());
					NzbDroneAPI.post("tag", params, new TextHttpResponseHandler() {
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
							{
								Toast.makeText(getApplicationContext(), "Error Adding Tag: " + responseString, Toast.LENGTH_SHORT).show();
							}
				
							@Override
							public void onSuccess( int statusCode, Header[] headers,
									String responseString)
							{
								try
								{
									JSONObject jsonObject = new JSONObject(responseString);
									Tag tag = NzbDroneAPI.getTag(jsonObject);
									tags.add(tag);
									seriesTempHolderTags.add(tag);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}	
							}
					});
				}
				else {
					seriesTempHolderTags.add(tag);
				}
			}

			@Override
			public void onTokenRemoved(Object o) {
				Tag tag = (Tag)o;
				// Removing a token removes the matching tag from the list that AddShow will send.
				seriesTempHolderTags.remove(tag);
			}
			});
		

		ArrayList<String> qualityTitles = new ArrayList<String>();
		int qIndex = 0;
		// Builds the titles in reverse order while remembering the index of the current profile.
		// Example: profiles [A(1),B(2),C(3)] show as C,B,A; current id 2 gives qIndex 1, so
		// selection 3-1-1 = 1 shows B. With no match, qIndex stays 0 and the last item,
		// qualities[0], is selected.
		for (int i = qualities.size() - 1; i >= 0; i--) {
			if(series.getQualityProfileId() == qualities.get(i).getId())
				qIndex = i;
        	qualityTitles.add(qualities.get(i).getName());
		}
        qualitySpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerquality);
        ArrayAdapter<String> adap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, qualityTitles);
        qualitySpinner.setAdapter(adap);
        qualitySpinner.setSelection(qualities.size() - 1 - qIndex);
		
		ArrayList<String> typeTitles = new ArrayList<String>();
		typeTitles.add("Standard");
		typeTitles.add("Daily");
		typeTitles.add("Anime");
		typeSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnertype);
		adap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, typeTitles);
		typeSpinner.setAdapter(adap);
		// The spinner order Standard, Daily, Anime matches the lowercase server values checked
		// here; any other value keeps the default first item.
		if(series.getSeriesType().equals("standard"))
			typeSpinner.setSelection(0);
		else if(series.getSeriesType().equals("daily"))
			typeSpinner.setSelection(1);
		else if(series.getSeriesType().equals("anime"))
			typeSpinner.setSelection(2);
		dialog.show();
    }
    
    public void AddShow(final Series series, final Integer qualityId, String type, ArrayList<Tag> seriesTags) {
    	JSONObject seriesToAdd = null;
    	try {
    		// Starts from the series' full raw JSON so the PUT keeps every field this screen does
    		// not edit. Parse and put errors are swallowed.
    		seriesToAdd= new JSONObject(series.rawJsonString);
    	}
    	catch(Exception e) {}
    	
    	
    	try {
    		seriesToAdd.put("profileId", qualityId);
    		seriesToAdd.put("seriesType", type.toLowerCase());
    		// The server takes tags as an array of numeric ids, so only the ids are sent.
    		ArrayList<Integer> tagIds = new ArrayList<Integer>();
    		for(int i = 0; i < seriesTags.size(); i++) {
    			tagIds.add(seriesTags.get(i).getId());
    		}
    		JSONArray tagList = new JSONArray(tagIds);
    		seriesToAdd.put("tags", tagList);
     	}
    	catch(Exception e) {}
    	
		StringEntity entity = null;
		try { entity = new StringEntity(seriesToAdd.toString(), "application/json", "UTF-8");}
		catch (UnsupportedEncodingException e1) {e1.printStackTrace();}
		final String sentJson = seriesToAdd.toString();
		
		final NzbDroneShowDetailView detailView = this;
		NzbDroneAPI.put(this, "series", entity, "application/json", new TextHttpResponseHandler()
		{
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "Changes have been saved", AppMsg.STYLE_INFO);
				series.setQualityProfileId(qualityId);
				series.setSeriesType(type);
				// A copy is stored because seriesTempHolderTags is cleared the next time the
				// dialog opens, and the series must keep its own list.
				series.setTags((ArrayList<Tag>) seriesTags.clone());
				series.rawJsonString = sentJson;
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				com.solvonix.sabconnect.helpers.AppMsg.Show(detailView, "ERROR: couldn't save changes.  Try again.  Error: " + responseString, com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);				
			}
		});
    }
	
	public void GetQualityProfiles()
	{
		// Step one of the chain: profiles, then root folders in GetRootPath, then tags in GetTags,
		// then the dialog. A failure at any step dismisses the progress dialog and stops the
		// chain.
		progressDialog = new MaterialDialog.Builder(this).content("Getting quality profiles...").progress(true, 0).show();
		NzbDroneAPI.get("profile", null, new TextHttpResponseHandler() {
				
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
				progressDialog.dismiss();
			}
	
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				qualities = NzbDroneAPI.getAllQualityProfiles(responseString);
				Log.e("QPs", "Quality Profiles Set");
				GetRootPath();
			}	
		});
	}
    
	public void GetRootPath()
	{
		progressDialog.setContent("Getting root paths...");
		NzbDroneAPI.get("RootFolder", null, new TextHttpResponseHandler() {
					
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				progressDialog.dismiss();
			}
			
			@Override
			public void onSuccess( int statusCode, Header[] headers, String responseString)
			{
				try
				{
					// A parse error is only printed, and the chain still moves on to the tags.
					rootFolders = NzbDroneAPI.getAllRootFolders(responseString);
					Log.e("RFs", "RootFolders Set");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				GetTags();
			}	
		});
	}
	
	private void GetTags() {
		progressDialog.setContent("Getting tags...");
		NzbDroneAPI.get("tag", null, new TextHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
				progressDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					// If parsing fails, tags keeps its previous value; when it is still null,
					// ShowAddDialog shows a toast and returns.
					tags = NzbDroneAPI.getAllTags(responseString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
				ShowAddDialog(series);
			}	
		});
	}

    private void LoadIMDVView()
    {
    	// The web view is set up once and reused. The IMDb page is loaded only when the series has
    	// an IMDb id and the view is not already on that title page, so reopening the panel keeps
    	// the page where it was.
    	if(series == null) return;
		if(imdbWebView == null)
		{
	    	imdbWebView = (WebView)findViewById(R.id.nzbdrone_show_detail_view_imdblayer_webview);
	    	imdbWebView.getSettings().setJavaScriptEnabled(true);
	        imdbWebView.setWebViewClient(new MyWebViewClient());
	        imdbWebView.setHorizontalScrollBarEnabled(false);
	        imdbWebView.setVerticalScrollBarEnabled(false);
		}
		if(series.getImdbId() != null && series.getImdbId().length() > 0 && (imdbWebView.getUrl() == null ||
				(imdbWebView.getUrl() != null && !imdbWebView.getUrl().equals("http://m.imdb.com/title/" + series.getImdbId() + "/"))))
			imdbWebView.loadUrl("http://m.imdb.com/title/" + series.getImdbId()); 
    }
    
    /**
     * Keeps every link inside the embedded view instead of handing it to another app, and cancels
     * any page load that reports an SSL error.
     */
    private class MyWebViewClient extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	view.loadUrl(url);
	        	   return true;
	        }
	        
	        @Override
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        	handler.cancel();
	        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back first returns the web view to the series' title page if the user browsed away, then
        // closes the open panel, and only after that goes to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (imdbLayer.isOpened() && imdbWebView != null && series != null 
        			&& imdbWebView.getUrl() != null
					&& !imdbWebView.getUrl().equals("http://m.imdb.com/title/" + series.getImdbId() + "/")) {
        		
        		imdbWebView.loadUrl("http://m.imdb.com/title/" + series.getImdbId()); 
			} else if (imdbLayer.isOpened()) {
				    imdbLayer.closeLayer(true);
			} else result = super.onKeyDown(keyCode, event);
           
        }
        else
        	result = super.onKeyDown(keyCode, event);
      
        return result;
    }
    
    /**
     * Tags chosen in the open edit dialog, cleared when the dialog opens, changed by the token
     * listener and by tag creation callbacks, and passed to AddShow on save.
     */
    private ArrayList<Tag> seriesTempHolderTags = new ArrayList<Tag>();

}
