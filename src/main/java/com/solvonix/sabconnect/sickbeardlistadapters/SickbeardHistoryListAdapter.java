/*
 * Builds non-selectable rows for history entries: title, season/episode, status with provider,
 * quality on a gray rounded background, and an age line. The age is measured from the date part of
 * the entry's date to now. Entries less than seven whole days old use the bright color and older
 * ones the old-date color, while the wording comes from DateTimeHelper. Any exception while
 * working out the age puts its message in the age field instead.
 */
package com.solvonix.sabconnect.sickbeardlistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.sickbeard.HistoryItem;

public class SickbeardHistoryListAdapter extends ArrayAdapter<HistoryItem> {
	private Context context;
	private ArrayList<HistoryItem> items;

	public SickbeardHistoryListAdapter(Context c, int textViewResourceId, ArrayList<HistoryItem> items) {
		super(c, textViewResourceId, items);
		context = c;
		this.items = items;
	}

	/**
	 * Every row reports disabled, so no entry can be selected or clicked.
	 */
	public boolean isEnabled(int position) { 
		return false; 
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.sickbeard_history_listitem, null);
		}
		HistoryItem show = items.get(position);
		if (show != null) {
			TextView tt = (TextView) v.findViewById(R.id.sickbeard_history_listitem_title);
			if (tt != null) {
				tt.setText(show.show);	
				FontHelper.SetFont(context, tt, FontHelper.FontStyle.BoldCondensed);
			}
			TextView tt1 = (TextView) v.findViewById(R.id.sickbeard_history_listitem_seasondisp);
			if (tt1 != null) {
				// The episode is a string and is parsed only for the zero-padding test, so season
				// 2 episode "5" gives "2x05". A non-numeric episode throws NumberFormatException
				// out of getView, because this step sits outside the try.
				String text = show.season + "x";
				if(Integer.parseInt(show.episode) < 10)
					text += "0";
				text += show.episode;
				tt1.setText(text);	
				FontHelper.SetFont(context, tt1, FontHelper.FontStyle.BoldCondensed);
			}
			TextView tt2 = (TextView) v.findViewById(R.id.sickbeard_history_listitem_action);
			if (tt2 != null) {
				tt2.setText(show.status + " - " + show.provider);
				FontHelper.SetFont(context, tt2, FontHelper.FontStyle.Condensed);
			}
			TextView tt3 = (TextView) v.findViewById(R.id.sickbeard_history_listitem_quality);
			if (tt3 != null) {
				tt3.setText(show.quality);
				FontHelper.SetFont(context, tt3, FontHelper.FontStyle.Condensed);
				tt3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_corner_gray));
			}
			TextView tt4 = (TextView) v.findViewById(R.id.sickbeard_history_listitem_age);
			if (tt4 != null) {
				String date = "";
				try {
					// The full date must match "yyyy-MM-dd HH:mm" under the US locale; a mismatch
					// throws ParseException, which the catch below handles.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					Date nzbDate = sdf.parse(show.date);
					Date now = new Date();

					DateTime n = new DateTime();
					// Only the first ten characters, the yyyy-MM-dd part, are parsed, so the age
					// runs from midnight of that day in the default zone. A string shorter than
					// ten characters throws here and ends up in the catch.
					DateTime d = new DateTime(show.date.substring(0, 10));
					
					Duration dur = new Duration(d, n);
					// getStandardDays truncates, so an age of 6 days 23 hours counts as 6 and
					// still gets the bright color.
					if(dur.getStandardDays() < 7) {
						tt4.setTextColor(context.getResources().getColor(R.color.sickbeard_color_bright));
					}
					else {
						tt4.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));
					}

					date = DateTimeHelper.getInstance(context.getApplicationContext()).getSABnzbdLoggingTime(dur, d, nzbDate);	
				} catch (Exception ex) {
					// The exception message itself becomes the visible age text.
					date = ex.getMessage();
				}
				tt4.setText(date);
				FontHelper.SetFont(context, tt4, FontHelper.FontStyle.Condensed);
			}
		}
		return v;
	}
}
