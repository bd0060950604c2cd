/*
 * Shows the about screen. It puts the toolbar in as the action bar and titles it with the app name
 * and the installed version name. It applies a Roboto Light typeface to the what's-new header and
 * shows or hides that header as the changelog list scrolls. The up button closes the activity.
 */
package com.solvonix.sabconnect;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class AboutView extends ActionBarActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.aboutview);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	    if (toolbar != null) {
	        setSupportActionBar(toolbar);
	    }

        // Stays "?" when the package lookup fails, because the exception is swallowed; the title
        // then reads like "AppName :: v?".
        String mVersionNumber = "?";
        try {
            String pkg = getPackageName();
            mVersionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        getSupportActionBar().setTitle(getResources().getText(R.string.app_name) + " :: v" + mVersionNumber);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"); 
    	((TextView) findViewById(R.id.aboutview_whatsnew)).setTypeface(robotoLightFontType);
        
    	 ListView view = (ListView)findViewById(R.id.aboutview_changelog);
    	 view.setOnScrollListener(new AbsListView.OnScrollListener() {     
    	   @Override
    	   public void onScrollStateChanged(AbsListView view, int scrollState) { } 
    	   @Override
    	   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	     view.getFirstVisiblePosition();
    	     View v = (View) view.getChildAt(0);
    	     // Pixel offset of the first visible row's top edge; an empty list counts as 0, so the
    	     // header is shown.
    	     int top = (v == null) ? 0 : v.getTop();

    	     // The header is visible only while that top is under 40 px: a top of 0 or -120 shows
    	     // it, a top of 50 hides it.
    	     if (top < 40)
    	    	 ((TextView) findViewById(R.id.aboutview_whatsnew)).setVisibility(View.VISIBLE);
    	     else
    	    	 ((TextView) findViewById(R.id.aboutview_whatsnew)).setVisibility(View.GONE);
    	    }
    	 });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
	    // The up/home item closes the screen and reports the event handled; every other item is
	    // left to the superclass.
	    if (item.getItemId() == android.R.id.home) {
	        AboutView.this.finish();
	        value = true;
	    }
	    else
	        value = super.onOptionsItemSelected(item);

	    return value;
	}
}
