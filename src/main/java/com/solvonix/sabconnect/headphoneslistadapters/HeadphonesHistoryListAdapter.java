/*
 * Renders history entries as non-clickable rows with title, size, a coloured status and a relative
 * date. getView reuses or inflates the row and turns Size into readable text through
 * Helpers.GetStringSizeFromBytes. It maps known statuses to labels and colours, then reads
 * DateAdded twice. The full timestamp goes to DateTimeHelper for the relative text, and the date
 * part alone colours entries newer than a week. A size that fails to parse shows "???"; a date
 * that fails shows the exception message.
 */
package com.solvonix.sabconnect.headphoneslistadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.headphonesapi.History;
import com.solvonix.sabconnect.helpers.DateTimeHelper;
import com.solvonix.sabconnect.helpers.Helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class HeadphonesHistoryListAdapter extends ArrayAdapter<History> {

	private List<History> items;
	private Context context;

	public HeadphonesHistoryListAdapter(Context c, int textViewResourceId, List<History> items) {
		super(c, textViewResourceId,items);
		this.context = c;
		this.items = items;

	}
	/**
	 * Every row is disabled, so the history list cannot be clicked.
	 */
	public boolean isEnabled(int position)
	{
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.headphones_history_listitem, null);
		}

		History item = items.get(position);
		if (item != null) {

			TextView tt = (TextView) v.findViewById(R.id.headphones_history_listitem_title);
			if (tt != null) {
				tt.setText(item.Title);
			}     

			TextView tt1 = (TextView) v.findViewById(R.id.headphones_history_listitem_size);
			if (tt1 != null) {
				// Size is a string; a null or non-numeric value fails in parseDouble and shows
				// "???" instead of breaking the row.
				try
				{
				tt1.setText(Helpers.GetStringSizeFromBytes(Double.parseDouble(item.Size)));
				}
				catch(Exception ex)
				{
					tt1.setText("???");
				}
			}

			// tt1 is reused for the action and date views, and each lookup result is null-checked
			// again before use.
			tt1 = (TextView) v.findViewById(R.id.headphones_history_listitem_action);
			if (tt1 != null) {
				// Status must be non-null. Unprocessed, Processed and Snatched get fixed colours;
				// any other value is printed unchanged in grey.
				if(item.Status.equals("Unprocessed"))
				{
					tt1.setText("Unprocessed");
					tt1.setTextColor(context.getResources().getColor(R.color.sickbeard_wanted_color));
				}
				else if(item.Status.equals("Processed"))
				{
					tt1.setText("Processed");
					tt1.setTextColor(context.getResources().getColor(R.color.sickbeard_downloaded_color));

				}
				else if(item.Status.equals("Snatched"))
				{
					tt1.setText("Snatched");
					tt1.setTextColor(context.getResources().getColor(R.color.ics_blue));
				}
				else
				{
					tt1.setTextColor(context.getResources().getColor(R.color.ics_gray));
					tt1.setText(item.Status);
				}
			}
			tt1 = (TextView) v.findViewById(R.id.headphones_history_listitem_date);
			if (tt1 != null) {
				String d = null;
				try {
					
					// DateAdded must match yyyy-MM-dd HH:mm:ss in US locale, or parse throws and
					// the catch supplies the text.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					Date nzbDate = sdf.parse(item.DateAdded);
					Date nowDate = new Date();
					DateTime now = new DateTime();
					// Only the first ten characters, the date, build the Joda DateTime, so age is
					// counted from midnight of that day in the device zone. An entry added late in
					// the day therefore reaches 7 days before a full week has passed.
					DateTime timePosted = new DateTime(item.DateAdded.substring(0, 10));
					Duration dur = new Duration(timePosted, now);
					
					// getStandardDays counts whole 24-hour periods, so 6 days 23 hours is still
					// under 7 and stays blue.
					if (dur.getStandardDays() < 7)
						tt1.setTextColor(context.getResources().getColor(R.color.ics_blue));
					else
						tt1.setTextColor(context.getResources().getColor(R.color.sickbeard_old_date_color));
					
					d = DateTimeHelper.getInstance(context.getApplicationContext()).getSABnzbdHistoryTime(nzbDate, nowDate);
				} catch (Exception e) {
					// The exception message becomes the date text; getMessage may return null.
					d = e.getMessage();
				}
				tt1.setText(d);
				
			}
		}

		return v;
	}

}
