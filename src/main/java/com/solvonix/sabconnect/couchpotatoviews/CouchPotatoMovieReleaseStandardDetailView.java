/*
 * Shows a single CouchPotato release and lets the user download it. onCreate takes the Release
 * handed over through ActivitiesBridge, fills the header TextViews from its info and builds a
 * one-page ViewPager whose page is a WebView loading the release's detail URL. onResume builds the
 * CouchPotato client from GlobalSettings, so couchPotatoApi is set only once the activity has
 * resumed. The "Download Release" action bar item then calls releaseDownload on an AsyncTask
 * behind a cancelable progress dialog, and on success sets ActivitiesBridge.needsUpdate and closes
 * the screen.
 */
package com.solvonix.sabconnect.couchpotatoviews;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.cp.api.CouchPotato;
import com.solvonix.sabconnect.cp.api.Release;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.SickbeardPortDirResult;
import com.solvonix.sabconnect.helpers.UrlAndAuth;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class CouchPotatoMovieReleaseStandardDetailView extends NZB360Activity {

    /**
     * Rebuilt on every onResume from the current settings; DownloadRelease relies on it having
     * been set there.
     */
    CouchPotato couchPotatoApi;

    ViewPager myPager;
    /**
     * Taken from ActivitiesBridge in onCreate; when it is null both onCreate and onResume call
     * finish, so the other methods read it without checking the object itself.
     */
    Release release;
    Boolean hasLoaded = false;
    /**
     * Read by onKeyDown: above 1, Back reloads the release's detail URL and resets this to 0
     * instead of leaving the activity.
     */
    int imdbNavigateAwayFromHomeCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.couchpotato_movied_release_detail_view);

        SetUpNavBar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        SetUpNavBar();
        HideHamburgerMenu();
        SetupDropdownServiceSelector();

        // The cast assumes the bridged object is a Release; any other type throws
        // ClassCastException here.
        release = (Release)ActivitiesBridge.getObject();
        if(release == null)
            finish();
        else
        {
            // CookieSyncManager.getInstance throws when no instance has been created yet, so the
            // catch creates one for this context and retries the sync.
            try {
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().sync();
            }

            // The adapter has exactly one page, so position 0 is the only item the pager ever asks
            // for.
            MyPagerAdapter adapter = new MyPagerAdapter();

            myPager = (ViewPager) findViewById(R.id.horizontalPager);

            myPager.setAdapter(adapter);
            myPager.setCurrentItem(0);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabindicator);
            tabs.setViewPager(myPager);

            ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            };
            // The listener is given to the tab strip rather than the pager because
            // PagerSlidingTabStrip registers itself as the pager's listener and forwards events to
            // this one.
            tabs.setOnPageChangeListener(pageChangeListener);

            Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Runs after the layout is set and release is known to be non-null, since it
            // dereferences release directly.
            UpdateInitialInfo();
      }
    }

    private void SetupDropdownServiceSelector()
    {

    }
  
  ///////////////////////////////////////////////////////////////////////////////////     

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // The item is added without an id, so onOptionsItemSelected recognises it only by its title;
      // both strings must stay identical.
      menu.add("Download Release").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {    
        switch(item.getItemId()) {
        case R.id.home_menu_about: {
            Intent aboutView = new Intent(this, AboutView.class);
            startActivity(aboutView);
            
            break;
        }
        case R.id.home_menu_sendfeedback: {
            Intent sendFeedbackView = new Intent(this, SendFeedback.class);
            startActivity(sendFeedbackView);
            
            break;
        }
        case R.id.home_menu_settings: {
            Intent launchSettingsView = new Intent(this, SettingsLauncherView.class);
            startActivity(launchSettingsView);

            break;
        }
        default: {
          // Up behaves like onBackPressed: it finishes with the same shrink animations.
          if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
            break;
          }
          
          // Matching on the title is how the download item is told apart from other items that
          // fall into the default case.
          if(item.getTitle().equals("Download Release"))
            DownloadRelease();

          super.onOptionsItemSelected(item);
          break;
        }
      }    
      // Returning true marks every selection as handled, whichever branch ran.
      return true; 
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // When CouchPotato is disabled, NZBView is started with NEW_TASK and CLEAR_TASK, which
        // clears the task, this activity included.
        if(!SettingsLauncherView.IsCouchPotatoEnabled(this, true))
      {
        Intent intent = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
      }
        else
        {
            if(release == null)
                finish();
            else
            {
                //CouchPotato settings.
            SetupDropdownServiceSelector();
            try
            {
                // A non-numeric port makes Integer.parseInt throw; that and any failure in the
                // helpers or the constructor reach the catch, which shows a toast and finishes.
                SickbeardPortDirResult port = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
                UrlAndAuth urlAuth = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);

                couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, urlAuth.URL, Integer.parseInt(port.port), port.dir, GlobalSettings.COUCHPOTATO_API_KEY, urlAuth.User, urlAuth.Pass);
            }
            catch (Exception e)
            {
                //failed.
                Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
                finish();
            }
            }
        }
    }

    private void UpdateInitialInfo()
    {
      TextView tv;
      
      // Each field is written only when its TextView is found; a missing value shows "???".
      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_score);
      if (tv != null) {
        if (release.getInfo() != null && release.getInfo().getScore() != null)
          tv.setText(release.getInfo().getScore());
        else
          tv.setText("???");
      }
          
      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_title);
      if (tv != null) {
        if (release.getInfo() != null && release.getInfo().getName() != null)
          tv.setText(release.getInfo().getName());
        else
          tv.setText("???");
        tv.setSelected(true);
      }

      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_size);
      if (tv != null) {
        try {
          // The size string is parsed as a double and multiplied by 1024*1024 before formatting,
          // e.g. "700" becomes 734,003,200 bytes; a null info, null size or non-numeric text lands
          // in the catch and shows "???".
          tv.setText(Helpers.GetStringSizeFromBytes(Double.parseDouble(release.getInfo().getSize())*1024*1024));
        }
        catch(Exception e)
        {
          tv.setText("???");
        }
      }

      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_provider);
      if (tv != null) {
        try {
          // A null info throws here and is caught, leaving "???".
          tv.setText(release.getInfo().getProvider() + release.getInfo().getProvider_extra());
        }
        catch(Exception e)
        {
          tv.setText("???");
        }
      }

      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_age);
      if (tv != null) {
        String text = "???";
        try {
          // The age must parse as an int: 0 or less shows "Today", "3" shows "3d", and anything
          // unparsable keeps the preset "???".
          if (Integer.parseInt(release.getInfo().getAge()) <= 0)
            text = "Today";
          else
            text = (String)(release.getInfo().getAge()+"d");
        }
        catch(Exception e)
        {
        }
        tv.setText(text);
      }
      
      tv = (TextView)this.findViewById(R.id.couchpotato_release_listitem_quality);
      if (tv != null) {

        // The quality label always gets the blue rounded background, whatever the quality is.
        tv.setText(String.valueOf(Helpers.GetLabelForQualityString(release.getQuality())));

        tv.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rounded_corner_blue));
      }
    }

  
  ///////////////////////////////////////////////////////////////////////////////////     
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        try {
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
    }
    
  private void DownloadRelease() {
    // The dialog is indeterminate and cancelable; cancelling it cancels the task through the
    // listener set in onPreExecute.
    final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Downloading release...", true, true);
    // Kept so onPostExecute can finish this activity from inside the anonymous task.
    final CouchPotatoMovieReleaseStandardDetailView detailActivity = this;
    new AsyncTask<Integer, Void, Object>(){
      @Override
      protected void onPreExecute()
      {
          final AsyncTask<Integer, Void, Object> task = this;
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
              @Override
              public void onCancel(DialogInterface arg0) {
                  // cancel(true) interrupts the background call; a cancelled AsyncTask calls
                  // onCancelled instead of onPostExecute.
                  task.cancel(true);             
              }
          });
      }

      // Returns Boolean true on success, or the exception's message on failure; an exception with
      // no message yields a generic failure message instead.
      protected Object doInBackground(Integer... tids) {

        Object result = null;
        try
        {

          couchPotatoApi.releaseDownload(release.get_id());
          
          result = true;
        }
        catch(SocketTimeoutException e)
        {
          result = e.getMessage();
        }
        catch (MalformedURLException e) {
          result = e.getMessage();
        }
        catch(IOException e)
        {
          result = e.getMessage();
        }
        catch (Exception e) {
          result = e.getMessage();
        }
        if (result == null)
          result = "Download failed";
        return result;
      }

      protected void onPostExecute(Object result)
      {

        // On success the shared needsUpdate flag is set before this activity finishes.
        if(result != null && result instanceof Boolean == true) {
          Toast.makeText(getApplicationContext(), "Release has been snatched for download", Toast.LENGTH_SHORT).show();
          ActivitiesBridge.needsUpdate = true;
          detailActivity.finish();
        }
        else if(result != null && result instanceof String == true) {
          String failMessage = (String)result;
          Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
        }
        // The dialog is dismissed whichever outcome was reported.
        progressDialog.dismiss();
      }
    }.execute();
  }

