/*
 * Builds each row of a season's episode list, where a row is drawn either as an episode or as a
 * season header inside one shared layout. getView reuses the recycled row or inflates a new one.
 * It then shows the header group or the episode group, based on the episode's overview text.
 * Episode rows get a checkbox, title, number, status, air date and a search button. The checkbox
 * and button store the list position in their tag and report clicks to the
 * NzbDroneShowSeasonDetailView given to the constructor, which can use the position to find the
 * Episode. Every call sets visibility and colours explicitly, because a recycled row may have held
 * the other kind of item.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI.EpisodeStatus;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowSeasonDetailView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class NZBDroneShowSeasonDetailListAdapter extends ArrayAdapter<Episode> {

	/**
	 * The same list handed to the superclass; getView reads it directly by position.
	 */
	private ArrayList<Episode> items;
	/**
	 * Receives click events from each row's checkbox and search button, plus long clicks from the
	 * search button.
	 */
	NzbDroneShowSeasonDetailView sbView;
	private Context context;
	/**
	 * Loaded once per adapter and applied only to season header text.
	 */
	Typeface robotoLightFontType;

	public NZBDroneShowSeasonDetailListAdapter(Context c,
			int textViewResourceId, ArrayList<Episode> items, NzbDroneShowSeasonDetailView sbview) {
		super(c, textViewResourceId, items);
		
        this.context = c;
        this.items = items;
        this.sbView = sbview;
        
        // Reading the font from assets is done here, once, rather than on every getView call.
        robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is stored in the tag, so every control is looked up with findViewById on each
		// call, whether the row is new or recycled.
		View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sickbeard_show_season_detail_view_listitem, null);	
        }        
        
        Episode episode = this.items.get(position);
        // Season headers travel through the list as Episode objects whose overview is the marker
        // text "Season Number Header"; their title becomes the header label in the else branch.
        if (episode != null && !episode.getOverview().equals("Season Number Header")) 
        {
           	
        	// Computed once so the status text and the unmonitored recolouring below agree.
        	EpisodeStatus status = NzbDroneAPI.getEpisodeStatus(episode);
        	
    		//Enable the "Episode" Group
        	LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_header);
        	RelativeLayout itemLayout = (RelativeLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_main);
        	// Hiding the header and showing the main group undoes a header state left on a
        	// recycled row.
        	if(headerLayout != null && itemLayout != null) {
        		headerLayout.setVisibility(View.GONE);
        		itemLayout.setVisibility(View.VISIBLE);
        	}
        	
        	//Checkbox setup
        	CheckBox cb = (CheckBox)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_checkbox);
        	if(cb != null) {
        		// The tag carries the position so the listener can map the click back to the items
        		// list.
        		cb.setOnClickListener(sbView);
        		// The checked state is read from the Episode, so a selection belongs to the model
        		// and a recycled row does not keep a stale check.
        		cb.setChecked(episode.isChecked);
        		cb.setTag(position);
        		cb.setEnabled(true);
        		cb.setVisibility(View.VISIBLE);
        	}
        	
        	//---Episode Title---
            TextView tt1 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_episodename);
            if (tt1 != null) {
                tt1.setText(episode.getTitle());
                // Monitored titles use the monitored colour and all others the not-monitored
                // colour; the second condition is simply the opposite of the first.
                if(episode.getMonitored())
                    tt1.setTextColor(context.getResources().getColor(R.color.nzbdrone_monitored_color));
                else
                if(!episode.getMonitored())
                    tt1.setTextColor(context.getResources().getColor(
                            R.color.nzbdrone_notmonitored_color));
            }
            
            //---Episode Number---
            TextView tt2 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_episodenumber);
            if (tt2 != null) {
            	tt2.setText(episode.getEpisodeNumber().toString());
                if(episode.getMonitored())
                    tt2.setTextColor(context.getResources().getColor(R.color.nzbdrone_monitored_number_color));
                else
                if(!episode.getMonitored())
                    tt2.setTextColor(context.getResources().getColor(
                    		R.color.nzbdrone_notmonitored_color));

            }
            
        	//---Episode Status---
            TextView tt3 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_status);
            // DOWNLOADING and QUEUED show the API status in proper case, DOWNLOADED shows it
            // unchanged, and MISSING, UNAIRED and TBA use fixed labels. A status matching none of
            // these leaves the text and colour of the recycled row.
            if (tt3 != null) {
            	if(status == EpisodeStatus.DOWNLOADING)
            	{
            		tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_skipped_color));
                	tt3.setText(Helpers.toProperCase(episode.getStatus()));
            	}
            	else if(status == EpisodeStatus.QUEUED)
            	{
            		tt3.setTextColor(context.getResources().getColor(R.color.nzb_fetching_color));
                	tt3.setText(Helpers.toProperCase(episode.getStatus()));
            	}
            	else if(status == EpisodeStatus.DOWNLOADED)
            	{
                	tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_downloaded_color));
                	tt3.setText(episode.getStatus());
            	}
            	else if(status == EpisodeStatus.MISSING)
            	{
            		tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_wanted_color));
            		tt3.setText("Missing");
            	}
            	else if(status == EpisodeStatus.UNAIRED)
            	{
            		tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_unaired_color));
            		tt3.setText("Unaired");
            	}
            	else if(status == EpisodeStatus.TBA)
            	{
            		tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_unaired_color));
            		tt3.setText("TBA");
            	}
                // Runs after the status colour is chosen, so an unmonitored episode keeps its
                // status text but is recoloured. Downloaded episodes get their own unmonitored
                // shade.
                if(!episode.getMonitored()) {
                	if(status == EpisodeStatus.DOWNLOADED)
                	{
                		tt3.setTextColor(context.getResources().getColor(R.color.nzbdrone_notmonitored_downloaded_color));
                	}
                	else
                		tt3.setTextColor(context.getResources().getColor(R.color.nzbdrone_notmonitored_color));

                }

            }
            
            //---Episode Search Button---
			ImageButton searchButton = (ImageButton) v.findViewById(
					R.id.sickbeard_show_season_detail_view_listitem_searchbutton);
            // The tag and listeners are reset on every call, because the recycled row may have
            // belonged to another position.
            searchButton.setTag(position);
            searchButton.setOnClickListener(sbView);
            searchButton.setOnLongClickListener(sbView);

            ProgressBar bar = (ProgressBar) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_progresscircle);
            
            //airdate
            TextView tt4 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_airdate);
            if (tt4 != null) {
            	// A null or empty air date shows "--".
            	if(episode.getAirDateUtc() != null && episode.getAirDateUtc().length() > 0)
            	{
            		// Joda parses the UTC string and formats it in the device's default zone. For
            		// example, "2014-03-02T01:00:00Z" shows as "Mar 02, 2014" in UTC but "Mar 01,
            		// 2014" in zones west of UTC.
            		DateTime time = new DateTime(episode.getAirDateUtc());
                    tt4.setText(time.toString(DateTimeFormat.forPattern("MMM dd, YYYY")));
            	}
            	else
            		tt4.setText("--");
            }	
            
        }
        else
        {
        	//Create the "Season" group title
        	LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_header);
        	RelativeLayout itemLayout = (RelativeLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_main);
        	// This is the reverse of the episode branch: the header is shown and the episode group
        	// hidden.
        	if(headerLayout != null && itemLayout != null) {
        		headerLayout.setVisibility(View.VISIBLE);
        		itemLayout.setVisibility(View.GONE);

        		//Set header name
        		TextView tv = (TextView)headerLayout.findViewById(R.id.sickbeard_show_season_detail_view_listitem_headertext);
        		// The typeface is set each time, because the same TextView can be reused for any
        		// header.
        		tv.setTypeface(robotoLightFontType);
        		tv.setText(episode.getTitle());
        	}

        }
        return v;
	}	
}
