/*
 * Lets the user search the NzbDrone server for a TV series and add one with chosen options.
 * onCreate starts two background requests that fill the qualities and rootFolders fields. A
 * search, started from the keyboard's search action or the Enter key, loads lookup results into
 * the list. Tapping a result opens a dialog that can only be built once both fields are loaded;
 * its widgets are kept in fields that its positive callback reads and passes to AddShow. AddShow
 * edits the series' raw JSON and posts it, and on success sets ActivitiesBridge.needsUpdate and
 * finishes.
 */
package com.solvonix.sabconnect.nzbdroneviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Quality;
import com.solvonix.sabconnect.nzbdroneapi.RootFolder;
import com.solvonix.sabconnect.nzbdroneapi.Season;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdronelistadapters.NZBDroneAddShowResultsListAdapter;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NzbDroneAddShowView extends NZB360Activity {
  TextView titleView;
  /**
   * Set when onCreate forces the soft keyboard open, and cleared when the keyboard is dismissed by
   * a search, the back key or an add, so onPause only sends a hide toggle while the forced
   * keyboard may still be up.
   */
  Boolean keyboardShown = false;
  ListView resultsListView;
  /**
   * Stays null until the RootFolder request succeeds; ShowAddDialog refuses to open while it is
   * null.
   */
  ArrayList<RootFolder> rootFolders;
  /**
   * Kept in the order the server returned; the quality spinner lists it reversed, so a spinner
   * position must be mapped back before indexing here.
   */
  ArrayList<Quality> qualities;

  /**
   * These widgets are reassigned each time ShowAddDialog builds a dialog, so the positive callback
   * always reads the widgets of the most recently built dialog.
   */
  private Spinner qualitySpinner = null;
  private Spinner typeSpinner = null;
  private Spinner startingSeasonSpinner = null;
  private Spinner rootFolderSpinner = null;
  private CheckBox seasonFolderCheckbox = null;

  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.nzbdrone_addshow_view);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    SetUpNavBar();
    ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

    // Image cache files live in the app's own cache directory; LimitedAgeDiscCache drops files
    // older than the given age, and WeakMemoryCache lets bitmaps be collected under memory
    // pressure.
    File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/Android/data/com.solvonix.sabconnect/cache/");
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .discCache(new LimitedAgeDiscCache(cacheDir, 7889231L))
        .memoryCache(new WeakMemoryCache())
        .build();
    // ImageLoader is a singleton, so this configuration applies to every later use of it,
    // including the results list adapter if it loads posters.
    imageLoader.init(config);

    titleView = (TextView)  findViewById(R.id.nzbdrone_addshow_searchheadertext);
    Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    ((TextView) findViewById(R.id.nzbdrone_addshow_searchheadertext)).setTypeface(robotoLightFontType);
    this.getSupportActionBar().setTitle(GlobalSettings.NAME_NZBDRONE);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    HideHamburgerMenu();
    SetUpSearchBox();
    SetUpList();
    // Both requests run asynchronously, so the user may tap a result before either has finished;
    // ShowAddDialog checks for that.
    GetQualityProfiles();
    GetRootPath();
    InputMethodManager imm = (InputMethodManager)this.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED opens the keyboard so the focused search box can be typed into at once;
    // keyboardShown records this for onPause.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    keyboardShown = true;
  }

  /**
   * Reports the menu as shown without adding any items to it.
   */
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    switch (keyCode) {
      // Enter is consumed for both the down and up events, but only the down event starts a
      // search, so one key press searches once.
      case KeyEvent.KEYCODE_ENTER:
        if (action == KeyEvent.ACTION_DOWN) {
          EditText searchTextBox = (EditText) findViewById(R.id.nzbdrone_addshow_searchtextbox);
          if(searchTextBox.getText() != null && searchTextBox.getText().length() > 0)
            SearchForShow(((EditText) findViewById(R.id.nzbdrone_addshow_searchtextbox)).getText().toString());
          else
            Toast.makeText(getApplicationContext(), "Please enter a show title.", Toast.LENGTH_SHORT).show();
        }
        return true;
      case KeyEvent.KEYCODE_BACK:
        // Clearing the flag stops onPause from toggling the keyboard back after back has already
        // dismissed it. There is no return here, so control falls through to the default case and
        // the back key is still handled normally.
        if (action == KeyEvent.ACTION_DOWN) {
          keyboardShown = false;
        }
      default:
        return super.dispatchKeyEvent(event);
    }
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    boolean flag = true;
    Intent localIntent = null;
    switch (paramMenuItem.getItemId()) {
      case R.id.home_menu_about:
        localIntent = new Intent(this, AboutView.class);
        startActivity(localIntent);
        break;
      case R.id.home_menu_sendfeedback:
        localIntent = new Intent(this, SendFeedback.class);
        startActivity(localIntent);
        break;
      case R.id.home_menu_settings:
        localIntent = new Intent(this, SettingsLauncherView.class);
        startActivity(localIntent);
        break;
      default:
        // The toolbar's up arrow, enabled in onCreate, closes this screen instead of navigating to
        // a parent activity.
        if (paramMenuItem.getItemId() == android.R.id.home)
          finish();
        else
          flag = super.onOptionsItemSelected(paramMenuItem);
    }
    return flag;
  }

  protected void onPause() {
    super.onPause();
    // toggleSoftInput flips the keyboard state rather than only hiding it, so it is sent only
    // while the forced keyboard is believed to be visible.
    if(keyboardShown) {
      InputMethodManager imm = (InputMethodManager)this.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }
  }

  public void onResume() {
    super.onResume();
    // AddShow sets this static flag before finishing, so if this screen is resumed after a series
    // has been added, it closes itself.
    if(ActivitiesBridge.needsUpdate)
      this.finish();
  }

  public void SetUpSearchBox() {
    final EditText searchTextBox = (EditText) findViewById(R.id.nzbdrone_addshow_searchtextbox);
    searchTextBox.requestFocus();
    searchTextBox.setText("");

    searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled; returning false for other actions leaves them to
        // the default editor behaviour.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if(searchTextBox.getText() != null && searchTextBox.getText().length() > 0)
            SearchForShow(searchTextBox.getText().toString());
          else
            Toast.makeText(getApplicationContext(), "Please enter a TV Show title.", Toast.LENGTH_SHORT).show();
          InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
          // The keyboard is toggled closed even when the search box is empty and only the toast is
          // shown.
          imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
          keyboardShown = false;
        }
        else {
          return false;
        }
        return true;
      }
    });
  }
  
  public void GetQualityProfiles() {
    NzbDroneAPI.get("profile", null, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // Whatever the parser returns is stored, so qualities is replaced on each successful
        // response; on failure it stays null.
        qualities = NzbDroneAPI.getAllQualityProfiles(responseString);
        Log.e("QPs", "Quality Profiles Set");
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
        AppMsg.Show(titleView, "Couldn't retrieve quality profiles.  Error: " + responseString, AppMsg.STYLE_ALERT);
      }
    });
  }

  public void GetRootPath() {
    NzbDroneAPI.get("RootFolder", null, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String responseString) {
        try {
          // A parse error leaves rootFolders null, so ShowAddDialog keeps refusing to open, just
          // as it does after a network failure.
          rootFolders = NzbDroneAPI.getAllRootFolders(responseString);
          Log.e("RFs", "RootFolders Set");
        } catch (JSONException e) {
          e.printStackTrace();
          AppMsg.Show(titleView, "Couldn't read root folders.  Error: " + e.getMessage(), AppMsg.STYLE_ALERT);
        }
      }
      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
        AppMsg.Show(titleView, "Couldn't retrieve root folders.  Error: " + responseString, AppMsg.STYLE_ALERT);
      }
    });
  }

  public void SetUpList() {
    resultsListView = (ListView) findViewById(R.id.nzbdrone_addshow_resultslist);
    resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the Series objects passed to LoadResultsListWithContent, so the
        // cast matches what was loaded.
        ShowAddDialog((Series)resultsListView.getAdapter().getItem(position));
      }
    });
  }

  public void SearchForShow(final String searchQuery) {
    final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
        .content("Searching for \"" + searchQuery + "\"")
        .progress(true, 0)
        .show();
    // If UTF-8 encoding fails, the raw query is sent unencoded. Otherwise a search such as "the
    // office" becomes "the+office" in the lookup URL.
    String encodedQuery = searchQuery;
    try {
      encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    NzbDroneAPI.get("Series/lookup?term=" + encodedQuery, null, new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
          ArrayList<Series> series = NzbDroneAPI.getAllSeries(responseString);
          // A null result from the parser shows no message, but the progress dialog is still
          // dismissed below. An empty list keeps the previous results on screen and only shows a
          // notice.
          if (series != null && series.size() > 0) {
            LoadResultsListWithContent(series);
          } else if(series != null && series.size() == 0) {
            AppMsg.Show(titleView, "No results found for \"" + searchQuery + "\"",
                AppMsg.STYLE_CONFIRM);
          }
          progressDialog.dismiss();
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
          AppMsg.Show(titleView, "Error: " + responseString + ".", AppMsg.STYLE_ALERT);
          progressDialog.dismiss();
        }
    });
  }

  public void LoadResultsListWithContent(ArrayList<Series> results) {
    // Each search replaces the adapter, so old results are discarded rather than merged.
    NZBDroneAddShowResultsListAdapter adapter = new
        NZBDroneAddShowResultsListAdapter(NzbDroneAddShowView.this, R.id.nzbdrone_addshow_resultslist, results);
    resultsListView.setAdapter(adapter);
  }

  public void ShowAddDialog(final Series series) {
    // Both lists come from the requests started in onCreate; the user is told to retry instead of
    // getting a dialog with empty spinners.
    if(rootFolders == null) {
      Toast.makeText(this, "Retrieving root folders, try again in a few seconds.", Toast.LENGTH_SHORT).show();
      return;
    }
    if(qualities == null) {
      Toast.makeText(this, "Retrieving quality profiles, try again in a few seconds.", Toast.LENGTH_SHORT).show();
      return;
    }
    MaterialDialog dialog = new MaterialDialog.Builder(this)
        .title(series.getTitle())
        .customView(R.layout.nzbdrone_addshow_dialog, true)
        .positiveText("Add Series")
        .negativeText("Cancel")
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            // Users without the pro version are sent to the upgrade screen, and nothing is posted.
            if(!GlobalSettings.IS_PRO) {
              Intent intent = new Intent(getApplicationContext(), GoProView.class);
              startActivity(intent);
            }
            else {
              int qualityPos = qualitySpinner.getSelectedItemPosition();
              // The spinner shows qualities in reverse order, so position p maps to index
              // size-1-p; with 4 profiles, position 0 selects qualities.get(3) and position 3
              // selects qualities.get(0).
              int qualId = qualities.get((qualities.size() - 1) - qualityPos).getId();
              // This is the position in the monitoring options list, not a season number: 0 All, 1
              // Future, 2 Missing, 3 Existing, 4 First Season, 5 Latest Season, 6 None. AddShow
              // branches on these values.
              int startingSeasonNum = startingSeasonSpinner.getSelectedItemPosition();
              keyboardShown = false;
              AddShow(series, qualId, (String) typeSpinner.getSelectedItem(),
                  (String) rootFolderSpinner.getSelectedItem(), seasonFolderCheckbox.isChecked(), startingSeasonNum);
            }
          }
        })
        .build();

    ((TextView)dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagshint)).setVisibility(View.GONE);
    ((TagsCompletionView)dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_tagsView)).setVisibility(View.GONE);
    ArrayList<String> qualsList = new ArrayList<String>();
    // Filled from the last profile to the first, which is why onPositive reverses the selected
    // position.
    for(int i = qualities.size() - 1; i >= 0; i--) {
      qualsList.add(qualities.get(i).getName());
    }
    qualitySpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerquality);
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, qualsList);
    qualitySpinner.setAdapter(dataAdapter);

    ArrayList<String> typeList = new ArrayList<String>();
    typeList.add("Standard");
    // The selected label is lowercased in AddShow to give the seriesType value, such as "daily".
    typeList.add("Daily");
    typeList.add("Anime");
    typeSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnertype);
    ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, typeList);
    typeSpinner.setAdapter(dataAdapter2);

    List<String> seasonsList = new ArrayList<String>();
    for(int i = 0; i < series.getSeasons().size(); i++) {
      if(((Season) series.getSeasons().get(i)).getSeasonNumber().intValue() == 0)
        seasonsList.add("Specials");
      else
        seasonsList.add("Season " + ((Season) series.getSeasons().get(i)).getSeasonNumber());
    }
    // The order of these labels fixes the integer values AddShow interprets, so reordering or
    // inserting entries changes which branch runs.
    List<String> monitorsList = new ArrayList<String>();
    monitorsList.add("All");
    monitorsList.add("Future");
    monitorsList.add("Missing");
    monitorsList.add("Existing");
    monitorsList.add("First Season");
    monitorsList.add("Latest Season");
    monitorsList.add("None");
    startingSeasonSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerstartingseason);
    ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, monitorsList);
    startingSeasonSpinner.setAdapter(dataAdapter4);

    List<String> rootpathOptions = new ArrayList<String>();
    for(int i = 0; i < rootFolders.size(); i++) {
      // Paths appear in the spinner in the same order as rootFolders, and the chosen path string
      // is sent as rootFolderPath.
      rootpathOptions.add(rootFolders.get(i).getPath());
    }
    rootFolderSpinner = (Spinner) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_spinnerpath);
    ArrayAdapter<String> dataAdapter5 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, rootpathOptions);
    rootFolderSpinner.setAdapter(dataAdapter5);
    seasonFolderCheckbox = (CheckBox) dialog.getCustomView().findViewById(R.id.nzbdrone_addshow_dialog_seasonfoldercheckbox);
    dialog.show();
  }

  public void AddShow(Series series, Integer qualityId, String type, String path, Boolean seasonFolders, Integer startingSeason) {
    JSONObject tempObject = null;
    JSONArray jsonArray = null;
    JSONObject addOptions = null;
    try{
      // The series' own lookup JSON is used as the body, so every field the server returned is
      // sent back with the chosen options added.
      tempObject = new JSONObject(series.rawJsonString);
      jsonArray = tempObject.getJSONArray("seasons");
      // Both ignore flags start false; the Future, Missing and Existing options set one or both to
      // true.
      addOptions = new JSONObject("{ignoreEpisodesWithFiles: false, ignoreEpisodesWithoutFiles: false};");

      // All: every numbered season is monitored and season 0 (specials) is not; with seasons 0, 1
      // and 2, only 1 and 2 end up monitored.
      if(startingSeason == 0) {
        for (int i = 0; i < jsonArray.length(); i++) {
          if ((int) jsonArray.getJSONObject(i).get("seasonNumber") >= 1)
            jsonArray.getJSONObject(i).put("monitored", true);
          else
            jsonArray.getJSONObject(i).put("monitored", false);
        }
      }
      else if(startingSeason == 1) { //future
        addOptions.put("ignoreEpisodesWithFiles", true);
        addOptions.put("ignoreEpisodesWithoutFiles", true);
        // Future and Existing only set monitored on the last element of the seasons array; the
        // other seasons keep whatever monitored value the lookup JSON already had.
        jsonArray.getJSONObject(jsonArray.length() - 1).put("monitored", true);
      }
      else if(startingSeason == 2) { //missing
        addOptions.put("ignoreEpisodesWithFiles", true);
        for (int i = 0; i < jsonArray.length(); i++) {
          if ((int) jsonArray.getJSONObject(i).get("seasonNumber") >= 1)
            jsonArray.getJSONObject(i).put("monitored", true);
          else
            jsonArray.getJSONObject(i).put("monitored", false);
        }
      }
      else if(startingSeason == 3) { //existing
        addOptions.put("ignoreEpisodesWithoutFiles", true);
        jsonArray.getJSONObject(jsonArray.length() - 1).put("monitored", true);
      }
      else if(startingSeason == 4) { //first
        for (int i = 0; i < jsonArray.length(); i++) {
          // First Season monitors only seasonNumber 1, so a series whose seasons start at another
          // number gets no monitored season.
          if ((int) jsonArray.getJSONObject(i).get("seasonNumber") == 1)
            jsonArray.getJSONObject(i).put("monitored", true);
          else
            jsonArray.getJSONObject(i).put("monitored", false);
        }
      }
      else if(startingSeason == 5) { //latest
        jsonArray.getJSONObject(jsonArray.length() - 1).put("monitored", true);
      }
    } catch(JSONException e) { e.printStackTrace(); }

    try {
      // The series as a whole is monitored for every option except None; None sets no season flags
      // of its own.
      tempObject.put("monitored", (startingSeason!= 6)); //will monitor iff not the "None" starting season
      tempObject.put("profileId", qualityId);
      tempObject.put("seriesType", type.toLowerCase());
      tempObject.put("seasonFolder", seasonFolders);
      tempObject.put("rootFolderPath", path);
      tempObject.put("addOptions", addOptions);
    } catch (Exception e) {}
    StringEntity se = null;
    try {
      // The body is encoded as UTF-8 to match the application/json content type passed to the
      // post.
      se = new StringEntity(tempObject.toString(), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    final Activity activity = this;
    NzbDroneAPI.post(this, "series", se, "application/json",
        new TextHttpResponseHandler() {
          public void onSuccess(int statusCode, Header[] headers, String responseString) {
            ActivitiesBridge.queueNotification("Series added successfully", com.devspark.appmsg.AppMsg.STYLE_INFO);
            // Setting the static flag before finishing lets screens that check
            // ActivitiesBridge.needsUpdate, including this one in onResume, react to the new
            // series.
            ActivitiesBridge.needsUpdate = true;
            activity.finish();
          }
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            // The server's error text is matched case-insensitively, so a duplicate add is
            // reported as a notice instead of an error.
            if(responseString != null && responseString.toLowerCase().contains("this series has already been added"))
              AppMsg.Show(titleView, "You already have this series.", AppMsg.STYLE_CONFIRM);
            else
              AppMsg.Show(titleView, "Couldn't add series.  Try again.  Error: " + responseString, AppMsg.STYLE_ALERT);
          }
        });
  }
}