///////////////////////////////////////////////////////////////////////////////////
  private class MyPagerAdapter extends PagerAdapter{

    private Context context;

    public int getCount() {
      return 1;
    }

    /**
     * Caches the one page view so that instantiateItem inflates and loads the WebView only once;
     * destroyItem does nothing, so the cached view stays attached to the pager.
     */
    View[] pagerViews = new View[1];

    public Object instantiateItem(View collection, int position) {

      View view = null;
      if(pagerViews[position] != null)
        view = pagerViews[position];
      else
      {

        LayoutInflater inflater = (LayoutInflater) collection.getContext()
            .getSystemService(LAYOUT_INFLATER_SERVICE);
        // context is stored here but is not read anywhere in this class.
        context = collection.getContext();
        // Only position 0 maps to a layout, which matches getCount returning 1.
        int resId = 0;
        switch (position) {
          case 0:
            resId = R.layout.nzbmatrix_detail_pager_nfo;
            break;
        }
        view = inflater.inflate(resId, null);

        // JavaScript and built-in zoom are enabled on the page WebView, with the on-screen zoom
        // buttons hidden where the platform allows it.
        if (view.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview) != null && position == 0) {
          pageWebView = (WebView) view.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview);
          pageWebView.getSettings().setBuiltInZoomControls(true);
          pageWebView.getSettings().setJavaScriptEnabled(true);
          hideZoomControls(pageWebView);
          pageWebView.setHorizontalScrollBarEnabled(false);
          pageWebView.setVerticalScrollBarEnabled(false);
          // A plain WebViewClient keeps link navigation inside this WebView instead of handing it
          // to another app.
          pageWebView.setWebViewClient(new WebViewClient());

          // Nothing is loaded when the release has no info or no detail URL, leaving the page
          // blank.
          if(release.getInfo() != null && release.getInfo().getDetail_url() != null)
          {
            pageWebView.loadUrl(release.getInfo().getDetail_url());
          }
        }

        ((ViewPager) collection).addView(view, 0);
        pagerViews[position] = view;
      }
      return view;
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // Pages are identified by the View object itself, since instantiateItem returns the view.
      return arg0 == ((View) arg1);

    }

    @Override
    public CharSequence getPageTitle(int position) {
      // The single tab gets an empty title, so the strip shows no label text.
      if (position == 0)
        return "";
      else
        return null;
    }

    @Override
    public Parcelable saveState() {
      // Returning null saves no pager state; the page is rebuilt from release instead.
      return null;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void hideZoomControls(WebView wv) {
    if(Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) // setDisplayZoomControls only exists from Android 3.0 on; older versions keep the zoom controls.
      pageWebView.getSettings().setDisplayZoomControls(false);
  }
  /**
   * Assigned in instantiateItem; hideZoomControls and onKeyDown both read this field.
   */
  WebView pageWebView;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
     // Only Back is handled here; every other key goes to the default handling.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
           if(imdbNavigateAwayFromHomeCount > 1)
           {
             imdbNavigateAwayFromHomeCount = 0;
             pageWebView.loadUrl(release.getInfo().getDetail_url());
             return true;
           }
           else
             return super.onKeyDown(keyCode, event);
     }
     else
       return super.onKeyDown(keyCode, event);
  }
}
