/*
 * Binds season rows for a show detail screen: a season title, a menu button whose clicks go to the
 * hosting SickbeardShowDetailView, and a count with a proportional progress bar. The bar's full
 * width is measured once, on the first row that has counts, and is cached for all later rows.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.sickbeard.SickbeardShowDetailView;

import java.util.ArrayList;

import org.sickbeard.Season;

public class SickbeardShowDetailSeasonListAdapter extends ArrayAdapter<Season> {

	private SickbeardShowDetailView context;
	private ArrayList<Season> items;
	/**
	 * Width of the progress bar background in pixels; 0 means it has not been measured yet.
	 */
	int progressBarWidth = 0;

	public SickbeardShowDetailSeasonListAdapter(
			SickbeardShowDetailView c, int textViewResourceId,
			ArrayList<Season> seasonList) 
	{
		super(c, textViewResourceId, seasonList);
		context = c;
		items = seasonList;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(
					R.layout.sickbeard_show_detail_season_list_item, null);
		}

		Season season = items.get(position);
		if (season != null) 
		{
			TextView tt = (TextView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_seasontitle);
			if (tt != null) {
				// Season 10000 is shown as "All Seasons", and season 0 or a negative number as
				// "Specials".
				if (season.season == 10000)
					tt.setText("All Seasons");
				else if (season.season > 0)
					tt.setText("Season " + season.season);
				else
					tt.setText("Specials");
			}
		}
		
		ImageView menuButton = (ImageView)v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_menubutton);
		// The tag carries the row position so the click handler can tell which season was pressed.
		menuButton.setTag(position);
		menuButton.setOnClickListener((SickbeardShowDetailView)context);
		
		TextView tt = (TextView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_itemcount);
		if (tt != null) {
			View progressBar = v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_progressbar);
			View progressBarBG = v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_progressbar_bg);
			 
			// Entry 0 of seasonStatuses holds two counts, shown as "first/second" and used as the
			// filled fraction of the bar.
			if (season.seasonStatuses != null && season.seasonStatuses.get(0) != null) {
				Integer[] fileCounts = season.seasonStatuses.get(0);
				if (fileCounts != null) {
					tt.setText(fileCounts[0] + "/" + fileCounts[1]);
					double perc = (fileCounts[0] * 1.0) / (fileCounts[1] * 1.0);
					// The row is measured at the parent's exact width so the background has a
					// width before layout. A result of 0 makes the next row measure again.
					if (progressBarWidth == 0) {
						v.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
						progressBarWidth = progressBarBG.getMeasuredWidth();
					}
					// Example: 5 of 10 with a 300 px background gives round(300 × 0.5) = 150 px.
					int width = (int)Math.round(progressBarWidth * perc);
					
					RelativeLayout.LayoutParams lp = 
						      (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
					lp.width = width;
					progressBar.setLayoutParams(lp);
				}
			}
			else
			{
				// Without counts the text reads "--/--" and the bar is collapsed to zero width,
				// which also clears a width left by a recycled row.
				tt.setText("--/--");
				RelativeLayout.LayoutParams lp = 
					      (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
				lp.width = 0;
				
				progressBar.setLayoutParams(lp);
			}
		}
		
		return v;
	}
}
