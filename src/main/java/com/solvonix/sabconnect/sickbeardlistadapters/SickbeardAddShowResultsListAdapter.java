/*
 * Shows search results for adding a show as title, year and first-aired lines. The icon view is
 * hidden once, when a row is inflated. A null year or air date becomes an empty string, so a
 * recycled row does not keep the text of an earlier result. A null result leaves the view as it
 * came in.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;

import java.util.ArrayList;

import org.sickbeard.SearchResult;

public class SickbeardAddShowResultsListAdapter extends ArrayAdapter<SearchResult> {

	private ArrayList<SearchResult> items;
	private Context context;

	public SickbeardAddShowResultsListAdapter(Context c, int textViewResourceId, ArrayList<SearchResult> items) {
		super(c, textViewResourceId, items);
		this.context = c;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {

			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.nzbdrone_addshow_result_listitem, null);
		    // Hidden only at inflation; recycled views already have it gone.
		    v.findViewById(R.id.nzbdrone_addshow_result_listitem_icon).setVisibility(View.GONE);
        }

		SearchResult show = items.get(position);
		 if (show != null) {

		        TextView tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_title);
		        if (tt != null){
		        	tt.setText(show.getTitle());
		        }

		        tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_year);
		        if (tt != null){
		        	// An empty string is set rather than skipping the call, so a reused view's old
		        	// year is cleared.
		        	tt.setText(show.getYear() != null ? show.getYear() : "");
		        }

		        tt = (TextView) v.findViewById(R.id.nzbdrone_addshow_result_listitem_description);
		        if (tt != null){
		        	// With a date this reads, for example, "First aired " followed by the date
		        	// text; without one the label is cleared.
		        	tt.setText(show.getFirstAired() != null ? "First aired " + show.getFirstAired() : "");
		        }

		 }

	    return v;
	}
}
