/*
 * Handles text shared from another app: it pulls an IMDb title ID out of the shared text and asks
 * the server reached through couchPotatoApi whether that movie is already wanted or in the
 * library. It then loads quality profiles and categories in parallel and shows one dialog to add
 * the movie or change its settings. Control runs onCreate, SeeIfAlreadyAdded, then GetProfiles and
 * GetCategories, whose results meet in the shared fields qualityProfiles and categories; whichever
 * finishes second opens ShowAddDialog. The dialog's positive button calls AddMovie or EditMovie
 * depending on alreadyAddedStatus. Each background task reports failure by returning the exception
 * message as a String, which onPostExecute tells apart from a real result with instanceof.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.cp.api.Category;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.ImdbSearchResultJson;
import com.solvonix.sabconnect.cp.api.InfoJson;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360LicenseAPI;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImdbShareViaActivity extends Activity
{
    private String extras;
    private String imdb;
    String title;
    /**
     * Captures the ID from an IMDb title path: "tt" followed by at least seven digits. Text
     * containing "/title/tt0123456/" gives group 1 = "tt0123456", while "/title/tt12345/" has too
     * few digits and does not match.
     */
    private static Pattern imdbTitle = Pattern.compile("/title/(tt\\d{7,})/");
    MaterialDialog progressDialog;
    CouchPotato couchPotatoApi;
    /**
     * Holds the first search hit when the movie is already on the server. Non-null means the
     * dialog edits rather than adds, and alreadyAddedStatus says which sub-record (wanted or
     * library) supplies the id, profile and category.
     */
    Movie alreadyAddedMovie;
    enum AlreadyAddedStatus { InWanted, InLibrary, None };
    AlreadyAddedStatus alreadyAddedStatus = AlreadyAddedStatus.None;
    MaterialDialog addMovieDialog;
    /**
     * Both lists stay null until their loader finishes; the paired null checks in GetProfiles and
     * GetCategories rely on this to open the dialog once.
     */
    List<ProfileJson> qualityProfiles = null;
    List<Category> categories = null;
    /**
     * Left empty when the movie is not yet on the server, which hides the notice TextView in
     * ShowAddDialog.
     */
    String alreadyAddedText = "";

    private Spinner qualitySpinner = null;
    private Spinner categorySpinner = null;
    private Spinner titleSpinner = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
  {
    // The dialog theme is set before super.onCreate builds the window, so it applies to it.
    this.setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);

    super.onCreate(savedInstanceState);

    extras = getIntent().getStringExtra(Intent.EXTRA_TEXT);
    // The first line of the shared text becomes the dialog title, while find() below scans the
    // whole text, so the ID may appear on any line.
    title = extras.split("\n")[0];
    Matcher m = imdbTitle.matcher(extras);
    if(m.find()){
      imdb = m.group(1);

      // These calls run before the settings fields are read below, so the API client is built from
      // freshly loaded settings and the host address chosen for the current network.
      NZB360LicenseAPI.UpdateLicense(this);
      GlobalSettings.RefreshSettings(this);
      NetworkSwitcher.SmartSetHostAddress(this, GlobalSettings.NAME_COUCHPOTATO);

      try {
          // Any failure here, such as a port string that Integer.parseInt rejects, lands in the
          // catch and closes the activity before any request is made.
          SickbeardPortDirResult portAndDir = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
          UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
          couchPotatoApi = new CouchPotato(
                  GlobalSettings.COUCHPOTATO_USE_SSL,
                  authInfo.URL,
                  Integer.parseInt(portAndDir.port),
                  portAndDir.dir,
                  GlobalSettings.COUCHPOTATO_API_KEY,
                  authInfo.User,
                  authInfo.Pass);
      } catch (Exception e) {
          Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
          this.finish();
          // The return is needed because finish() does not stop this method; without it
          // SeeIfAlreadyAdded would run with no API client.
          return;
      }
      SeeIfAlreadyAdded();
    }
    else {
      Toast.makeText(getApplicationContext(), "Not a valid movie.  Please share using the official IMDb app.", Toast.LENGTH_SHORT).show();
      this.finish();
    }
  }

    /**
     * Shows the progress dialog that GetProfiles and GetCategories later reuse by changing its
     * text, then searches the server for the IMDb ID in the background.
     */
    private void SeeIfAlreadyAdded()
    {
        progressDialog = new MaterialDialog.Builder(this)
        .content("Checking if already added...")
        .progress(true, 0).show();
        final Activity activity = this;
        (new AsyncTask<Integer,Void,Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                // Cancelling the progress dialog stops the background request and closes the
                // activity.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        activity.finish();
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnVal=null;
                try {
                    returnVal = couchPotatoApi.movieSearchImdb(imdb);
                }
                catch (Exception e) { Log.e("Server fail: ", String.valueOf(e.getMessage())); returnVal = e.getMessage(); }
                return returnVal;
            }

            @Override
            protected void onPostExecute(Object result) {
                // A failed search is reported but does not stop the flow: profiles and categories
                // still load, and the movie is treated as not yet added.
                if (result instanceof String)
                    Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
                else {
                    ImdbSearchResultJson results = ((ImdbSearchResultJson)result);
                    if(results != null && results.getMovie().size() > 0) {
                        // Only the first search hit is checked, and a wanted entry takes
                        // precedence over a library entry.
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
                // Both loaders start here on the main thread, and their onPostExecute methods also
                // run there, so the two never update qualityProfiles and categories at the same
                // time.
                GetProfiles(null);
                GetCategories(null);
            }
        }).execute();
    }

    /**
     * Loads the server's quality profiles in the background and removes hidden ones before they
     * reach the spinner.
     */
    private void GetProfiles(final InfoJson movie)
    {
        progressDialog.setContent("Getting quality profiles...");
        final Activity activity = this;
        (new AsyncTask<Integer,Void,Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                // This replaces the listener set by SeeIfAlreadyAdded, and GetCategories then sets
                // its own on the same dialog; whichever was set last handles a cancel and finishes
                // the activity.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        activity.finish();
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnVal=null;
                try {
                    List<ProfileJson> list = couchPotatoApi.profileList();
                    returnVal = list;
                    // Stepping i back after a removal keeps neighbours from being skipped. With
                    // [hidden A, hidden B, C], A is removed at i=0, i returns to 0, and B, now at
                    // index 0, is removed too, leaving [C]. A null hide counts as visible.
                    for (int i=0;i<list.size();i++)
                        if (list.get(i).hide!=null && list.get(i).hide)
                        {
                            list.remove(i);
                            i--;
                        }

                }
                catch (Exception e) { Log.e("Server fail: ", String.valueOf(e.getMessage())); returnVal = e.getMessage(); }
                return returnVal;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                else
                {
                    qualityProfiles = (List<ProfileJson>) result;
                    // Only the loader that finishes second sees both lists set, so the dialog
                    // opens once whatever the order of completion.
                    if (qualityProfiles != null && categories != null) {
                        if (qualityProfiles.size() > 0)
                        {
                            ShowAddDialog(movie);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve quality profiles.", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * Works like GetProfiles for the server's category list, without filtering; both results meet
     * in the same check, so either loader may finish first.
     */
    private void GetCategories(final InfoJson movie)
    {
        progressDialog.setContent("Getting Categories...");
        final Activity activity = this;
        (new AsyncTask<Integer,Void,Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        activity.finish();
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... params) {
                Object returnVal=null;
                try {
                    returnVal = couchPotatoApi.categoryList();
                }
                catch (Exception e) { returnVal = e.getMessage(); }
                return returnVal;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof String) {
                    Toast.makeText(ImdbShareViaActivity.this.getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                else
                {
                    categories = (List<Category>) result;
                    // Same meeting point as in GetProfiles: the dialog opens only once both lists
                    // have arrived.
                    if (categories != null && qualityProfiles != null) {
                        if (qualityProfiles.size() > 0)
                        {
                            ShowAddDialog(movie);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve categories.", Toast.LENGTH_SHORT).show();
                            activity.finish();
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * Replaces the progress dialog with the add or edit form. It builds the dialog, then fills the
     * quality and category spinners from the loaded lists, preselecting the current values when
     * the movie is already on the server.
     */
    public void ShowAddDialog(InfoJson movie)
    {
        progressDialog.dismiss();
        String positiveButtonText = "";
        if(alreadyAddedMovie != null)
            positiveButtonText = "Save Changes";
        else
            positiveButtonText = "Add Movie";
        final Activity activity = this;
        // The spinners are looked up after build() but before show(), so the fields are set by the
        // time the positive button can be pressed.
        addMovieDialog = new MaterialDialog.Builder(this)
        .customView(R.layout.couchpotato_addmovie_dialog_imdb, true)
                .title(title)
        .positiveText(positiveButtonText)
        .negativeText("Cancel")
        .positiveColorRes(R.color.couchpotato_color)
        .cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        })
        .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
              // Without the pro flag the button opens GoProView instead of sending anything to the
              // server.
              if(!GlobalSettings.IS_PRO) {
                Intent i = new Intent(getApplicationContext(), GoProView.class);
                startActivity(i);
              }else{
                // Spinner positions map directly onto qualityProfiles because the profile spinner
                // is filled from that list in the same order.
                int qualityPos = qualitySpinner.getSelectedItemPosition();
                String qualId = qualityProfiles.get(qualityPos).id;
                int categoryPos = categorySpinner.getSelectedItemPosition();
                String catId = "";
                // Category position 0 is the added "None" entry and sends an empty id; every other
                // position is one ahead of the list, so position 3 selects categories.get(2).
                if(categoryPos == 0)
                  catId = "";
                else
                  catId = categories.get(categoryPos -1).get_id();
                addMovieDialog.dismiss();

                // An existing movie is edited using the id and title of the sub-record chosen by
                // alreadyAddedStatus; a new one is added by its IMDb ID with a null title.
                if(alreadyAddedMovie != null)
                {
                  if(alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted))
                    EditMovie(qualId, catId, alreadyAddedMovie.getInWanted().getId(), alreadyAddedMovie.getInWanted().getTitle());
                  else if(alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
                    EditMovie(qualId, catId, alreadyAddedMovie.getInLibrary().getId(), alreadyAddedMovie.getInLibrary().getTitle());
                }
                else
                  AddMovie(qualId, catId, imdb, null);
              }
            }
            @Override
            public void onNegative(MaterialDialog dialog) {
                activity.finish();
            }
        }).build();

        // Stays 0, the first profile, unless the existing movie's profile id matches a listed
        // profile.
        int currentQualIndex = 0;
        List<String> profileNames = new ArrayList<String>();
        for(int i=0;i<qualityProfiles.size();i++) {
            profileNames.add(qualityProfiles.get(i).label);
            if(alreadyAddedMovie != null) {
                if (alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted)) {
                    if(qualityProfiles.get(i).id.equals(alreadyAddedMovie.getInWanted().getProfileId()))
                        currentQualIndex = i;
                }
                if (alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
                    if(qualityProfiles.get(i).id.equals(alreadyAddedMovie.getInLibrary().getProfileId()))
                        currentQualIndex = i;
            }
        }

        qualitySpinner = (Spinner)addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnerquality);
        ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, profileNames);
        qualitySpinner.setAdapter(qualityAdapter);
        qualitySpinner.setSelection(currentQualIndex);

        // Stays 0, the "None" entry, unless the existing movie's category id matches a listed
        // category. A match at list index i selects spinner position i + 1, skipping "None".
        int currentCategoryIndex = 0;
        List<String> cateogoryNames = new ArrayList<String>();
        cateogoryNames.add("None");
        for(int i=0;i<categories.size();i++) {
            cateogoryNames.add(categories.get(i).getLabel());

            if(alreadyAddedMovie != null) {
                if (alreadyAddedStatus.equals(AlreadyAddedStatus.InWanted))
                    if(categories.get(i).get_id().equals(alreadyAddedMovie.getInWanted().getCategoryId())) {
                        currentCategoryIndex = i + 1;
                    }
                if (alreadyAddedStatus.equals(AlreadyAddedStatus.InLibrary))
                    if(categories.get(i).get_id().equals(alreadyAddedMovie.getInLibrary().getCategoryId())) {
                        currentCategoryIndex = i + 1;
                    }
            }
        }

        categorySpinner = (Spinner)addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnercategory);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cateogoryNames);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(currentCategoryIndex);

        TextView alreadyAddedTextView = (TextView)addMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_alreadyadded);
        // The notice is hidden, not just left blank, when there is nothing to report.
        if(alreadyAddedText != null && alreadyAddedText.length() > 0)
            alreadyAddedTextView.setText(alreadyAddedText);
        else
            alreadyAddedTextView.setVisibility(View.GONE);

        addMovieDialog.show();
    }
    /**
     * Shows its own progress dialog, held in a local that shadows the field, and sends the add
     * request in the background. Success comes back as a Boolean and failure as the exception
     * message.
     */
    public void AddMovie(final String profileId, final String categoryID, final String imdb, final String title)
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Adding movie...")
                .progress(true, 0).show();
        final Activity activity = this;
        (new AsyncTask<Integer,Void,Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        activity.finish();
                    }
                });
            }

            @Override
            protected void onPostExecute(Object result) {
                // The failure branch and the success branch both end the activity after a toast.
                progressDialog.dismiss();
                if (result instanceof String) {
                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                else if(result instanceof Boolean)
                {
                    Toast.makeText(getApplicationContext(), "Movie added successfully!", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
            @Override
            protected Object doInBackground(Integer... params) {
                Object returnVal=null;
                try {
                    couchPotatoApi.movieAdd(profileId, categoryID, imdb, title);
                    returnVal = true;
                }
                catch (Exception e) { returnVal = e.getMessage(); }
                return returnVal;
            }

        }).execute();
    }
    /**
     * Works like AddMovie but calls movieEdit with the server id of the existing entry instead of
     * an IMDb ID.
     */
    public void EditMovie(final String profileId, final String categoryID, final String id, final String title)
    {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .content("Editing movie...")
                .progress(true, 0).show();
        final Activity activity = this;
        (new AsyncTask<Integer,Void,Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        activity.finish();
                    }
                });
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                if (result instanceof String) {
                    Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                else if(result instanceof Boolean)
                {
                    Toast.makeText(getApplicationContext(), "Movie edited successfully!", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
            @Override
            protected Object doInBackground(Integer... params) {
                Object returnVal=null;
                try {
                    couchPotatoApi.movieEdit(profileId, categoryID, id, title);
                    returnVal = true;
                }
                catch (Exception e) { returnVal = e.getMessage(); }
                return returnVal;
            }

        }).execute();
    }
}
