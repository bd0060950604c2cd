/*
 * Shows the episodes of one Sick Beard show, either every season or a single one, as a checkable
 * list, and sends per-episode and per-show actions back to the server. onCreate takes the show
 * from ActivitiesBridge, builds a SickBeard client from GlobalSettings and starts GetSeasonsData,
 * whose background fetch fills seasonList before LoadSeasonsList flattens it into header rows and
 * episode rows for the adapter. Row clicks, checkbox clicks and header toggles flip each Episode's
 * isChecked, and shouldEnableSetAsMenu shows the Set All As menu only while a real episode is
 * checked. Most server calls run in an AsyncTask whose doInBackground returns the API result or,
 * on an exception, its message as a String, which onPostExecute tells apart with instanceof.
 */
package com.solvonix.sabconnect.sickbeard;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.RetrofitServices.Kodi.KodiRestClient;
import com.solvonix.sabconnect.RetrofitServices.Kodi.Rpc;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.sickbeardlistadapters.SickbeardShowSeasonDetailListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.sickbeard.Episode;
import org.sickbeard.Season;
import org.sickbeard.SeasonEpisodePair;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SickbeardShowSeasonDetailView extends NZB360Activity implements ActionBar.OnNavigationListener, View.OnClickListener {
  /**
   * The show whose seasons are listed; it arrives through the static ActivitiesBridge object, not
   * through the Intent.
   */
  Show show;
  /**
   * Read from the "position" extra: 0 lists every season, any other value n picks the n-th season
   * counted from the end of seasonList.
   */
  Integer seasonToLoad;
  Boolean hasLoaded = false;

  ListView seasonsListView;
  ProgressBar progressBar;
  /**
   * Filled on a background thread by GetSeasonsData and read on the UI thread by LoadSeasonsList;
   * stays null until the first fetch succeeds.
   */
  List<Season> seasonList = null;
  MenuItem pauseResumeMenu;
  /**
   * The "Set All As..." submenu item, kept so shouldEnableSetAsMenu and SetAllEpisodesAs can show
   * or hide it.
   */
  MenuItem setAsMenu;

  SickBeard sickbeardApi;
  /**
   * Created lazily on the first Play On Kodi request and then reused.
   */
  KodiRestClient kodiRestClient;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before the content view is set, so this comes ahead of
    // super.onCreate and setContentView.
    this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    super.onCreate(savedInstanceState);

    show = (Show)ActivitiesBridge.getObject();
    // Without a show nothing below can work, so the activity closes at once.
    if (show == null) {
      finish();
      return;
    }

    SickbeardPortDirResult sbRes = Helpers.GetSickbeardPortAndDir(GlobalSettings.SICKBEARD_PORT);
    UrlAndAuth authInfo = Helpers.GetUrlAndAuth(GlobalSettings.SICKBEARD_IP_ADDRESS);
    // Host, port, directory, API key, SSL flag and credentials all come from GlobalSettings; the
    // helper calls split the stored port and address into the parts the client needs.
    sickbeardApi = new SickBeard(authInfo.URL, sbRes.port, GlobalSettings.SICKBEARD_API_KEY, GlobalSettings.SICKBEARD_USE_SSL, sbRes.dir, authInfo.User, authInfo.Pass);

    setContentView(R.layout.sickbeard_show_season_detail_view);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    SetUpNavBar();

    // A missing extra defaults to 0, which means every season is shown.
    seasonToLoad = getIntent().getIntExtra("position", 0);

    progressBar = (ProgressBar) findViewById(R.id.sickbeard_show_season_detail_view_loadingcircle);
    LoadTitleAndAirDate();

    LoadPosterImage();
    // The first load starts scrolled to the top row.
    GetSeasonsData(0);

    this.getSupportActionBar().setTitle(show.showName);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    HideHamburgerMenu();
    ShowActionBarOffset();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean handled = true;
    if (show == null) {
      finish();

      handled = false;
    } else {
      // Item titles here are matched as plain strings in onOptionsItemSelected, so a title changed
      // here must be changed there too.
      SubMenu setAsSubMenu = menu.addSubMenu("Set All As...");
      setAsSubMenu.add("Wanted");
      setAsSubMenu.add("Skipped");
      setAsSubMenu.add("Archived");
      setAsSubMenu.add("Ignored");
      setAsMenu = setAsSubMenu.getItem();
      setAsMenu.setIcon(R.drawable.ic_menu_set_as);
      setAsMenu
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // Hidden until at least one episode row is checked; shouldEnableSetAsMenu switches it on.
      setAsMenu.setVisible(false);

      menu.add("Refresh").setIcon(R.drawable.ic_refresh_material)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Intent intent = null;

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
        // The Up arrow in the action bar just closes this screen.
        if (item.getItemId() == android.R.id.home) {
          finish();
          break;
        }

        // The remaining items are told apart by title, since they were added without ids.
        if (item.getTitle().equals("Refresh")) {
          // Reloading at the first visible position keeps the user's scroll place after the
          // refresh.
          if (seasonsListView != null)
            GetSeasonsData(seasonsListView.getFirstVisiblePosition());
        } else if (item.getTitle().equals("Force Full Update")) {
          UpdateShow();
        } else if (item.getTitle().equals("Pause Show")
            || item.getTitle().equals("Resume Show")) {
          // Asks for the opposite of the current paused state; the stored state changes only once
          // the server confirms.
          TogglePauseResumeShow(!show.paused);
        } else if (item.getTitle().equals("Edit Qualities")) {
          intent = new Intent(this, SickbeardEditSpecificShowView.class);
          // The edit screen reads the show from the same static bridge this activity was given it
          // through.
          ActivitiesBridge.setObject(show);
          startActivity(intent);
        } else if (item.getTitle().equals("Remove Show")) {
          new MaterialDialog.Builder(this)
          .title("Remove Show")
          .content(
              "Are you sure you want to remove " + show.showName + " from Sick Beard?")
              .positiveColor(
                  getResources().getColor(R.color.sickbeard_color_bright))
                  .positiveText("YES, REMOVE").negativeText("NO")
                  .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                      RemoveShow();
                    }
                  }).show();
        } else if (item.getTitle().equals("Wanted"))
          SetAllEpisodesAs(Episode.StatusEnum.WANTED);
        else if (item.getTitle().equals("Skipped"))
          SetAllEpisodesAs(Episode.StatusEnum.SKIPPED);
        else if (item.getTitle().equals("Archived"))
          SetAllEpisodesAs(Episode.StatusEnum.ARCHIVED);
        else if (item.getTitle().equals("Ignored"))
          SetAllEpisodesAs(Episode.StatusEnum.IGNORED);

        // Custom items fall through to here as well, so the return value is whatever the parent
        // class reports for the item.
        handled = super.onOptionsItemSelected(item);

    }

    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Replaces the default transition with the shrink animations whenever the activity leaves the
    // foreground.
    overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
  }

  public void LoadPosterImage() {
    String url = null;
    try {
      // Runs on the calling thread, and any failure is only printed, so the screen still opens.
      url = sickbeardApi.showGetPoster(show.id).toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void LoadTitleAndAirDate() {
  }

  private void UpdateShow() {
    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {

      }

      @Override
      protected Object doInBackground(Integer... arg0) {

        try {
          // The API returns a Boolean; an exception is turned into its message so onPostExecute
          // can show it as a toast.
          return sickbeardApi.showUpdate(show.id);
        } catch (Exception e) {
          Log.e("Server fail: ", String.valueOf(e.getMessage()));
          return String.valueOf(e.getMessage());
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        // A String result means the call threw; otherwise it is the Boolean the API returned.
        if (result instanceof String)
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
        else {
          Boolean boolResult = (Boolean) result;
          if (boolResult) {
            Toast.makeText(getApplicationContext(), "Updating Show...", 0)
                .show();
          } else {
            Toast.makeText(getApplicationContext(),
                "ERROR: couldn't update show.  Try again.", 0).show();
          }
        }
      }
    }.execute();
  }

  private void TogglePauseResumeShow(final Boolean isGoingToPause) {
    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {

      }

      @Override
      protected Object doInBackground(Integer... arg0) {
        try {
          // The API answer is a Boolean on success; the exception message is passed as a String
          // otherwise.
          return sickbeardApi.showPause(show.id, isGoingToPause);
        } catch (Exception e) {
          Log.e("Server fail: ", String.valueOf(e.getMessage()));
          return String.valueOf(e.getMessage());
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof String)
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
        else {
          Boolean boolResult = (Boolean) result;
          if (boolResult) {
            if (isGoingToPause)
              Toast.makeText(getApplicationContext(), "Show has been paused.",
                  0).show();
            else
              Toast.makeText(getApplicationContext(), "Show has been resumed.",
                  0).show();

            // The local flag is updated only after the server confirms, so a failed call leaves
            // state and menu title as they were.
            show.paused = isGoingToPause;

            String pauseString;
            // The menu title names the next action: a paused show offers "Resume Show", a running
            // one "Pause Show".
            if (show.paused)
              pauseString = "Resume";
            else
              pauseString = "Pause";

            pauseResumeMenu.setTitle(pauseString + " Show");

          } else {
            if (isGoingToPause)
              Toast.makeText(getApplicationContext(),
                  "ERROR: couldn't pause show.  Try again.", 0).show();
            else
              Toast.makeText(getApplicationContext(),
                  "ERROR: couldn't resume show.  Try again.", 0).show();
          }
        }
      }
    }.execute();
  }

  private void RemoveShow() {
    // An indeterminate progress dialog stays up for the whole delete and can be cancelled by the
    // user.
    final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
        .content("Removing " + show.showName).progress(true, 0).show();

    // Kept so the anonymous task can finish this activity from onPostExecute.
    final SickbeardShowSeasonDetailView activity = this;

    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {
        final AsyncTask task = this;
        // Cancelling the dialog cancels the task with interruption, so onPostExecute is not called
        // for a cancelled delete.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            task.cancel(true);
          }
        });
      }

      @Override
      protected Object doInBackground(Integer... arg0) {
        try {
          return sickbeardApi.showDelete(show.id);
        } catch (Exception e) {
          Log.e("Server fail: ", String.valueOf(e.getMessage()));
          return String.valueOf(e.getMessage());
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        // Every outcome dismisses the dialog; only success also closes the screen.
        if (result instanceof String) {
          progressDialog.dismiss();
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
        } else {
          Boolean boolResult = (Boolean) result;
          if (boolResult) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                "Removed " + show.showName, 0).show();
            // Sets the shared needsUpdate flag on ActivitiesBridge before this screen is finished.
            ActivitiesBridge.needsUpdate = true;
            activity.finish();
            overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
          } else {
            progressDialog.dismiss();
            Toast.makeText(
                getApplicationContext(),
                "ERROR: couldn't remove " + show.showName + ".  Try again.", 0)
                .show();
          }
        }
      }
    }.execute();
  }

  /**
   * scrollYpos is the adapter position to restore once the list is rebuilt, not a pixel offset.
   */
  private void GetSeasonsData(final int scrollYpos) {
    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Object doInBackground(Integer... arg0) {
        try {
          // Writes straight into the field rather than returning the list, so LoadSeasonsList
          // reads it from there.
          seasonList = sickbeardApi.showSeasons(show.id);
        } catch (Exception e) {
          return String.valueOf(e.getMessage());
        }
        return true;
      }

      @Override
      protected void onPostExecute(Object result) {
        // On failure the spinner is hidden and the message shown, but the list is still rebuilt
        // from whatever seasonList held before.
        if (result instanceof String) {
          progressBar.setVisibility(View.GONE);
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
        }
        LoadSeasonsList(scrollYpos);
      }
    }.execute();
  }

  /**
   * Rebuilds the whole adapter from seasonList: a header row per season, followed by its episodes,
   * both in reverse order of the fetched lists.
   */
  private void LoadSeasonsList(int scrollYpos) {
    seasonsListView = (ListView) findViewById(R.id.sickbeard_show_season_detail_view_seasonlist);
    // Nothing happens until the first successful fetch has set seasonList.
    if (seasonsListView != null && seasonList != null) {
      ArrayList<Episode> episodeList = new ArrayList<Episode>();
      // With seasonToLoad 0 every season is listed, walking seasonList from its last element back
      // to its first.
      if (seasonToLoad == 0) {
        for (int i = seasonList.size() - 1; i >= 0; i--) {
          // Season 10000 is not displayed
          if (seasonList.get(i).season != 10000) {
            // A Season Number Header has a description that is just the season
            // number
            // If this header will be clicked, the description will be needed to
            // search the correct season
            Episode epHeader = new Episode(null);
            // This marker text is how every click, search and status handler tells header rows
            // from episode rows.
            epHeader.episode = "Season Number Header";
            epHeader.description = String.valueOf(seasonList.get(i).season);

            // if Season is zero, we use the name "Specials"
            if (seasonList.get(i).season == 0)
              epHeader.name = "Specials";
            else
              epHeader.name = "Season " + seasonList.get(i).season;
            episodeList.add(epHeader);

            // Episodes are added last to first, the same reversed order as the seasons.
            List<Episode> epList = seasonList.get(i).getEpisodes();
            for (int x = epList.size() - 1; x >= 0; x--) {
              Episode e = epList.get(x);
              // Each episode is stamped with its season number so later actions such as PlayOnKodi
              // can send it to the server.
              e.season = seasonList.get(i).season;
              episodeList.add(e);
            }
          }
        }
      } else {
        // A single season is chosen by counting from the end: with five seasons and seasonToLoad 1
        // the index is 5 - 1 = 4, the last element.
        Episode epHeader = new Episode(null);
        epHeader.episode = "Season Number Header";
        epHeader.description = String.valueOf(seasonList
            .get(seasonList.size() - seasonToLoad).season);

        if (seasonList.get(seasonList.size() - seasonToLoad).season == 0)
          epHeader.name = "Specials";
        else
          epHeader.name = "Season "
              + seasonList.get(seasonList.size() - seasonToLoad).season;
        episodeList.add(epHeader);

        List<Episode> epList = seasonList.get(seasonList.size() - seasonToLoad)
            .getEpisodes();
        for (int x = epList.size() - 1; x >= 0; x--) {
          Episode e = epList.get(x);
          e.season = seasonList.get(seasonList.size() - seasonToLoad).season;
          episodeList.add(e);
        }
      }
      seasonsListView
          .setAdapter(new SickbeardShowSeasonDetailListAdapter(this,
              R.id.sickbeard_show_season_detail_view_seasonlist, episodeList, this));
      // Fades the rebuilt list in each time it is loaded.
      Animation slideInAdmination = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      seasonsListView.startAnimation(slideInAdmination);

      seasonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Episode ep = (Episode) seasonsListView.getAdapter().getItem(position);
          // A click on a header toggles its whole season; a click on an unaired episode does
          // nothing.
          if (ep.episode.equalsIgnoreCase("season number header")) {
            ToggleAllInSeasonChecked(position);
          } else if (ep.status != Episode.StatusEnum.UNAIRED) {
            // Flipping the flag alone does not redraw the row, hence the adapter notification that
            // follows.
            ep.isChecked = !ep.isChecked;
            ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
            shouldEnableSetAsMenu();
          }
        }
      });

      // The long-press Play On Kodi option is wired up only when Kodi is enabled in settings.
      if (SettingsLauncherView.IsKodiEnabled(getApplicationContext(), true))
        seasonsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Episode ep = (Episode) seasonsListView.getAdapter()
                .getItem(position);
            // Only downloaded or archived episode rows can be played, since those are the ones
            // expected to have a file.
            if (!ep.episode.equalsIgnoreCase("season number header")
                && (ep.status.equals(Episode.StatusEnum.DOWNLOADED) || ep.status
                .equals(Episode.StatusEnum.ARCHIVED))) {
              CharSequence[] items = new CharSequence[1];
              items[0] = "Play On Kodi";

              new MaterialDialog.Builder(SickbeardShowSeasonDetailView.this)
                  .title(ep.name).negativeText("Cancel").items(items)
                  .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog,
                                            View view, int which, CharSequence text) {
                      PlayOnKodi(ep);
                    }
                  }).show();
            }
            // The long click is always consumed, even on rows that show no dialog.
            return true;
          }
        });

      // Math.min keeps the restored position from running past the last row when a refresh returns
      // fewer rows than before.
      seasonsListView.setSelection(Math.min(scrollYpos, seasonsListView.getAdapter().getCount() - 1));
      progressBar.setVisibility(View.GONE);
    }
  }

  public void PlayOnKodi(final Episode ep) {
    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Object doInBackground(Integer... arg0) {
        try {
          // Fetches the episode's full details from Sick Beard, including its file location, using
          // the season number stamped on it in LoadSeasonsList.
          return sickbeardApi.episode(show.id,
              String.valueOf(ep.season), ep.episode, true);
        } catch (Exception e) {
          return String.valueOf(e.getMessage());
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof Episode) {
          Episode episode = (Episode) result;
          if (kodiRestClient == null) {
            kodiRestClient = new KodiRestClient();
          }

          // Without a non-empty file location there is nothing to send, so the user is told the
          // path was not found.
          if (episode.location != null
              && episode.location.length() > 0) {
            String path = episode.location;
            // The Retrofit call is asynchronous; the toasts in its callback report whether Kodi
            // accepted the path.
            kodiRestClient.getApiService().sendPathToKodi(new Rpc(path),
                new retrofit.Callback<Rpc>() {
                  @Override
                  public void success(Rpc rpc, Response response) {
                    Toast.makeText(getApplicationContext(),  "Sent to Kodi", Toast.LENGTH_LONG).show();

                  }

                  @Override
                  public void failure(RetrofitError error) {
                    Toast.makeText(getApplicationContext(),"Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                  }
                });
          } else {
            Toast.makeText(getApplicationContext(),"Path to file not found.",Toast.LENGTH_LONG).show();
          }
        } else if (result instanceof String) {
          Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
        }
      }
    }.execute();
  }

  /**
   * position must be a header row; the header's new checked state is copied to each following row
   * up to the next header.
   */
  public void ToggleAllInSeasonChecked(int position) {
    Episode epHeader = (Episode) seasonsListView.getAdapter().getItem(position);
    if (epHeader != null) {
      epHeader.isChecked = !epHeader.isChecked;

      // The loop stops at the next header so only this season's rows change; for the last season
      // it runs to the end of the list.
      for (int i = position + 1; i < seasonsListView.getAdapter().getCount(); i++) {
        Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
        if (ep.episode.equals("Season Number Header"))
          break;

        // Unaired episodes keep their own checked state, matching the single-row click handler
        // that never checks them.
        if (ep.status != Episode.StatusEnum.UNAIRED) {
          ep.isChecked = epHeader.isChecked;
        }
      }
      ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
      shouldEnableSetAsMenu();
    }
  }

  /**
   * Navigation items are not used here, so the selection is reported as not handled.
   */
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    return false;
  }

  @Override
  public void onClick(View v) {
    // CheckBox and ImageButton views from the list rows route their clicks here; the row adapter
    // is given this activity as listener.
    if (v instanceof CheckBox) {
      CheckBox cb = (CheckBox) v;
      // The row's checkbox carries its adapter position as its tag; without a tag the click is
      // ignored.
      Integer pos = (Integer) cb.getTag();
      if (pos != null) {
        Episode ep = (Episode) seasonsListView.getAdapter().getItem(pos);
        ep.isChecked = cb.isChecked();
        ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
        shouldEnableSetAsMenu();
      }
    } else if (v instanceof ImageButton) {
      // Only the row search button is handled among image buttons.
      if (v.getId() == R.id.sickbeard_show_season_detail_view_listitem_searchbutton)
        searchButtonClicked(v);
    }
  }

  /**
   * Shows the Set All As menu when any non-header row is checked and hides it otherwise; header
   * rows alone never enable it.
   */
  public void shouldEnableSetAsMenu() {
    Boolean shouldEnable = false;
    for (int i = 0; i < seasonsListView.getAdapter().getCount(); i++) {
      Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);
      if (ep.isChecked && !ep.episode.equals("Season Number Header")) {
        shouldEnable = true;
        break;
      }
    }
    setAsMenu.setVisible(shouldEnable);
  }

  /**
   * Collects every checked episode row as a season and episode pair and sends them in one status
   * request.
   */
  public void SetAllEpisodesAs(final Episode.StatusEnum status) {
    final List<SeasonEpisodePair> episodeList = new ArrayList<SeasonEpisodePair>();
    int season = 0;
    for (int i = 0; i < seasonsListView.getAdapter().getCount(); i++) {
      Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);

      // Header rows carry their season number in description; it becomes the season for the
      // episode rows that follow.
      if (ep.episode.equals("Season Number Header")) {
        try {
          season = Integer.parseInt(ep.description);
        } catch (Exception ignored) {
        }
      }

      // Example: after a header with description "3", a checked row whose episode is "5" becomes
      // the pair (3, 5); rows whose episode text is not a number are skipped without notice.
      if (ep.isChecked && !ep.episode.equals("Season Number Header")) {
        try {
          SeasonEpisodePair sep = new SeasonEpisodePair(season,
              Integer.parseInt(ep.episode));

          episodeList.add(sep);
        } catch (Exception ignored) {
        }
      }
    }

    final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
        .content("Setting selected episodes status to " + status.toString())
        .progress(true, 0).show();

    // The request runs even when no rows were collected, sending an empty list.
    new AsyncTask<Integer, Void, Object>() {
      @Override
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
      protected Object doInBackground(Integer... arg0) {
        try {
          return sickbeardApi.episodeSetStatus(show.id, episodeList,
              status);
        } catch (Exception e) {
          Log.e("Server fail: ", String.valueOf(e.getMessage()));
          return String.valueOf(e.getMessage());
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof String) {
          progressDialog.dismiss();
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
        } else {
          Boolean boolResult = (Boolean) result;
          // On success the menu is hidden and the list reloaded at the same scroll spot, which
          // drops all checks since rows are rebuilt from fresh data.
          if (boolResult) {
            setAsMenu.setVisible(false);
            GetSeasonsData(seasonsListView.getFirstVisiblePosition());
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Status set complete!", 0)
                .show();
          } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),
                "ERROR: couldn't set show status.", 0).show();
          }
        }
      }
    }.execute();
  }

  /**
   * The button's tag holds its row position; the season is found from the nearest header at or
   * before that row.
   */
  public void searchButtonClicked(View v) {
    ImageButton button = (ImageButton) v;
    int pos = (Integer) button.getTag();

    int season = -1;
    // Walks rows from the top, updating season at each header, and stops on reaching the button's
    // row. Example: rows header "2", episode, episode, with the button at position 2, give season
    // 2.
    for (int i = 0; i < seasonsListView.getAdapter().getCount(); i++) {
      Episode ep = (Episode) seasonsListView.getAdapter().getItem(i);

      if (ep.episode.equals("Season Number Header")) {
        try {
          season = Integer.parseInt(ep.description);
        } catch (Exception ignored) {
          // An unparsable header leaves season at the previous header's value, or -1 if there was
          // none.
          continue;
        }
      }

      if (pos == i)
        break;
    }

    Episode episode = (Episode) seasonsListView.getAdapter().getItem(pos);
    if (episode != null && season >= 0) {
      // Marked as searching before the task starts, so the row can show it once the adapter is
      // notified.
      episode.isSearching = true;

      try {
        // Both the show id and the row's episode text must parse as integers; a failure lands in
        // the toast below.
        ForceManualEpisodeSearch(episode, Integer.parseInt(show.id), season,
            Integer.parseInt(episode.episode), button);
      } catch (Exception e) {
        Toast.makeText(
            getApplicationContext(),
            "Int parsing error.  This shouldn't happen.  If it does, please let me know via the submit feedback feature.",
            0).show();
      }
    } else {
      Toast.makeText(
          getApplicationContext(),
          "Season parsing error.  This shouldn't happen.  If it does, please let me know via the submit feedback feature.",
          0).show();
    }
  }

  /**
   * Runs a manual episode search on the server and shows its progress on the row through the
   * episode's isSearching flag.
   */
  public void ForceManualEpisodeSearch(final Episode episode, final int tvbid,
                                       final int season, final int episodeNum, final ImageButton searchButton) {
    new AsyncTask<Integer, Void, Object>() {
      @Override
      protected void onPreExecute() {
        ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
      }

      @Override
      protected Object doInBackground(Integer... arg0) {
        try {
          // A thrown exception is passed back as its message, so a null result can only come from
          // the API itself.
          return sickbeardApi.episodeSearch(String.valueOf(tvbid),
              String.valueOf(season), String.valueOf(episodeNum));
        } catch (Exception e) {
          return e.getMessage();
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        // Each outcome clears isSearching and refreshes the adapter so the row stops showing the
        // search.
        if (result == null) {
          Toast.makeText(getApplicationContext(),
              "Error finding " + episode.name, 0).show();
          episode.isSearching = false;
          ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
        } else if (result instanceof String) {
          Toast.makeText(getApplicationContext(), (String) result, 0).show();
          episode.isSearching = false;
          ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
        } else {
          Boolean boolResult = (Boolean) result;
          if (boolResult) {
            Toast.makeText(getApplicationContext(), "Found " + episode.name, 0)
                .show();
            episode.isSearching = false;
            // On success the row is marked SNATCHED at once, and a reload is started to fetch the
            // status from the server.
            episode.status = Episode.StatusEnum.SNATCHED;
            GetSeasonsData(seasonsListView.getFirstVisiblePosition());
            ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
          } else {
            Toast.makeText(getApplicationContext(),
                "Could not find " + episode.name, 0).show();
            episode.isSearching = false;
            ((BaseAdapter)seasonsListView.getAdapter()).notifyDataSetChanged();
          }
        }
      }
    }.execute();
  }
}
