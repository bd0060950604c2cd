/*
 * Binds each aired Episode to a list row: a poster loaded through Glide, the series title, a
 * season-by-episode label and a relative "Aired … ago" text. Rows are reused when the ListView
 * passes a convertView. The search button passes its Episode to the shared NZBDroneView listener
 * through its tag.
 */
package com.solvonix.sabconnect.nzbdronelistadapters;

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
import com.bumptech.glide.load.model.GlideUrl;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.ImageHelper;
import com.solvonix.sabconnect.nzbdroneapi.Episode;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class NZBDroneJustAiredListAdapter extends ArrayAdapter<Episode> {
	private Context context;
	private ArrayList<Episode> items;

	/**
	 * Receives click and long-click events from every row's search button, so it must implement
	 * both the click and the long-click listener interfaces.
	 */
	NZBDroneView sbView;

	public NZBDroneJustAiredListAdapter(Context c, int textViewResourceId, ArrayList<Episode> items, NZBDroneView sbview) {
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
		sbView = sbview;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_justaired_listitem, null);
		}
		final Episode futureEpisode = items.get(position);
		if (futureEpisode != null) {
			TextView tt;
			ImageView iv;

			iv = (ImageView) v.findViewById(R.id.sickbeard_justaired_listitem_icon);
			if (iv != null) {
				// With a non-empty URL the poster comes from the server, is cached on disk, and
				// falls back to the bundled poster on error. With a null or empty URL the bundled
				// poster is loaded directly.
				String url = NzbDroneAPI.GetImageTypeFromSeries(futureEpisode.getSeries(), NzbDroneAPI.ImageType.poster);
				GlideUrl glideUrl = ImageHelper.GetSonarrGlideUrl(GlobalSettings.NZBDRONE_IP_ADDRESS, url);
				if(url != null && url.length() > 0) {
					Glide.with(context).load(glideUrl).fitCenter().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.sonarr_bg_poster).into(iv);
				} else {
					Glide.with(context).load(R.drawable.sonarr_bg_poster).fitCenter().crossFade().into(iv);
				}


			}
			tt = (TextView) v.findViewById(R.id.sickbeard_justaired_listitem_title);
			if (tt != null) {
				tt.setText(futureEpisode.getSeries().getTitle());
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
			}

			tt = (TextView) v
					.findViewById(R.id.sickbeard_justaired_listitem_episodename);
			if (tt != null) {
				String se = "";
				se += futureEpisode.getSeasonNumber();
				se += "x";
				// Episode numbers below 10 get a leading zero, so season 3 episode 5 becomes
				// "3x05" while episode 12 stays "3x12". The season number is never padded.
				if (futureEpisode.getEpisodeNumber() < 10)
					se += "0" + futureEpisode.getEpisodeNumber();
				else
					se += futureEpisode.getEpisodeNumber();

				tt.setText(se + "  ::  " + futureEpisode.getTitle());
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.Condensed);
			}

			ImageButton searchButton = (ImageButton) v.findViewById(R.id.sickbeard_justaired_listitem_searchbutton);
			// The tag carries this row's Episode, so the single shared listener can tell which
			// row's button was pressed.
			searchButton.setTag(futureEpisode);
			searchButton.setOnClickListener(sbView);
			searchButton.setOnLongClickListener(sbView);
			// Keeps the button from taking focus, so that focus does not block clicks on the list
			// row itself.
			searchButton.setFocusable(false);
			ProgressBar bar = (ProgressBar)v.findViewById(R.id.sickbeard_justaired_listitem_progresscircle);

			tt = (TextView) v.findViewById(R.id.sickbeard_justaired_listitem_airdate);
			if (tt != null) {
				String timeUntilString = "Aired ";
				DateTime now = new DateTime();
				DateTime timePosted = new DateTime(futureEpisode.getAirDateUtc());
				// The Duration runs from now to the air time, so it is negative for an episode
				// that has already aired, and Math.abs makes each unit positive. Units are
				// truncated and the first unit that fits wins: 45 minutes gives "45 minutes", 90
				// minutes gives "1 hour", and 47 hours gives "1 day".
				Duration dur = new Duration(now, timePosted);

				if(Math.abs(dur.getStandardMinutes()) < 60) {
					timeUntilString += Math.abs(dur.getStandardMinutes()) + " minute";
					// The singular form is used only for exactly one unit, so a difference under a
					// minute reads "0 minutes".
					if (Math.abs(dur.getStandardMinutes()) != 1) timeUntilString += "s";
				}
				else if(Math.abs(dur.getStandardHours()) < 24) {
					timeUntilString += Math.abs(dur.getStandardHours()) + " hour";
					if (Math.abs(dur.getStandardHours()) != 1) timeUntilString += "s";
				}
				else {
					timeUntilString += Math.abs(dur.getStandardDays()) + " day";
					if (Math.abs(dur.getStandardDays()) != 1) timeUntilString += "s";
				}
				timeUntilString += " ago";

				tt.setText(timeUntilString);
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.Condensed);
			}
		}
		return v;
	}
}
