/*
 * Shows the details of one search result in swipeable tabs: a web page for the item and, when the
 * item has an IMDb ID, a mobile IMDb page. The activity needs the item as an intent extra and the
 * indexer's API object from the shared ActivitiesBridge holder, and it finishes at once if either
 * is missing. Tab views are built lazily by the pager adapter, then cached in pagerViews and never
 * removed. Menu actions hand the item to an offline queue for one of two download services, with
 * the choice based on which services are enabled. The Back key and the web view client together
 * keep IMDb browsing inside the tab.
 */
package com.solvonix.sabconnect.searchproviders;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.devspark.appmsg.AppMsg;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.helpers.events.OfflineQueueEvent;
import com.solvonix.sabconnect.newznabapi.NewznabAPI;
import com.solvonix.sabconnect.newznabapi.NewznabItem;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class GenericIndexerStandardDetailView extends NZB360Activity {
	ViewPager myPager;
	/**
	 * Results posted to mMessageHandler with what == 6 are routed to ProcessAddNZBResult, which
	 * shows success or error.
	 */
	Boolean hasLoaded = false;
	NewznabAPI newznabApi;
	NewznabItem nzbItem;
	/**
	 * The count starts at 0, drops by one when the IMDb tab is the opening tab, and rises by one
	 * for each IMDb-tab load whose URL differs from imdbLink.
	 */
	int imdbNavigateAwayFromHomeCount = 0;
	String imdbLink = "";
	ProgressDialog sendToSabDialog;
	
	WebView imdbWebView;
    WebView commentsWebView;
    WebView nfoWebView;
	
	private Handler mMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    ProcessAddNZBResult(msg.obj);
                    break;
            }
        }
    };
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	BackButtonMenuEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_indexer_view_standarddetail_view);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	if (toolbar != null)
    	    setSupportActionBar(toolbar);
    	SetUpNavBar();
    	HideHamburgerMenu();
    	getSupportActionBar().setDisplayShowTitleEnabled(true);
    	// Title and subtitle are set to long runs of spaces, so the bar shows no visible text
    	// while the title area stays enabled.
    	getSupportActionBar().setTitle("                                                                                                                        ");
        getSupportActionBar().setSubtitle("                                                                                                                        ");

        nzbItem = (NewznabItem)getIntent().getSerializableExtra("nzbitem");
        newznabApi = (NewznabAPI) ActivitiesBridge.getObject();
        
        // Both objects are read throughout the activity and the pager adapter, so nothing is built
        // when either is null.
        if (nzbItem == null || newznabApi == null){
        	this.finish();
        	return;
        }
        
        // CookieSyncManager.getInstance throws if createInstance has not yet run in this process,
        // so the catch creates the instance and then syncs.
        try{
        	CookieSyncManager.getInstance().sync();
        }
        catch (Exception e){
        	CookieSyncManager.createInstance(this);
        	CookieSyncManager.getInstance().sync();
        }

        MyPagerAdapter adapter = new MyPagerAdapter();
        myPager = (ViewPager) findViewById(R.id.generic_indexer_view_standardview_horizontalPager);
        myPager.setAdapter(adapter);

        // The IMDb tab opens first only when the item has a non-empty IMDb ID and the indexer's
        // Boolean flag is non-null and true; otherwise the details tab is shown.
        if (nzbItem.IMDbID != null && nzbItem.IMDbID.length() > 0 && newznabApi.DefaultToIMDbTab != null && newznabApi.DefaultToIMDbTab) {
            myPager.setCurrentItem(1);
            imdbNavigateAwayFromHomeCount--;
        }else{
            myPager.setCurrentItem(0);
        }

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.generic_indexer_view_standardview_tabindicator);
        tabs.setViewPager(myPager);
        
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});
        
        FontHelper.SetFont(this,  (TextView)findViewById(R.id.generic_indexer_view_standardview_title), FontHelper.FontStyle.Condensed);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Fills the header text only after the pager is set up, because it reads nzbItem, which
        // was checked for null above.
        UpdateInitialInfo();
        
        ShowActionBarOffset();
    }
    
    /**
     * The pager never has more than two pages, so two cache slots are enough; a slot is filled the
     * first time its page is instantiated.
     */
    View[] pagerViews = new View[2];
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Two pages (details and IMDb) when the item has a non-empty IMDb ID, otherwise only
            // the details page.
            return nzbItem.IMDbID != null && nzbItem.IMDbID.length() > 0 ? 2 : 1;
        }
        
        private Context context;

        @Override
        public Object instantiateItem(View collection, int position) {
        	View view = null;
        	// A cached view is returned without being added again, because destroyItem never
        	// detaches views and each view stays a child of the pager.
        	if (pagerViews[position] != null){
        		view = pagerViews[position];
        	}else{
        		
		    	if (nzbItem == null || newznabApi == null) return null;

                LayoutInflater inflater = (LayoutInflater) collection.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int resId = 0;
                context = collection.getContext();
                switch (position) {
                    case 0:
                        resId = R.layout.nzbmatrix_detail_pager_nfo;
                        break;
                    case 1:
                        resId = R.layout.nzbmatrix_detail_pager_imdb;
                        break;
                    case 2:
                        resId = R.layout.nzbmatrix_detail_pager_comments;
                        break;
                    case 3:
                        resId = R.layout.nzbmatrix_detail_pager_related;
                        break;
                }
                // Each layout is identified both by the web view it contains and by the position,
                // so a web view is set up only on its own tab.
                view = inflater.inflate(resId, null);

               if (view.findViewById(R.id.nzbmatrix_detail_pager_imdb_webview) != null && position == 1){
                imdbWebView = (WebView)view.findViewById(R.id.nzbmatrix_detail_pager_imdb_webview);
                imdbWebView.getSettings().setJavaScriptEnabled(true);
                imdbWebView.setWebViewClient(new MyWebViewClient());
                imdbWebView.setHorizontalScrollBarEnabled(false);
                imdbWebView.setVerticalScrollBarEnabled(false);
                if (nzbItem.IMDbID != null && nzbItem.IMDbID.length() > 0) {
                    imdbLink = Helpers.GetMobileIMDbURLFromID(nzbItem.IMDbID);
                    // imdbLink must be set before ShowIMDbBrowser, which loads it into the web
                    // view that was just assigned.
                    ShowIMDbBrowser();
                }
            } else if (view.findViewById(R.id.nzbmatrix_detail_pager_comments_webview) != null && position == 2){
                commentsWebView = (WebView)view.findViewById(R.id.nzbmatrix_detail_pager_comments_webview);
                commentsWebView.setWebViewClient(new WebViewClient());
                commentsWebView.setHorizontalScrollBarEnabled(false);
                commentsWebView.setVerticalScrollBarEnabled(false);
            } else if (view.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview) != null && position == 0){
                nfoWebView = (WebView)view.findViewById(R.id.nzbmatrix_detail_pager_nfo_webview);
                nfoWebView.setWebViewClient(new MyWebViewClient());
                nfoWebView.getSettings().setBuiltInZoomControls(true);
                nfoWebView.getSettings().setJavaScriptEnabled(true);
                hideZoomControls(nfoWebView);
                nfoWebView.setHorizontalScrollBarEnabled(false);
                nfoWebView.setVerticalScrollBarEnabled(false);
                nfoWebView.getSettings().setLoadWithOverviewMode(true);
                nfoWebView.getSettings().setUseWideViewPort(true);
                // URL choice for the details page: with EnhancedSpotweb true, a getspot query on
                // ServerURL is used; two specific API hosts map to their own site detail pages.
                // For anything else, a GUID starting with "http" is loaded as a full link, and
                // otherwise ServerURL plus "/details/" plus the GUID is used, so a GUID "abc" on
                // server S gives "S/details/abc".
                if (newznabApi.EnhancedSpotweb != null && newznabApi.EnhancedSpotweb.booleanValue() == true) {
                    nfoWebView.loadUrl(newznabApi.ServerURL + "?page=getspot&messageid=" + nzbItem.GUID);
                } else if (newznabApi.ServerURL.equals("https://api.dognzb.cr") || newznabApi.ServerURL.equals("https://api.oznzb.com")){
                    if (newznabApi.ServerURL.equals("https://api.dognzb.cr")) {
                        nfoWebView.loadUrl("http://dognzb.cr/details/" + nzbItem.GUID);
                    }
                    else if (newznabApi.ServerURL.equals("https://api.oznzb.com")) {
                        nfoWebView.loadUrl("https://www.oznzb.com/details/" + nzbItem.GUID);
                    }
                }else {
                    if (nzbItem.GUID.startsWith("http")) {
                        nfoWebView.loadUrl(nzbItem.GUID);
                    }else {
                    	nfoWebView.loadUrl(newznabApi.ServerURL + "/details/" + nzbItem.GUID);
                    }
                }
            }

            ((ViewPager) collection).addView(view,0);
            // Caching here means a page scrolled away and back keeps its loaded web content
            // instead of reloading.
            pagerViews[position] = view;
        	}

                return view;
        }

        /**
         * Left empty on purpose for this flow: pages are never removed, which the cached reuse in
         * instantiateItem relies on.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the page positions used in instantiateItem: 0 is details and 1 is
            // IMDb.
            return position == 0 ? "Details" : position == 1 ? "IMDb" : position == 2 ? "Comments" : null;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// When both services are enabled, a single item opens a chooser dialog; otherwise each
    	// enabled service gets its own item. onOptionsItemSelected matches these exact title
    	// strings, including the embedded newline, so both places must change together.
    	if (SettingsLauncherView.IsSABnzbdEnabled(this, true) && SettingsLauncherView.IsNZBGetEnabled(this, false)) menu.add("Send to...").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		else{
			if (SettingsLauncherView.IsSABnzbdEnabled(this, false)) menu.add("Send to SAB").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			if (SettingsLauncherView.IsNZBGetEnabled(this, false)) menu.add("Send to \n NZBGet").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
    }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.home_menu_about: {
     		Intent aboutIntent = new Intent(this, AboutView.class);
             startActivity(aboutIntent);
             break;
     	}
     	case R.id.home_menu_sendfeedback: {
     		Intent feedbackIntent = new Intent(this, SendFeedback.class);
             startActivity(feedbackIntent);
             break;
     	}
     	case R.id.home_menu_settings: {
     		Intent settingsIntent = new Intent(this, SettingsLauncherView.class);
             startActivity(settingsIntent);
             break;
     	}
     	default:
     		// The Up button finishes the activity with the same shrink animation used by
     		// onBackPressed.
     		if (item.getItemId() == android.R.id.home){
     			finish();
     			overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
     			break;
     		}
     		else if (item.getTitle().equals("Send to SAB"))
     			SendNZBToSab(nzbItem);
     		else if (item.getTitle().equals("Send to \n NZBGet"))
     			SendNZBToNZBGet(nzbItem);
     		else if (item.getTitle().equals("Send to..."))
 				ShowSendNZBDialog();
     		// Every item that is not Home, including the send actions, is also passed to the base
     		// class.
     		super.onOptionsItemSelected(item);
     		break;
     	}  	
         return true;
     }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void UpdateInitialInfo() {
        ((TextView)findViewById(R.id.generic_indexer_view_standardview_title)).setText(nzbItem.Title);
        try{
        ((TextView)findViewById(R.id.generic_indexer_view_standardview_size)).setText(Helpers.GetStringSizeFromBytes(Double.parseDouble(nzbItem.Size)));
        }catch(Exception e){
        	((TextView)findViewById(R.id.generic_indexer_view_standardview_size)).setText("???");
        }
        String timePostedString;
        DateTime now = new DateTime();
        // The age is measured from PubDate plus 15 minutes. A PubDate 30 minutes ago shows "15 m";
        // one 5 minutes ago lies in the future after the shift and is clamped to "0 m"; 3 hours
        // ago gives 2 h 45 m, shown as "2 hr"; 30 hours ago gives "1 d".
        DateTime timePosted = new DateTime(nzbItem.PubDate).plusMinutes(15);
        Duration dur = new Duration(timePosted, now);
        if (dur.getStandardMinutes() < 60)
            timePostedString = Math.max(0, dur.getStandardMinutes()) + " m";
        else if (dur.getStandardHours() < 24)
            timePostedString = dur.getStandardHours() + " hr";
        else
            timePostedString = dur.getStandardDays() + " d";
        
        ((TextView)findViewById(R.id.generic_indexer_view_standardview_age)).setText(timePostedString);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Needs imdbWebView to be assigned, which only happens when the IMDb page is instantiated.
	 */
	public void ShowIMDbBrowser()
    {
        imdbWebView.setVisibility(View.VISIBLE);
        imdbWebView.loadUrl(imdbLink);
    }
	
	private void ShowSendNZBDialog()
    {  
		final CharSequence[] items = {"SABnzbd", "NZBGet"};
		new MaterialDialog.Builder(this)
	    .title("Send to...")
        .negativeText("Cancel")
	    .items(items)
	    .itemsCallback(new MaterialDialog.ListCallback() {
       @Override
       public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
	    	// The index follows the items array: 0 sends to the first service, 1 to the second,
	    	// and Cancel does nothing.
	    	if (which == 0)
    			SendNZBToSab(nzbItem);
	    	else if (which == 1)
    			SendNZBToNZBGet(nzbItem);
       }
	    })
	    .show();
    }
	
	private void SendNZBToNZBGet(NewznabItem nzbItem){
		// Non-pro users are sent to the upgrade screen and nothing is queued.
		if (!GlobalSettings.IS_PRO){
			Intent goProIntent = new Intent(this, GoProView.class);
	        startActivity(goProIntent);
		}
		else{
			// The host address is switched for this service before the item is queued, and the
			// queue is then told to run.
			NetworkSwitcher.SmartSetHostAddress(getApplicationContext(), GlobalSettings.NAME_NZBGET);
			OfflineQueue.AddSearchItemToQueue(GenericIndexerStandardDetailView.this, nzbItem, OfflineQueueItem.OfflineQueueService.NZBget, "");
			// The bus event lets any listener watching the offline queue refresh after the new
			// entry.
			Helpers.getBus().post(new OfflineQueueEvent("new_item_added"));
			com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", new AppMsg.Style(3000, R.color.ics_blue));
			OfflineQueue.RunProcessQueue();
			Answers.getInstance().logCustom(new CustomEvent("Search - Send to NZBGet from Detail View"));
		}
	}
  
    private void SendNZBToSab(NewznabItem nzbItem){
          if (!GlobalSettings.IS_PRO){
				Intent goProIntent = new Intent(this, GoProView.class);
		        startActivity(goProIntent);
		  }
		  else{
            Answers.getInstance().logCustom(new CustomEvent("Search - Send to SAB From Detail View"));
			  // An item with an empty or null Link is not queued and gets no message, although the
			  // analytics event above has already been logged.
			  if (nzbItem.Link == null || nzbItem.Link.length() <= 0) return;
				OfflineQueue.AddSearchItemToQueue(GenericIndexerStandardDetailView.this, nzbItem, OfflineQueueItem.OfflineQueueService.SABnzbd, "");
				Helpers.getBus().post(new OfflineQueueEvent("new_item_added"));
				com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", AppMsg.STYLE_INFO);
				OfflineQueue.RunProcessQueue();
			  return;
		  }
    }

	private void ProcessAddNZBResult(final Object result){
		sendToSabDialog.dismiss();
    	if (result != null){
    		String stringResult = (String)result;
    		// Success is detected only by the literal substring {"status":true} in the response
    		// text; any other text, or a null result, shows an error message.
    		if (stringResult != null && stringResult.contains("{\"status\":true}")){
    			com.solvonix.sabconnect.helpers.AppMsg.Show(this, "Item has been added to queue!", AppMsg.STYLE_INFO);
    		}
    		else{
    			com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR adding item to queue =(", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
    		}
    	}
    	else{
    		com.solvonix.sabconnect.helpers.AppMsg.Show(this, "ERROR adding item to queue", com.solvonix.sabconnect.helpers.AppMsg.STYLE_ALERT);
    	}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Same create-on-failure cookie sync as in onCreate, so cookies from the web views are
        // flushed whenever the activity leaves the foreground.
        try{
        	CookieSyncManager.getInstance().sync();
        }
        catch (Exception e){
        	CookieSyncManager.createInstance(this);
        	CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shrink_enter, R.anim.shrink_exit);
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideZoomControls(WebView webView)
	{
		// Reads the SDK level from the legacy string field; setDisplayZoomControls is called only
		// on Honeycomb or later, and it is applied to nfoWebView.
		int currentapiVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			this.nfoWebView.getSettings().setDisplayZoomControls(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean callSuper = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            String urlString = "";
            // One trailing slash is removed from the IMDb view's current URL before comparing it
            // with imdbLink, so "X/" is compared as "X".
            if (imdbWebView != null && imdbWebView.getUrl() != null && imdbWebView.getUrl().endsWith("/"))
                urlString = imdbWebView.getUrl().substring(0, imdbWebView.getUrl().length() - 1);
            else if (imdbWebView != null && imdbWebView.getUrl() != null)
                urlString = imdbWebView.getUrl();
			// Back inside the IMDb tab returns to the title's page instead of leaving
			if (!imdbLink.equals(urlString) && urlString.length() > 0 && myPager.getCurrentItem() == 1) {
                // Back is consumed by the IMDb view only when it has a non-empty URL that differs
                // from imdbLink; in every other case the key goes to the base class and leaves
                // normally. This check runs only while the IMDb tab is showing.
                imdbWebView.loadUrl(Helpers.GetMobileIMDbURLFromFull(imdbLink));
                callSuper = false;
			}
		}
        if (callSuper) return super.onKeyDown(keyCode, event);
        else return true;
	}
	
	private class MyWebViewClient extends WebViewClient {
	    @Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Page 1 is the IMDb tab, so only navigation on that tab is counted.
	    	if (myPager.getCurrentItem() == 1){
	    		if (!url.equals(imdbLink))
	    			imdbNavigateAwayFromHomeCount++;
	    	}
	        // Every link is loaded in the same web view, and returning true stops the system from
	        // handling it, so taps never leave the tab.
	        view.loadUrl(url);
	        return true; 
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so the page stays unloaded rather than
			// continuing.
			handler.cancel();
		}
	} 
}
