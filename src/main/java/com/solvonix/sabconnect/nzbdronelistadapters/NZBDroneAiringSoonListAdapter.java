/*
 * Builds the airing-soon list of upcoming episodes, grouping rows under day headers.
 * getItemViewType marks a row as a header row (type 0) when it is first or when isNewGroup finds a
 * different day of month from the previous row, and getView repeats that test to show or hide the
 * header inside the shared layout. Each row loads a poster and, when enabled, fanart through
 * Glide, using URLs built from GlobalSettings.NZBDRONE_IP_ADDRESS. It then sets the season/episode
 * code, air time and network, and wires the search button to the supplied NZBDroneView. Grouping
 * compares only neighbouring items, so there is one header per day only when the list is ordered
 * by air date.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateHelpers;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.ImageTransforms.ImageUtils;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class NZBDroneAiringSoonListAdapter extends ArrayAdapter<Episode> {
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated row; the holder is stored
	 * as the row's tag.
	 */
	static class ViewHolder {
		ImageView icon;
		ImageView icon_fanart;
		TextView airDate;
		TextView showTitle;
		TextView episodeTitle;
		TextView nextEp;
		ImageView searchButton;
		LinearLayout header;
		TextView headerText;
		ProgressBar progressBar;
		View vertPipe;
	}
	
	private ArrayList<Episode> items;
	private Context context;
	NZBDroneView sbView;
	/**
	 * A field rather than a local: each getView call overwrites it with the holder of the row
	 * being bound, so it only means something during that call.
	 */
	ViewHolder holder;
	boolean mFanartEnabled;
	
	public NZBDroneAiringSoonListAdapter(Context c, int textViewResourceId, ArrayList<Episode> items, NZBDroneView sbview, boolean fanArtEnabled) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
		this.sbView = sbview;
		this.mFanartEnabled = fanArtEnabled;
	}

	@Override
	public boolean isEnabled(int position) {
        // Every row, header row or not, is reported as enabled.
        return true;
    }
	
	@Override
	public int getViewTypeCount() { 
		// Two view types keep recycling of header rows and plain rows apart, even though both
		// inflate the same layout.
		return 2; 
	}

	@Override
	public int getItemViewType(int position) { 
		// Example: positions 0, 1 and 2 airing on the 3rd, 3rd and 4th give types 0, 1 and 0.
		return position == 0 ? 0 : isNewGroup(position) ? 0 : 1;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_airingsoon_listitem, null);
			holder = new ViewHolder();
			
	       	holder.icon = (ImageView) v.findViewById(R.id.sickbeard_airingsoon_listitem_icon);
	       	holder.icon_fanart = (ImageView) v.findViewById(R.id.sickbeard_airingsoon_listitem_fanart);
	       	holder.episodeTitle = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_nextepisodename);
	       	holder.showTitle = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_title);
	       	holder.airDate = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_daycount);
	       	holder.nextEp = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_airdate);
	       	holder.searchButton = (ImageView) v.findViewById(R.id.sickbeard_airingsoon_listitem_searchbutton);
	       	holder.header = (LinearLayout) v.findViewById(R.id.sickbeard_airingsoon_listitem_header);
	       	holder.headerText = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext);
	       	holder.progressBar = (ProgressBar) v.findViewById(R.id.sickbeard_airingsoon_listitem_progresscircle);
	       	holder.vertPipe = (View) v.findViewById(R.id.sickbeard_airingsoon_listitem_vertpipe);
	       	
	       	v.setTag(holder);
        } else{
                // A reused row already carries the holder set as its tag when it was first
                // inflated.
                holder = (ViewHolder) convertView.getTag();
        }
		
		// Same test as getItemViewType, recomputed here to decide whether this row shows the day
		// header.
		int nViewType = position == 0 ? 0 : isNewGroup(position) ? 0 : 1;
		Episode futureEpisode = items.get(position);
	    
		 if (futureEpisode != null) {
			 
			int numOfDays = NzbDroneAPI.GetNumOfDaysTillAir(futureEpisode.getAirDateUtc());
			DateTime airDate = new DateTime(futureEpisode.getAirDateUtc());
			
			String pichURL = null;
			GlideUrl glideUrl = null;

			if (nViewType == 0)
	        {
				// The first header sits flush at the top; later headers get 30 pixels of top
				// padding to separate the day groups.
				if (position == 0)
				{
					holder.header.setPadding(0, 0, 0, 0);
				}
				else
				{
					holder.header.setPadding(0, 30, 0, 0);
				}
				holder.header.setVisibility(View.VISIBLE);
	            // Labels: 0 days gives "Today" and 1 gives "Tomorrow". Up to 7 days gives the
	            // weekday and date plus an ordinal suffix from DateHelpers.suffixes, indexed by
	            // the day of month (1 to 31), for example index 22 for the 22nd. Beyond 7 days the
	            // text is not set, so a recycled header keeps its earlier label.
	            if (numOfDays == 0) {
	                ((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText("Today");
	            } else if (numOfDays == 1) {
	                ((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText("Tomorrow");
	            } else if (numOfDays <= 7) {
	                ((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText(airDate.toString(DateTimeFormat.forPattern("EEEE,  MMMM d")) + DateHelpers.suffixes[Integer.parseInt(airDate.toString(DateTimeFormat.forPattern("dd")))]);
	            }
	            // Setting a click listener, even an empty one, makes the header clickable, so taps
	            // on it are consumed by the header.
	            holder.header.setOnClickListener(new View.OnClickListener() {
	                @Override public void onClick(View v) {
	                }
	            });

	        } else {

	        	holder.header.setVisibility(View.GONE);

	        }
			
			
			//Get Image ImageView url
			pichURL = NzbDroneAPI.GetImageTypeFromSeries(futureEpisode.getSeries(), NzbDroneAPI.ImageType.poster);
			glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, pichURL);
			// Without a poster URL the bundled placeholder poster is loaded; a failed remote load
			// also falls back to it through error().
			if (pichURL!= null && pichURL.length() > 0) 
			{
				Glide.with(context) 
				.load(glideUrl)
				.fitCenter()
				.crossFade()
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.error(R.drawable.sonarr_bg_poster)
				.into(holder.icon);
			} else {
				Glide.with(context) 
				.load(R.drawable.sonarr_bg_poster)
				.fitCenter()
				.crossFade()
				.into(holder.icon);
			}
			
			
			pichURL = NzbDroneAPI.GetImageTypeFromSeries(futureEpisode.getSeries(), NzbDroneAPI.ImageType.fanart);
			glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, pichURL);
			// Fanart loads only when enabled and a URL exists; otherwise Glide.clear cancels any
			// pending load into the view, so a recycled row does not keep another show's fanart.
			if(mFanartEnabled && pichURL != null && pichURL.length() > 0)
			{
				Glide.with(context) 
				.load(glideUrl)
				.transform(ImageUtils.getTopCropInstance(context))
				.crossFade()
				.into(holder.icon_fanart);
			} else {
				Glide.clear(holder.icon_fanart);
			}
			
			holder.showTitle.setText(futureEpisode.getSeries().getTitle());
			holder.episodeTitle.setText(futureEpisode.getTitle());
			
			// The episode number is padded to two digits: season 3 episode 7 gives "3x07", and
			// episode 12 gives "3x12".
			String se = "";
			se += futureEpisode.getSeasonNumber();
			se += "x";
			
			if(futureEpisode.getEpisodeNumber() < 10)
				se += "0" + futureEpisode.getEpisodeNumber();
			else
				se += futureEpisode.getEpisodeNumber();
			holder.nextEp.setText(se);
			DateTime airTime = new DateTime(futureEpisode.getAirDateUtc());
			// The text is the time formatted by DateTimeHelper, then " on " and the series
			// network.
			holder.airDate.setText(DateTimeHelper.getInstance(context.getApplicationContext()).getNzbDroneAiringSoonTime(airTime) + " on " + futureEpisode.getSeries().getNetwork());
			
            // The episode is stored as the button tag so the shared NZBDroneView listener can tell
            // which episode was tapped. Keeping the button unfocusable leaves list row focus and
            // clicks to the row itself.
            if(GlobalSettings.NZBDRONE_SHOW_FORCE_SEARCH_IN_AIRING_SOON == true)
            {
            	holder.searchButton.setTag(futureEpisode);
            	holder.searchButton.setOnClickListener(sbView);
            	holder.searchButton.setOnLongClickListener(sbView);
				holder.searchButton.setFocusable(false);
				holder.progressBar.setVisibility(View.GONE);
	            // 255 is fully opaque on the 0 to 255 scale of ImageView.setAlpha(int). Together
	            // with hiding the progress bar, this resets state left over from a recycled row.
	            holder.searchButton.setAlpha(255);
	            holder.searchButton.setEnabled(true);
				holder.searchButton.setFocusable(false);
	            holder.vertPipe.setVisibility(View.VISIBLE);
	        } else {
	            holder.searchButton.setVisibility(View.GONE);
	            holder.progressBar.setVisibility(View.GONE);
	            holder.vertPipe.setVisibility(View.GONE);
	        }
	        
	        
			
			
		}
		
	    return v;
	}
	
	/**
	 * Compares only the day of month of the two air dates, after converting them to DateTime. For
	 * example, 3 March followed by 3 April gives no new group.
	 */
	private boolean isNewGroup(int position) { 
		if (position == 0) return true; 
		Episode epCurrent = items.get(position);
		Episode epPrev = items.get(position -1);
		DateTime epCurrentDate = new DateTime(epCurrent.getAirDateUtc());
		DateTime epPrevDate = new DateTime(epPrev.getAirDateUtc());
		return (epCurrentDate.getDayOfMonth() != epPrevDate.getDayOfMonth());
	}

}
