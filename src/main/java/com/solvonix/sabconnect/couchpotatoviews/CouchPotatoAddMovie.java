/*
 * Lets the user search CouchPotato for a movie by title, pick a result, and then either add it or
 * edit its existing entry with a chosen quality profile, category and title. onResume builds the
 * CouchPotato client from the global settings. The Enter key or the keyboard search action calls
 * SearchForMovie, which fills the results list. Tapping a result runs SeeIfAlreadyAdded, which
 * records any existing wanted or library entry in fields, then fetches quality profiles and
 * categories unless they are cached. Once both lists are non-null, ShowAddDialog builds spinners,
 * and its positive button calls AddMovie or EditMovie. Every background task returns either its
 * result or the exception message as a String, and onPostExecute branches on that type.
 */
package com.solvonix.sabconnect.couchpotatoviews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.couchpotatolistadapters.CouchPotatoAddMovieResultListAdapter;
import com.solvonix.sabconnect.cp.api.Category;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.ImdbSearchResultJson;
import com.solvonix.sabconnect.cp.api.InfoJson;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.cp.api.SearchResultsJson;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;

import java.util.ArrayList;
import java.util.List;

public class CouchPotatoAddMovie extends NZB360Activity {
	CouchPotato couchPotatoApi;
	ListView resultsListView;
	/**
	 * True while this activity believes it opened the soft keyboard. toggleSoftInput flips the
	 * keyboard rather than setting it, so onPause reads this flag to decide whether to toggle it
	 * back.
	 */
	Boolean keyboardShown = false;
	
	/**
	 * Caches that stay null until their fetch succeeds and then last for the activity's lifetime,
	 * so later taps skip the network calls. ShowAddDialog needs both to be non-null.
	 */
	List<ProfileJson> qualityProfiles = null;
	List<Category> categories = null;
	MaterialDialog addMovieDialog;
	/**
	 * Per-tap lookup state. SeeIfAlreadyAdded resets it, and ShowAddDialog and its positive
	 * callback read it to choose between the add and edit paths.
	 */
	String alreadyAddedText = "";
	Movie alreadyAddedMovie;
	enum AlreadyAddedStatus {InWanted, InLibrary, None};
	AlreadyAddedStatus alreadyAddedStatus = AlreadyAddedStatus.None;
	
