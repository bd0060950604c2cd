/*
 * Builds one row of the history list from a map of one item's fields. A row is inflated only when
 * no recycled view is given, so the layout size follows the global font setting at that moment.
 * The row then gets its name, status, size, age and ID filled in, with the status and date labels
 * colored. When the item has a "Status" entry, the text and color come from
 * NZBGetAPI.GetItemHistoryState. Otherwise they come from the older state that
 * NZBGetAPI.GetOldItemHistoryState derives.
 */
package com.solvonix.sabconnect.nzbget;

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
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI.ItemHistoryState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class NZBGetHistoryListRowAdapter extends ArrayAdapter<HashMap<String, Object>> {
	
	/**
	 * Points at the same list object that the constructor receives, so getView reads whatever that
	 * list holds at the moment a row is drawn; the empty initial list is replaced at once.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object> >();
	Activity context;

	public NZBGetHistoryListRowAdapter(Activity context, ArrayList<HashMap<String, Object>> items) {
        super(context, R.layout.nzbview_history_list_item_normal, items);
        this.context = context;
        this.items = items;
	}
		
	public View getView(final int position, View convertView, ViewGroup parent)
	{		
		View row = convertView;		

		LayoutInflater inflater = context.getLayoutInflater();
		// A recycled row keeps the size variant it was first inflated with, even if the font
		// setting has changed since; any setting other than the three known values falls back to
		// the normal layout.
		if (row == null)
		{	if(GlobalSettings.NZBGET_FONT_SIZE.equals("normal")) {
			row = inflater.inflate(R.layout.nzbview_history_list_item_normal, null);
		}else if(GlobalSettings.NZBGET_FONT_SIZE.equals("large")) {
			row = inflater.inflate(R.layout.nzbview_history_list_item_large, null); 
		}else if(GlobalSettings.NZBGET_FONT_SIZE.equals("extralarge")) {
			row = inflater.inflate(R.layout.nzbview_history_list_item_extralarge, null); 
		}else {
			row = inflater.inflate(R.layout.nzbview_history_list_item_normal, null);
		}
		}	


		HashMap<String, Object> values = items.get(position);	

		TextView tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelFilename);	
		// The "Name" entry must be present, because calling toString on a missing entry throws a
		// NullPointerException before any label is filled.
		Object text = values.get("Name").toString();

		tt.setText((String)text);
		FontHelper.SetFont(context, (TextView)row.findViewById(R.id.nzbview_historyRowLabelFilename), FontStyle.BoldCondensed);

		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus);	
		FontHelper.SetFont(context, tt, FontStyle.Light);

		Object status = values.get("Status");
		// A "Status" entry selects the new-style state; without one, the older state fields are
		// used and the label shows that state's string form instead.
		if(status != null)
		{
			tt.setText(status.toString());
			
			// SUCCESS uses the post-processing color, WARNING or UNKNOWN orange, and FAILURE is
			// split by the raw status text. When no branch matches, a recycled row keeps its
			// earlier color.
			if(NZBGetAPI.GetItemHistoryState(values) == ItemHistoryState.SUCCESS)
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
					context.getResources().getColor(R.color.nzb_postprocessing_color));
			else if((NZBGetAPI.GetItemHistoryState(values) == ItemHistoryState.WARNING)
					|| (NZBGetAPI.GetItemHistoryState(values) == ItemHistoryState.UNKNOWN))
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
					context.getResources().getColor(R.color.nzb_orange_color));
			else if(NZBGetAPI.GetItemHistoryState(values) == ItemHistoryState.FAILURE)
			{
				// A failure whose status text contains "DELETED" gets the unavailable color rather
				// than the failed color, so deletions stand apart from real failures.
				if(values.get("Status").toString().contains("DELETED"))
					((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
							context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
				else
					((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
							context.getResources().getColor(R.color.nzb_failed_color));
			}
		}
		else
		{
			tt.setText(NZBGetAPI.GetOldItemHistoryState(values).toString());		
			if(NZBGetAPI.GetOldItemHistoryState(values) == ItemHistoryState.SUCCESS)
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
					context.getResources().getColor(R.color.nzb_postprocessing_color));
			else if(NZBGetAPI.GetOldItemHistoryState(values) == ItemHistoryState.UNKNOWN)
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
						context.getResources().getColor(R.color.nzb_orange_color));
			else if(NZBGetAPI.GetOldItemHistoryState(values) == ItemHistoryState.FAILURE)
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
				context.getResources().getColor(R.color.nzb_failed_color));
			else if(NZBGetAPI.GetOldItemHistoryState(values) == ItemHistoryState.DELETED)
			{
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelStatus)).setTextColor(
						context.getResources().getColor(R.color.couchpotato_releaseunavailable_color));
				// For a deleted item the label is rebuilt as the state, a slash, then the
				// "DeleteStatus" entry, which must be present in that case.
				tt.setText(NZBGetAPI.GetOldItemHistoryState(values).toString() + 
						"/" + values.get("DeleteStatus").toString());
			}			
		}
		
		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelSize);	
		
		Object dObject = values.get("FileSizeMB");		
		
		// "FileSizeMB" is parsed from its string form, so any numeric type works, and it is scaled
		// to bytes for the formatter; for example 1.5 becomes 1572864 bytes.
		text = Helpers.GetStringSizeFromBytes(Double.parseDouble(dObject.toString()) * 1024 * 1024);		

		tt.setText((String)text);		
		FontHelper.SetFont(context, tt, FontStyle.Light);

		String date = "";
		try {		
			// "HistoryTime" must be a Long of seconds, which is multiplied by 1000 for
			// milliseconds. A missing or differently typed value throws inside this try, leaving
			// the date text empty.
			Date nzbDate = new Date((Long)values.get("HistoryTime") * 1000);
			Date nowDate = new Date();
			DateTime now = new DateTime();
			DateTime timePosted = new DateTime().withMillis((Long)values.get("HistoryTime") * 1000);
			Duration dur = new Duration(timePosted, now);		
			// getStandardDays truncates, so an age of 6 days 23 hours counts as 6 and still gets
			// the recent color; 7 whole days or more get the old-date color.
			if(dur.getStandardDays()<7)
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelDate)).setTextColor(
					context.getResources().getColor(R.color.sabnzbd_color));
			else
				((TextView)row.findViewById(R.id.nzbview_historyRowLabelDate)).setTextColor(
					context.getResources().getColor(R.color.sickbeard_old_date_color));			
			date = DateTimeHelper.getInstance(context.getApplicationContext()).getSABnzbdHistoryTime(nzbDate, nowDate);
		} catch (Exception e) {
			// Any failure is only logged, and the row still draws with an empty date.
			Log.e("SDS", "" + e.getMessage());
		}
		
		tt = (TextView)row.findViewById(R.id.nzbview_historyRowLabelDate);			
		// The date is set after the try, so a failure shows an empty label instead of stale text
		// from a recycled row.
		tt.setText(date);		
		FontHelper.SetFont(context, (TextView)row.findViewById(R.id.nzbview_historyRowLabelDate), FontStyle.Light);
			
		Object id = values.get("ID");
		// The item's "ID" entry is written into the row's own ID label, so each row carries the
		// identifier of the item it shows.
		tt = (TextView)row.findViewById(R.id.nzbview_historyRowNzoId);
		tt.setText(id.toString());

		return row;		
	}
}
