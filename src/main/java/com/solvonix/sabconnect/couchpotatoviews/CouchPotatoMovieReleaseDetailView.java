/*
 * Shows one movie release handed over through `ActivitiesBridge`: `onCreate` fills header text
 * views from the `Release` and sets up a two-page `ViewPager` of web views (comments and NFO),
 * both keyed by the `id` query parameter of the release's detail URL. `onResume` rebuilds
 * `couchPotatoApi` from `GlobalSettings` on every resume. The "Download Release" menu action hands
 * that client to a background task, so it relies on `onResume` having already run. The activity
 * and its adapter share the `release` field and the `pagerViews` cache, and the adapter reads
 * `release` while building pages.
 */
package com.solvonix.sabconnect.couchpotatoviews;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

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

public class CouchPotatoMovieReleaseDetailView  extends NZB360Activity {
    Boolean hasLoaded = false;
    ViewPager myPager;
    WebView commentsWebView;
    WebView nfoWebView;
    CouchPotato couchPotatoApi;


    Release release;
    int imdbNavigateAwayFromHomeCount = 0;

    /**
     * Cache of inflated pages indexed by pager position; its length must equal `getCount()` or
     * `instantiateItem` would index past the end.
     */
    View[] pagerViews = new View[2]; //these must match the number of pages
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.couchpotato_movied_release_detail_view);
        this.getActionBar();
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(GlobalSettings.NAME_COUCHPOTATO);
        getActionBar().setIcon(R.drawable.cplogo);

            // The release object is passed through a static bridge rather than the intent, so a
            // recreated activity may find nothing there and close itself below.
            release = (Release)ActivitiesBridge.getObject();
        if(release == null)
            finish();
        else {


            try
            {
                // `CookieSyncManager.getInstance()` throws if no instance has been created yet in
                // this process, so the catch creates one and retries the sync.
                CookieSyncManager.getInstance().sync();
            }
            catch(Exception exception)
            {
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().sync();
            }

            // Pages are created lazily by the adapter, which reads `release`; this must stay after
            // the null check above.
            MyPagerAdapter adapter = new MyPagerAdapter();
            myPager = (ViewPager) findViewById(R.id.nzbmatrix_moviedetailview_horizontalPager);
            myPager.setAdapter(adapter);
            myPager.setCurrentItem(0);

            Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");


            SetupDropdownServiceSelector();
            getActionBar().setDisplayHomeAsUpEnabled(true);
            UpdateInitialInfo();

        }
    }
    private void SetupDropdownServiceSelector()
    {

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added with no id, so `onOptionsItemSelected` falls into its default branch
        // and recognises it by its title text; renaming the title here requires changing that
        // comparison too.
        menu.add("Download Release").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_menu_settings:
                Intent i = new Intent(this, SettingsLauncherView.class);
                startActivity(i);
                break;
            case R.id.home_menu_about:
                Intent aboutIntent=new Intent(this, AboutView.class);
                startActivity(aboutIntent);
                break;
            case R.id.home_menu_sendfeedback:
                Intent feedbackIntent=new Intent(this, SendFeedback.class);
                startActivity(feedbackIntent);
                break;
            default:
                // Download requests are matched by title because the item carries no id of its own
                // (see `onCreateOptionsMenu`).
                if(item.getTitle().equals("Download Release"))
                    DownloadRelease();
                // The action-bar up button closes this screen with the same shrink animation used
                // by `onBackPressed`.
                if(item.getItemId() == android.R.id.home)
                {
                    finish();
                    overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
                }
                break;
        }

        // Every item is reported as handled, including ones no branch matched.
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // If the CouchPotato service has been disabled, the user is sent to `NZBView` in a fresh
        // task, which clears this activity and its back stack.
        if(!SettingsLauncherView.IsCouchPotatoEnabled(this, true))
        {
            Intent i = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
        else
        {
            if(release == null)
                finish();
            else {
                SetupDropdownServiceSelector();
                try {
                    // Port and directory come from one settings string and host plus credentials
                    // from another; `Integer.parseInt` on a non-numeric port, or any helper
                    // failure, lands in the catch, which shows a toast and closes the screen.
                    SickbeardPortDirResult r = Helpers.GetSickbeardPortAndDir(GlobalSettings.COUCHPOTATO_PORT);
                    UrlAndAuth uaa = Helpers.GetUrlAndAuth(GlobalSettings.COUCHPOTATO_IP_ADDRESS);
                    // Recreated on every resume so that changes made in the settings screen take
                    // effect on return.
                    couchPotatoApi = new CouchPotato(GlobalSettings.COUCHPOTATO_USE_SSL, uaa.URL, Integer.parseInt(r.port), r.dir, GlobalSettings.COUCHPOTATO_API_KEY, uaa.User, uaa.Pass);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Your CouchPotato settings are invalid.  Please check settings.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    private void UpdateInitialInfo()
    {
        TextView releaseScore = (TextView) findViewById(R.id.couchpotato_release_listitem_score);
        if(releaseScore != null)
            releaseScore.setText(release.getInfo().getScore());
        TextView releaseTitle = (TextView) findViewById(R.id.couchpotato_release_listitem_title);
        if(releaseTitle != null) {
            releaseTitle.setText(release.getInfo().getName());
            releaseTitle.setSelected(true); // needed for horizontal text scrolling.
        }
        TextView releaseSizeTextView = (TextView) findViewById(R.id.couchpotato_release_listitem_size);
        if(releaseSizeTextView != null) {
            try {
                // The size string is treated as megabytes and converted to bytes before
                // formatting, e.g. "700" becomes 700 × 1048576 = 734003200 bytes; any parse
                // failure shows "???".
                Double size = Double.parseDouble(release.getInfo().getSize());
                size *= 1024 * 1024;
                releaseSizeTextView.setText(Helpers.GetStringSizeFromBytes(size));
            } catch (Exception ex) {
                releaseSizeTextView.setText("???");
            }
        }
        TextView releaseProvider = (TextView) findViewById(R.id.couchpotato_release_listitem_provider);
        if(releaseProvider != null)
            releaseProvider.setText(release.getInfo().getProvider() + release.getInfo().getProvider_extra());
        TextView releaseAge = (TextView) findViewById(R.id.couchpotato_release_listitem_age);
        if(releaseAge != null)
        {
            String age = "???";
            try{
                // The age is read as whole days: 0 or less shows "Today", and 3 shows "3d"; a
                // value that does not parse, or a null age, keeps "???".
                int days = Integer.parseInt(release.getInfo().getAge().toString());
                if(days <= 0)
                    age = "Today";
                else
                    age = release.getInfo().getAge() + "d";
            }
            catch (Exception ex)
            {
                // unparseable age keeps the "???" placeholder
            }
            releaseAge.setText(age);
        }

        TextView releaseQuality = (TextView) findViewById(R.id.couchpotato_release_listitem_quality);
        if(releaseQuality != null) {
            String quality = Helpers.GetLabelForQualityString(release.getQuality());
            releaseQuality.setText(quality);
            // Quality labels always get the blue rounded background, whatever the quality value.
            releaseQuality.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corner_blue));
        }
    }
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        try
        {
            // Flushes web-view cookies to storage when leaving the screen, using the same
            // create-on-failure fallback as `onCreate`.
            CookieSyncManager.getInstance().sync();
        }
        catch(Exception exception)
        {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
    }

    private class MyPagerAdapter extends PagerAdapter {
        private Context context;

        @Override
        public int getCount() {
            // Fixed at two pages, matching the size of `pagerViews` and the cases handled in
            // `instantiateItem` and `getPageTitle`.
            return 2; //number of pages
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View inflatedView;
            // A cached page is returned without being added to the pager again; it is still
            // attached because `destroyItem` never removes it.
            if (pagerViews[position] != null) {
                inflatedView = pagerViews[position];
            } else {


                LayoutInflater inflater = (LayoutInflater) collection.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                context = collection.getContext();
                int resId = 0;
                switch (position) {
                    case 0:
                        resId = R.layout.nzbmatrix_detail_pager_comments;
                        break;
                    case 1:
                        resId = R.layout.nzbmatrix_detail_pager_nfo;
                        break;
                }
                // Inflated with a null parent because the view is attached to the pager by hand
                // further down.
                inflatedView = inflater.inflate(resId, null);

                // Inflate the WebView from the XML and apply the necessary settings
                if (inflatedView.findViewById(R.id.nzbmatrix_detail_pager_comments_webview) != null &&
                        position == 0) {


                    commentsWebView = (WebView) inflatedView.findViewById(R.id.nzbmatrix_detail_pager_comments_webview);
                    commentsWebView.setWebViewClient(new WebViewClient());
                    commentsWebView.setHorizontalScrollBarEnabled(false);
                    commentsWebView.setVerticalScrollBarEnabled(false);
                    // The page is chosen by the `id` query parameter of the release's detail URL,
                    // e.g. a detail URL ending in `?id=123` loads the comments for 123.
                    Uri uri = Uri.parse(release.getInfo().getDetail_url());
                    String nzbMatrixId = uri.getQueryParameter("id");
                    commentsWebView.loadUrl("http://nzbmatrix.com/nzb-comment-quick.php?id=" + nzbMatrixId);

                } else if(inflatedView.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview) != null &&
                        position == 1) {

                    nfoWebView = (WebView) inflatedView.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview);
                    nfoWebView.getSettings().setBuiltInZoomControls(true);
                    // The NFO page gets zoom, JavaScript and overview/wide-viewport settings so a
                    // wide text document fits the screen; the comments page keeps the defaults.
                    nfoWebView.getSettings().setJavaScriptEnabled(true);
                    hideZoomControls(nfoWebView);
                    nfoWebView.setHorizontalScrollBarEnabled(false);
                    nfoWebView.setVerticalScrollBarEnabled(false);
                    nfoWebView.setWebViewClient(new WebViewClient());
                    nfoWebView.getSettings().setLoadWithOverviewMode(true);
                    nfoWebView.getSettings().setUseWideViewPort(true);

                    Uri uri = Uri.parse(release.getInfo().getDetail_url());
                    String nzbMatrixId = uri.getQueryParameter("id");
                    nfoWebView.loadUrl("http://nzbmatrix.com/nzb-details.php?type=nfo&id=" + nzbMatrixId);
                }


                ((ViewPager) collection).addView(inflatedView, 0);

                // Stored only after being added to the pager, so each position is inflated and
                // attached once for the life of the activity.
                pagerViews[position] = inflatedView;
            }
            return inflatedView;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            //very important - don't destroy anything here to keep state
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // `instantiateItem` returns the page view itself, so an identity comparison is enough.
            return arg0 == ((View) arg1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Comments" : position == 1 ? "NFO" : null;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation; pages are
            // rebuilt from `release` instead.
            return null;
        }

    }

    private void DownloadRelease()
    {
        // The final `true` makes the dialog cancelable by back press; `onPreExecute` turns that
        // cancel into a cancellation of the task.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Downloading release...", true, true);

        final CouchPotatoMovieReleaseDetailView activity = this;

        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute()
            {
                final AsyncTask task = this;
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling with `true` interrupts the worker thread, and a cancelled
                        // `AsyncTask` calls `onCancelled` instead of `onPostExecute`, so no result
                        // toast appears.
                        task.cancel(true);
                    }
                });
            }
            @Override
            protected Object doInBackground(Integer... ints) {
                // The result is `Boolean.TRUE` on success or an error message `String` on failure;
                // `onPostExecute` tells the two apart by type.
                Object result;

                try
                {
                    couchPotatoApi.releaseDownload(release.get_id());
                    result = true;
                }
                catch(SocketTimeoutException ex)
                {
                    result = ex.getMessage();
                }
                catch (MalformedURLException ex)
                {
                    result = ex.getMessage();
                }
                catch (IOException ex)
                {
                    result = ex.getMessage();
                }
                catch (Exception ex)
                {
                    result = ex.getMessage();
                }
                // Some exceptions carry no message, so a generic text keeps the failure branch of
                // `onPostExecute` from receiving null.
                if (result == null)
                    result = "Download failed";
                return  result;
            }
            @Override
            protected void onPostExecute(Object result) {
                if(result != null && result instanceof Boolean)
                {
                    Toast.makeText(getApplicationContext(), "Release has been snatched for download", Toast.LENGTH_SHORT).show();
                    // Flags the shared bridge so the screen that opened this one knows its data
                    // changed.
                    ActivitiesBridge.needsUpdate = true;
                    activity.finish();
                }
                else if(result != null && result instanceof String)
                {
                    String failMessage = (String)result;
                    Toast.makeText(getApplicationContext(), "ERROR: " + failMessage, Toast.LENGTH_SHORT).show();
                }

                // Runs on both outcomes so the dialog never stays open after a result.
                progressDialog.dismiss();
            }
        }.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideZoomControls(WebView webView){
        // `setDisplayZoomControls` exists only from API level 11, so older devices skip the call.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 11)
            nfoWebView.getSettings().setDisplayZoomControls(false);
    }
}
