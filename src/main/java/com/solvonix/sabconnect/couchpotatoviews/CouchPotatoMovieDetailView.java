/*
 * Shows one CouchPotato movie across three swipeable pages: details, a list of releases, and an
 * IMDb page that opens as a sliding web layer. From this screen the user can edit, delete, refresh
 * and search for releases. The movie arrives through ActivitiesBridge in onCreate, and onResume
 * builds the CouchPotato API client that every background task uses. Each server call runs in its
 * own AsyncTask that returns Boolean true on success or the exception message on failure, and
 * onPostExecute branches on that type to update views or report the error. A release search polls
 * the server with a Handler-posted Runnable every 7.5 seconds until releases appear or the retry
 * count runs out.
 */
package com.solvonix.sabconnect.couchpotatoviews;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.couchpotatolistadapters.CouchPotatoReleasesListAdapter;
import com.solvonix.sabconnect.cp.api.Category;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.Info;
import com.solvonix.sabconnect.cp.api.Movie;
import com.solvonix.sabconnect.cp.api.ProfileJson;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.DateHelpers;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.slidinglayer.SlidingLayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class CouchPotatoMovieDetailView extends NZB360Activity {

	/**
	 * The movie on screen. RefreshMovie replaces it with the copy fetched from the server, and
	 * many methods here read it without a null check.
	 */
	Movie movie;
	ViewPager myPager;
	PagerSlidingTabStrip tabs;
	/**
	 * Rebuilt in each onResume from the current GlobalSettings and used by every background task
	 * in this activity.
	 */
	CouchPotato couchPotatoApi;
	ListView releasesListView;
	CouchPotatoMovieDetailView cPotatoMovieDetailView;
	/**
	 * Posts delayedReleasesListRefresh on the main thread, so the Runnable may change views
	 * directly.
	 */
	Handler mDelayedReleasesListRefreshHandler;
	/**
	 * Holds only the most recent RefreshMovie task. onPause cancels that one task; earlier
	 * refreshes that are still running are not tracked here.
	 */
	AsyncTask refreshMovieTask;
	/**
	 * Built on first use in ShowAddDialog and reused afterwards; its spinners are refilled each
	 * time it is shown.
	 */
	MaterialDialog editMovieDialog;
	/**
	 * False from onPause until the next onResume. RefreshMovie and LoadPosterImage check it before
	 * loading images.
	 */
	Boolean isVisible = true;
	SlidingLayer imdbLayer;
	WebView imdbWebView;
	int imdbNavigateAwayFromHomeCount = -1;
	/**
	 * Both lists stay null until they are fetched. The edit dialog opens only once both are
	 * non-null, so whichever fetch finishes second is the one that opens it.
	 */
	List<ProfileJson> qualityProfiles = null;
	List<Category> categories = null;
	Button searchForNewReleasesButton;
	/**
	 * True while a release search is being polled. searchNewReleasesButtonClicked and
	 * CompleteReleaseRefresh set it. It is cleared when a refresh returns releases, when polling
	 * runs out, or in onPause.
	 */
	Boolean continueSearchForNewRelease = false;
	/**
	 * Counts how many times the polling Runnable has rescheduled itself since the search started.
	 */
	int searchCount = 0;
    Boolean isChromeUp = true;
	
	/**
	 * Spinners inside the edit dialog. ShowAddDialog looks them up and fills them, and its Save
	 * callback reads their selections.
	 */
	private Spinner qualitySpinner = null;
	private Spinner categorySpinner = null;
	private Spinner titleSpinner = null;
	
	/**
	 * Each run starts a non-full refresh and then either stops or reschedules itself. Trace: a
	 * search starts with searchCount 0. Runs at counts 0 through 5 reschedule after 7.5 seconds
	 * and increment the count. The seventh run, at count 6, stops, about 52.5 seconds after the
	 * search began. A refresh that finds releases clears the flag sooner.
	 */
	private Runnable delayedReleasesListRefresh = new Runnable() {
		public void run() {
			RefreshMovie(false);
			// The stop branch rebuilds the list from the releases held at this moment. The refresh
			// started on the line above has not completed yet; when it finishes, its own
			// onPostExecute refreshes the list again.
			if (continueSearchForNewRelease == false || searchCount>5) {		
				continueSearchForNewRelease = false;
				releasesListView.setVisibility(View.VISIBLE);
				DetermineShouldShowSearchNewReleasesButton(null);
				// A new adapter over the current releases replaces whatever the list showed during
				// the search.
				releasesListView.setAdapter(new CouchPotatoReleasesListAdapter(getApplicationContext(), R.id.couchpotato_moviedetail_pager_releases_list,movie.getReleases()));
				((BaseAdapter)releasesListView.getAdapter()).notifyDataSetChanged();
				// pagerViews[1] is the releases page. Hiding its loading layout ends the searching
				// state that searchNewReleasesButtonClicked switched on.
				pagerViews[1].findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_loadinglayout).setVisibility(View.GONE);
			}
			else {
				// Removing pending callbacks before posting keeps at most one scheduled run of
				// this Runnable.
				mDelayedReleasesListRefreshHandler.removeCallbacks(delayedReleasesListRefresh);
				mDelayedReleasesListRefreshHandler.postDelayed(delayedReleasesListRefresh, 7500);
				searchCount++;
			}
		}
	};

    /**
     * Cache of the three inflated pages, indexed by pager position: 0 details, 1 releases, 2 the
     * IMDb page. Entries stay null until MyPagerAdapter instantiates that page. Other methods read
     * the cache directly.
     */
    View[] pagerViews = new View[3];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.couchpotato_movie_detail_view);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        SetUpNavBar();

        // The calling screen hands the movie over through ActivitiesBridge. If it is null,
        // onResume finishes the activity.
        movie = (Movie)ActivitiesBridge.getObject();

        mDelayedReleasesListRefreshHandler = new Handler();
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);

        MyPagerAdapter adapter = new MyPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.horizontalPager);
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);
        // The pager is brought to the front and then the tab strip, so the tabs end up drawn above
        // the pages.
        myPager.bringToFront();

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabindicator);
        tabs.setViewPager(myPager);
        tabs.bringToFront();

        // The third page is never really browsed. Selecting it loads the IMDb page, slides the web
        // layer over the screen and hides the action bar. Selecting any other page closes the
        // layer if it is open and shows the bar again.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position==2) {
                    LoadIMDVView();
                    imdbLayer.openLayer(true);
                    getSupportActionBar().hide();
                }
                else if (imdbLayer.isOpened()) {
                    imdbLayer.closeLayer(true);
                    getSupportActionBar().show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        HideHamburgerMenu();

        imdbLayer = (SlidingLayer)findViewById(R.id.couchpotato_movie_detailview_imdblayer);
        imdbLayer.setShadowWidth(10);
        imdbLayer.setShadowDrawable(getResources().getDrawable(R.drawable.sidebar_shadow));
        imdbLayer.setSlidingEnabled(true);
        imdbLayer.setSlidingFromShadowEnabled(true);

        imdbLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClose() {
                // Closing the layer by swiping would leave the pager on the IMDb tab. Moving back
                // to page 1 keeps the tabs in step and lets a later tap on the IMDb tab fire
                // onPageSelected again.
                if (myPager.getCurrentItem() == 2) {
                    myPager.setCurrentItem(1);
                }
            }

            @Override
            public void onClosed() {
            }
        });

        cPotatoMovieDetailView = this;

        // The layer width is 88 percent of the screen width, with the screen width capped at
        // 500dp. Example: a 1080 px wide screen at density 3 gives a 1500 px cap, so the width
        // stays 1080 and the layer becomes round(950.4) = 950 px.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int cap = Helpers.ConvertDPtoPx(500,this);
        width = Math.min(width,cap);
        ViewGroup.LayoutParams params = imdbLayer.getLayoutParams();
        params.width = (int)Math.round(width*0.88);
        imdbLayer.setLayoutParams(params);

        LoadTitle();
        LoadPosterImage();
        ShowActionBarOffset();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These items are added without ids, so onOptionsItemSelected matches them by title text.
		// A title changed here must be changed there as well.
		menu.add("Search for releases").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Delete/Refresh Releases").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Edit movie").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Delete movie").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("Refresh").setIcon(R.drawable.ic_refresh_material).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // The about, feedback and settings ids are checked first. The untitled up arrow and the
        // titled items added in onCreateOptionsMenu fall through to default.
        switch (item.getItemId()) {
            case R.id.home_menu_about:
                Intent i = new Intent(this, AboutView.class);
                startActivity(i);
                break;
            case R.id.home_menu_sendfeedback:
                Intent i2 = new Intent(this, SendFeedback.class);
                startActivity(i2);
                break;
            case R.id.home_menu_settings:
                Intent i3 = new Intent(this, SettingsLauncherView.class);
                startActivity(i3);
                break;
            default:
                if (item.getItemId() == android.R.id.home) {
                    onBackPressed();
                } else if (item.getTitle().equals("Refresh")) {
                    RefreshMovie(false);
                } else if (item.getTitle().equals("Delete/Refresh Releases")) {
                    CompleteReleaseRefresh();
                } else if (item.getTitle().equals("Search for releases")) {
                    // The search item asks the server for a full refresh once, without starting
                    // the polling used by the releases page button.
                    RefreshMovie(true);
                } else if (item.getTitle().equals("Edit movie")) {
                    // Profiles and categories are fetched in parallel. Whichever finishes with the
                    // other already loaded opens the edit dialog.
                    GetProfiles(movie.getInfo());
                    GetCategories(movie.getInfo(), false);
                } else if (item.getTitle().equals("Delete movie")) {
                    new MaterialDialog.Builder(this)
                            .title("Delete Movie")
                            .content("Are you sure you want to delete " + movie.getTitle() + " from CouchPotato?")
                            .positiveText("Yes")
                            .negativeText("Cancel")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    DeleteMovie();
                                }
                            }).show();
                } else {
                    retValue = super.onOptionsItemSelected(item);
                }
                break;
        }
        return retValue;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		// When CouchPotato is switched off in settings, the activity restarts at NZBView in a new,
		// cleared task instead of building a client.
		if (SettingsLauncherView.IsCouchPotatoEnabled(this, true)==false) {
			Intent i = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		}
		else {
			if (movie == null) this.finish();
            // Port and directory come from GetSickbeardPortAndDir, and the URL and credentials
            // come from GetUrlAndAuth. Any exception, including a non-numeric port in parseInt,
            // shows a toast and closes the screen.
            try {
                SickbeardPortDirResult sickbeardPortDirResult =
                        Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
                UrlAndAuth urlAuth =
                        Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
                couchPotatoApi = new CouchPotato(
                        GlobalSettings.COUCHPOTATO_USE_SSL, urlAuth.URL,
                        Integer.parseInt(sickbeardPortDirResult.port),
                        sickbeardPortDirResult.dir, GlobalSettings.COUCHPOTATO_API_KEY,
                        urlAuth.User, urlAuth.Pass);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing the polling flag makes the next run of delayedReleasesListRefresh take its stop
		// branch instead of rescheduling.
		isVisible = false;
		continueSearchForNewRelease = false;
		if (refreshMovieTask != null) refreshMovieTask.cancel(true);
	}

    /**
     * Tapping the poster returns the pager to the details page with a smooth scroll.
     */
    public void posterImageClicked(View view) {
        myPager.setCurrentItem(0, true);
    }
    public void posterBackdropClicked(View view) {

    }

	/**
	 * When fullRefresh is true, the server is first asked to refresh the movie; this is how
	 * release searches are triggered. In both cases the movie is then fetched again and replaces
	 * the field. The result is Boolean true or the exception message. An exception with a null
	 * message yields null, and onPostExecute then changes nothing.
	 */
	public void RefreshMovie(final boolean fullRefresh) {

        refreshMovieTask = new AsyncTask<Integer, Void, Object>()
				{
                    @Override
					protected void onPreExecute() {
																		
					}
					@Override
					protected Object doInBackground(Integer... id)
					{
						Object returnValue;
						try{						
							if (fullRefresh) couchPotatoApi.movieRefresh(movie.get_id());
							movie = couchPotatoApi.movieGet(movie.get_id());
							returnValue = true;
						}catch (SocketTimeoutException e) {
							returnValue = e.getMessage();
						} catch (MalformedURLException e) {
							returnValue = e.getMessage();
							} catch (IOException e) {
								returnValue = e.getMessage();
							}  catch (Exception e) {
								returnValue = e.getMessage();
							} 
						return returnValue;
					}
					
					@Override
					protected void onPostExecute(Object result){																
						// On success the poster, details page, header and releases list are
						// rebuilt from the new movie. The poster is skipped if the task was
						// cancelled or the screen is paused.
						if (result != null && result instanceof Boolean) {
							if (isCancelled()==false && isVisible==true) LoadPosterImage();
							if (pagerViews[0] != null) LoadDetails(pagerViews[0]);
							LoadTitle();
							try {
								// Option 0 orders releases by score, highest first. Option 1
								// orders by size, largest first. Option 2 orders by age, smallest
								// first. Any other value compares every pair as equal, and because
								// Collections.sort is stable, the server order is kept. Example
								// with option 0: scores 40, 90, 65 sort to 90, 65, 40. A value
								// that fails to parse throws, and the empty catch abandons the
								// sort.
								Collections.sort(movie.getReleases(), new Comparator<Release>() {
									public int compare(Release o1, Release o2) {
										int retValue = -1;
										if (GlobalSettings.COUCHPOTATO_SORT_RELEASES_OPTION==0) {
											retValue = (Integer.parseInt(o1.getInfo().getScore())>Integer.parseInt(o2.getInfo().getScore()) ? -1 : (Integer.parseInt(o1.getInfo().getScore())==Integer.parseInt(o2.getInfo().getScore()) ? 0 : 1));
										}
										else if (GlobalSettings.COUCHPOTATO_SORT_RELEASES_OPTION==1) {								
											retValue = (Double.parseDouble(o1.getInfo().getSize())>Double.parseDouble(o2.getInfo().getSize()) ? -1 : (Double.parseDouble(o1.getInfo().getSize())==Double.parseDouble(o2.getInfo().getSize()) ? 0 : 1));
										}
										else if (GlobalSettings.COUCHPOTATO_SORT_RELEASES_OPTION==2) {
											retValue = (Integer.parseInt(o1.getInfo().getAge())<Integer.parseInt(o2.getInfo().getAge()) ? -1 : (Integer.parseInt(o1.getInfo().getAge())==Integer.parseInt(o2.getInfo().getAge()) ? 0 : 1));								
										}
										else {
											retValue = 0;
										}
										return retValue;
									}
								});
							}
							catch (Exception ex) {
								
							}
							// The list view exists only after the releases page has been
							// instantiated, so an earlier refresh skips this step.
							if (releasesListView != null && movie != null && movie.getReleases() != null) {
								releasesListView.setAdapter(new CouchPotatoReleasesListAdapter(getApplicationContext(), R.id.couchpotato_moviedetail_pager_releases_list,movie.getReleases()));
								((BaseAdapter)releasesListView.getAdapter()).notifyDataSetChanged();
							}
							// Finding any release ends a polling search early. The Runnable sees
							// the cleared flag on its next run and stops.
							if (movie != null && movie.getReleases() != null && movie.getReleases().size()>0) {
								continueSearchForNewRelease = false;
							}
							
						}
						else if (result != null && result instanceof String){
							String failMessage = (String)result;
							AppMsg.Show(cPotatoMovieDetailView, failMessage, AppMsg.STYLE_ALERT);
						}
					}
					
				}.execute();
	}
	
	/**
	 * Takes the first poster URL and the first backdrop URL. A missing images object or an empty
	 * list throws inside its own try and leaves that URL null. Nothing is loaded when both are
	 * null.
	 */
	public void LoadPosterImage() {
		if (isVisible) {
            String imageUrl = null;
            String backdropUrl = null;
            try {
                imageUrl = movie.getInfo().getImages().getPoster().get(0);
            }
            catch (Exception ex) {}
            try {
                backdropUrl = movie.getInfo().getImages().getBackdrop().get(0);
            }
            catch (Exception ex) {}

			if (imageUrl != null || backdropUrl != null) {
                ImageView backdropImage = (ImageView)findViewById(R.id.couchpotato_moviedetail_pager_details_posterart);
				ImageView imageView = (ImageView)findViewById(R.id.couchpotato_movie_detailview_movieposter);
                if (backdropUrl != null) {
                    Glide.with(getApplicationContext()).load(backdropUrl)
                            .fitCenter().crossFade().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(backdropImage);
                }
                Glide.with(getApplicationContext())
                        .load(imageUrl)
                        .fitCenter()
                        .crossFade()
                        .into(imageView);
			}
		}
	}
	/**
	 * Builds the header texts. All five strings start empty and are declared outside the try, so a
	 * failure partway keeps the ones already built. The catch then retries only the title and
	 * year, and falls back to "Could not find title" if even that fails.
	 */
	public void LoadTitle() {
        String genreText = "";
        String airingText = "";
        String runtimeText = "";
        String yearText = "";
        String ImdScoreText = "";

		String titleText = "";
		try {
			titleText = movie.getTitle();
            yearText = movie.getInfo().getYear().toString();

            if (movie.getInfo().getReleased() != null && movie.getInfo().getReleased().length()>0) {
                DateTime dateTime = new DateTime(movie.getInfo().getReleased());
                if (dateTime.isAfterNow()) {
                }
                // For day of month 4 the pattern gives the month name, then 4 followed by the
                // placeholder, a comma and the four-digit year. The placeholder is then replaced
                // with DateHelpers.suffixes[4], so that table is indexed directly by day of month.
                airingText = dateTime.toString("MMMM d'{SUFFIX}', yyyy");
                airingText = airingText.replace("{SUFFIX}", DateHelpers.suffixes[dateTime.getDayOfMonth()]);
            }

            // A runtime of zero or less is shown as unknown rather than as "0 Minutes".
            if (movie.getInfo().getRuntime() > 0)
                runtimeText = movie.getInfo().getRuntime() + " Minutes";
            else
                runtimeText = "Unknown runtime";
            // Shows at most three genres. A comma follows an entry unless it is the last genre of
            // the whole list or the third one shown. Two genres give "Action, Drama"; five give
            // the first three joined with no trailing comma.
            int amnt = Math.min(movie.getInfo().getGenres().size(),3);
            for (int i = 0; i < amnt; i++) {
                genreText += movie.getInfo().getGenres().get(i);
                if (i != movie.getInfo().getGenres().size() - 1 && i < 2) {
                    genreText += ", ";
                }
            }


            // The IMDb rating arrives either as a list, whose first element is used, or as another
            // object whose string form has a "{0" key. That key is renamed to "score" so
            // JSONObject can read it. A null rating fails on this path and sends control to the
            // catch.
            Double imdbScore = 0.0;
            if (movie.getInfo().getRating() != null && movie.getInfo().getRating().getImdb() != null && movie.getInfo().getRating().getImdb() instanceof List) {
                List<Double> ratingDouble = (List<Double>) movie.getInfo().getRating().getImdb();
                imdbScore = ratingDouble.get(0);
            } else {
                String jsonObjString = movie.getInfo().getRating().getImdb().toString();
                String imdbScoreString = jsonObjString.replace("{0", "{\"score\"");
                JSONObject obj = new JSONObject(imdbScoreString);
                imdbScore = Double.parseDouble(obj.get("score").toString());
            }

            // A score of zero or less is shown as "No score", the same as a missing one.
            if (imdbScore!=null) {
                if (imdbScore > 0) {
                    ImdScoreText = String.valueOf(imdbScore);
                } else {
                    ImdScoreText = "No score";
                }
            }
            else ImdScoreText = "No score";

		}
        catch (Exception e) {
			try {
				titleText = movie.getTitle();
                yearText = movie.getInfo().getYear().toString();
			}
			catch (Exception ex) {
                titleText = "Could not find title";
            }
		}
        ((TextView)(findViewById(R.id.nzbdrone_show_detail_view_airing_info))).setText(airingText);
        ((TextView)(findViewById(R.id.nzbdrone_show_detail_view_genre))).setText(genreText);
        ((TextView)(findViewById(R.id.nzbdrone_show_detail_view_title))).setText(titleText);
        ((TextView)(findViewById(R.id.nzbdrone_show_detail_view_status))).setText(yearText+"  •  "+runtimeText);
        ((TextView)(findViewById(R.id.nzbdrone_show_detail_view_imdscore))).setText(ImdScoreText);
	}
	/**
	 * Fills the details page from the movie: the plot, up to three directors joined by commas, and
	 * up to five actors one per line, written into the view with the writers id. Any exception
	 * shows one toast and leaves the remaining fields unfilled.
	 */
	public void LoadDetails(View v) {
		try {
			TextView tv = ((TextView)v.findViewById(R.id.couchpotato_moviedetail_pager_details_plot));
	    	tv.setText(movie.getInfo().getPlot());
	    	
	    	TextView tv2;
	    	int amnt = Math.min(movie.getInfo().getGenres().size(), 3);
	    	
	    	tv2 = ((TextView)v.findViewById(R.id.couchpotato_moviedetail_pager_details_directors));
	    	String directorsText = "";
	    	if (movie.getInfo().getDirectors() != null) amnt = Math.min(movie.getInfo().getDirectors().size(),3);
	    	else amnt = 0;
	    	for (int i=0; i<amnt; i++) {
	    		directorsText += movie.getInfo().getDirectors().get(i);
	    		if (i!=amnt-1) directorsText += ", ";
	    	}
	    	tv2.setText(directorsText);
	    	
	    	tv2 = ((TextView)v.findViewById(R.id.couchpotato_moviedetail_pager_details_writers));
	    	String writersText = "";
	    	if (movie.getInfo().getActors() != null) amnt = Math.min(movie.getInfo().getActors().size(), 5);
	    	else amnt = 0;
	    	for (int i=0; i<amnt; i++) {
	    		writersText += movie.getInfo().getActors().get(i);
	    		if (i!=amnt-1) writersText += "\n";
	    	}
	    	tv2.setText(writersText);
	    	
	    	// The quality label is looked up through the activity rather than v. Tapping it opens
	    	// the edit flow. It shows the label of the profile found by GetCPProfileByID, or "--",
	    	// and turns blue when the movie has releases and gray when it has none.
	    	tv2 = (TextView)(findViewById(R.id.couchpotato_moviedetail_pager_details_quality));
	    	tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					GetProfiles(movie.getInfo());
					GetCategories(movie.getInfo(), false);
					Answers.getInstance().logCustom(new CustomEvent("CP - Quality Details Pressed for Edit"));
				}
			});
			if (movie != null && movie.getProfile_id() != null) {
				ProfileJson pJson = Helpers.GetCPProfileByID(movie.getProfile_id());
				if (pJson!= null && pJson.label != null)
					tv2.setText(pJson.label);
				else
					tv2.setText("--");
			}
			else
				tv2.setText("--");
			if (movie.getReleases() != null && movie.getReleases().size() > 0)
				tv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner_blue));
			else
				tv2.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner_gray));
			// Fetches categories without a dialog, after which UpdateCategoryDetail appends " |
			// label" to the quality text. Each LoadDetails first resets that text to the profile
			// label before requesting the append.
			GetCategories(movie.getInfo(), true);
		}
		catch (Exception ex) {
			Toast.makeText(getApplicationContext(), "Had trouble loading some movie details.  Try refreshing this movie.", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Wires the list on the releases page. A long press opens an action dialog and a tap opens the
	 * release detail screen. A refresh then fills the list, and when the view has no such list
	 * nothing happens.
	 */
	public void LoadReleases(View v) {
		if (v.findViewById(R.id.couchpotato_moviedetail_pager_releases_list) != null) {
			releasesListView = (ListView)v.findViewById(R.id.couchpotato_moviedetail_pager_releases_list);

            if (releasesListView==null)
            {
                Toast.makeText(getApplicationContext(), "ERROR: Could not find release list.", Toast.LENGTH_SHORT).show();
            }
            else {
                releasesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int i, long id) {
                        Release release = ((Release) (releasesListView.getAdapter().getItem(i)));
                        String title = "???";
                        if (release != null && release.getInfo() != null && release.getInfo().getName() != null)
                            title = release.getInfo().getName();
                        final String ignoreReleaseString;
                        // An ignored release offers re-enabling instead of ignoring. Both choices
                        // call IgnoreRelease, which flips the status either way.
                        if (release.getStatus().equals("ignored"))
                            ignoreReleaseString = "Re-enable release";
                        else
                            ignoreReleaseString = "Ignore release";
                        final String[] items = {"Download release", ignoreReleaseString, "Delete release"};
                        new MaterialDialog.Builder(parent.getContext())
                                .title(title)
                                .negativeText("Cancel")
                                .items(items)
                                .titleColorRes(android.R.color.white)
                                .itemsColorRes(R.color.nzbdrone_lightgray_color)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int i2, CharSequence text) {
                                        if (text.toString().equalsIgnoreCase("Download release")) {
                                            // Download reads the item at the long-pressed position
                                            // as it stands now. The other actions first check that
                                            // position against the current count.
                                            final Release release = (Release) (releasesListView.getAdapter().getItem(i));
                                            DownloadRelease(release);
                                        } else if (text.toString().equalsIgnoreCase("Delete release")) {
                                            // The position was captured at long-press time, and a
                                            // refresh may have replaced the adapter since. The
                                            // index is checked against the current count before it
                                            // is used.
                                            if (i < releasesListView.getAdapter().getCount()) {
                                                Release release = (Release) (releasesListView.getAdapter().getItem(i));
                                                DeleteRelease(release);
                                            } else
                                                Toast.makeText(getApplicationContext(), "Error deleting release. Please refresh try again.", Toast.LENGTH_SHORT).show();
                                        } else if (text.toString().equalsIgnoreCase("Ignore release")) {
                                            if (i < releasesListView.getAdapter().getCount()) {
                                                Release release = (Release) (releasesListView.getAdapter().getItem(i));
                                                IgnoreRelease(release);
                                            } else
                                                Toast.makeText(getApplicationContext(), "Error ignoring release. Please refresh try again.", Toast.LENGTH_SHORT).show();
                                        } else if (text.toString().equalsIgnoreCase("Re-enable release")) {
                                            if (i < releasesListView.getAdapter().getCount()) {
                                                Release release = (Release) (releasesListView.getAdapter().getItem(i));
                                                IgnoreRelease(release);
                                            } else
                                                Toast.makeText(getApplicationContext(), "Error re-enabling release. Please refresh try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .show();
                        return true;
                    }
                });

                releasesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {

                        Release tempRelease = (Release) releasesListView.getAdapter().getItem(position);
                        if (tempRelease == null) {
                            Toast.makeText(getApplicationContext(), "ERROR: Release info not found.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The detail screen receives the release through ActivitiesBridge, the
                        // same way this activity receives its movie.
                        Intent i = new Intent(getApplicationContext(), CouchPotatoMovieReleaseStandardDetailView.class);

                        ActivitiesBridge.setObject(tempRelease);
                        startActivity(i);
                        overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
                    }
                });
                RefreshMovie(false);
            }
		}
	}
	
	/**
	 * Asks CouchPotato to download the release by id. The starting toast is the only feedback on
	 * success; failures show the error message.
	 */
	private void DownloadRelease(final Release release) {
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				Toast.makeText(getApplicationContext(), "Downloading "+release.getInfo().getName()+"\n" +
						" from\n"+release.getInfo().getProvider()+release.getInfo().getProvider_extra(), Toast.LENGTH_SHORT).show();
			}
			@Override
			protected Object doInBackground(Integer... id)
			{
				Object returnValue;
				try{
					couchPotatoApi.releaseDownload(release.get_id());

					returnValue = true;
				}catch (SocketTimeoutException e) {
					returnValue = e.getMessage();
				} catch (MalformedURLException e) {
					returnValue = e.getMessage();
					} catch (IOException e) {
						returnValue = e.getMessage();
					}  catch (Exception e) {
						returnValue = e.getMessage();
					} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){																				
				if (result != null && result instanceof String){
					String failMessage = (String)result;
					Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * On success, removes the first release with a matching id from the movie's list and refreshes
	 * the adapter. It sets ActivitiesBridge.needsUpdate once the movie has no releases left.
	 */
	private void DeleteRelease(final Release release) {
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Object doInBackground(Integer... id)
			{
				Object returnValue;
				try{
					couchPotatoApi.releaseDelete(release.get_id());

					returnValue = true;
				}catch (SocketTimeoutException e) {
					returnValue = e.getMessage();
				} catch (MalformedURLException e) {
					returnValue = e.getMessage();
					} catch (IOException e) {
						returnValue = e.getMessage();
					}  catch (Exception e) {
						returnValue = e.getMessage();
					} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){																				
				if (result != null && result instanceof Boolean){
					Toast.makeText(getApplicationContext(), "Release deleted!", Toast.LENGTH_SHORT).show();
					for (int i=0; i<movie.getReleases().size(); i++) {
						if (movie.getReleases().get(i).get_id().equals(release.get_id())) {
							movie.getReleases().remove(i);
							break;
						}
					}
					((BaseAdapter)releasesListView.getAdapter()).notifyDataSetChanged();
					if (movie.getReleases().size()<1)
						ActivitiesBridge.needsUpdate = true;
				}
				else if (result != null && result instanceof String){
					String failMessage = (String)result;
					Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	 /**
	  * Serves both ignoring and re-enabling. It sends releaseIgnore, and on success flips the
	  * matching adapter item locally: "available" becomes "ignored", and any other status becomes
	  * "available".
	  */
	 private void IgnoreRelease(final Release release) {
        new AsyncTask<Integer, Void, Object>()
        {
            @Override
            protected void onPreExecute() {

            }
            @Override
            protected Object doInBackground(Integer... id)
            {
                Object returnValue;
                try{
                    couchPotatoApi.releaseIgnore(release.get_id());

                    returnValue = true;
                }catch (SocketTimeoutException e) {
                    returnValue = e.getMessage();
                } catch (MalformedURLException e) {
                    returnValue = e.getMessage();
                } catch (IOException e) {
                    returnValue = e.getMessage();
                }  catch (Exception e) {
                    returnValue = e.getMessage();
                }
                return returnValue;
            }

            @Override
            protected void onPostExecute(Object result){
                if (result != null && result instanceof Boolean){
                    if ((Boolean)result == true) {
                    }
                    else
                        return;

                    for (int i=0; i<releasesListView.getAdapter().getCount(); i++) {
                        if (((Release)releasesListView.getAdapter().getItem(i)).get_id().equals(release.get_id())) {
                            if (((Release)releasesListView.getAdapter().getItem(i)).getStatus().equals("available"))
                                ((Release)releasesListView.getAdapter().getItem(i)).setStatus("ignored");
                            else
                                ((Release)releasesListView.getAdapter().getItem(i)).setStatus("available");
                            break;
                        }
                    }

                    ((BaseAdapter)releasesListView.getAdapter()).notifyDataSetChanged();
                    // Set after every successful toggle, unlike DeleteRelease, which sets it only
                    // when the list empties.
                    ActivitiesBridge.needsUpdate = true;
                }
                else if (result != null && result instanceof String){
                    String failMessage = (String)result;
                    Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }
	
	/**
	 * Sends a single-item id list with PageEnum.ALL. On success it sets needsUpdate and closes
	 * this screen with the shrink animation; on failure it shows the message.
	 */
	private void DeleteMovie() {
        final CouchPotatoMovieDetailView activity = this;
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				Toast.makeText(getApplicationContext(), "Deleting "+movie.getTitle()+"...", Toast.LENGTH_SHORT).show();
			}
			@Override
			protected Object doInBackground(Integer... id)
			{
				Object returnValue;
				try{
					List<String> movieToDelete = new ArrayList<String>();
					movieToDelete.add(movie.get_id());
					couchPotatoApi.movieDelete(movieToDelete, CouchPotato.PageEnum.ALL);

					returnValue = true;
				}catch (SocketTimeoutException e) {
					returnValue = e.getMessage();
				} catch (MalformedURLException e) {
					returnValue = e.getMessage();
					} catch (IOException e) {
						returnValue = e.getMessage();
					}  catch (Exception e) {
						returnValue = e.getMessage();
					} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){																				
				if (result != null && result instanceof Boolean){
					Toast.makeText(getApplicationContext(), movie.getTitle()+" deleted successfully!", Toast.LENGTH_SHORT).show();
					ActivitiesBridge.needsUpdate = true;
                    activity.finish();
		            activity.overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
				}
				else if (result != null && result instanceof String){
					String failMessage = (String)result;
					Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Sends the chosen profile id, category id (empty when "None" was picked), movie id and title.
	 * On success it sets needsUpdate, shows a confirmation, and refreshes the movie so the screen
	 * shows the new values.
	 */
	private void EditMovie(final String qualId, final String categoryID, final String id, final String title) {
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				
			}
			@Override
			protected Object doInBackground(Integer... movies)
			{
				Object returnValue;
				try{
					couchPotatoApi.movieEdit(qualId, categoryID, id, title);

					returnValue = true;
				}catch (SocketTimeoutException e) {
					returnValue = e.getMessage();
				} catch (MalformedURLException e) {
					returnValue = e.getMessage();
					} catch (IOException e) {
						returnValue = e.getMessage();
					}  catch (Exception e) {
						returnValue = e.getMessage();
					} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){																				
				if (result != null && result instanceof Boolean){
					ActivitiesBridge.needsUpdate = true;
					 AppMsg.Show(cPotatoMovieDetailView, movie.getTitle()+" edited successfully!", new com.devspark.appmsg.AppMsg.Style(3000, R.color.ics_blue));
					RefreshMovie(false);
				}
				else if (result != null && result instanceof String){
					String failMessage = (String)result;
					Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Shows an indeterminate MaterialDialog while fetching, and cancelling that dialog cancels the
	 * task. Profiles flagged hide are removed before the list is stored.
	 */
	private void GetProfiles(final Info movie) {
		final MaterialDialog progressDialog =  new MaterialDialog.Builder(this)
        		.content("Getting quality profiles...")
        		.progress(true, 0)
        		.show();
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				final AsyncTask task = this;
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog)
		        	{
		        		task.cancel(true);
		        	}
				});
			}

			@Override
			protected Object doInBackground(Integer... movies)
			{
				Object returnValue;
				try{					
					List<ProfileJson> profilesResult = couchPotatoApi.profileList();
					returnValue = profilesResult;
					// The loop steps back after each removal so the element shifted into the freed
					// index is still checked. Example: [A, hidden B, C] removes B at i = 1, i
					// drops to 0, and the next pass checks C at index 1.
					for (int i=0; i<profilesResult.size(); i++) {
						if (profilesResult.get(i).hide != null) {
							if (profilesResult.get(i).hide == true) {
								profilesResult.remove(i);
								i--;
							}
						}
					}
					
				}catch (Exception e) {
					returnValue = e.getMessage();
				} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){
				// The dialog is dismissed before the result is examined, so it closes on both
				// success and failure.
				progressDialog.dismiss();
				if (result instanceof String) {
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else {
					qualityProfiles = (List<ProfileJson>)result;
					if (qualityProfiles != null  && categories != null) {
						if (qualityProfiles.size()>0) {
							ShowAddDialog(movie);
						}
						else {
							Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve quality profiles.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute();
	}
	/**
	 * Works in two modes. With populatingInfo true, used by the details page, the dialog is left
	 * untouched and the result goes to UpdateCategoryDetail. With populatingInfo false, used by
	 * the edit flow, a cancelable ProgressDialog is configured, and the result may open the edit
	 * dialog.
	 */
	private void GetCategories(final Info movie, final boolean populatingInfo) {			
		ProgressDialog progressDialog = new ProgressDialog(this);
		if (populatingInfo==false) {
			progressDialog.setMessage("Getting Categories...");
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
		}

		final ProgressDialog dialog = progressDialog;
		new AsyncTask<Integer, Void, Object>()
		{							
			@Override
			protected void onPreExecute() {
				if (populatingInfo==false) {		
					final AsyncTask task = this;
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							task.cancel(true);
						}
					});
				}
			}

			@Override
			protected Object doInBackground(Integer... movies)
			{
				Object returnValue;
				try{					
					returnValue = couchPotatoApi.categoryList();

				}catch (Exception e) {
					returnValue = e.getMessage();
				} 
				return returnValue;
			}
			
			@Override
			protected void onPostExecute(Object result){
				if (populatingInfo==false) {
					dialog.dismiss();
				}
				if (result instanceof String) {
					Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_SHORT).show();
				}
				else {
					categories = (List<Category>)result;
					// In edit mode the dialog opens here only if profiles are already loaded and
					// non-empty. Otherwise GetProfiles opens it when it finishes.
					if (categories != null  && qualityProfiles != null && !populatingInfo) {
						if (qualityProfiles.size()>0) {
							ShowAddDialog(movie);		
						}
						else {
							Toast.makeText(getApplicationContext(), "ERROR: Could not retrieve categories.", Toast.LENGTH_SHORT).show();
						}
					}
					else if (populatingInfo) {
						UpdateCategoryDetail();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Appends the label of the category whose id matches the movie's category id. If the id is
	 * null or no category matches, the text is left as it is.
	 */
	public void UpdateCategoryDetail() {
		if (categories != null) {
			TextView tv = ((TextView)findViewById(R.id.couchpotato_moviedetail_pager_details_quality));
			String categoryLabelString = "";
			for (int i=0; i<categories.size(); i++) {
				if (movie.getCategory_id() != null && movie.getCategory_id().equals(categories.get(i).get_id())) {
					categoryLabelString = categories.get(i).getLabel();
					break;
				}
			}
			if (categoryLabelString.length() > 0)
				tv.setText(tv.getText().toString() + " | " + categoryLabelString);
		}
	}
	
	/**
	 * Builds the edit dialog on first use. If it is already showing, the method returns, which
	 * stops the second of the two parallel fetches from reopening it. Otherwise all three spinners
	 * are refilled from the current data before it is shown.
	 */
	public void ShowAddDialog(final Info movieInfo) {
		
		if (editMovieDialog ==  null) {
			editMovieDialog = new MaterialDialog.Builder(this)
	        		.customView(R.layout.couchpotato_addmovie_dialog, true)
	        		.positiveText("Save Changes")
	        		.negativeText("Cancel")        		
	        		.callback(new MaterialDialog.ButtonCallback() {
	        			@Override
	        			public void onPositive(MaterialDialog dialog) {
	        				// The quality position maps directly into qualityProfiles. Category
	        				// position 0 is the added "None" entry and is sent as an empty id;
	        				// other positions are shifted by one. Example: position 2 sends
	        				// categories.get(1).
	        				int qualityPos = qualitySpinner.getSelectedItemPosition();
	        				final String qualId = qualityProfiles.get(qualityPos).id;
	        				String catId = "";
	        				int categoryPos = categorySpinner.getSelectedItemPosition();
	        				if (categoryPos==0) {
	        					catId = "";
	        				}
	        				else {
	        					catId = categories.get(categoryPos-1).get_id();
	        				}
	        				EditMovie(qualId, catId, movie.get_id(), (String)titleSpinner.getSelectedItem());
	        				editMovieDialog.dismiss();
	        			}
	        			
	        		}).build();
		}
		else if (editMovieDialog.isShowing()) return;
		
    	titleSpinner = (Spinner)editMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnertitle);
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, movieInfo.getTitles());
    	titleSpinner.setAdapter(spinnerArrayAdapter);
    	// Defaults to the first title. If several titles equal the movie title, the last match
    	// wins.
    	int currentTitleIndex = 0;
    	for (int i=0; i<movieInfo.getTitles().size(); i++) {
    		if (movieInfo.getTitles().get(i).equals(movie.getTitle()))
    			currentTitleIndex = i;
    	}
    	titleSpinner.setSelection(currentTitleIndex);

    	// The profile list and label list are built in the same order, so a spinner position is
    	// also an index into qualityProfiles.
    	int currentQualIndex = 0;
    	List<String> profileNames = new ArrayList<String>();
    	for (int i=0; i<qualityProfiles.size(); i++) {
    		profileNames.add(qualityProfiles.get(i).label);
    		if (qualityProfiles.get(i).id.equals(movie.getProfile_id()))
    			currentQualIndex = i;
    	}
    	qualitySpinner = (Spinner)editMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnerquality);
    	ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, profileNames);
    	qualitySpinner.setAdapter(qualityAdapter);
    	qualitySpinner.setSelection(currentQualIndex);
    	
    	int currentCategoryIndex = 0;
    	List<String> cateogoryNames = new ArrayList<String>();
    	// "None" is inserted at position 0, so category i appears at position i + 1.
    	cateogoryNames.add("None");
    	for (int i=0; i<categories.size(); i++) {
    		cateogoryNames.add(categories.get(i).getLabel());
    		if (categories.get(i).get_id().equals(movie.getCategory_id()))
    			currentCategoryIndex = i+1;
    	}
    	categorySpinner = (Spinner)editMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_spinnercategory);
    	ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cateogoryNames);
    	categorySpinner.setAdapter(categoryAdapter);
    	categorySpinner.setSelection(currentCategoryIndex);
    	
    	TextView AlreadyAddedTextView = (TextView)(editMovieDialog.getCustomView().findViewById(R.id.couchpotato_addmovie_dialog_alreadyadded));    	
    	// The notice in this layout is hidden because the movie being edited is already in
    	// CouchPotato.
    	AlreadyAddedTextView.setVisibility(View.GONE);
    	    	
    	editMovieDialog.show();
	}
	
	/**
	 * When v is null it falls back to the cached releases page. It does nothing until both the
	 * button and the page exist. The search prompt is shown only when there are no releases and no
	 * search is running. Once releases exist, the prompt and the loading layout are hidden. With
	 * no releases and a search running, visibility is left as it is.
	 */
	public void DetermineShouldShowSearchNewReleasesButton(View v) {
		if (v == null) v = pagerViews[1];
		if (searchForNewReleasesButton != null && v != null) {
			if ( (movie.getReleases() == null || movie.getReleases().size()<1) && !continueSearchForNewRelease) {
				v.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_layout).setVisibility(View.VISIBLE);
				searchForNewReleasesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						searchNewReleasesButtonClicked(view);
					}
				});
			}
			else {
				if (movie.getReleases() != null && movie.getReleases().size()>0)
					v.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_layout).setVisibility(View.GONE);
			}
			View loadinglayout = v.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_loadinglayout);
			if (movie.getReleases() != null && movie.getReleases().size()>0 && loadinglayout.getVisibility() == View.VISIBLE)
				loadinglayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The view parameter is not read, and CompleteReleaseRefresh calls this with null. It switches
	 * the page to its loading state, resets the poll counter, starts a full refresh, and schedules
	 * the first poll 7.5 seconds later.
	 */
	public void searchNewReleasesButtonClicked(View view) {
		((TextView)findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_texttitle)).setText("Searching for new releases...");
		pagerViews[1].findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_layout).setVisibility(View.GONE);
		View loadingLayout = pagerViews[1].findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_loadinglayout);
		loadingLayout.setVisibility(View.VISIBLE);
		searchCount = 0;
		continueSearchForNewRelease = true;
		RefreshMovie(true);
		mDelayedReleasesListRefreshHandler.removeCallbacks(delayedReleasesListRefresh);
		mDelayedReleasesListRefreshHandler.postDelayed(delayedReleasesListRefresh, 7500);
	}
	
	/**
	 * Caches each page in pagerViews. destroyItem does nothing, so pages stay attached to the
	 * pager, and later requests return the cached view without adding it again.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private Context context;

		@Override
		public int getCount() {
			// Fixed at three: details, releases and IMDb, matching getPageTitle and pagerViews.
			return 3;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View v = null;
			if (pagerViews[position] != null) {
				v = pagerViews[position];
			}
			else {
				LayoutInflater inflater = (LayoutInflater) collection
						.getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				context = collection.getContext();
				int resId = 0;
				switch (position) {
				case 0:
					resId = R.layout.couchpotato_movedetail_pager_details;
					break;
				case 1:
					resId = R.layout.couchpotato_movedetail_pager_releases;
					break;
				case 2:
					resId = R.layout.couchpotato_movedetail_pager_imdb;
					break;
				}
				// Inflated without a parent and then added at index 0 of the pager.
				v = inflater.inflate(resId, null);
				if (position==0) {
					LoadDetails(v);
				}
				else if (position==1) {
					LoadReleases(v);
					// The button is stored before the visibility check, because
					// DetermineShouldShowSearchNewReleasesButton does nothing while it is null.
					if (v.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_button) != null) {
						searchForNewReleasesButton = ((Button)(v.findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_button)));
						DetermineShouldShowSearchNewReleasesButton(v);
					}
				}
				((ViewPager) collection).addView(v, 0);
				pagerViews[position] = v;
			}
			return v;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are their own keys, since instantiateItem returns the view itself.
			return arg0 == ((View) arg1);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) return "Details";
			else if (position == 1) return "Releases";
			else if (position == 2) return "IMDb";
			return null;
		}

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved or restored with the pager.
            return null;
        }

    }
	
	/**
	 * Loads every followed link in the same WebView, keeping navigation inside the IMDb layer.
	 * Pages with SSL errors are cancelled rather than shown.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    view.loadUrl(url);
		    return true;
		}
		
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}
	
	/**
	 * Sets up the WebView once, with JavaScript enabled. It loads the mobile IMDb page for the
	 * movie's IMDb id only when there is an id and the view is not already on that page, which is
	 * compared with a trailing slash.
	 */
	private void LoadIMDVView() {
		if (movie == null) return;
		if (imdbWebView == null) {
			imdbWebView = (WebView)findViewById(R.id.couchpotato_movie_detailview_imdblayer_webview);
			imdbWebView.getSettings().setJavaScriptEnabled(true);
			imdbWebView.setWebViewClient(new MyWebViewClient());
			imdbWebView.setHorizontalScrollBarEnabled(false);
			imdbWebView.setVerticalScrollBarEnabled(false);
		}
		if (movie.getInfo().getImdb() != null && movie.getInfo().getImdb().length() > 0) {
			if (imdbWebView.getUrl() == null ||
					(imdbWebView.getUrl()!=null && 
					imdbWebView.getUrl().equals("http://m.imdb.com/title/"+movie.getInfo().getImdb()+"/")==false)) {
				imdbWebView.loadUrl("http://m.imdb.com/title/"+movie.getInfo().getImdb());
			}
		}
	}
	
	/**
	 * With no releases it goes straight to a new search. Otherwise it deletes every current
	 * release on the server, then starts a polled search just like the button does.
	 */
	private void CompleteReleaseRefresh() {
		myPager.setCurrentItem(1, true);
		if (movie.getReleases().size()<1) searchNewReleasesButtonClicked(null);
		else {
            final CouchPotatoMovieDetailView activity = this;
            // A copy of the list is iterated, so a refresh that replaces the movie meanwhile does
            // not disturb the loop. deleted records only releases whose delete call returned, so
            // after a failure partway onPostExecute removes only those.
            final List<Release> toDelete = new ArrayList<Release>(movie.getReleases());
            final List<Release> deleted = new ArrayList<Release>();
			new AsyncTask<Integer, Void, Object>()
			{
				@Override
				protected void onPreExecute() {
					((TextView)findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_texttitle))
								.setText("Deleting current releases...");
					findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_loadinglayout).setVisibility(View.VISIBLE);
					releasesListView.setVisibility(View.GONE);
				}
				@Override
				protected Object doInBackground(Integer... params) {
					Object returnValue;
					try{
						int i = 0;
						while (i < toDelete.size()) {
							couchPotatoApi.releaseDelete(toDelete.get(i).get_id());
							deleted.add(toDelete.get(i));
							i++;
						}
						// Waits two seconds after the last delete before reporting success, so the
						// search starts after that pause.
						Thread.sleep(2000);
						returnValue = true;
					}catch (Exception e) {
						Log.e("Server fail: ", e.getMessage() + "");
						returnValue = e.getMessage();
					}
					return returnValue;
				}

				@Override
				protected void onPostExecute(Object result){
					// Runs for both outcomes, so releases already deleted disappear from the list
					// even when a later delete failed.
					if (movie.getReleases() != null) movie.getReleases().removeAll(deleted);
					releasesListView.setAdapter(new CouchPotatoReleasesListAdapter(getApplicationContext(), R.id.couchpotato_moviedetail_pager_releases_list,movie.getReleases()));
					((BaseAdapter)releasesListView.getAdapter()).notifyDataSetChanged();
					if (result != null && result instanceof Boolean){
						((TextView)findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_texttitle))
								.setText("Searching for new releases...");
						searchCount = 0;
						continueSearchForNewRelease = true;
						RefreshMovie(true);
						mDelayedReleasesListRefreshHandler.removeCallbacks(delayedReleasesListRefresh);
						mDelayedReleasesListRefreshHandler.postDelayed(delayedReleasesListRefresh, 7500);
						ActivitiesBridge.needsUpdate = true;
					}
					else if (result != null && result instanceof String){
						String failMessage = (String)result;
						AppMsg.Show(activity, "ERROR: " + failMessage, AppMsg.STYLE_ALERT);
						findViewById(R.id.couchpotato_moviedetail_pager_releases_searchforreleases_loadinglayout).setVisibility(View.GONE);
						releasesListView.setVisibility(View.VISIBLE);
					}
				}
			}.execute();
		}
	}

	/**
	 * On back, if the web view has navigated away from the movie page, it returns to that page
	 * first. Next it closes an open layer, and only then does back perform its default action. The
	 * first check applies even while the layer is closed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (imdbWebView != null && movie!=null && imdbWebView.getUrl()!=null &&
					imdbWebView.getUrl().equals("http://m.imdb.com/title/"+movie.getInfo().getImdb()+"/") == false) {
				imdbWebView.loadUrl("http://m.imdb.com/title/"+movie.getInfo().getImdb());
			}
	    	else if (imdbLayer.isOpened()) {
	            imdbLayer.closeLayer(true);
	        }
	        else retValue = super.onKeyDown(keyCode, event);
	    }
	    else retValue = super.onKeyDown(keyCode, event);
	    return retValue;
	}

}
