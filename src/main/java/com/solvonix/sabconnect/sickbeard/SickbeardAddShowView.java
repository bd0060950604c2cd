/*
 * Lets the user type a TV show title, runs a SickBeard TVDB search for it on a background thread
 * and lists the matches; tapping a match opens SickbeardAddSpecificShowView. onCreate builds the
 * SickBeard client from GlobalSettings and then wires the search box and list, so SearchForShow
 * and the click listener rely on onCreate having run first. A search starts from either the
 * keyboard's search action or an Enter key press; both read the same EditText and call
 * SearchForShow. Each successful search replaces the list adapter, and the chosen item reaches the
 * next screen through ActivitiesBridge rather than the Intent extras.
 */
package com.solvonix.sabconnect.sickbeard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardAddShowResultsListAdapter;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.sickbeard.LanguageEnum;
import org.sickbeard.SearchResult;
import org.sickbeard.SearchResults;
import org.sickbeard.SickBeard;

public class SickbeardAddShowView extends NZB360Activity {
	
    TextView titleView;
    ListView resultsListView;
    Boolean hasLoaded = false;
    
    /**
     * Built once in onCreate and used from the AsyncTask's background thread in SearchForShow.
     */
    SickBeard sickbeardApi;
    
	// UI Methods
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Port and directory come from parsing the port setting, while URL and credentials come
        // from the IP address setting; both parsed parts feed the SickBeard constructor below.
        SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
        UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
        sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY, GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);

        // Must precede every findViewById call below, or they would find nothing.
        setContentView(R.layout.sickbeard_addshow_view);
        
        // The toolbar is optional in the layout; when absent no support action bar is set from it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
          setSupportActionBar(toolbar);
       }
        SetUpNavBar();

        // Setting up the ImageLoader instance
        ImageLoader imageLoader = ImageLoader.getInstance();
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/Android/data/com.solvonix.sabconnect/cache/");
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder
                (getApplicationContext()). // Storing cache files in app's data directory
                discCache(new LimitedAgeDiscCache(cacheDir, 7889231L)). // Cache files get deleted some time after about 3 months.
                memoryCache(new WeakMemoryCache()). // Deleting from memory cache as soon as no longer used by the program.
                build(); // End builder
        // Runs on every onCreate, so each visit to this screen re-applies this configuration to
        // the shared ImageLoader singleton.
        imageLoader.init(imageConfig); // Initialized with our configuration
        
        getSupportActionBar().setTitle(GlobalSettings.NAME_SICKBEARD);
        
        Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        
        titleView = (TextView) findViewById(R.id.sickbeard_addshow_searchheadertext);
        titleView.setTypeface(robotoLightFontType);

        SetupDropdownServiceSelector();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation replaces the drawer icon here; pressing it is handled in
        // onOptionsItemSelected by finishing the activity.
        HideHamburgerMenu();
        
        SetUpSearchBox();
        SetUpList();
        
		// Forces the soft keyboard open so the user can type straight into the focused search box.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    
    private void SetupDropdownServiceSelector()
    {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated; returning true still lets the action bar show.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      	case R.id.home_menu_about: 
        {
       	 	Intent intent = new Intent(this, AboutView.class);
       	 	startActivity(intent);
       	 	return true;
        }
        case R.id.home_menu_sendfeedback:
        {
       	 	Intent intent = new Intent(this, SendFeedback.class);
       	 	startActivity(intent);
       	 	return true;
        }
        case R.id.home_menu_settings: {
             Intent intent = new Intent(this, SettingsLauncherView.class);
             startActivity(intent);
             return true;
        }
        default:
        // The Up arrow arrives with the platform's android.R.id.home id; finishing returns to the
        // previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
          } else
		handled = super.onOptionsItemSelected(item);
        break;
      }
      return handled;
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard opened in onCreate so it does not stay up over the next screen.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
    
    @Override
    public void onResume() 
    {        
        super.onResume();
        // When another screen has flagged that data changed, this screen closes itself on return
        // instead of showing stale results.
        if(ActivitiesBridge.needsUpdate)
        	this.finish();
    }
    
    public void SetUpSearchBox()
    {
		final EditText searchTextBox = (EditText) findViewById(R.id.sickbeard_addshow_searchtextbox);
	   	// Focus goes to the box before onCreate forces the keyboard open, so typed text lands
	   	// here.
	   	searchTextBox.requestFocus();
	   	searchTextBox.setText("");
	   	searchTextBox.setOnEditorActionListener(
	   	    new EditText.OnEditorActionListener() {
	   	        @Override
	   	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	   	            boolean handled = false;
	   	            // Only the keyboard's search action is consumed; other editor actions fall
	   	            // through as unhandled.
	   	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	   	            	// An empty box shows a toast and skips the network call; the keyboard is
	   	            	// hidden in both cases.
	   	            	if(searchTextBox.getText() == null || searchTextBox.getText().length() <= 0)
	   	            		Toast.makeText(getApplicationContext(), "Please enter a TV Show title.", Toast.LENGTH_SHORT).show();
	   	            	else
	   	            		SearchForShow(searchTextBox.getText().toString());
	   	            	
	   	            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	   	            	imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0); // Hides the soft keyboard
	   	            	handled = true;
	   	            }
	   	            return handled;
	   	        }
	   	    }); // End Search Box EditText
	} // End SetUpSearchBox()
    
    public void SetUpList()
    {
    	// List setup
		// Setting up the ResultsList ListView
    	resultsListView = (ListView) findViewById(R.id.sickbeard_addshow_resultslist);
		// The item at the tapped position comes from whatever adapter LoadResultsListWithContent
		// last set.
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
										final int position, long id) 
				{
					Intent toy = new Intent(getApplicationContext(), SickbeardAddSpecificShowView.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// The selected SearchResult is stored in ActivitiesBridge before the activity
					// starts, since the Intent carries no extras.
					ActivitiesBridge.setObject(resultsListView.getAdapter().getItem(position));
					startActivity(toy);
				}
		});
    } // End SetUpList()
    
    public void SearchForShow(final String searchQuery)
	{
		// The indeterminate dialog stays up until onPostExecute dismisses it or the user cancels
		// it.
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
         .content("Searching for \"" + searchQuery + "\"").progress(true, 0).show();
		
		new AsyncTask<Integer, Void, Object>() {       
            @Override
            protected void onPreExecute() {
                // The task reference is captured so the dialog's cancel listener can stop it; once
                // cancelled, AsyncTask skips onPostExecute.
                final AsyncTask task = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                    }
                });
            }
			
			@Override
			protected Object doInBackground(Integer... params) 
			{	Object searchResult;
				// Any exception is turned into its message, or its toString when the message is
				// null, so the result is either a SearchResults or a String.
				try{ searchResult = sickbeardApi.sbSearchTvDb(searchQuery, LanguageEnum.English); }
				catch(Exception ex)
				{ return ex.getMessage() != null ? ex.getMessage() : ex.toString(); }
				
				return searchResult;
			}
			protected void onPostExecute(Object result) 
			{
				progressDialog.dismiss();
				
				// A String result means the background search failed; the text is shown as an
				// alert under the title.
				if(result instanceof String)
        		{
					AppMsg.Show(titleView, (String)result, AppMsg.STYLE_ALERT);
					return;
        		}
				
				SearchResults searchResult = (SearchResults)result;
				// A non-null result with an empty list means the server answered but found
				// nothing, e.g. a search for "xyzzy" with zero matches shows the confirm-style
				// message.
				if(searchResult != null)
					if(searchResult.results.size() > 0)
						LoadResultsListWithContent(searchResult.results);
					else
						AppMsg.Show(resultsListView, "Could not find show named \"" + searchQuery + "\"", AppMsg.STYLE_CONFIRM);
				else
					AppMsg.Show(resultsListView, "ERROR: no results?", AppMsg.STYLE_ALERT);
			}
		}.execute();
	}
	
    public void LoadResultsListWithContent(ArrayList<SearchResult> sbsList)
	{
    	// A new adapter is built for each search, so earlier results are dropped rather than
    	// merged.
    	SickbeardAddShowResultsListAdapter adapter = new SickbeardAddShowResultsListAdapter(this, R.id.sickbeard_addshow_resultslist, sbsList);
		resultsListView.setAdapter(adapter);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int action = event.getAction();
		// Starts true so the Enter case reports the event consumed on both key down and key up.
		boolean toReturn = true;
	    int keyCode = event.getKeyCode();
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_ENTER:
	        {
	        	// Searching only on ACTION_DOWN keeps one Enter press from starting two searches,
	        	// since the up event also reaches this method.
	        	if (action == KeyEvent.ACTION_DOWN) 
	        	{
	        		EditText searchTextBox = (EditText) findViewById(R.id.sickbeard_addshow_searchtextbox);
	        		if(searchTextBox.getText() == null || searchTextBox.getText().length() <= 0)
	        			Toast.makeText(getApplicationContext(), "Please enter a TV Show title.", Toast.LENGTH_SHORT).show();
	        		else
	        			SearchForShow(searchTextBox.getText().toString());	
	        	}
	        	break;
	        } 
	        default:
	        	// Every key other than Enter keeps its normal handling.
	        	toReturn = super.dispatchKeyEvent(event);
	    }
	    return toReturn;
	}
}
