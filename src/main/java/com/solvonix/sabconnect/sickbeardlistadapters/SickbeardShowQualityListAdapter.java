/*
 * Renders a list of quality options, showing each name and giving checked options the dark
 * SickBeard color as background.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.sickbeard.SickbeardQualityItem;

import java.util.ArrayList;

public class SickbeardShowQualityListAdapter extends ArrayAdapter<SickbeardQualityItem> {
	private Context context;
	private ArrayList<SickbeardQualityItem> items;
	
	public SickbeardShowQualityListAdapter(Context c, int textViewResourceId,	ArrayList<SickbeardQualityItem> items) 
	{
	    super(c, textViewResourceId, items);
	    
	    context = c;
	    this.items = items;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View v = convertView;

	    // Views handed back by the list are reused, and a new row is inflated only when none is
	    // given.
	    if (v == null)
	    {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.sickbeard_showquality_listitem, null);
	    }
        
        SickbeardQualityItem show = items.get(position);
        
        if (show != null) 
        {
        	// A missing title view is skipped rather than failing the row.
        	TextView tt = (TextView)v.findViewById(R.id.sickbeard_showquality_listitem_title);
	        if (tt != null)
	        	tt.setText(show.ListQualityName);
	        
	        LinearLayout rl = (LinearLayout)v.findViewById(R.id.sickbeard_showquality_listitem_layout);
	        // Both branches set the background so a recycled row never keeps the highlight of the
	        // option it showed before.
	        if (show.IsChecked)
	        	rl.setBackgroundColor(context.getResources().getColor(R.color.sickbeard_color_dark));
	        else
	        	rl.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        
	    return v;
	}
}
