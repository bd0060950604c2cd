/*
 * Backs the main show list with a poster, title, status line and network line in each row. An
 * alphabetical SectionIndexer is built once in the constructor: a leading "The " is skipped and
 * each new uppercase first letter opens a section. Posters load through Glide, and each row's menu
 * button carries its position and reports clicks to the SickbeardView. The status line shows
 * Paused first, then the next air date for running shows, then "---" or Ended.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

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
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.helpers.DateHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.sickbeard.Show;
import org.sickbeard.SickBeard;

public class SickbeardShowStandardListAdapter extends ArrayAdapter<Show> implements SectionIndexer{

	/**
	 * Section letters keyed by the position where each first appears, in first-seen order.
	 */
	private LinkedHashMap<Integer, String> sectionList = new LinkedHashMap<Integer, String>();
	/**
	 * Every position mapped to the index of the latest section opened at or before it.
	 */
	private HashMap<Integer, Integer> sectionPositions = new HashMap<Integer, Integer>();
	/**
	 * Each section index mapped to its first item's position.
	 */
	private HashMap<Integer, Integer> positionsForSection = new HashMap<Integer, Integer>();
	private Context context;
	private ArrayList<Show> items;
	SickBeard sickbeardApi;
	/**
	 * The holder is a field reassigned on every getView call, so it refers only to the row being
	 * bound.
	 */
	ViewHolder holder;
	SickbeardView sbView;
	
	public SickbeardShowStandardListAdapter(Context c, int textViewResourceId, ArrayList<Show> items, boolean fanartEnabled, SickBeard sbApi, SickbeardView sbview) 
	{
	    super(c, textViewResourceId, items);
	    
	    context = c;
	    this.items = items;
	    sickbeardApi = sbApi;
	    sbView = sbview;
	       
	    if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				String title = items.get(i).showName;
				if (title.startsWith("The "))
					title = title.substring(4);
				String startchar = title.substring(0, 1).toUpperCase();
				// Example: "Alpha", "The Arc", "Bravo" gives sections {0:A, 2:B},
				// positionsForSection {0:0, 1:2} and sectionPositions {0:0, 1:0, 2:1}.
				if (startchar != null && sectionList.containsValue(startchar) == false) {
					sectionList.put(i, startchar);
					positionsForSection.put(sectionList.size() - 1, i);
				}
				sectionPositions.put(i, sectionList.size() - 1);
			}
		}
	}
	
	static class ViewHolder
	{
		ImageView icon;
		ImageView icon_fanart;
		TextView title;
		TextView seasonCount;
		TextView airTime;
		ImageView menuButton;
	}
	
	/**
	 * The count comes straight from the backing list, matching the positions used by getView and
	 * the section maps.
	 */
	public int getCount()
	{
		return items.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View v = convertView;

	    if (v == null)
	    {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.sickbeard_showfanart_listitem, null);
	        
	        holder = new ViewHolder();
	        
	        holder.icon = (ImageView)v.findViewById(R.id.sickbeard_showstandard_listitem_icon);
	        holder.icon_fanart = (ImageView)v.findViewById(R.id.sickbeard_showstandard_listitem_fanart);
	        holder.title = (TextView)v.findViewById(R.id.sickbeard_showstandard_listitem_title);
	        holder.seasonCount = (TextView)v.findViewById(R.id.sickbeard_showstandard_listitem_seasons_count);
	        holder.airTime = (TextView)v.findViewById(R.id.sickbeard_showstandard_listitem_time_display);
	        holder.menuButton = (ImageView)v.findViewById(R.id.sickbeard_showstandard_listitem_menubutton);
	        
	        v.setTag(holder);
	    }
	    else
	    {	
	      holder = (ViewHolder)convertView.getTag();
	    }
	    
	    // Tag and listener are set on every bind, or a recycled row's button would keep an older
	    // position.
	    holder.menuButton.setTag(position);
		holder.menuButton.setOnClickListener(sbView);
	    
        Show show = items.get(position);
        	        
        if (show != null) 
        {	
	        // Poster load errors are swallowed so the text fields are still bound;
	        // DiskCacheStrategy.RESULT caches the fitted image rather than the source.
	        try {
	        	Glide.with(context)
                .load(show.posterUrl)
                .fitCenter()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.icon);
	        }
	        catch (Exception e) {}
	        
	        holder.title.setText(show.showName);
	        
	        
	        // Paused wins over any status. A status that is present and not "ended" (any case)
	        // shows the next air date, a null status shows "---", and anything else shows "Ended".
	        if (show.paused == true) {
	        	holder.seasonCount.setText("Paused");
	        	holder.seasonCount.setTextColor(context.getResources().getColor(R.color.sickbeard_wanted_color));
	        } else if (show.status != null && !show.status.equalsIgnoreCase("ended")) {
		        	if (show.nextAirDate != null && show.nextAirDate.length() > 0)
		        	{
		        		DateTime airDate = new DateTime(show.nextAirDate);
		        		holder.seasonCount.setTextColor(context.getResources().getColor(R.color.sonarr_secondaryinfo));
		        		// The day of the month from "dd" (1 to 31) indexes DateHelpers.suffixes,
		        		// so day 3 appends suffixes[3] after the date.
		        		holder.seasonCount.setText("Next Ep: " + airDate.toString(DateTimeFormat.forPattern("EEE,  MMM d")) + DateHelpers.suffixes[Integer.parseInt(airDate.toString(DateTimeFormat.forPattern("dd")))]);
		        	}
		        	else
		        	{
		        		holder.seasonCount.setText("Next Ep: ---");
		        		holder.seasonCount.setTextColor(context.getResources().getColor(R.color.sonarr_secondaryinfo));
		        	}
	        } else {
	        	if (show.status == null)
	        	{
	        		holder.seasonCount.setText("---");
		        	holder.seasonCount.setTextColor(context.getResources().getColor(R.color.sonarr_secondaryinfo));
	        	}
	        	else
	        	{
		        	holder.seasonCount.setText("Ended");
		        	holder.seasonCount.setTextColor(context.getResources().getColor(R.color.sonarr_secondaryinfo));
	        	}
	        }
	        
	        if (holder.airTime != null)
	        {
	        	String timeString = "";
	        	// Ended shows with a network read "Aired on <network>", and other shows show just
	        	// the network. With no network the line is set to empty, which clears recycled
	        	// text.
	        	if (show.status != null && show.status.toLowerCase().equals("ended") && show.network != null)
	        		timeString += "Aired on " + show.network;
	        	else if (show.network != null)
	        	{
	        		timeString += show.network;
	        	}
	        	holder.airTime.setText(timeString);
	        }
        }
        
	    return v;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// Unknown sections fall back to position 0.
		return positionsForSection.get(section) != null ? positionsForSection
				.get(Integer.valueOf(section)) : 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Unknown positions fall back to section 0.
		return sectionPositions.get(position) != null ? sectionPositions.get(position) : 0;
	}

	@Override
	public Object[] getSections() {
		// Letters come out in first-seen order, matching the section indices.
		return sectionList.values().toArray();
	}
}
