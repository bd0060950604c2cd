/*
 * Builds list rows for upcoming episodes and groups neighbouring items that share a local calendar
 * date under one date header. getItemViewType and getView both use isNewGroup to decide whether a
 * row starts a group. Because only adjacent items are compared, a date shows up under a single
 * header only when the items are ordered by air date. Each row loads a poster through Glide from
 * the SickBeard API and shows the season/episode, air time and network. An optional force-search
 * button sends its clicks to the shared SickbeardView listener, with the episode attached as the
 * button's tag.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.helpers.DateHelpers;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.sickbeard.FutureEpisode;
import org.sickbeard.SickBeard;

public class SickbeardAiringSoonListAdapter extends ArrayAdapter<FutureEpisode> {
	private Context context;
	/**
	 * The same list handed to the superclass; getView and isNewGroup index into it directly.
	 */
	private ArrayList<FutureEpisode> items;
	private SickBeard sickbeardApi;

	public SickbeardAiringSoonListAdapter(Context c, int textViewResourceId, ArrayList<FutureEpisode> items, SickBeard sbApi, SickbeardView sbview) {
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
		sickbeardApi = sbApi;
		this.sbView = sbview;
	}

	/**
	 * Every row reports itself as enabled, whether or not it shows a header.
	 */
	public boolean isEnabled(int position) { 
		return true; 
	}

	/**
	 * Type 0 marks a row that opens a date group and shows the header, and type 1 marks a row
	 * inside a group. Both types inflate the same layout, and getView toggles the header on each
	 * bind.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {	
		return position == 0 ? 0 : isNewGroup(position) ? 0 : 1;
	}



	/**
	 * Receives search-button clicks; it is assigned in the constructor.
	 */
	SickbeardView sbView;
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_airingsoon_listitem, null);
		}

		// Same rule as getItemViewType: for items dated Mon, Mon, Tue the types come out as 0, 1,
		// 0.
		int nViewType = (position == 0 ? 0 : isNewGroup(position) ? 0 : 1);

		FutureEpisode futureEpisode = items.get(position);
		if (futureEpisode != null) {
			// The day count drives the header wording: 0 gives "Today", 1 gives "Tomorrow", and
			// any other count, negative ones included, gives the weekday-and-date text.
			int numOfDays = NzbDroneAPI.GetNumOfDaysTillAir(futureEpisode.airdate);
			DateTime airDate = new DateTime(futureEpisode.airdate);
			if(nViewType == 0) {
				// The first header has no top padding, while later headers get 30 pixels above
				// them to separate the groups.
				if (position == 0)
					v.findViewById(R.id.sickbeard_airingsoon_listitem_header).setPadding(0,0,0,0);
				else
					v.findViewById(R.id.sickbeard_airingsoon_listitem_header).setPadding(0,30,0,0);
				
				View vHeader = v.findViewById(R.id.sickbeard_airingsoon_listitem_header);
				vHeader.setVisibility(View.VISIBLE);
				// Worked date case: an air date on the 5th formats "dd" as "05", which parses to
				// 5, so the entry DateHelpers.suffixes[5] is appended after the "EEEE,  MMMM d"
				// text.
				if(numOfDays == 0)
					((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText("Today");
				else if(numOfDays == 1)
					((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText("Tomorrow");
				else if(numOfDays <= 7)
					((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText(airDate.toString(DateTimeFormat.forPattern("EEEE,  MMMM d")) + DateHelpers.suffixes[Integer.parseInt(airDate.toString(DateTimeFormat.forPattern("dd")))]);
				else
					((TextView)v.findViewById(R.id.sickbeard_airingsoon_listitem_headertext)).setText(airDate.toString(DateTimeFormat.forPattern("EEEE,  MMMM d")) + DateHelpers.suffixes[Integer.parseInt(airDate.toString(DateTimeFormat.forPattern("dd")))]);
				
				// The empty listener makes the header clickable, so taps on it are taken by the
				// header and trigger no action.
				vHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { }
				});
			}
			else {
				// Rows inside a group set the header to GONE so it takes no space; this is needed
				// because a recycled view may still have it visible.
				View vHeader = v.findViewById(R.id.sickbeard_airingsoon_listitem_header);
				vHeader.setVisibility(View.GONE);
			}

			ImageView iv = (ImageView) v.findViewById(R.id.sickbeard_airingsoon_listitem_icon);
			if (iv != null) {
				try {
					// The poster is requested by tvdbid, sized to 62x90 dp converted to pixels,
					// and center-cropped. If building the request throws, the view's Glide load is
					// cleared before the bundled poster is set, so an earlier row's image cannot
					// arrive late.
					Glide.with(context).load(sickbeardApi.showGetPoster(String.valueOf(futureEpisode.tvdbid)).toString())
					.override(Helpers.ConvertDPtoPx(62, context), Helpers.ConvertDPtoPx(90, context))
					.centerCrop()
					.crossFade()
					.into(iv);
				} catch(Exception e) {
					e.printStackTrace();
					Glide.clear(iv);
					iv.setImageResource(R.drawable.poster);
				}
			}
			TextView tt = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_title);
			if (tt != null) {
				tt.setText(futureEpisode.show_name);
			}

			TextView tt2 = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_airdate);
			if (tt2 != null) {
				String se = "";
				se += futureEpisode.season;
				se += "x";
				// Episodes below 10 are zero-padded: season 3 episode 7 gives "3x07", and episode
				// 12 gives "3x12".
				if (futureEpisode.episode < 10)
					se += "0" + futureEpisode.episode;				
				else
					se += futureEpisode.episode;

				tt2.setText(se);
			}

			TextView tt3 = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_nextepisodename);
			tt3.setText(futureEpisode.ep_name);

			TextView tt31 = (TextView) v.findViewById(R.id.sickbeard_airingsoon_listitem_daycount);
			// Joins the airs value and the network with " on ".
			tt31.setText(futureEpisode.airs + " on " + futureEpisode.network);

			ImageButton searchButton = ((ImageButton)v.findViewById(R.id.sickbeard_airingsoon_listitem_searchbutton));
			ProgressBar pBar = (ProgressBar) v.findViewById(R.id.sickbeard_airingsoon_listitem_progresscircle);
			View vertPipe = v.findViewById(R.id.sickbeard_airingsoon_listitem_vertpipe);			
			// The tag tells the shared listener which episode was tapped. Making the button
			// non-focusable keeps the list row able to receive its own item clicks.
			if(GlobalSettings.SICKBEARD_SHOW_FORCE_SEARCH_IN_AIRING_SOON) {
				searchButton.setTag(futureEpisode);
				searchButton.setOnClickListener(sbView);
				searchButton.setFocusable(false);

				// While the status is "Searching", the button is made invisible through alpha 0
				// and disabled, and the spinner is shown; otherwise the reverse applies.
				if(futureEpisode.show_status.equals("Searching")) {
					pBar.setVisibility(View.VISIBLE);
					searchButton.setAlpha(0);
					searchButton.setEnabled(false);
					searchButton.setFocusable(false);
				} else {
					pBar.setVisibility(View.GONE);
					searchButton.setAlpha(255);
					searchButton.setEnabled(true);
					searchButton.setFocusable(false);
				}
				vertPipe.setVisibility(View.VISIBLE);

			} else {
				// With the setting off, the button, spinner and divider are all hidden.
				searchButton.setVisibility(View.GONE);
				pBar.setVisibility(View.GONE);
				vertPipe.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Compares the local dates, in the default time zone, of this item and the previous one,
	 * ignoring time of day. Two episodes at 9:00 and 22:00 on the same day therefore stay in one
	 * group, and position 0 always starts a group.
	 */
	private boolean isNewGroup(int nCurrentPosition) {
		if (nCurrentPosition == 0) return true;		
		FutureEpisode epCurrent = items.get(nCurrentPosition);
		FutureEpisode epPrev = items.get(nCurrentPosition - 1);
		DateTime epCurrentDate = new DateTime(epCurrent.airdate);
		DateTime epPrevDate = new DateTime(epPrev.airdate);
		return(!epCurrentDate.toLocalDate().equals(epPrevDate.toLocalDate()));
	}
}
