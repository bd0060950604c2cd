/*
 * Shows a form for adding one TV show, taken from an earlier search result, to the server, and
 * then sends the add request. onCreate builds the API client and the two quality checklists, then
 * starts a chain of background loads: the server's default options come first, and only when they
 * succeed are the root directories fetched. Each load fills the form. The "Add Show" menu action
 * checks the form, checks the pro flag, and sends everything in one background call. On success it
 * sets the shared update flag and closes the screen.
 */
package com.solvonix.sabconnect.sickbeard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import java.util.List;

import org.sickbeard.Episode;
import org.sickbeard.LanguageEnum;
import org.sickbeard.SearchResult;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;
import org.sickbeard.json.OptionsJson;
import org.sickbeard.json.RootDirJson;

/**
 * Screen state lives in the fields below. The async callbacks fill them in, and AddShow reads them
 * back from its background task.
 */
public class SickbeardAddSpecificShowView extends NZB360Activity {
    /**
     * Taken from ActivitiesBridge in onCreate, so the screen that launches this one must place a
     * SearchResult there first.
     */
    SearchResult searchResult;
    /**
     * Stays null until GetSBDefaults succeeds. UpdateQualityLists reads it and must only run after
     * that.
     */
    OptionsJson sbDefaults;
    /**
     * Set only by a successful GetSBRootDirs. The spinner shows the location of each entry in the
     * same order.
     */
    ArrayList<RootDirJson> rootDirectories;
    SickBeard sickbeardApi;
    CheckBox seasonFoldersCheckBox;
    Spinner rootDirectorySpinner;
    Spinner statusSpinner;
    ListView initialQualityList;
    ListView archiveQualityList;
    Boolean hasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configured port setting may also carry a directory part, so it is split before the
        // client is built. The IP setting likewise yields the URL plus the user and password.
        SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
        UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
        sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY, GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);
        setContentView(R.layout.sickbeard_addspecificshow_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);
        SetUpNavBar();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Images are cached on disk under the app's own directory. LimitedAgeDiscCache drops files
        // older than the age limit given to it, and the weak memory cache lets the garbage
        // collector reclaim bitmaps under pressure.
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/Android/data/com.solvonix.sabconnect/cache/");
        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .discCache(new LimitedAgeDiscCache(cacheDir, 7889231L))
                .memoryCache(new WeakMemoryCache())
                .build();
        imageLoader.init(imageConfig);

        // The cast assumes the bridge holds a SearchResult. Everything below reads searchResult
        // without a null check.
        searchResult = (SearchResult) ActivitiesBridge.getObject();

        getSupportActionBar().setTitle(searchResult.getTitle());
        Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        ((TextView)findViewById(R.id.sickbeard_addspecificshow_titletext)).setTypeface(robotoLightFontType);

        String titleText = "";

        // A non-empty year is appended in brackets, so a show with year 2005 is shown as "Title
        // (2005)". A null or empty year shows the bare title.
        if(searchResult.getYear() != null && searchResult.getYear().length() > 0)
        {
            titleText += " ("+searchResult.getYear()+")";
            ((TextView) findViewById(R.id.sickbeard_addspecificshow_titletext)).setText(searchResult.getTitle()+titleText);
        }
        else
            ((TextView) findViewById(R.id.sickbeard_addspecificshow_titletext)).setText(searchResult.getTitle());

        seasonFoldersCheckBox = (CheckBox) findViewById(R.id.sickbeard_addspecificshow_seasonsfolders_checkbox);
        rootDirectorySpinner = (Spinner) findViewById(R.id.sickbeard_addspecificshow_directory_spinner);
        statusSpinner = (Spinner) findViewById(R.id.sickbeard_addspecificshow_defaultstatus_spinner);

        // The checklists must exist before GetSBDefaults returns, because its callback ticks items
        // in them.
        LoadQualityLists();
        GetSBDefaults();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        HideHamburgerMenu();
    }

    /**
     * The action item has only a title and no id, so onOptionsItemSelected finds it by matching
     * the title text. The two strings must stay identical.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Add Show").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.home_menu_about:
                Intent i = new Intent(this, AboutView.class);
                startActivity(i);
                break;
            case R.id.home_menu_sendfeedback:
                Intent j = new Intent(this, SendFeedback.class);
                startActivity(j);
                break;
            case R.id.home_menu_settings:
                Intent k = new Intent(this, SettingsLauncherView.class);
                startActivity(k);
                break;
            default:
                // Everything not matched above lands here: the up arrow closes the screen, and the
                // titled "Add Show" item starts the add.
                if(item.getItemId() == android.R.id.home)
                {
                    finish();
                }
                else {
                    if (item.getTitle().equals("Add Show"))
                        AddShow();
                }
                break;
        }
        return true;
    }

    public void onResume(){
        super.onResume();
    }

    public void GetSBDefaults()
    {
        // The dialog can be cancelled, and the listener set in onPreExecute then cancels the task.
        // A cancelled AsyncTask skips onPostExecute, so neither the defaults nor the root
        // directories are loaded in that case.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Getting default options...").progress(true,0).show();
        final SickbeardAddSpecificShowView view = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask t = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p1)
                    {
                        t.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... paramses) {
                Object jsonResults;
                try
                {
                    // Any exception is turned into its message string, so the callback can tell
                    // failure (a String) apart from data by type alone.
                    jsonResults = sickbeardApi.sbGetDefaults();
                } catch(Exception error) {
                    jsonResults = error.getMessage();
                }
                return jsonResults;
            }

            protected void onPostExecute(Object jsonResults) {
                progressDialog.dismiss();
                // If the exception had no message, the result is null and not a String. It then
                // falls to the null branch below and shows the generic error.
                if(jsonResults instanceof String)
                    AppMsg.Show(view, (String) jsonResults, AppMsg.STYLE_ALERT);
                else {
                    OptionsJson defaultResults = (OptionsJson) jsonResults;
                    if (defaultResults != null) {
                        // The root directories are requested only after the defaults are stored
                        // and applied, which makes the two loads strictly sequential.
                        sbDefaults = defaultResults;
                        PopulateSBDefaults();
                        GetSBRootDirs();
                    } else {
                        AppMsg.Show(view, "ERROR: Could not load default options!", AppMsg.STYLE_ALERT);
                    }
                }
            }
        }.execute();
    }

    public void PopulateSBDefaults()
    {
        UpdateQualityLists();
        UpdateSeasonFolders();
    }

    public void GetSBRootDirs()
    {
        // Follows the same pattern as GetSBDefaults: a cancellable spinner dialog, with an
        // exception turned into a String result.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Getting Directories...").progress(true,0).show();
        final SickbeardAddSpecificShowView view = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask t = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p1)
                    {
                        t.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... paramses) {
                Object jsonResults;
                try
                {
                    jsonResults = sickbeardApi.sbGetRootDirs();
                } catch(Exception error) {
                    jsonResults = error.getMessage();
                }
                return jsonResults;
            }

            protected void onPostExecute(Object jsonResults) {
                progressDialog.dismiss();
                if(jsonResults instanceof String)
                    AppMsg.Show(view, (String) jsonResults, AppMsg.STYLE_ALERT);
                else
                {
                    // The cast is unchecked. It relies on sbGetRootDirs returning a list of
                    // RootDirJson whenever it does not throw.
                    ArrayList<RootDirJson> rootDirs = (ArrayList<RootDirJson>)jsonResults;
                    if (rootDirs != null)
                    {
                        rootDirectories = rootDirs;
                        PopulateRootDirs();
                    }else
                    {
                        AppMsg.Show( view, "ERROR: Could not load default options!", AppMsg.STYLE_ALERT);
                    }
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the spinner adapter from the location strings. When rootDirectories is null it
     * leaves the spinner untouched, so AreAllSettingsValid later sees no selected item.
     */
    public void PopulateRootDirs()
    {
        if(rootDirectories != null)
        {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < rootDirectories.size(); i++) {
                list.add(rootDirectories.get(i).location);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            rootDirectorySpinner.setAdapter(dataAdapter);
        }
    }

    public void LoadQualityLists()
    {
        initialQualityList = (ListView) findViewById(R.id.sickbeard_addspecificshow_initial_quality_list);
        // A tap flips the tapped item's IsChecked flag in place, then refreshes the adapter so its
        // row redraws with the new state. The archive list below behaves the same way.
        initialQualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                SickbeardQualityItem item = (SickbeardQualityItem)initialQualityList.getAdapter().getItem(position);
                item.IsChecked = !item.IsChecked;
                if(initialQualityList.getAdapter() != null) ((BaseAdapter) initialQualityList.getAdapter()).notifyDataSetChanged();
            }
        });

        archiveQualityList = (ListView) findViewById(R.id.sickbeard_addspecificshow_archive_quality_list);
        archiveQualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                SickbeardQualityItem item = (SickbeardQualityItem)archiveQualityList.getAdapter().getItem(position);
                item.IsChecked = !item.IsChecked;
                if(archiveQualityList.getAdapter() != null) ((BaseAdapter) archiveQualityList.getAdapter()).notifyDataSetChanged();
            }
        });

        // Each item pairs the QualityEnum string, later used for matching defaults and parsing
        // back to an enum, with the label shown to the user. Every item starts unchecked.
        ArrayList<SickbeardQualityItem> initialQualities = new ArrayList<SickbeardQualityItem>();

        // INITIAL QUALITIES
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.SDTV.toString(),           "SD TV",      false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.SDDVD.toString(),          "SD DVD",     false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.HDTV.toString(),           "HD TV",      false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.RAWHDTV.toString(),        "RawHD TV",   false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.FULLHDTV.toString(),       "1080p HD TV",false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.HDWEBDL.toString(),        "720p WEB-DL",false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.FULLHDWEBDL.toString(),    "1080p WEB-DL",false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.HDBLURAY.toString(),       "720p BluRay", false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.FULLHDBLURAY.toString(),   "1080p BluRay",false));
        initialQualities.add(new SickbeardQualityItem(Show.QualityEnum.UNKNOWN.toString(),        "Unknown",      false));

        // The archive list has nine entries because it has no SD TV item. An archive default of
        // that quality therefore never gets ticked.
        ArrayList<SickbeardQualityItem> archiveQualities = new ArrayList<SickbeardQualityItem>();

        // ARCHIVE QUALITIES
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.SDDVD.toString(),       "SD DVD",     false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.HDTV.toString(),        "HD TV",      false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.RAWHDTV.toString(),     "RawHD TV",   false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.FULLHDTV.toString(),    "1080p HD TV",false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.HDWEBDL.toString(),     "720p WEB-DL",false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.FULLHDWEBDL.toString(), "1080p WEB-DL",false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.HDBLURAY.toString(),    "720p BluRay", false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.FULLHDBLURAY.toString(),"1080p BluRay",false));
        archiveQualities.add( new SickbeardQualityItem(Show.QualityEnum.UNKNOWN.toString(),     "Unknown",      false));

        SickbeardShowQualityListAdapter aa = new SickbeardShowQualityListAdapter(this, R.id.sickbeard_addspecificshow_initial_quality_list, initialQualities);
        initialQualityList.setAdapter(aa);
        SickbeardShowQualityListAdapter bb = new SickbeardShowQualityListAdapter(this, R.id.sickbeard_addspecificshow_initial_quality_list, archiveQualities);
        archiveQualityList.setAdapter(bb);

        // Runs after the adapters are set, so the helper can measure the rows that are now
        // present.
        Helpers.setListViewHeightBasedOnChildren(initialQualityList);
        Helpers.setListViewHeightBasedOnChildren(archiveQualityList);
    }

    /**
     * Only sets items to checked and never clears them. Ticks the user made before the defaults
     * arrived stay in place.
     */
    public void UpdateQualityLists()
    {
        if(initialQualityList.getAdapter() == null || initialQualityList.getAdapter() == null)
            return;

        for(int i=0; i < initialQualityList.getAdapter().getCount(); i++)
        {
            SickbeardQualityItem item = (SickbeardQualityItem)initialQualityList.getAdapter().getItem(i);
            // Matching lowercases the item's enum string and looks for it in the defaults list. An
            // item whose enum string lowercases to an entry in sbDefaults.initial is ticked, and
            // any other item keeps its current state.
            if(sbDefaults.initial.contains(item.QualityName.toLowerCase()))
                item.IsChecked = true;
        }
        for(int i=0; i < archiveQualityList.getAdapter().getCount(); i++)
        {
            SickbeardQualityItem item = (SickbeardQualityItem)archiveQualityList.getAdapter().getItem(i);
            if(sbDefaults.archive.contains(item.QualityName.toLowerCase()))
                item.IsChecked = true;
        }
        if(initialQualityList.getAdapter() != null) ((BaseAdapter) initialQualityList.getAdapter()).notifyDataSetChanged();
        if(archiveQualityList.getAdapter() != null) ((BaseAdapter) archiveQualityList.getAdapter()).notifyDataSetChanged();
    }

    public void UpdateSeasonFolders()
    {
        // The season folders box takes the app's stored setting and not a value from the server's
        // defaults response.
        seasonFoldersCheckBox.setChecked(GlobalSettings.SICKBEARD_DEFAULT_SEASONS_FOLDERS);
    }

    public void AddShow()
    {
        // Validation runs first, so GetInitialQualities can rely on at least one checked initial
        // item. EnumSet.copyOf throws on an empty plain list.
        if(!AreAllSettingsValid())
            return;

        // Non-pro users are sent to the upgrade screen, and no request is made.
        if(!GlobalSettings.IS_PRO)
        {
            Intent i = new Intent(this, GoProView.class);
            startActivity(i);
            return;
        }

        final MaterialDialog progressDialog = new MaterialDialog.Builder(this).content("Adding "+searchResult.getTitle()+" to Sick Beard...").progress(true,0).show();
        final SickbeardAddSpecificShowView view = this;
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask t = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p1)
                    {
                        t.cancel(true);
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... paramses) {
                Object jsonResults;
                try
                {
                    // The background task reads the form's current state: the search result id,
                    // the selected directory, the season folder box, the status and both quality
                    // sets. The language is always English.
                    String tvdbid = searchResult.getId();
                    String path = GetPath();
                    LanguageEnum language = LanguageEnum.English;
                    Boolean seasonFolders = seasonFoldersCheckBox.isChecked();
                    Episode.StatusEnum status = GetStatus();
                    EnumSet<Show.QualityEnum> initial = GetInitialQualities();
                    EnumSet<Show.QualityEnum> archive = GetArchiveQualities();

                    // Any exception here, including one thrown while building the quality sets,
                    // becomes its message string and is shown as an alert.
                    boolean result = sickbeardApi.showAddNew(tvdbid, path, language, seasonFolders, status, initial, archive);
                    jsonResults = result;
                } catch(Exception error) {
                    jsonResults = error.getMessage();
                }
                return jsonResults;
            }

            protected void onPostExecute(Object jsonResults) {
                progressDialog.dismiss();
                if(jsonResults instanceof String)
                    AppMsg.Show(view, (String) jsonResults, AppMsg.STYLE_ALERT);
                else
                {
                    boolean result = jsonResults != null && (Boolean)jsonResults;
                    if (result)
                    {
                        Toast.makeText(getApplicationContext(),searchResult.getTitle()+" has been added successfully!", Toast.LENGTH_SHORT).show();
                        // Raises the shared flag so another screen can notice that its show data
                        // needs refreshing, then closes this one.
                        ActivitiesBridge.needsUpdate = true;
                        view.finish();
                    }else {
                        AppMsg.Show(view, "ERROR: Failed to add show.  Try again?", AppMsg.STYLE_ALERT);
                    }
                }
            }
        }.execute();
    }

    /**
     * Checks run in order, and only the first failure is reported as a toast. With no initial
     * quality ticked, the directory is not checked at all.
     */
    private boolean AreAllSettingsValid()
    {
        boolean isValid = true;

        boolean isAnyInitialQualityChecked = false;
        for(int i=0; i < initialQualityList.getAdapter().getCount(); i++)
        {
            SickbeardQualityItem item = (SickbeardQualityItem)initialQualityList.getAdapter().getItem(i);
            if(item.IsChecked)
                isAnyInitialQualityChecked = true;
        }

        if(!isAnyInitialQualityChecked) {
            Toast.makeText(getApplicationContext(), "You must choose a quality setting!", Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        else if(rootDirectorySpinner.getSelectedItem() == null || ((String)rootDirectorySpinner.getSelectedItem()).length() <= 0)
        {
            Toast.makeText(getApplicationContext(), "Invalid Directory.  Try hitting the back button and reloading this show.", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Maps the spinner's label text to a status. Any label other than the four listed, for example
     * "Wanted " with a trailing space, falls back to SKIPPED.
     */
    private Episode.StatusEnum GetStatus()
    {
        String selected = (String)statusSpinner.getSelectedItem();
        return selected.equals("Skipped") ? Episode.StatusEnum.SKIPPED :
               selected.equals("Wanted") ? Episode.StatusEnum.WANTED :
               selected.equals("Archived") ? Episode.StatusEnum.ARCHIVED :
               selected.equals("Ignored") ? Episode.StatusEnum.IGNORED :
               Episode.StatusEnum.SKIPPED;
    }

    /**
     * Checked items are converted back with QualityEnum.fromJson. Names it cannot parse are
     * skipped, because their null results are dropped before the set is built.
     */
    private EnumSet<Show.QualityEnum> GetInitialQualities()
    {
        ArrayList<Show.QualityEnum> enums = new ArrayList<Show.QualityEnum>();

        for(int i=0; i < initialQualityList.getAdapter().getCount(); i++)
        {
            SickbeardQualityItem item = (SickbeardQualityItem)initialQualityList.getAdapter().getItem(i);
            if(item.IsChecked)
            {
                Show.QualityEnum qEnum = Show.QualityEnum.fromJson(item.QualityName);
                if(qEnum != null) enums.add(qEnum);
            }
        }

        // The list has at least one entry as long as AreAllSettingsValid passed and fromJson
        // recognises a checked name, since copyOf cannot build a set from an empty plain list.
        EnumSet<Show.QualityEnum> enumset = EnumSet.copyOf(enums);
        return enumset;
    }

    /**
     * Unlike the initial set, an archive set with nothing checked is returned as null rather than
     * as an empty set. showAddNew therefore receives null in that case.
     */
    private EnumSet<Show.QualityEnum> GetArchiveQualities()
    {
        ArrayList<Show.QualityEnum> enums = new ArrayList<Show.QualityEnum>();
        for(int i=0; i < archiveQualityList.getAdapter().getCount(); i++)
        {
            SickbeardQualityItem item = (SickbeardQualityItem)archiveQualityList.getAdapter().getItem(i);
            if(item.IsChecked)
            {
                Show.QualityEnum qEnum = Show.QualityEnum.fromJson(item.QualityName);
                if(qEnum != null) enums.add(qEnum);
            }
        }
        EnumSet<Show.QualityEnum> enumset = null;
        if(enums.size() > 0)
            enumset = EnumSet.copyOf(enums);
        return enumset;
    }

    /**
     * Returns the location string exactly as it appears in the spinner, which PopulateRootDirs
     * copied from RootDirJson.location.
     */
    private String GetPath()
    {
        return (String)rootDirectorySpinner.getSelectedItem();
    }
}
