/*
 * Turns each SABnzbd history row string into a list item view. The row is split on SPLIT_KEY, and
 * its fields fill the filename, status, size and date labels plus an nzo_id label. The layout size
 * follows GlobalSettings.SABNZBD_FONT_SIZE, and each label gets its typeface through FontHelper.
 * Status and age choose text colours, and the date text itself comes from DateTimeHelper.
 */
package com.solvonix.sabconnect.sabapi;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.FontHelper.FontStyle;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Rows of the SABnzbd history: each item is a SABnzbdController history row (fields split by SPLIT_KEY).
 */
public class HistoryListRowAdapter extends ArrayAdapter<String> {

	/**
	 * Refers to the same list handed to the superclass, so a position passed to getView indexes
	 * the matching row string.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	Activity context;

	public HistoryListRowAdapter(Activity context, ArrayList<String> items) {
		super(context, R.layout.nzbview_history_list_item_normal, items);
		this.context = context;
		this.items = items;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// The layout is chosen only when a row is inflated, so a recycled convertView keeps
			// the size it was built with. Any value other than "large" or "extralarge" gets the
			// normal layout.
			if(GlobalSettings.SABNZBD_FONT_SIZE.equals("large"))
				row = inflater.inflate(R.layout.nzbview_history_list_item_large, null);
			else if(GlobalSettings.SABNZBD_FONT_SIZE.equals("extralarge"))
				row = inflater.inflate(R.layout.nzbview_history_list_item_extralarge, null);
			else
				row = inflater.inflate(R.layout.nzbview_history_list_item_normal, null);
		}

		// The -1 limit keeps trailing empty fields, so indexes up to 10 exist even when the last
		// fields are blank.
		String[] values = items.get(position).split(SABnzbdController.SPLIT_KEY, -1);

		TextView tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelFilename);
		tt.setText(values[0]);
		FontHelper.SetFont(context, tt, FontStyle.BoldCondensed);

		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus);
		tt.setText(values[1]);
		FontHelper.SetFont(context, tt, FontStyle.Light);
		// "Completed" and "Failed" get their own colours, and every other status uses the fetching
		// colour.
		if(values[1].equals("Completed"))
			tt.setTextColor(context.getResources().getColor(R.color.nzb_postprocessing_color));
		else if(values[1].equals("Failed"))
			tt.setTextColor(context.getResources().getColor(R.color.nzb_failed_color));
		else
			tt.setTextColor(context.getResources().getColor(R.color.nzb_fetching_color));

		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelSize);
		// Field 6 is SABnzbd's size text, shown as sent.
		tt.setText(values[6]);
		FontHelper.SetFont(context, tt, FontStyle.Light);

		String date = "";
		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelDate);
		try {
			// Field 2 is completion time in epoch seconds; multiplying by 1000 gives the
			// milliseconds Date expects.
			Date nzbDate = new Date(Long.parseLong(values[2]) * 1000);
			Duration dur = new Duration(new DateTime(nzbDate), new DateTime());
			// Whole days since completion: an item finished 3 days ago gets the SABnzbd colour,
			// one finished 10 days ago the old-date colour.
			if(dur.getStandardDays() < 7)
				tt.setTextColor(context.getResources().getColor(R.color.sabnzbd_color));
			else
				tt.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));
			date = DateTimeHelper.getInstance(context.getApplicationContext()).getSABnzbdHistoryTime(nzbDate, new Date());
		} catch (Exception e) {
			// A blank or non-numeric timestamp lands here, and the date label is then set to the
			// empty string.
			Log.e("SDS", "" + e.getMessage());
		}
		tt.setText(date);
		FontHelper.SetFont(context, tt, FontStyle.Light);

		((TextView)row.findViewById(R.id.nzbview_historyRowNzoId)).setText(values[3]);

		return row;
	}
}
