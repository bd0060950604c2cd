/*
 * Builds rows for episodes that have already aired: poster, title, "SxEE  ::  name", a
 * force-search button and a relative "Aired N … ago" label. The button carries the episode as its
 * tag and sends clicks to the shared SickbeardView. While the show status is "Searching", the
 * button is hidden and disabled and a progress spinner shows instead. The label uses minutes below
 * an hour, hours below a day and days otherwise, adding a plural "s" to any count other than one.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.helpers.DateHelpers;
import com.solvonix.sabconnect.helpers.FontHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.sickbeard.FutureEpisode;
import org.sickbeard.SickBeard;

public class SickbeardJustAiredListAdapter extends ArrayAdapter<FutureEpisode> {
	private Context context;
	private ArrayList<FutureEpisode> items;
	private SickBeard sickbeardApi;

	public SickbeardJustAiredListAdapter(Context c, int textViewResourceId, ArrayList<FutureEpisode> items, SickBeard sbApi, SickbeardView sbview) {
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
		sickbeardApi = sbApi;
		this.sbView = sbview;
	}

	/**
	 * Click target for the search button; it is set in the constructor.
	 */
	SickbeardView sbView;
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_justaired_listitem, null);
		}

		FutureEpisode futureEpisode = items.get(position);
		if (futureEpisode != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.sickbeard_justaired_listitem_icon);
			if (iv != null) {
				try {
					// RESULT caching stores the transformed image on disk. The error drawable
					// covers failures after the request starts, while the catch covers exceptions
					// thrown while building it, such as from showGetPoster.
					Glide.with(context).load(sickbeardApi.showGetPoster(String.valueOf(futureEpisode.tvdbid)).toString())
					.diskCacheStrategy(DiskCacheStrategy.RESULT)
					.fitCenter()
					.error(R.drawable.poster)
					.crossFade()
					.into(iv);
				} catch(Exception e) {
					Glide.clear(iv);
					iv.setImageResource(R.drawable.poster);
				}
			}
			TextView tt = (TextView) v.findViewById(R.id.sickbeard_justaired_listitem_title);
			if (tt != null) {
				tt.setText(futureEpisode.show_name);	
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
			}

			TextView tt2 = (TextView) v.findViewById(R.id.sickbeard_justaired_listitem_episodename);
			if (tt2 != null) {
				String se = "";
				se += futureEpisode.season;
				se += "x";
				if (futureEpisode.episode < 10)
					se += "0" + futureEpisode.episode;
				else
					se += futureEpisode.episode;
				// Example: season 4 episode 9 named "Pilot" gives "4x09  ::  Pilot".
				se += "  ::  ";
				se += futureEpisode.ep_name;	

				tt2.setText(se);
				FontHelper.SetFont(context, tt2, FontHelper.FontStyle.Condensed);
			}

			ImageButton searchButton = ((ImageButton)v.findViewById(R.id.sickbeard_justaired_listitem_searchbutton));
			// The tag identifies the episode for the shared listener, and turning off focus keeps
			// the row itself clickable in the list.
			searchButton.setTag(futureEpisode);
			searchButton.setOnClickListener(sbView);
			searchButton.setFocusable(false);

			ProgressBar pBar = (ProgressBar) v.findViewById(R.id.sickbeard_justaired_listitem_progresscircle);
			// A null status falls through to the normal state, with the button visible and
			// enabled.
			if(futureEpisode.show_status != null && futureEpisode.show_status.equals("Searching")) {
				pBar.setVisibility(View.VISIBLE);
				searchButton.setAlpha(0);
				searchButton.setEnabled(false);
			} else {
				pBar.setVisibility(View.GONE);
				searchButton.setAlpha(255);
				searchButton.setEnabled(true);
			}

			TextView tt3 = (TextView) v.findViewById(R.id.sickbeard_justaired_listitem_airdate);
			if (tt3 != null) {
				Date dateString = new Date();
				try {
					// If the air date fails to parse, the label is blanked and the method returns
					// early. The rest of the row is already filled by then, because this is the
					// last step.
					dateString = DateHelpers.SickbeardAiringDateFormatter.parse(futureEpisode.airdate);
				} catch (ParseException e) {
					e.printStackTrace();
					tt3.setText("");
					return v;
				}
				String timeUntilString = "Aired ";
				DateTime now = new DateTime();
				DateTime timePosted = new DateTime(dateString);
				// The duration runs from now to the air date, so past episodes give negative
				// values, which is why every count uses Math.abs. Example: an episode aired 90
				// minutes ago gives 90 minutes, which is not below 60, then 1 hour after
				// truncation, so the label reads "Aired 1 hour ago".
				Duration dur = new Duration(now, timePosted);
				if(Math.abs(dur.getStandardMinutes()) < 60) {
					timeUntilString += Math.abs(dur.getStandardMinutes()) + " minute";
					if(Math.abs(dur.getStandardMinutes()) != 1)
						timeUntilString += "s";
				} else if(Math.abs(dur.getStandardHours()) < 24){
					timeUntilString += Math.abs(dur.getStandardHours()) + " hour";
					if(Math.abs(dur.getStandardHours()) != 1)
						timeUntilString += "s";
				} else  {
					timeUntilString += Math.abs(dur.getStandardDays()) + " day";
					if(Math.abs(dur.getStandardDays()) != 1)
						timeUntilString += "s";
				}

				timeUntilString += " ago";
				tt3.setText(timeUntilString);
				FontHelper.SetFont(context, tt3, FontHelper.FontStyle.Condensed);
			}
		}
		return v;
	}
}