	/**
	 * Shared by SeeIfAlreadyAdded, GetProfiles and GetCategories, and dismissed in ShowAddDialog.
	 * SearchForMovie, AddMovie and EditMovie show their own local dialogs that shadow this field.
	 */
	MaterialDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.couchpotato_addmovie_view);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if(toolbar != null) {
      setSupportActionBar(toolbar);
    }

    SetUpNavBar();
    this.getSupportActionBar().setTitle(GlobalSettings.NAME_COUCHPOTATO);
		Typeface robotoLightFontType = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");

		final TextView searchHeaderText = (TextView) findViewById(R.id.couchpotato_addmovie_searchheadertext);
		searchHeaderText.setTypeface(robotoLightFontType);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		HideHamburgerMenu();

		SetUpSearchBox();
		SetUpList();
		//Pop up keyboard
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the keyboard for the focused search box and sets the flag, so onPause later
		// toggles it closed.
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		keyboardShown = true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// Back on key-down closes the keyboard, so the flag is cleared to keep onPause from
		// toggling it again.
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				keyboardShown = false;
			}
			return super.dispatchKeyEvent(event);
		// Enter is consumed on both key-down and key-up, but the search runs only on key-down, so
		// one press starts exactly one search. Empty text gives a toast instead.
		case KeyEvent.KEYCODE_ENTER:
			if (action == KeyEvent.ACTION_DOWN) {
				EditText searchTextBox = (EditText) findViewById(R.id.couchpotato_addmovie_searchtextbox);
				if(!(searchTextBox.getText() != null && searchTextBox.getText().length() > 0))
				{
					Toast.makeText(getApplicationContext(), "Please enter a movie title.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					SearchForMovie(searchTextBox.getText().toString());
				}
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates nothing and does not call the superclass. It only reports the menu as handled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.home_menu_about:
			Intent intent = new Intent(this, AboutView.class);
			startActivity(intent);
			break;
		case R.id.home_menu_sendfeedback:
			Intent sendFeedbackIntent = new Intent(this, SendFeedback.class);
			startActivity(sendFeedbackIntent);
		break;
		case R.id.home_menu_settings:
			Intent settingsIntent = new Intent(this, SettingsLauncherView.class);
			startActivity(settingsIntent);
			break;
		default:
			// The toolbar Up arrow closes this screen. Every branch returns true.
			if (item.getItemId() == android.R.id.home) this.finish();
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Hides the keyboard only when this activity opened it, since toggling an already hidden
		// keyboard could show it.
		if(keyboardShown){
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// If CouchPotato is off, replaces the whole task with NZBView instead of building a
		// client.
		if(!SettingsLauncherView.IsCouchPotatoEnabled(this, true))
		{
			Intent intent = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		}
		else
		{
			// The client is rebuilt on every resume, so changed settings apply after returning
			// from the settings screen. The host address is resolved first because GetUrlAndAuth
			// reads COUCHPOTATO_IP_ADDRESS. Any failure, such as a non-numeric port making
			// parseInt throw, lands in the catch, which shows a toast and closes the activity.
			NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);
			try{
				SickbeardPortDirResult portAndDir = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
				UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
				couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, authInfo.URL, Integer.parseInt(portAndDir.port), portAndDir.dir, GlobalSettings.COUCHPOTATO_API_KEY, authInfo.User, authInfo.Pass);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	public void SetUpSearchBox(){
		
		final EditText searchTextBox = (EditText) findViewById(R.id.couchpotato_addmovie_searchtextbox);
		searchTextBox.setText("");
		searchTextBox.requestFocus();		
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event){
				boolean handled = false;
				// Only the search action is handled. Other actions return false, so default editor
				// handling still runs. The keyboard is hidden even when the text was empty.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(!(searchTextBox.getText() != null && searchTextBox.getText().length() > 0))
					{
						Toast.makeText(getApplicationContext(), "Please enter a movie title.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						SearchForMovie(searchTextBox.getText().toString());
					}
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					keyboardShown = false;
					handled = true;
				}
				return handled;
			}
		});
		
	}
	
	public void SetUpList()
	{
		resultsListView = (ListView) findViewById(R.id.couchpotato_addmovie_resultslist);
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each adapter item is an InfoJson taken from the search result's movies list.
				InfoJson mov = (InfoJson) resultsListView.getAdapter().getItem(position);
				SeeIfAlreadyAdded(mov);
			}
			
		});
	}
	
	public void SearchForMovie(final String searchQuery)
	{
		// Cancelling this dialog cancels the task. An AsyncTask cancelled this way runs
		// onCancelled instead of onPostExecute, so no toast or list update follows.
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Searching for \"" + searchQuery + "\"").progress(true, 0).show();
		
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... args0)
			{
				Object output = null;
				try
				{
					output = couchPotatoApi.movieSearch(searchQuery);
				}catch(Exception ex){
					// Errors travel as their message String. If the message is null, result is
					// null, the String check fails, the cast yields null, and the user sees the
					// "no results" toast.
					output = ex.getMessage();
				}
				return output;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				progressDialog.dismiss();
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else
				{
					SearchResultsJson searchResult = (SearchResultsJson)result;
					if(searchResult != null)
					{
						// A null or empty movies list is reported as "not found" rather than
						// clearing the list, so earlier results stay visible.
						if(searchResult.movies != null && searchResult.movies.size() > 0)
							LoadResultsListWithContent(searchResult);
						else
							Toast.makeText(getApplicationContext(), "Could not find movies named \"" + searchQuery + "\"", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "ERROR: no results?", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}.execute();
	}

	public void LoadResultsListWithContent(SearchResultsJson results)
	{
		// Assumes results.movies is an ArrayList at runtime. Any other List type throws
		// ClassCastException here.
		resultsListView.setAdapter(new CouchPotatoAddMovieResultListAdapter(this,  R.id.couchpotato_addmovie_resultslist, (ArrayList<InfoJson>)results.movies));
	}
	
	/**
	 * Kept in fields so the dialog's positive callback can read the selections after ShowAddDialog
	 * has returned.
	 */
	private Spinner qualitySpinner = null;
	private Spinner categorySpinner = null;
	private Spinner titleSpinner = null;
	private void GetProfiles(final InfoJson movie)
	{
		// Reuses the dialog shown by SeeIfAlreadyAdded and only changes its message.
		progressDialog.setContent("Getting quality profiles...");
		
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				// Replaces the listener that SeeIfAlreadyAdded installed, so cancelling now
				// cancels this fetch and no longer finishes the activity. When both fetches start,
				// GetCategories runs its onPreExecute last and owns the listener.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... string)
			{
				Object output = null;
				try
				{
					output = couchPotatoApi.profileList();
					List<ProfileJson> outputList = (List<ProfileJson>) output;
					// Drop hidden profiles
					for(int i = 0; i < outputList.size(); i++) {
						if(outputList.get(i).hide != null)
						{
							if(outputList.get(i).hide == true)
							{
								outputList.remove(i);
								i--;
							}
						}
					}
				}catch(Exception ex){
					output = ex.getMessage();
				}
				return output;				
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				progressDialog.dismiss();
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else
				{
					qualityProfiles = (List<ProfileJson>)result;
					// The two fetches can finish in either order. Whichever finishes second sees
					// both lists non-null and opens the dialog, and the first only stores its
					// list. An empty profile list blocks the dialog, because the positive callback
					// indexes qualityProfiles by spinner position.
					if(qualityProfiles != null && categories != null)
					{
						if(qualityProfiles.size() > 0)
						{
							ShowAddDialog(movie);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve quality profiles.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute();
	}
	
	private void GetCategories(final InfoJson movie)
	{
		progressDialog.setContent("Getting Categories...");
		
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... string)
			{
				Object output = null;
				try
				{
					output = couchPotatoApi.categoryList();
				}catch(Exception ex){
					output = ex.getMessage();
				}
				return output;				
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				progressDialog.dismiss();
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else
				{
					categories = (List<Category>)result;
					if(categories != null && qualityProfiles != null)
					{
						// Checks the profile count, not the category count. An empty category list
						// still leaves the "None" entry, so it does not block the dialog.
						if(qualityProfiles.size() > 0)
						{
							ShowAddDialog(movie);
						}
						else
						{
							Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve categories.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute();
	}
	
	private void SeeIfAlreadyAdded(final InfoJson movie)
	{
		// Cleared so a previous tap's wanted or library status cannot carry into this dialog. A
		// null text later hides the banner.
		alreadyAddedText = null;
		alreadyAddedMovie = null;
		alreadyAddedStatus = AlreadyAddedStatus.None;
		progressDialog = new MaterialDialog.Builder(this).content("Checking if already added...").progress(true, 0).show();

    final CouchPotatoAddMovie activity = this;
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				// Cancelling during the lookup also closes the whole screen. The fetches started
				// afterwards replace this listener.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
            activity.finish();
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... string)
			{
				Object output = null;
				try
				{
					// Looks the movie up by its IMDb id to find an existing wanted or library
					// entry.
					output = couchPotatoApi.movieSearchImdb(movie.imdb);
				}catch(Exception ex){
					Log.e("Server fail: ", String.valueOf(ex.getMessage()));
					output = ex.getMessage();
				}
				return output;				
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				// A lookup error only shows a toast. The flow continues as if the movie were new,
				// and the progress dialog stays open for the fetches or ShowAddDialog to close.
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else
				{
					ImdbSearchResultJson results = (ImdbSearchResultJson)result;
					if(results != null && results.getMovie().size() > 0)
					{
						// Only the first match is used. Wanted is checked before library, so an
						// entry present in both is edited as wanted.
						if(results.getMovie().get(0).getInWanted() != null)
						{
							alreadyAddedText = results.getMovie().get(0).getInWanted().getTitle() + " is already in your wanted list.";
							alreadyAddedMovie = results.getMovie().get(0);
							alreadyAddedStatus = AlreadyAddedStatus.InWanted;
						}
						else if(results.getMovie().get(0).getInLibrary() != null)
						{
							alreadyAddedText = results.getMovie().get(0).getInLibrary().getTitle() + " is already in your library.";
							alreadyAddedMovie = results.getMovie().get(0);
							alreadyAddedStatus = AlreadyAddedStatus.InLibrary;
						}
					}
				}
				// Starts only the fetches whose cache is empty. If one list is cached, only the
				// other fetch runs, and its onPostExecute opens the dialog.
				if(qualityProfiles == null)
				{
					GetProfiles(movie);
				}
				
				if(categories == null)
				{
					GetCategories(movie);
				}
				
				// Runs only when both lists were already cached. If a fetch was just started, its
				// list is still null here because results arrive in later main-thread callbacks,
				// so the dialog never opens twice.
				if(categories != null && qualityProfiles != null)
				{
					if(qualityProfiles.size() > 0)
					{
						ShowAddDialog(movie);
					}
					else
					{
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve quality profiles.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}.execute();
	}
	
	public void ShowAddDialog(InfoJson movie)
	{
		progressDialog.dismiss();
		String addEditTitleText = "";
		String addEditButtonText = "";
		// An existing entry switches the title and button to edit wording.
		if(alreadyAddedMovie != null)
		{
			addEditTitleText = "Edit " + movie.originalTitle;
			addEditButtonText = "Save Changes";
		}
		else
		{
			addEditTitleText = movie.originalTitle;
			addEditButtonText = "Add Movie";
		}
		addMovieDialog = new MaterialDialog.Builder(this)
		.customView(R.layout.couchpotato_addmovie_dialog, true)
		.positiveText(addEditButtonText)
		.negativeText("Cancel")		
		.callback(new MaterialDialog.ButtonCallback()
		{
			@Override
			public void onPositive(MaterialDialog dialog)
			{
				// Non-pro users are sent to the upgrade screen, and nothing is added or edited.
				if(!GlobalSettings.IS_PRO)
				{
					Intent intent = new Intent(getApplicationContext(), GoProView.class);
					startActivity(intent);
					return;
				}
				// Spinner positions match qualityProfiles indexes one to one, because profileNames
				// is built in the same order.
				int qualityPos = qualitySpinner.getSelectedItemPosition();
				String qualId = qualityProfiles.get(qualityPos).id;
				int categoryPos = categorySpinner.getSelectedItemPosition();
				String catId;
				// Position 0 is the "None" entry
				if(categoryPos == 0)
				{
					catId = "";
				}
				else
				{
					catId = categories.get(categoryPos-1).get_id();
				}
				addMovieDialog.dismiss();
				keyboardShown = false;
				// Editing uses the existing entry's id and title from the lookup and ignores the
				// title spinner. Adding uses the IMDb id and the title picked in the spinner.
				if(alreadyAddedMovie != null)
				{
					if(alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted))
					{
						EditMovie(qualId, catId, alreadyAddedMovie.getInWanted().getId(), alreadyAddedMovie.getInWanted().getTitle());
					}
					else if(alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
					{
						EditMovie(qualId, catId, alreadyAddedMovie.getInLibrary().getId(), alreadyAddedMovie.getInLibrary().getTitle());
					}
				}
				else
				{
					AddMovie(qualId, catId, movie.imdb, (String)titleSpinner.getSelectedItem());
				}
			}
		})
		.build();
		
		
		
		titleSpinner = (Spinner) addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnertitle);
		// Offers the result's alternate titles. The chosen one becomes the title sent by AddMovie.
		final ArrayAdapter<String> titleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, movie.titles);
		titleSpinner.setAdapter(titleAdapter);
		
		List<String> profileNames = new ArrayList<String>();
		// Preselects the existing entry's profile and defaults to the first one. There is no
		// break, so if several ids match, the last match wins.
		int currentQualIndex = 0;
		for(int i = 0; i < qualityProfiles.size(); i++)
		{
			profileNames.add(qualityProfiles.get(i).label);
			if(alreadyAddedMovie != null)
			{
				if(alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted))
				{
					if(qualityProfiles.get(i).id.equals(alreadyAddedMovie.getInWanted().getProfileId()))
					{
						currentQualIndex = i;
					}
				}
				if(alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
				{
					if(qualityProfiles.get(i).id.equals(alreadyAddedMovie.getInLibrary().getProfileId()))
					{
						currentQualIndex = i;
					}
				}
			}
		}
		qualitySpinner = (Spinner) addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnerquality);
		final ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, profileNames);
		qualitySpinner.setAdapter(qualityAdapter);
		qualitySpinner.setSelection(currentQualIndex);
		
		List<String> cateogoryNames = new ArrayList<>();
		int currentCategoryIndex = 0;
		// "None" takes spinner index 0, so categories index i is shown at i+1. The loop stops at
		// the first matching id.
		cateogoryNames.add("None");
		for(int i = 0; i < categories.size(); i++)
		{
			cateogoryNames.add(categories.get(i).getLabel());
			if(alreadyAddedMovie != null)
			{
				if(alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted))
				{
					if(categories.get(i).get_id().equals(alreadyAddedMovie.getInWanted().getCategoryId()))
					{
						currentCategoryIndex = i+1;
						break;
					}
				}
				if(alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
				{
					if(categories.get(i).get_id().equals(alreadyAddedMovie.getInLibrary().getCategoryId()))
					{
						currentCategoryIndex = i+1;
						break;
					}
				}
			}
		}
		categorySpinner = (Spinner) addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnercategory);
		final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cateogoryNames);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setSelection(currentCategoryIndex);
		
		TextView alreadyAddedTextView = (TextView) addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_alreadyadded);
		// The banner shows only when the lookup found an entry. Otherwise the text is null and the
		// view is removed from layout.
		if(alreadyAddedText != null && alreadyAddedText.length() > 0)
		{
			alreadyAddedTextView.setText(alreadyAddedText);
		}
		else {
			alreadyAddedTextView.setVisibility(View.GONE);
		}
		
		addMovieDialog.show();
	}
	
	public void AddMovie(final String profileId, final String categoryID, final String imdb, final String title)
	{
		// Local dialog whose cancel cancels the add task. A task cancelled this way skips
		// onPostExecute.
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Adding " + title + "...").progress(true, 0).show();
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... args0)
			{
				Object output = null;
				try
				{
					// Success is signalled with Boolean true so onPostExecute can tell it apart
					// from an error message String. A null message matches neither branch, so
					// nothing is shown.
					couchPotatoApi.movieAdd(profileId, categoryID, imdb, title);
					output = true;
				}catch(Exception ex){
					output = ex.getMessage();
				}
				return output;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				progressDialog.dismiss();
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else if(result instanceof Boolean)
				{
					Toast.makeText(getApplicationContext(), title + " added successfully!", Toast.LENGTH_SHORT).show();
					// Sets the shared ActivitiesBridge.needsUpdate flag after a successful add.
					// EditMovie leaves it unchanged.
					ActivitiesBridge.needsUpdate = true;
				}
			}
			
		}.execute();
	}
	
	public void EditMovie(final String profileId, final String categoryID, final String id, final String title)
	{
		final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Editing movie...").progress(true, 0).show();
		new AsyncTask<Integer, Void, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				final AsyncTask task = this;
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            task.cancel(true);
          }
        });
			}
			
			@Override
			protected Object doInBackground(Integer... args0)
			{
				Object output = null;
				try
				{
					// Edits by the entry's own id from the lookup, not by IMDb id. Results are
					// reported the same way as in AddMovie.
					couchPotatoApi.movieEdit(profileId, categoryID, id, title);
					output = true;
				}catch(Exception ex){
					output = ex.getMessage();
				}
				return output;
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				progressDialog.dismiss();
				if(result instanceof java.lang.String)
				{
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else if(result instanceof Boolean)
				{
					Toast.makeText(getApplicationContext(), "Movie edited successfully!", Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
}
