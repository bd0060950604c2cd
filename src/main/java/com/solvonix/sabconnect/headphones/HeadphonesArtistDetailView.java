/*
 * Shows one Headphones artist. It fetches the full artist record from the Headphones API, lists
 * the artist's albums, and slides in a side layer with an album's track list, sorted by number,
 * when an album is tapped. The artist arrives through ActivitiesBridge, either as an ArtistIndex
 * or as an "artistID,albumID" string; the string form also fetches that album's tracks and opens
 * the layer by itself. Every background task returns either its result or an exception message
 * String, and onPostExecute tells the two apart by type. Menu actions and album long-press actions
 * call the API and mostly reload the artist afterwards, and onPause cancels the tasks recorded in
 * asyncTasks.
 */
package com.solvonix.sabconnect.headphones;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.headphonesapi.AlbumTrack;
import com.solvonix.sabconnect.headphonesapi.ArtistAlbum;
import com.solvonix.sabconnect.headphonesapi.ArtistIndex;
import com.solvonix.sabconnect.headphonesapi.HeadphonesAPI;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesAlbumTrackDetailListAdapter;
import com.solvonix.sabconnect.headphoneslistadapters.HeadphonesAlbumsListAdapter;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.slidinglayer.SlidingLayer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HeadphonesArtistDetailView extends NZB360Activity {
    /**
     * Current artist record. LoadFullArtist replaces it on a background thread, and the menu,
     * subtitle, album list and poster are all read from it afterwards.
     */
    ArtistIndex artist;
    Typeface robotoLightFontType;
    Boolean hasLoaded = false;
    /**
     * Tasks started by this screen; onPause cancels and clears them. FetchTracks does not add its
     * task here, so onPause leaves a track fetch running.
     */
    List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
    ListView trackListView;
    ListView albumListView;
    /**
     * Album ID taken from an "artistID,albumID" bridge string. While it is non-empty, FetchTracks
     * opens the layer itself, waits longer and fills the layer header from the fetched album. It
     * is then emptied so later fetches act like normal taps.
     */
    String albumToLoad = "";

    /**
     * Kept so UpdatePauseResumeMenu can retitle the item after a status change; it stays null
     * until onCreateOptionsMenu has run.
     */
    MenuItem pauseResumeMenu;
    SlidingLayer albumDetailLayer;
    /**
     * True while the overlay chrome is shown; ToggleChrome flips it on each call.
     */
    Boolean isChromeUp = true;

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headphones_artist_detail_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        SetUpNavBar();

        // The bridge object chooses one of three paths: a full ArtistIndex, null (error and
        // finish), or anything else, which is treated as an "artistID,albumID" string.
        Object obj = ActivitiesBridge.getObject();
        if (obj instanceof ArtistIndex)
            artist = (ArtistIndex)obj;
        else if(obj == null){
            Toast.makeText(HeadphonesArtistDetailView.this, "Error loading album.  Check Headphones' logs.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }else { // an "artistID,albumID" string: load the artist and open that album's details
            try {
                String tempStr = (String)obj;
                // For example, "12,34" gives ArtistID "12" and albumToLoad "34". A string with no
                // comma throws at parts[1], and a non-String object throws at the cast; both are
                // caught below and the activity finishes.
                String[] parts = tempStr.split(",");
                // Only the ID is set here. Name, status, artwork and albums arrive when
                // LoadFullArtist completes.
                artist = new ArtistIndex();
                artist.ArtistID = parts[0];
                albumToLoad = parts[1];
            }catch(Exception qq){
                Toast.makeText(HeadphonesArtistDetailView.this, "Error loading album.  Check Headphones' logs.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }


        if(artist == null)
            finish();
        else {
            // The poster loads now only if artwork is already known. Otherwise LoadFullArtist
            // loads it later, once the poster view still has no tag.
            if(artist.ArtworkURL != null && artist.ArtworkURL.length() > 0)
                LoadPosterImage();
            // onResume, which follows onCreate, starts a second load of the same artist.
            LoadFullArtist();

            albumDetailLayer = (SlidingLayer) findViewById(R.id.headphones_artist_detail_view_albumdetaillayer);
            albumDetailLayer.setShadowWidth(10);
            albumDetailLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
            albumDetailLayer.setSlidingEnabled(true);
            albumDetailLayer.setSlidingFromShadowEnabled(true);
            getSupportActionBar().setTitle(artist.ArtistName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            HideHamburgerMenu();

            robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            // The layer width is the screen width capped at 500dp, then scaled to 82%. For
            // example, a 1080px screen with a 1500px cap gives round(1080*0.82)=886px, and a
            // 2000px screen gives round(1500*0.82)=1230px.
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            width = Math.min(width, Helpers.ConvertDPtoPx(500, this));

            ViewGroup.LayoutParams layerLayoutParams = albumDetailLayer.getLayoutParams();
            layerLayoutParams.width = (int) Math.round((width) * .82);
            albumDetailLayer.setLayoutParams(layerLayoutParams);

            // When opened for a given album, its tracks are fetched right away. Because
            // albumToLoad is set, FetchTracks also opens the layer here.
            if(albumToLoad.length() > 0)
                FetchTracks(albumToLoad);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(artist == null)
        {
            finish();
            return false;
        }

        MenuItem menuItem = menu.add("Refresh");
        menuItem.setIcon(R.drawable.ic_refresh_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Update Artist").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if(artist == null)
            finish();
        String pauseResumeTitle = "";
        // Comparing against the literal tolerates a null Status, which falls through to "Pause".
        if("Paused".equals(artist.Status))
            pauseResumeTitle = "Resume";
        else
            pauseResumeTitle = "Pause";

        // The pause/resume item is stored so its title can follow the artist's status after each
        // reload.
        pauseResumeMenu = menu.add(pauseResumeTitle + " Artist");
        pauseResumeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add("Remove Artist").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else {
            switch (item.getItemId()) {
                case R.id.home_menu_about:
                    Intent aboutActivity = new Intent(this, AboutView.class);
                    startActivity(aboutActivity);
                    break;
                case R.id.home_menu_sendfeedback:
                    Intent sendFeedbackActivity = new Intent(this, SendFeedback.class);
                    startActivity(sendFeedbackActivity);
                    break;
                case R.id.home_menu_settings:
                    Intent settingsActivity = new Intent(this, SettingsLauncherView.class);
                    startActivity(settingsActivity);
                    break;
                default:
                    if (item.getTitle().equals("Refresh"))
                        LoadFullArtist();
                    else if (item.getTitle().equals("Update Artist"))
                        RefreshArtist(artist);
                    else if (item.getTitle().equals("Pause Artist"))
                        PauseArtist(artist);
                    else if (item.getTitle().equals("Resume Artist"))
                        ResumeArtist(artist);
                    else if (item.getTitle().equals("Remove Artist"))
                        new MaterialDialog.Builder(HeadphonesArtistDetailView.this).title("Remove Artist").content("Are you sure you want to remove " + artist.ArtistName + " from Headphones?").
                                positiveText("Yes").negativeText("Cancel").callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                DeleteArtist(artist);
                            }
                        }).show();

                    // Title-matched items are still passed on to the superclass handler after
                    // being handled here.
                    super.onOptionsItemSelected(item);
                    break;
            }
        }
        // Every selection is reported as handled.
        return true;
    }

    /**
     * The artist is reloaded each time the screen returns to the foreground, so changes made
     * elsewhere show up.
     */
    public void onResume() {
        super.onResume();
        if (artist == null)
            finish();
        else
            LoadFullArtist();
    }

    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt a running doInBackground; cancelled tasks skip onPostExecute,
        // so no stale result reaches the views.
        for (int i = 0; i < asyncTasks.size(); ++i) {
            if (!asyncTasks.get(i).isCancelled())
                asyncTasks.get(i).cancel(true);
        }
        // Clearing the list drops references to finished tasks as well; onResume starts fresh
        // ones.
        asyncTasks.clear();
    }

    /**
     * Asks Headphones to mark the album wanted. On a true result it raises the shared needsUpdate
     * flag and reloads the artist so the album's new status shows.
     */
    private void SetAlbumAsWanted(final String albumID){
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.setAlbumAsWanted(albumID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                // If the exception had no message, data is null. It then fails the String check,
                // casts to a null Boolean and is reported by the generic error below.
                if(data instanceof String)
                    AppMsg.Show(activity, (String)data, AppMsg.STYLE_ALERT);
                else {
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)){
                        ActivitiesBridge.needsUpdate = true;
                        LoadFullArtist();
                    }else
                        AppMsg.Show(activity, "ERROR: couldn't set album as wanted.  Check Headphones' logs.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Same flow as SetAlbumAsWanted, but it marks the album skipped.
     */
    private void SetAlbumAsSkipped(final String albumID){
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.setAlbumAsSkipped(albumID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if(data instanceof String)
                    AppMsg.Show(activity, (String)data, AppMsg.STYLE_ALERT);
                else {
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)){
                        ActivitiesBridge.needsUpdate = true;
                        LoadFullArtist();
                    }else
                        AppMsg.Show(activity, "ERROR: couldn't set album as skipped.  Check Headphones' logs.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Fetches the full artist by the current ArtistID and stores it in the field from the
     * background thread. On success it returns true, so the UI steps run on the main thread.
     */
    private void LoadFullArtist(){
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    // The field is read before the call and replaced after it. A null result
                    // leaves artist null, which LoadAlbumList handles by finishing.
                    artist = HeadphonesAPI.getFullArtist(artist.ArtistID);
                    return true;
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if(data instanceof String)
                    AppMsg.Show(activity, (String)data, AppMsg.STYLE_ALERT);
                else {
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)){
                        // UI refresh order: the album list, then the paused subtitle, the
                        // pause/resume title, and finally the poster if none has been loaded yet.
                        LoadAlbumList();
                        LoadTitle();
                        UpdatePauseResumeMenu();

                        ImageView poster = (ImageView)findViewById(R.id.headphones_artist_detail_view_showposter);
                        // A tag is present only once an image request has been attached to the
                        // view, so this loads the poster once instead of on every reload.
                        if(poster.getTag() == null)
                            LoadPosterImage();
                    }else
                        AppMsg.Show(activity, "ERROR: couldn't refresh artist.  Check Headphones' logs.", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    public void LoadPosterImage() {
        String url = null;
        // If artist is null, the exception is caught and url stays null, so nothing is loaded.
        try {
            url = this.artist.ArtworkURL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url != null) {
            ImageView imgview = (ImageView) findViewById(R.id.headphones_artist_detail_view_showposter);
            // DiskCacheStrategy.ALL caches both the source image and the center-cropped result on
            // disk.
            Glide.with(this)
                    .load(url)
                    .centerCrop()
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgview);
        }
    }

    public void LoadTitle(){
        if(artist != null)
            if(artist.Status != null && artist.Status.equals("Paused"))
            {
                String headerTitle = "(Paused) ";
                getSupportActionBar().setSubtitle(headerTitle);
            }
    }

    public void LoadAlbumList(){
        // finish() does not stop this method. The null check below then skips the adapter setup
        // and shows the toast.
        if(artist == null)
            finish();

        albumListView = (ListView) findViewById(R.id.headphones_artist_detail_view_albumlist);
        if(artist != null && artist.Albums != null)
        {
            // The adapter shows artist.Albums in list order, so a row position i indexes the same
            // album in artist.Albums in both listeners.
            albumListView.setAdapter(new HeadphonesAlbumsListAdapter(this, R.id.headphones_artist_detail_view_albumlist, artist.Albums));

            albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The header is filled and the track fetch started before the layer slides
                    // open; FetchTracks waits while the layer is not yet open.
                    PopulateInitialTracksLayer(artist.Albums.get(i));
                    albumDetailLayer.openLayer(true);
                }
            });

            albumListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // The album is read from the adapter for the dialog, while the action below
                    // uses artist.Albums.get(i); both refer to the same list.
                    ArtistAlbum album = (ArtistAlbum)albumListView.getAdapter().getItem(i);
                    String skipWantedText = "";
                    // A "Skipped" album offers "Set as Wanted". Any other status offers "Set as
                    // Skipped". Status must not be null here.
                    if(album.Status.equals("Skipped"))
                        skipWantedText = "Set as Wanted";
                    else
                        skipWantedText = "Set as Skipped";

                    CharSequence[] cs = new CharSequence[1];
                    cs[0] = skipWantedText;
                    new MaterialDialog.Builder(adapterView.getContext()).title(album.AlbumTitle).negativeText("Cancel").items(cs)
                            .titleColorRes(android.R.color.white).itemsColorRes(R.color.nzbdrone_lightgray_color)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    // The chosen item is identified by its text, which must match
                                    // skipWantedText above.
                                    if(charSequence.toString().equalsIgnoreCase("Set as Wanted"))
                                        SetAlbumAsWanted(artist.Albums.get(i).AlbumID);
                                    else if(charSequence.toString().equalsIgnoreCase("Set as Skipped"))
                                        SetAlbumAsSkipped(artist.Albums.get(i).AlbumID);
                                }
                            }).show();

                    return true;
                }
            });
        }else{
            Toast.makeText(HeadphonesArtistDetailView.this, "Error loading artist albums.  Try refreshing this artist.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the track fetch for the album, then sizes the layer and fills its header image, title
     * and release date.
     */
    private void PopulateInitialTracksLayer(ArtistAlbum album){
        FetchTracks(album.AlbumID);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Same width rule as onCreate: the screen width capped at 500dp, times 0.82.
        width = Math.min(width, Helpers.ConvertDPtoPx(500,this));

        ViewGroup.LayoutParams layerLayoutParams = albumDetailLayer.getLayoutParams();
        layerLayoutParams.width = (int) Math.round((width) * .82);
        albumDetailLayer.setLayoutParams(layerLayoutParams);

        ImageView iv = (ImageView)findViewById(R.id.headphones_artist_detail_view_slider_icon);
        if(iv != null){
            URI uri = null;
            try {
                // URI.create throws on a null or malformed ThumbURL. The exception is caught, so
                // the header still gets its text without an image.
                uri = URI.create(album.ThumbURL);
            }catch(Exception ex){ ex.printStackTrace(); }
            if(uri != null){
                Glide.with(this)
                        .load(uri.toString())
                        .centerCrop()
                        .placeholder(R.drawable.album)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(iv);
            }
        }
        TextView tt = (TextView)findViewById(R.id.headphones_artist_detail_view_slider_title);
        if(tt != null)
        {
            tt.setText(album.AlbumTitle);
            // A TextView has to be selected before a marquee ellipsis will scroll a long title.
            tt.setSelected(true);
        }
        TextView tt1 = (TextView)findViewById(R.id.headphones_artist_detail_view_slider_description);
        if(tt1 != null)
            tt1.setText(album.ReleaseDate);
    }


    /**
     * Loads one album's tracks into the layer's list, hiding the list behind a progress view while
     * the request runs.
     */
    private void FetchTracks(final String albumID){
        final Activity activity = this;

        // With a bridge album there was no tap to open the layer, so it is opened here.
        if(albumToLoad.length() > 0)
            albumDetailLayer.openLayer(true);

        final View progressBar = findViewById(R.id.headphones_artist_detail_view_progressbar);
        trackListView = (ListView) findViewById(R.id.headphones_artist_detail_view_tracklist);

        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
                trackListView.setVisibility(View.GONE);
            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    // It waits 270ms if the layer is not yet open, plus another 270ms for a bridge
                    // album, up to 540ms, so results arrive after the slide animation.
                    if(!albumDetailLayer.isOpened())
                        Thread.sleep(270); // wait for layer open to finish
                    if(albumToLoad.length() > 0)
                        Thread.sleep(270); // wait for layer open to finish
                    return HeadphonesAPI.getFullAlbum(albumID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                progressBar.setVisibility(View.GONE);
                trackListView.setVisibility(View.VISIBLE);
                if(data instanceof String)
                    AppMsg.Show(activity, (String)data, AppMsg.STYLE_ALERT);
                else {
                    ArtistAlbum albumResults = (ArtistAlbum)data;
                    if(albumResults != null)
                    {
                        // Tracks are sorted numerically, so "2" comes before "10" where a string
                        // sort would reverse them. Every TrackNumber must parse as an int, or
                        // parseInt throws on the main thread.
                        Collections.sort(albumResults.Tracks, new Comparator<AlbumTrack>() {
                            @Override
                            public int compare(AlbumTrack s1, AlbumTrack s2) {

                                int s1int = Integer.parseInt(s1.TrackNumber);
                                int s2int = Integer.parseInt(s2.TrackNumber);
                                // For example, comparing 3 with 3 gives 0, and 10 with 2 gives 1.
                                return s1int < s2int ? -1 :  s1int == s2int ? 0 : 1;
                            }
                        });
                        trackListView = (ListView)findViewById(R.id.headphones_artist_detail_view_tracklist);
                        trackListView.setAdapter(new HeadphonesAlbumTrackDetailListAdapter(HeadphonesArtistDetailView.this.getApplicationContext(), R.id.headphones_artist_detail_view_tracklist, albumResults.Tracks));
                        // For a bridge album, the header is filled from the fetched album, since
                        // no tap supplied one. PopulateInitialTracksLayer starts another fetch of
                        // the same album before albumToLoad is emptied, and emptying it stops
                        // later fetches from repeating this step.
                        if(albumToLoad.length() > 0) {
                            PopulateInitialTracksLayer(albumResults);
                            albumToLoad = "";
                        }
                    } else
                        AppMsg.Show(activity, "Could not load album tracks.  Check Headphones' logs", AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
    }

    /**
     * Status must not be null here. The title changes only once the menu exists.
     */
    public void UpdatePauseResumeMenu(){
        String pauseResumeTitle = "";
        if(artist.Status.equals("Paused"))
            pauseResumeTitle = "Resume";
        else
            pauseResumeTitle = "Pause";

        if(pauseResumeMenu != null)
            pauseResumeMenu.setTitle(pauseResumeTitle + " Artist");
    }


    /**
     * The parameter holds the record passed at call time, so the message names that artist even if
     * a reload replaces the field. A successful pause reloads the artist, which also retitles the
     * menu item.
     */
    private void PauseArtist(final ArtistIndex artist)
    {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.pauseArtist(artist.ArtistID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                // A null result, from an exception without a message, shows nothing.
                if(data != null && data instanceof Boolean){
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)) {
                        AppMsg.Show(activity, "Paused " + artist.ArtistName, new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                        LoadFullArtist();
                    }else
                        AppMsg.Show(activity, "Couldn't pause " + artist.ArtistName + ".  Check Headphone's logs.", AppMsg.STYLE_ALERT);
                }else if(data != null && data instanceof String){
                    String message = (String)data;
                    AppMsg.Show(activity,"ERROR: " + message, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Mirrors PauseArtist, calling resumeArtist and reporting "Resumed" on success.
     */
    private void ResumeArtist(final ArtistIndex artist)
    {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.resumeArtist(artist.ArtistID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if(data != null && data instanceof Boolean){
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)) {
                        AppMsg.Show(activity, "Resumed " + artist.ArtistName, new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
                        LoadFullArtist();
                    }else
                        AppMsg.Show(activity, "Couldn't resume " + artist.ArtistName + ".  Check Headphone's logs.", AppMsg.STYLE_ALERT);
                }else if(data != null && data instanceof String){
                    String message = (String)data;
                    AppMsg.Show(activity,"ERROR: " + message, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * On success it raises needsUpdate and finishes with a shrink transition. The toast uses the
     * application context so it outlives the finishing activity.
     */
    private void DeleteArtist(final ArtistIndex artist)
    {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.removeArtist(artist.ArtistID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if(data != null && data instanceof Boolean){
                    Boolean status = (Boolean)data;
                    if(Boolean.TRUE.equals(status)) {
                        Toast.makeText(HeadphonesArtistDetailView.this.getApplicationContext(), "Deleted " + artist.ArtistName, Toast.LENGTH_SHORT).show();
                        ActivitiesBridge.needsUpdate = true;
                        activity.finish();
                        HeadphonesArtistDetailView.this.overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
                    }else
                        AppMsg.Show(activity, "Couldn't delete " + artist.ArtistName + ".  Check Headphone's logs.", AppMsg.STYLE_ALERT);
                }else if(data != null && data instanceof String){
                    String message = (String)data;
                    AppMsg.Show(activity,"ERROR: " + message, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * Asks Headphones to refresh the artist's details. Only a failure message is shown afterwards;
     * a successful result is ignored and no reload is started here.
     */
    private void RefreshArtist(final ArtistIndex artist)
    {
        final Activity activity = this;
        AsyncTask<Integer, Void, Object> task = new AsyncTask<Integer, Void, Object>(){
            @Override
            protected void onPreExecute() {
                AppMsg.Show(activity, "Updating details for " + artist.ArtistName, new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
            }

            @Override
            protected Object doInBackground(Integer... params) {
                try {
                    return HeadphonesAPI.refreshArtist(artist.ArtistID);
                }catch(Exception e){
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(Object data) {
                if(data != null && data instanceof String){
                    String message = (String)data;
                    AppMsg.Show(activity,"ERROR: " + message, AppMsg.STYLE_ALERT);
                }
            }
        }.execute();
        asyncTasks.add(task);
    }

    /**
     * A tap on the backdrop closes an open album layer; otherwise it shows or hides the chrome.
     */
    public void posterBackdropClicked(View v){
        if(! albumDetailLayer.isOpened())
            ToggleChrome();
        else
            albumDetailLayer.closeLayer(true);

    }
    /**
     * Fades the chrome group out or in. setFillAfter keeps the final alpha, and disabling the
     * children keeps faded-out controls from taking taps.
     */
    private void ToggleChrome(){
        if(isChromeUp){
            Animation fadeinAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            fadeinAnimation.setFillAfter(true);

            RelativeLayout rl = (RelativeLayout)findViewById(R.id.headphones_artist_detail_view_allchrome);
            Helpers.enableDisableViewGroup(rl, false);

            View v = findViewById(R.id.headphones_artist_detail_view_albumlist);
            // The album list is removed from layout while the chrome is hidden, leaving only the
            // backdrop.
            v.setVisibility(View.GONE);

            rl.startAnimation(fadeinAnimation);

            isChromeUp = false; }
        else {
            Animation fadeinAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            fadeinAnimation.setFillAfter(true);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.headphones_artist_detail_view_allchrome);

            Helpers.enableDisableViewGroup(rl, true);

            View v = findViewById(R.id.headphones_artist_detail_view_albumlist);
            v.setVisibility(View.VISIBLE);

            rl.startAnimation(fadeinAnimation);

            isChromeUp = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(albumDetailLayer.isOpened())
                albumDetailLayer.closeLayer(true);
            else
                retval = super.onKeyDown(keyCode,event);
        }else
            retval = super.onKeyDown(keyCode,event);
        return retval;
    }
}
