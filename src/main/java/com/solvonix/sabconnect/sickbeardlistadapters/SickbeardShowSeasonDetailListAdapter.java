/*
 * Renders a season's episode list in which header entries and episode entries share one row
 * layout, switching between its header part and its main part. Episode rows send clicks from their
 * checkbox and search button to the SickbeardShowSeasonDetailView. Both are tagged with the row
 * position so the listener can find the episode. The adapter reads each episode's isChecked and
 * isSearching flags to set those controls, colors the status text by status, and reformats the air
 * date when it parses.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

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
import com.solvonix.sabconnect.sickbeard.SickbeardShowSeasonDetailView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.sickbeard.Episode;

public class SickbeardShowSeasonDetailListAdapter extends ArrayAdapter<Episode> {

	private Context context;
	private ArrayList<Episode> items;
	SickbeardShowSeasonDetailView sbView;
	/**
	 * Loaded once in the constructor and reused for every header row.
	 */
	Typeface robotoLightFontType;

	public SickbeardShowSeasonDetailListAdapter(Context c, int textViewResourceId, ArrayList<Episode> items, SickbeardShowSeasonDetailView sbview) 
	{
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
		sbView = sbview;
		robotoLightFontType = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(	R.layout.sickbeard_show_season_detail_view_listitem, null);
		}
		
		Episode episode = items.get(position);
		// An entry whose episode field is "Season Number Header" is a section header, and its name
		// is the header text. The row returns early and skips all episode binding.
		if (episode == null || episode.episode.equals("Season Number Header")){
			LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_header);
			RelativeLayout itemLayout = (RelativeLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_main);
			if (headerLayout != null && itemLayout != null){
				headerLayout.setVisibility(View.VISIBLE);
				itemLayout.setVisibility(View.GONE);
				TextView tv = (TextView)headerLayout.findViewById(R.id.sickbeard_show_season_detail_view_listitem_headertext);
		        tv.setTypeface(robotoLightFontType);
		        tv.setText(episode.name);
			}
			return v;
		}
		
		LinearLayout headerLayout = (LinearLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_header);
		RelativeLayout itemLayout = (RelativeLayout)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_main);
		// Header rows hide the main part, so a recycled view must be switched back here before
		// episode fields are set.
		if (headerLayout != null && itemLayout != null){
			headerLayout.setVisibility(View.GONE);
			itemLayout.setVisibility(View.VISIBLE);
		}
		
		CheckBox cb = (CheckBox)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_checkbox);
		if (cb != null) {
			// Unaired episodes get no usable checkbox; INVISIBLE rather than GONE keeps its space
			// so the row stays aligned.
			if (episode.status != Episode.StatusEnum.UNAIRED){
				cb.setOnClickListener(sbView);
				cb.setChecked(episode.isChecked);
				// The position tag lets the click handler map the checkbox back to its episode.
				cb.setTag(position);
				cb.setEnabled(true);
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setEnabled(false);
				cb.setVisibility(View.INVISIBLE);
			}
		}
		
		TextView tt1 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_episodename);
		if (tt1 != null)
			tt1.setText(episode.name);
		
		TextView tt2 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_episodenumber);
		if (tt2 != null)
			tt2.setText(episode.episode);

		TextView tt3 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_status);
		if (tt3 != null) {
			// Each known status gets its own color. SNATCHED and DOWNLOADED also append the
			// quality, so quality HD adds " (HD)" after the proper-cased status.
			if (episode.status.name().equals("WANTED"))
			{
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_wanted_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()));
			} else if (episode.status.name().equals("SKIPPED")) {
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_skipped_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()));	
			}
			else if (episode.status.name().equals("SNATCHED")) {
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_snatched_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()) + " (" + episode.quality + ")");
			} else if (episode.status.name().equals("UNAIRED")) {
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_unaired_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()));
			} else if (episode.status.name().equals("IGNORED")) {
				// IGNORED reuses the skipped color and ARCHIVED the snatched color.
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_skipped_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()));
			} else if (episode.status.name().equals("ARCHIVED")) {
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_snatched_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()));
			} else if (episode.status.name().equals("DOWNLOADED")) {
				tt3.setTextColor(context.getResources().getColor(R.color.sickbeard_downloaded_color));
				tt3.setText(Helpers.toProperCase(episode.status.toString()) + " (" + episode.quality + ")");	
			}
		}
	
		ImageButton searchButtonLeft = (ImageButton)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_searchbutton);
		searchButtonLeft.setTag(position);
		searchButtonLeft.setOnClickListener(sbView);
		
		ProgressBar pBar = (ProgressBar)v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_progresscircle);
		
		// While a search runs, the spinner takes the button's place: the button is made fully
		// transparent (image alpha 0 of 255) and disabled so it cannot be pressed again.
		if (episode.isSearching) {
			pBar.setVisibility(View.VISIBLE);
			searchButtonLeft.setAlpha(0);
			searchButtonLeft.setEnabled(false);
		} else {
			pBar.setVisibility(View.GONE);
			searchButtonLeft.setAlpha(255);
			searchButtonLeft.setEnabled(true);
		}
			
		TextView tt4 = (TextView) v.findViewById(R.id.sickbeard_show_season_detail_view_listitem_airdate);
		if (tt4 != null) {
			try	{
				// Joda parses the stored airdate string, and the pattern prints a short month
				// name, a two-digit day and the year.
				DateTime time = new DateTime(episode.airdate);
				tt4.setText(time.toString(DateTimeFormat.forPattern("MMM dd, YYYY")));
			} catch (Exception e) {
				if (episode.airdate != null)
					tt4.setText(episode.airdate);
				else
					tt4.setText("");
			}
		}
		
		return v;
	}
}
