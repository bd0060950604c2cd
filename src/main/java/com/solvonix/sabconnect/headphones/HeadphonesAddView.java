/*
 * Lets the user search Headphones for artists and albums and add a chosen result. The Enter key or
 * the keyboard's search action calls Search, which runs both API searches on a background task and
 * stores the lists in the two result fields. LoadResultsListWithContent merges those lists into
 * SearchResultItem rows for the ListView. Tapping a row asks for confirmation and then calls
 * AddItem. A successful add sets ActivitiesBridge.needsUpdate and closes the screen, and onPause
 * cancels every task held in asyncTasks.
 */
package com.solvonix.sabconnect.headphones;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.headphonesapi.AlbumSearchResult;
import com.solvonix.sabconnect.headphonesapi.ArtistSearchResult;
import com.solvonix.sabconnect.headphonesapi.HeadphonesAPI;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesSearchResultsListAdapter;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.NZB360Activity;

import java.util.ArrayList;
import java.util.List;

public class HeadphonesAddView extends NZB360Activity {
  Boolean hasLoaded = false;
  /**
   * Written on the background thread in Search and read afterwards in onPostExecute and
   * LoadResultsListWithContent; null whenever the API returns null.
   */
  ArrayList<ArtistSearchResult> artistSearchResults;
  ArrayList<AlbumSearchResult> albumSearchResults;

  ListView resultsListView;

