/*
 * Lets the user change the initial and archive download qualities of one show on a SickBeard
 * server. onCreate builds an API client from the global settings and takes the show handed over
 * through ActivitiesBridge. LoadQualityLists then fills two checkable lists with fixed quality
 * rows, and UpdateQualityLists ticks those found in the show's current quality details. Tapping a
 * row flips its IsChecked flag. The "Save Changes" menu action runs EditShow, which checks that an
 * initial quality is chosen, turns the ticked rows into EnumSets and sends them to the server in a
 * background task. LoadQualityLists must run before the other list methods, since they all read
 * the adapters it installs.
 */
package com.solvonix.sabconnect.sickbeard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowQualityListAdapter;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

import org.sickbeard.Show;
import org.sickbeard.Show.QualityEnum;
import org.sickbeard.SickBeard;

public class SickbeardEditSpecificShowView extends NZB360Activity {

  /**
   * Show being edited; it is set in onCreate from ActivitiesBridge, and the activity finishes if
   * nothing was handed over.
   */
  Show show;
  /**
   * The checked state lives in the SickbeardQualityItem objects held by the adapters of these two
   * lists, not in the views themselves.
   */
  ListView initialQualityList;
  ListView archiveQualityList;
  Boolean hasLoaded = false;
  /**
   * Built once in onCreate and later used from the background thread of the save task.
   */
  SickBeard sickbeardApi;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // The port setting is split into port and directory, and the address setting into URL and
	  // credentials, before both feed the client constructor.
	  SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
	  UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
	  sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, 
	  		GlobalSettings.SICKBEARD_API_KEY, GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir,
	  		authInfo.User, authInfo.Pass);

	  setContentView(R.layout.sickbeard_editspecificshow_view);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
          setSupportActionBar(toolbar);
      }
      SetUpNavBar();

      // ImageLoader is a shared singleton, configured here with a disc cache in the app's own
      // cache directory and a weak-reference memory cache.
      ImageLoader imageLoader = ImageLoader.getInstance();
      File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/Android/data/com.solvonix.sabconnect/cache/");

      ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                                            .discCache(new LimitedAgeDiscCache(cacheDir, 7889231L))
                                            .memoryCache(new WeakMemoryCache())
                                            .build();
      
      imageLoader.init(imageConfig);
      
    show = (Show)ActivitiesBridge.getObject();
    // The return matters: without it, the lines below would dereference a null show before finish
    // takes effect.
    if(show == null) { finish(); return; }
    getSupportActionBar().setTitle(show.showName);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    HideHamburgerMenu();

    Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
	((TextView)findViewById(R.id.sickbeard_addspecificshow_titletext)).setTypeface(robotoLightFontType);
	((TextView)findViewById(R.id.sickbeard_addspecificshow_titletext)).setText(show.showName);
	
	// This order is required, because UpdateQualityLists reads the adapters that LoadQualityLists
	// sets.
	LoadQualityLists();
	UpdateQualityLists();
	
	SetupDropdownServiceSelector();
  }

  private void SetupDropdownServiceSelector()
  {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  // The item is added without an explicit id, so onOptionsItemSelected recognises it by its
	  // title; changing this text means changing that comparison too.
	  menu.add("Save Changes").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	Intent intent;
      switch (item.getItemId()) {
          case R.id.home_menu_about:
              intent = new Intent(this, AboutView.class);
              startActivity(intent);
              break;
          case R.id.home_menu_sendfeedback:
        	  intent = new Intent(this, SendFeedback.class);
              startActivity(intent);
              break;
          case R.id.home_menu_settings:
        	  intent = new Intent(this, SettingsLauncherView.class);
              startActivity(intent);
              break;
          default:
        	  // The up arrow enabled in onCreate arrives as android.R.id.home and closes the
        	  // screen without saving.
        	  if(item.getItemId() == android.R.id.home) {
        		  finish();
        		  break;
        	  }
        	  // Title match for the item added in onCreateOptionsMenu, which has no dedicated id.
        	  if(item.getTitle().equals("Save Changes"))
        		  EditShow();
        	  break;
      }
      return true;
  }
  
  @Override
  public void onResume() {
      super.onResume();
  }  
  
  
  public void LoadQualityLists() {
	  initialQualityList = (ListView)findViewById(R.id.sickbeard_addspecificshow_initial_quality_list);
	  // A tap mutates the SickbeardQualityItem in place and then redraws the list, so a later save
	  // reads the new state directly from the adapter.
	  initialQualityList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  {
		   public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id)
		   {
		       SickbeardQualityItem item = ((SickbeardQualityItem)initialQualityList.getAdapter().getItem(position));
		       item.IsChecked = !item.IsChecked;
		       if(initialQualityList.getAdapter() != null)
		    	   ((BaseAdapter) initialQualityList.getAdapter()).notifyDataSetChanged();
		   }
		});
	  archiveQualityList = (ListView)findViewById(R.id.sickbeard_addspecificshow_archive_quality_list);
	  archiveQualityList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  {
		   public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id)
		   {
		       SickbeardQualityItem item = ((SickbeardQualityItem)archiveQualityList.getAdapter().getItem(position));
		       item.IsChecked = !item.IsChecked;
		       if(archiveQualityList.getAdapter() != null)
		    	   ((BaseAdapter) archiveQualityList.getAdapter()).notifyDataSetChanged();
		   }
		});
	  // QualityName holds the enum's toString form, which UpdateQualityLists lowercases for
	  // matching and the Get...Qualities methods pass to QualityEnum.fromJson; the second argument
	  // is the label shown, and every row starts unchecked.
	  ArrayList<SickbeardQualityItem> initialQualities = new ArrayList<SickbeardQualityItem>();
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.SDTV.toString(), "SD TV", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.SDDVD.toString(), "SD DVD", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.HDTV.toString(), "HD TV", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.RAWHDTV.toString(), "RawHD TV", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDTV.toString(), "1080p HD TV", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.HDWEBDL.toString(), "720p WEB-DL", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDWEBDL.toString(), "1080p WEB-DL", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.HDBLURAY.toString(), "720p BluRay", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDBLURAY.toString(), "1080p BluRay", false));
	  initialQualities.add(new SickbeardQualityItem(QualityEnum.UNKNOWN.toString(), "Unknown", false));
	  // The archive list has the same rows as the initial list, minus SD TV.
	  ArrayList<SickbeardQualityItem> archiveQualities = new ArrayList<SickbeardQualityItem>();
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.SDDVD.toString(), "SD DVD", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.HDTV.toString(), "HD TV", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.RAWHDTV.toString(), "RawHD TV", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDTV.toString(), "1080p HD TV", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.HDWEBDL.toString(), "720p WEB-DL", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDWEBDL.toString(), "1080p WEB-DL", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.HDBLURAY.toString(), "720p BluRay", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.FULLHDBLURAY.toString(), "1080p BluRay", false));
	  archiveQualities.add(new SickbeardQualityItem(QualityEnum.UNKNOWN.toString(), "Unknown", false));
	  
	  SickbeardShowQualityListAdapter initialQualityAdapter = new SickbeardShowQualityListAdapter(this, R.id.sickbeard_addspecificshow_initial_quality_list, initialQualities);
	  initialQualityList.setAdapter(initialQualityAdapter);
	  
	  SickbeardShowQualityListAdapter archiveQualityAdapter = new SickbeardShowQualityListAdapter(this, R.id.sickbeard_addspecificshow_initial_quality_list, archiveQualities);
	  archiveQualityList.setAdapter(archiveQualityAdapter);
	  
	  // Called after the adapters are set, so the height can be worked out from the rows they
	  // supply.
	  Helpers.setListViewHeightBasedOnChildren(initialQualityList);
	  Helpers.setListViewHeightBasedOnChildren(archiveQualityList);
  }
  
  public void UpdateQualityLists() {
	  if(initialQualityList.getAdapter() == null || initialQualityList.getAdapter() == null) { return; }
	  int i;
	  // A row is ticked when the show's initial list contains its lowercased QualityName; this
	  // loop only ever sets rows to true and never clears them.
	  for(i = 0; i < initialQualityList.getAdapter().getCount(); i++) {
		  SickbeardQualityItem item = ((SickbeardQualityItem)initialQualityList.getAdapter().getItem(i));
		  if(show.qualityDetails.initial.contains(item.QualityName.toLowerCase())) {
			  item.IsChecked = true;
		  }
	  }
	  
	  // Same matching against the show's archive qualities.
	  for(i = 0; i < archiveQualityList.getAdapter().getCount(); i++) {
		  SickbeardQualityItem item = ((SickbeardQualityItem)archiveQualityList.getAdapter().getItem(i));
		  if(show.qualityDetails.archive.contains(item.QualityName.toLowerCase())) {
			  item.IsChecked = true;
		  }
	  }
	  // Redraw so that the ticks set above become visible.
	  if(initialQualityList.getAdapter() != null)
		  ((BaseAdapter)initialQualityList.getAdapter()).notifyDataSetChanged();
      if(archiveQualityList.getAdapter() != null)
	      ((BaseAdapter)archiveQualityList.getAdapter()).notifyDataSetChanged();
  }
  
  public void EditShow() {
	  // Returns before any dialog or task is created if no initial quality is ticked.
	  if(!AreAllSettingsValid()) return;
	
      // The dialog is indeterminate and cancelable; cancelling it cancels the task through the
      // listener set in onPreExecute.
      final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Saving Quality Changes... ", true,true);
      final SickbeardEditSpecificShowView view = this;
	  // The task yields either the Boolean from the API call or the exception message as a String,
	  // and onPostExecute tells them apart by type.
	  new AsyncTask<Integer, Void, Object>() {

          protected void onPreExecute() {
              final AsyncTask task = this;
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      task.cancel(true);
                  }
              });
          }
          
          @Override
          protected Object doInBackground(Integer... params) {
              Object output;
              try {
            	// The show id is passed as the tvdbid argument of showSetQuality.
            	final String tvdbid = show.id;
            	final EnumSet<QualityEnum> initial = GetInitialQualities();
            	// archive is null when no archive row is ticked, and it is passed on in that
            	// state.
            	final EnumSet<QualityEnum> archive = GetArchiveQualities();
            	final Boolean result = sickbeardApi.showSetQuality(tvdbid, initial, archive);
                output = result;
              } catch (Exception e) {
            	  // On failure, the message becomes the task's result so that the UI thread can
            	  // show it.
            	  final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            	  Log.e("Server fail: ", msg);
                  output = msg;
              }
              return output;
          }

          @Override
          protected void onPostExecute(Object result) {
        	  // Dismissed first, whatever the outcome.
        	  progressDialog.dismiss();
        	  // A String result means the call threw an exception; its message is shown as an
        	  // alert and the screen stays open.
        	  if(result instanceof String)
        	  {
        		  AppMsg.Show(view, (String)result, AppMsg.STYLE_ALERT);
        		  return;
        	  } 
	          Boolean message = (Boolean)result;
	          // On true, a toast is shown and the screen closes. On false, an alert is shown and
	          // the user can save again.
	          if(message)
	          {
	        	  Toast.makeText(getApplicationContext(), "Quality settings saved.", Toast.LENGTH_SHORT).show();
	        	  view.finish();
	          } else {
	        	  AppMsg.Show(view, "ERROR: Failed to save quality changes.  Try again?", AppMsg.STYLE_ALERT);
	          }
          }
      }.execute();
  }
  /**
   * Only the initial list is checked, so an empty archive selection is allowed. The loop visits
   * every row, and a toast explains a rejection.
   */
  private boolean AreAllSettingsValid()
  {
	  boolean qualityValid = false;
	  for(int i = 0; i < initialQualityList.getAdapter().getCount(); i++) {
		  SickbeardQualityItem item = ((SickbeardQualityItem)initialQualityList.getAdapter().getItem(i));
		  if(item.IsChecked) qualityValid = true;
	  }
	  if(!qualityValid) {
    	  Toast.makeText(getApplicationContext(), "You must choose a quality setting!", Toast.LENGTH_SHORT).show();
	  }
	  return qualityValid;
  }
  /**
   * Converts ticked rows with QualityEnum.fromJson and drops any row for which it returns null. It
   * relies on AreAllSettingsValid having found a ticked row, because EnumSet.copyOf throws
   * IllegalArgumentException on an empty list.
   */
  private EnumSet<QualityEnum> GetInitialQualities()
  {
	  ArrayList<QualityEnum> enums = new ArrayList<QualityEnum>();
	  for(int i = 0; i < initialQualityList.getAdapter().getCount(); i++) {
		  SickbeardQualityItem item = ((SickbeardQualityItem)initialQualityList.getAdapter().getItem(i));
		  if(item.IsChecked)
		  {
			Show.QualityEnum qEnum = Show.QualityEnum.fromJson(item.QualityName);
			if(qEnum != null) enums.add(qEnum);
		  }
	  }
	  EnumSet<QualityEnum> enumset = EnumSet.copyOf(enums);
	  return enumset;
  }
  /**
   * Same conversion for the archive list, but it returns null instead of calling copyOf when
   * nothing converts; for example, with no archive row ticked the server receives a null archive
   * set.
   */
  private EnumSet<QualityEnum> GetArchiveQualities()
  {
	  ArrayList<QualityEnum> enums = new ArrayList<QualityEnum>();
	  for(int i = 0; i < archiveQualityList.getAdapter().getCount(); i++) {
		  SickbeardQualityItem item = ((SickbeardQualityItem)archiveQualityList.getAdapter().getItem(i));
		  if(item.IsChecked)
		  {
			Show.QualityEnum qEnum = Show.QualityEnum.fromJson(item.QualityName);
			if(qEnum != null) enums.add(qEnum);
		  }
	  }
	  EnumSet<QualityEnum> enumset = null;
	  if(enums.size() > 0) enumset = EnumSet.copyOf(enums);
	  return enumset;
  }
}
