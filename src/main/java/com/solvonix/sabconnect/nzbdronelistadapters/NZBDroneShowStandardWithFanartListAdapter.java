/*
 * Backs a series list that shows a poster, an optional fanart backdrop, a monitored flag, a season
 * count and an airtime/network line, and provides a first-letter index for fast scrolling. The
 * constructor walks the list once in its given order and fills three maps: the letters in order of
 * first appearance, the first position of each section, and the section of each position. These
 * maps are not rebuilt if the list changes later. getView keeps its views in a ViewHolder stored
 * in the row tag. It loads images with Glide from URLs built against
 * GlobalSettings.NZBDRONE_IP_ADDRESS and sends menu clicks to the NZBDroneView, with the position
 * as the tag.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.helpers.ImageTransforms.ImageUtils;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Series;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class NZBDroneShowStandardWithFanartListAdapter extends ArrayAdapter<Series> implements SectionIndexer {

	private ArrayList<Series> items;
	/**
	 * When false, the fanart view is cleared instead of loaded.
	 */
	boolean mFanartEnabled;

	private Context context;
	NZBDroneView nzbDroneView;
	/**
	 * Maps the position where a letter first appears to that letter; insertion order makes
	 * getSections list letters in first-appearance order.
	 */
	private LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
	/**
	 * Maps each list position to its section index.
	 */
	private HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
	/**
	 * Maps each section index to the first position in that section.
	 */
	private HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();

	/**
	 * Reassigned on every getView call and only meaningful inside that call.
	 */
	ViewHolder holder;
	static class ViewHolder {
		ImageView icon;
		ImageView monitoredFlag;
		TextView seasonCount;
		TextView title;
		TextView airTime;
		ImageView menuButton;
		ImageView icon_fanart;
	}

	public NZBDroneShowStandardWithFanartListAdapter(Context c,
			int textViewResourceId, ArrayList<Series> items, boolean fanartEnabled, NZBDroneView droneView) {
		super(c, textViewResourceId, items);
		
        this.context = c;
        this.items = items;
        this.mFanartEnabled = fanartEnabled;
        this.nzbDroneView = droneView;
        
		// Example: "The Americans", "Arrow", "Bones" give A at 0 (section 0, first position 0);
		// "Arrow" reuses A, so position 1 maps to section 0; "Bones" adds B as section 1 with
		// first position 2. A letter reappearing after another letter still maps to its first
		// section.
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				String startString = items.get(i).getTitle(); // title of each item
				// The check is case-sensitive, so "the Office" is indexed under T.
				if(startString.startsWith("The ")) {
					startString = startString.substring(4); // Remove the leading "The " for sectioning
				}
				String startchar = null;
				// An empty title yields no letter; its position maps to the latest section, or to
				// -1 if no section exists yet.
				if(startString != null && startString.length() > 0)
					startchar = startString.substring(0,1).toUpperCase();
				if (startchar != null && !sectionList.containsValue(startchar)) {
					sectionList.put(i, startchar); 
					positionsForSection.put(sectionList.size() - 1, i);
				}
					
				sectionPositions.put(i,sectionList.size() - 1);
			}  
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sickbeard_showfanart_listitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.sickbeard_showstandard_listitem_icon);
            holder.icon_fanart = (ImageView) v.findViewById(R.id.sickbeard_showstandard_listitem_fanart);
            holder.title = (TextView) v.findViewById(R.id.sickbeard_showstandard_listitem_title);
            holder.seasonCount = (TextView) v.findViewById(R.id.sickbeard_showstandard_listitem_seasons_count);
            holder.airTime = (TextView) v.findViewById(R.id.sickbeard_showstandard_listitem_time_display);
            holder.menuButton = (ImageView) v.findViewById(R.id.sickbeard_showstandard_listitem_menubutton);
            
            holder.monitoredFlag = (ImageView) v.findViewById(R.id.sickbeard_showstandard_listitem_monitoringflag);
            // Set once when the row is inflated, since nothing in this adapter hides the flag
            // again.
            holder.monitoredFlag.setVisibility(View.VISIBLE);

            v.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();        

        // Reset on every call because a recycled row may now show a different position.
        holder.menuButton.setTag(position);
        holder.menuButton.setOnClickListener(nzbDroneView);

        Series show = items.get(position);
        if (show != null) 
        {
        	// A non-empty poster URL is loaded with full disk caching. The bundled poster drawable
        	// is used both when the URL is empty and when the load fails.
        	String url = NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.poster);
        	GlideUrl glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, url);
        	
        	if(url != null && url.length() > 0)
        	{
	        	Glide.with(context)
		  				.load(glideUrl)
		  				.fitCenter()
		  				.crossFade()
		  				.diskCacheStrategy(DiskCacheStrategy.ALL)
		  				.error(R.drawable.sonarr_bg_poster)
		  				.into(holder.icon);
        	}
        	else
        	{
	        	Glide.with(context)
	  				.load(R.drawable.sonarr_bg_poster)
	  				.fitCenter()
	  				.crossFade()
	  				.into(holder.icon);
        	}
        	
        	url = NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.fanart);
        	glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, url);
        	// Fanart loads only when it is enabled and a URL exists. Otherwise Glide.clear cancels
        	// any pending request and removes the backdrop a recycled row may still show from
        	// another series.
        	if(mFanartEnabled && url != null && url.length() > 0) {
        		Glide.with(context)
						.load(glideUrl)
						.transform(ImageUtils.getTopCropInstance(context))
						.crossFade()
						.into(holder.icon_fanart);
        	}
        	else
        	{
        		Glide.clear(holder.icon_fanart);
        	}

        	//Title
			holder.title.setText(show.getTitle());
        	
        	//MonitorFlag
            if(show.getMonitored() != null && show.getMonitored() == true)
                Glide.with(context).load(R.drawable.monitored_flag).fitCenter().into(holder.monitoredFlag);
            else
            	Glide.with(context).load(R.drawable.unmonitored_flag).fitCenter().into(holder.monitoredFlag);

            //Status
        	String seasonString = show.getSeasonCount().toString();
        	// For example, 3 gives "3 Seasons ", 1 gives "1 Season " and 0 gives "". An ended show
        	// appends "(Ended)", as in "3 Seasons (Ended)".
        	if(show.getSeasonCount().intValue() > 1)
        		seasonString += " Seasons ";
        	else if(show.getSeasonCount().intValue() == 1)
        		seasonString += " Season ";
        	else if(show.getSeasonCount().intValue() == 0)
        		seasonString = "";
        	if(show.getStatus().equals("ended"))
        		seasonString += "(Ended)";
        	holder.seasonCount.setText(seasonString);

            //Airtime/Network
            String timeString = "";
            // Ended shows read "Aired on" plus the network. Otherwise the air time is used when
            // present and not the literal text "null", kept as-is in 24-hour mode or converted to
            // 12-hour form; if neither applies, only the network is shown.
            if(show.getStatus().equalsIgnoreCase("ended"))
            	timeString += "Aired on " + show.getNetwork();
            else if(show.getAirTime() != null && !show.getAirTime().equalsIgnoreCase("null"))
            {
            	//Convert time formats
            	if(DateTimeHelper.getInstance(context).Is24h) {
            		timeString += show.getAirTime() + " on " + show.getNetwork();
            	} else {
            		timeString += Helpers.getSonarr12HourTime(show.getAirTime())
            			+ " on " + show.getNetwork();
            	}
            }  else {
            	timeString += show.getNetwork();
            }
             
            holder.airTime.setText(timeString);
        }
        return v;
	}	
	@Override
	public int getPositionForSection(int section) {
		// A section with no stored position falls back to position 0.
		return positionsForSection.get(section) != null ? positionsForSection.get(section) : 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		// A position with no entry falls back to section 0; positions before the first letter
		// return the stored -1.
		return sectionPositions.get(position) != null ? sectionPositions
				.get(position) : 0;
	}
	@Override
	public Object[] getSections() {
		// The letters come out in first-appearance order, so array indices match the section
		// numbers used by the maps.
		return sectionList.values().toArray();
	}
}