  /**
   * AddItem registers its tasks here so onPause can cancel them; the list is emptied on every
   * pause.
   */
  List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.headphones_add_view);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    SetUpNavBar();

    Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

    TextView tv = (TextView) findViewById(R.id.headphones_add_searchheadertext);
    tv.setTypeface(robotoLightFontType);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    HideHamburgerMenu();

    SetUpSearchBox();
    SetUpList();

    // Opens the soft keyboard straight away, since SetUpSearchBox has already focused the empty
    // search box.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean consumed = false;
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    switch (keyCode) {
    // Enter is consumed on both key-down and key-up so it never reaches default handling; the
    // search runs only on key-down, so one press starts one search.
    case KeyEvent.KEYCODE_ENTER:
      if (action == KeyEvent.ACTION_DOWN) {
        EditText searchTextBox = (EditText) findViewById(R.id.headphones_add_searchtextbox);
        if (searchTextBox.getText() != null && searchTextBox.getText().length() > 0)
          Search(searchTextBox.getText().toString().trim());
        else
          Toast.makeText(getApplicationContext(), "Please enter a artist.", Toast.LENGTH_SHORT).show();
      }
      consumed = true;
      break;
    default:
      consumed = super.dispatchKeyEvent(event);
      break;
    }
    return consumed;
  }

  /**
   * Inflates nothing and returns true, so the only selection that normally arrives is the Up arrow
   * enabled in onCreate.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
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
      // The Up arrow toggles the keyboard and then closes this screen.
      if (item.getItemId() == android.R.id.home) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        finish();
      }
      break;
    }

    return true;
  }

  @Override
  public void onResume() {

    super.onResume();
    // Once needsUpdate is set, for example by a successful AddItem, this screen closes on resume
    // instead of showing stale results.
    if (ActivitiesBridge.needsUpdate) {
      finish();
    }

  }

  @Override
  public void onPause() {

    super.onPause();
    // cancel(true) may interrupt a running task; clearing afterwards keeps finished or cancelled
    // tasks from piling up across pauses.
    for (int i = 0; i < asyncTasks.size(); ++i) {
      if (!asyncTasks.get(i).isCancelled())
        asyncTasks.get(i).cancel(true);
    }
    asyncTasks.clear();

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  public void SetUpSearchBox() {
    final EditText searchTextBox = (EditText) findViewById(R.id.headphones_add_searchtextbox);
    // Starts with an empty, focused box so typing goes straight into the query.
    searchTextBox.setText("");
    searchTextBox.requestFocus();

    searchTextBox.setOnEditorActionListener(new OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's search action triggers a search; other editor actions return false
        // and keep their default behaviour.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if (searchTextBox.getText() != null && searchTextBox.getText().length() > 0)
            Search(searchTextBox.getText().toString().trim());
          else
            Toast.makeText(getApplicationContext(), "Please enter a artist.", Toast.LENGTH_SHORT).show();

          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
          handled = true;
        }
        return handled;
      }
    });

  }

  /**
   * Gives the anonymous listeners and tasks below a reference to the activity for dialogs and
   * finish().
   */
  HeadphonesAddView activity = this;

  public void SetUpList() {
    resultsListView = (ListView) findViewById(R.id.headphones_add_resultslist);
    resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row comes from the adapter built in LoadResultsListWithContent, so Type is either
        // "Artist" or "Album".
        final SearchResultItem item = (SearchResultItem) resultsListView.getAdapter().getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);

        if (item.Type.equals("Artist"))
          builder.setTitle("Add Artist");
        else
          builder.setTitle("Add Album");

        if (item.Type.equals("Artist"))
          builder.setMessage("Are you sure you want to add artist \"" + item.Title + "\" to Headphones?");
        else
          builder.setMessage("Are you sure you want to add album \"" + item.Title + "\" to Headphones?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            AddItem(item);
          }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
      }
    });
  }

  public void Search(final String searchQuery) {
    // Indeterminate and cancelable; cancelling the dialog cancels the task through the listener
    // set in onPreExecute.
    final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Searching for \"" + searchQuery + "\"", true, true);
    AsyncTask<Integer, Void, Object> asyncTask = new AsyncTask<Integer, Void, Object>() {
      protected void onPreExecute() {
        final AsyncTask a = this;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            a.cancel(true);
          }
        });
      }

      protected Object doInBackground(Integer... obj) {
        Object returnData;
        try {
          // The searches run in sequence; if the artist search throws, the album search is skipped
          // and both fields keep their previous values.
          artistSearchResults = HeadphonesAPI.searchArtist(searchQuery);
          albumSearchResults = HeadphonesAPI.searchAlbum(searchQuery);
          // Success is marked by a Boolean and failure by the exception message, so onPostExecute
          // tells them apart by type.
          returnData = Boolean.valueOf(true);
        } catch (Exception e) {
          returnData = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return returnData;
      }

      protected void onPostExecute(Object result) {
        progressDialog.dismiss();

        // A String result is shown as a toast; an exception with a null message is reported by its
        // description instead.
        if (result instanceof String) {
          Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
          return;
        }

        // For example, an empty artist list with two albums loads the list, while two null or two
        // empty lists both show the not-found message.
        if (artistSearchResults == null && albumSearchResults == null)
          AppMsg.Show(resultsListView, "Could not find show artist or album \"" + searchQuery + "\"", AppMsg.STYLE_CONFIRM);
        else if ((artistSearchResults != null && artistSearchResults.size() > 0) || (albumSearchResults != null && albumSearchResults.size() > 0))
          LoadResultsListWithContent();
        else
          AppMsg.Show(resultsListView, "Could not find show artist or album \"" + searchQuery + "\"", AppMsg.STYLE_CONFIRM);
      }
    };
    // The Integer parameters are never read; the query reaches the task through the captured
    // searchQuery.
    asyncTask.execute(new Integer[] {});
  }

  public void LoadResultsListWithContent() {
    // Artists are added before albums, so artist rows always come first.
    ArrayList<SearchResultItem> resultItems = new ArrayList<SearchResultItem>();

    if (artistSearchResults != null && artistSearchResults.size() > 0)
      for (int i = 0; i < artistSearchResults.size(); ++i) {
        SearchResultItem item = new SearchResultItem();
        item.Type = "Artist";
        item.Title = artistSearchResults.get(i).name;
        // Strips the name from uniquename, so a name "X" with uniquename "X (band)" gives the
        // description " (band)".
        item.Description = artistSearchResults.get(i).uniquename.replace(artistSearchResults.get(i).name, "");
        item.id = artistSearchResults.get(i).id;
        resultItems.add(item);
      }

    if (albumSearchResults != null && albumSearchResults.size() > 0)
      for (int i = 0; i < albumSearchResults.size(); ++i) {
        SearchResultItem item = new SearchResultItem();
        item.Type = "Album";
        item.Title = albumSearchResults.get(i).title;
        item.Description = albumSearchResults.get(i).uniquename;
        item.id = albumSearchResults.get(i).albumid;
        resultItems.add(item);
      }

    // A new adapter replaces the old one, so each search replaces the previous results.
    HeadphonesSearchResultsListAdapter searchResultsAdapter = new HeadphonesSearchResultsListAdapter(this, R.id.headphones_add_resultslist, resultItems);
    resultsListView.setAdapter(searchResultsAdapter);
  }

  private void AddItem(final SearchResultItem item) {
    // Users who are not pro are sent to GoProView and nothing is added.
    if (GlobalSettings.IS_PRO == false) {
      Intent i = new Intent(this, GoProView.class);
      startActivity(i);
      return;
    }

    // Produces a message such as Adding artist "X" from the lower-cased Type.
    final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Adding " + item.Type.toLowerCase() + " \"" + item.Title + "\"", true, true);
    AsyncTask<Integer, Void, Object> asyncTask = new AsyncTask<Integer, Void, Object>() {
      protected void onPreExecute() {
        final AsyncTask a = this;
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            a.cancel(true);
          }
        });
      }

      protected Object doInBackground(Integer... obj) {
        Object returnData;
        try {
          // Only "Album" calls addAlbum; any other Type is added as an artist.
          if (item.Type.equals("Album"))
            returnData = HeadphonesAPI.addAlbum(item.id);
          else
            returnData = HeadphonesAPI.addArtist(item.id);
        } catch (Exception e) {
          returnData = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return returnData;
      }

      protected void onPostExecute(Object result) {
        progressDialog.dismiss();

        // Any Boolean, true or false, is treated as success: it flags other screens for refresh
        // and closes this one.
        if (result != null && result instanceof Boolean) {
          Toast.makeText(getApplicationContext(), item.Title + " added successfully.", Toast.LENGTH_SHORT).show();
          // Signal that other views need to refresh
          ActivitiesBridge.needsUpdate = true;
          activity.finish();
        } else if (result != null && result instanceof String) {
          String failMessage = (String) result;
          AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
        }
      }
    };
    asyncTask.execute(new Integer[] {});
    // Registered after it starts so onPause can cancel an add that is still in flight.
    asyncTasks.add(asyncTask);
  }
}
