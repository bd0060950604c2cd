/*
 * Builds the season rows of a series detail screen: monitored flag, season title, a count pair and
 * a progress bar whose width follows the ratio of that pair. Season number 10000 is the "All
 * Seasons" row, and its flag follows the series' monitored state instead of a season's. The
 * NzbDroneShowDetailView passed in serves as the Context, the resource source and the menu
 * button's click listener; the position is stored in the button's tag. The counts come from the
 * season's seasonStatuses map, looked up by season number.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.nzbdroneapi.Season;
import com.solvonix.sabconnect.nzbdroneapi.Series;
import com.solvonix.sabconnect.nzbdroneviews.NzbDroneShowDetailView;

import java.util.List;

public class NzbDroneShowDetailSeasonListAdapter extends ArrayAdapter<Season> {

	private List<Season> items;
	/**
	 * Used as the Context for inflation and resources, and as the click listener for the menu
	 * buttons.
	 */
	private NzbDroneShowDetailView context;
	private Series series;

	/**
	 * Stays 0 until the first row with counts measures the background bar; that width is then
	 * reused for every later row.
	 */
	int progressBarWidth;

	public NzbDroneShowDetailSeasonListAdapter(
			NzbDroneShowDetailView c,
			int textViewResourceId, Series series, List<Season> seasonList) {
		super(c, textViewResourceId, seasonList);

		this.context = c;
        this.items = seasonList;
        this.series = series;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nzbdrone_show_detail_season_list_item, null);	
        }        
        
        Season season = this.items.get(position);
        if (season != null) 
        {
        	ImageView iView = (ImageView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_monitoredflag);            
        	if(iView != null)
        	{
        		// Season number 10000 marks the aggregate "All Seasons" row, so its flag reflects
        		// the whole series.
        		if(season.getSeasonNumber() == 10000)
        		{	
	        		if(series.getMonitored())
	        			iView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.monitored_flag));
	        		else
	        			iView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unmonitored_flag));
        		}
	        	else
	        	{	        		
	        		if(season.getMonitored())
	        			iView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.monitored_flag));
	        		else
	        			iView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unmonitored_flag));
	        	}
        	}
        	ImageView menuButton = (ImageView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_menubutton);
        	// The position tag lets the detail view tell which season's menu was tapped.
        	menuButton.setTag(position);
        	menuButton.setOnClickListener(context);
            
            TextView tt = (TextView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_seasontitle);
            if (tt != null) {
            	// 10000 is labelled "All Seasons", positive numbers "Season N", and zero or below
            	// "Specials".
            	if(season.getSeasonNumber() == 10000)
            		tt.setText("All Seasons");
            	else
                if(season.getSeasonNumber() > 0)
                	tt.setText("Season " + season.getSeasonNumber());
                else
                	tt.setText("Specials");
            }
            
            tt = (TextView) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_itemcount);
            if (tt != null) {
            	View progressBar = (View) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_progressbar);
            	View progressBarBG = (View) v.findViewById(R.id.nzbdrone_show_detail_season_list_item_season_progressbar_bg);

	            if(season.seasonStatuses != null) {
		            // The first count is shown over the second, and their ratio sets the bar
		            // width. For example, 3/10 with a 400-pixel background gives a 120-pixel bar.
		            Integer[] fileCounts = season.seasonStatuses.get(season.getSeasonNumber());
	            	if(fileCounts != null) {
		            	tt.setText(fileCounts[0] + "/" + fileCounts[1]);
	            		double perc = (double)(fileCounts[0]*1.0/(fileCounts[1]*1.0));
	            		if(progressBarWidth == 0) {
	            			// Measuring the row at the parent's exact width, with an unspecified
	            			// height, gives the background bar a measured width before layout has
	            			// run.
	            			v.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
	            			progressBarWidth = (int) progressBarBG.getMeasuredWidth();
	            		}
	            		int width = (int)Math.round(progressBarWidth * perc);
	        	    	RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) progressBar.getLayoutParams();
	        	    	lp.width = width;
	        	    	progressBar.setLayoutParams(lp);
	            	}
	            	else {
	            		// With no counts for this season, the bar is set to zero width so a
	            		// recycled row does not keep another season's progress.
	            		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) progressBar.getLayoutParams();
	        	    	lp.width = 0;
	        	    	progressBar.setLayoutParams(lp);
	            	}
	            } else {
	            	// Without any status map, a placeholder count is shown and the bar is emptied.
	            	tt.setText("--/--");
	    	    	RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) progressBar.getLayoutParams();
	    	    	lp.width = 0;
	    	    	progressBar.setLayoutParams(lp);
	            }
            }  
        }
        return v;
	}	
}
