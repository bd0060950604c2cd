/*
 * Lists the releases found by an episode search, one row per Release, showing title, size,
 * quality, age and indexer. The two constructors take either an NzbDroneShowSeasonDetailView or an
 * NZBDroneView and set only the matching field. That object becomes the download button's click
 * listener, with the release stored as the button tag. Each release's isDownloading flag chooses
 * between an enabled button and a visible progress circle, and a change of the flag shows once the
 * row is bound again.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbdroneapi.Release;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowSeasonDetailView;

import java.util.ArrayList;

public class NZBDroneEpisodeSearchDetailListAdapter extends ArrayAdapter<Release> {
	
	private ArrayList<Release> items;
	private Context context;
	Typeface robotoLightFontType;
	NZBDroneView nzbDroneView;
	NzbDroneShowSeasonDetailView nzbdView;
	
	public NZBDroneEpisodeSearchDetailListAdapter(Context c, int textViewResourceId, ArrayList<Release> items, NzbDroneShowSeasonDetailView nzbDroneShowDetailView) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
		nzbdView = nzbDroneShowDetailView;
		// Loaded from the bundled asset each time an adapter is constructed.
		robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}
	
	public NZBDroneEpisodeSearchDetailListAdapter(Context c, int textViewResourceId, ArrayList<Release> items, NZBDroneView nzbDroneShowDetailView) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
		nzbDroneView = nzbDroneShowDetailView;
		robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	@Override
	public boolean isEnabled(int position) {
        // All rows report disabled, so a row itself is not clickable and interaction goes through
        // the download button.
        return false;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
	    
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.nzbdrone_episode_release_listitem, null);
        }
		

		
	   
		Release release = items.get(position);
		 if (release != null) {
			 	
			 	TextView tt = (TextView) v.findViewById(R.id.nzbdrone_episode_release_listitem_title);
			 	if(tt != null){
		            tt.setText(release.getTitle());
		            FontHelper.SetFont(context, tt, FontHelper.FontStyle.Light);
		        }
			 	
			 	tt = (TextView) v.findViewById(R.id.nzbdrone_episode_release_listitem_size);
			 	if(tt != null){
			 		// Helpers.GetStringSizeFromBytes turns the byte count into readable size text.
			 		tt.setText(Helpers.GetStringSizeFromBytes(release.getSize()));
		        }
			 	
			 	tt = (TextView) v.findViewById(R.id.nzbdrone_episode_release_listitem_quality);
			 	if(tt != null){
		            tt.setText(release.getQuality().getQuality().getName());
		            FontHelper.SetFont(context, tt, FontHelper.FontStyle.Condensed);
		        }
			 	
			 	tt = (TextView) v.findViewById(R.id.nzbdrone_episode_release_listitem_age);
			 	if(tt != null){
			 		// Age gets a "d" suffix, for example 3 becomes "3d"; getAge must return
			 		// non-null because toString is called on it.
			 		tt.setText(release.getAge().toString() + "d");
		        }
			 	
			 	tt = (TextView) v.findViewById(R.id.nzbdrone_episode_release_listitem_indexer);
			 	if(tt != null){
		 			tt.setText(release.getIndexer());
		        }
			 	
			 	// Unlike the text views, the button and progress bar are not null-checked, so the
			 	// layout must contain both.
			 	ImageButton button = (ImageButton) v.findViewById(R.id.nzbdrone_episode_release_listitem_downloadbutton);
		 		button.setTag(release);
		 		// nzbDroneView is checked first; the season-detail constructor leaves it null, so
		 		// in that case nzbdView receives the clicks.
		 		if(nzbDroneView != null)
		 			button.setOnClickListener(nzbDroneView);
	 			else if(nzbdView != null)
	 				button.setOnClickListener(nzbdView);
		 		
		 		ProgressBar pBar = (ProgressBar) v.findViewById(R.id.nzbdrone_episode_release_listitem_progresscircle);
		 		// Both branches set the enabled state, alpha and progress visibility, so a
		 		// recycled row never keeps the previous release's state. Alpha 0 hides the button
		 		// while the progress circle is shown.
		 		if (release.isDownloading)
		 		{
		 			button.setEnabled(false);
	                button.setAlpha(0);
	                pBar.setVisibility(View.VISIBLE);
		 		}
		 		else
		 		{
		 			button.setAlpha(255);
	                button.setEnabled(true);
	                pBar.setVisibility(View.GONE);
		 		}
			 
		 }
	    
	    return v;
	}

}
