/*
 * Binds each Series search result to a list row inflated from one fixed layout, reusing the
 * recycled row when the list passes one in. For each row it loads the series poster into the icon
 * with Glide and fills the title, year and overview text views, skipping any view the layout
 * lacks. The adapter reads rows from the same list reference it hands to the ArrayAdapter
 * superclass, so positions match what the base class reports.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;
import com.solvonix.sabconnect.nzbdroneapi.Series;

import java.util.ArrayList;

public class NZBDroneAddShowResultsListAdapter extends ArrayAdapter<Series> {
	
	private ArrayList<Series> items;
	private Context context;
	
	public NZBDroneAddShowResultsListAdapter(Context c, int textViewResourceId, ArrayList<Series> items) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row keeps its old contents; they are only overwritten when the item is
		// non-null, so a null item returns the previous item's row unchanged.
		if (v == null) {
	    
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Inflated with no parent, so the row's root layout parameters are not resolved
		    // against the list.
		    v = vi.inflate(R.layout.nzbdrone_addshow_result_listitem, null);
        }
	    

		Series show = items.get(position);
		 if (show != null) {
		        
		        ImageView iv = (ImageView)v.findViewById(R.id.nzbdrone_addshow_result_listitem_icon);
		        if(iv != null) {
		        	// Any exception while building the Glide request is printed and swallowed,
		        	// leaving the icon as it was, so a bad poster URL never stops the text fields
		        	// below from being filled.
		        	try {
		        		Glide.with(context)
		        			.load(NzbDroneAPI.GetImageTypeFromSeries(show, NzbDroneAPI.ImageType.poster))
		        			.centerCrop()
		        			.crossFade()
		        			.diskCacheStrategy(DiskCacheStrategy.ALL)
		        			.into(iv);
		        	} catch (Exception e) {e.printStackTrace();}
		        }
		        
		        TextView tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_title);  
		        if (tt != null){
		        	tt.setText(show.getTitle());
		        } 
		        
		        tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_year); 
		        if (tt != null){
		        	// String.valueOf turns the year into text, for example 2010 becomes "2010".
		        	tt.setText(String.valueOf(show.getYear()));
		        } 
		        
		        tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_description);
		        if (tt != null){
		        	tt.setText(show.getOverview());
		        }
		        
		 }
	    
	    return v;
	}
}
